// Stand-in for the Bukkit server API (org.bukkit.Material): AIR and the materials that the shipped ymls name.
package org.bukkit;

import java.util.Locale;

public enum Material {
	AIR,
	STONE, COBBLESTONE, DIRT, SAND, GRAVEL,
	OAK_LOG, OAK_PLANKS,
	WHEAT, CARROT, POTATO, SUGAR_CANE,
	COAL, IRON_INGOT, GOLD_INGOT, GOLD_NUGGET, DIAMOND, EMERALD, REDSTONE, LAPIS_LAZULI,
	GOLD_BLOCK,
	ROTTEN_FLESH, BONE, STRING, GUNPOWDER, ENDER_PEARL,
	BLACK_STAINED_GLASS_PANE,
	BARRIER, ARROW, CHEST, BOOK, PAPER, MAP, HOPPER, GOLDEN_HORSE_ARMOR;

	// The stand-in lets every material stack to 64.
	public int getMaxStackSize() {
		// Bukkit would give 16 for ENDER_PEARL and 1 for GOLDEN_HORSE_ARMOR.
		return 64;
	}

	public boolean isAir() {
		return this == AIR;
	}

	// The material of a name like "diamond", "DIAMOND", "minecraft:diamond" or "oak log", else null.
	public static Material matchMaterial(String name) {
		if (name == null)
			return null;
		String key = name.trim().toUpperCase(Locale.ROOT);
		if (key.startsWith("MINECRAFT:"))
			key = key.substring("MINECRAFT:".length());
		key = key.replaceAll("[\\s-]+", "_");
		try {
			return valueOf(key);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
