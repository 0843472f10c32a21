// Stand-in for the maker's de.quarovo.minecraft library: item name and placeholder helpers.
package de.quarovo.minecraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class ItemStackUtils {

	private ItemStackUtils() {
	}

	// The display name, else the material name in words (OAK_LOG -> "Oak Log").
	public static String getDisplayName(ItemStack item) {
		if (item == null)
			return "";
		ItemMeta meta = item.getItemMeta();
		if (meta.hasDisplayName())
			return meta.getDisplayName();
		StringBuilder sb = new StringBuilder();
		for (String word : item.getType().name().toLowerCase().split("_")) {
			if (word.isEmpty())
				continue;
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
		}
		return sb.toString();
	}

	public static void setDisplayname(ItemStack item, String name) {
		ItemMeta meta = item.getItemMeta();
		meta.setDisplayName(name);
		item.setItemMeta(meta);
	}

	// Replaces the placeholders in the item's name and lore, in place; returns the item.
	public static ItemStack replacePlaceholder(ItemStack item, Map<String, String> placeholder) {
		if (item == null)
			return null;
		ItemMeta meta = item.getItemMeta();
		if (meta.hasDisplayName())
			meta.setDisplayName(replace(meta.getDisplayName(), placeholder));
		if (meta.hasLore())
			meta.setLore(replacePlaceholder(meta.getLore(), placeholder));
		item.setItemMeta(meta);
		return item;
	}

	// A new list with the placeholders replaced; a line that then holds '\n' becomes several lines.
	public static List<String> replacePlaceholder(List<String> lines, Map<String, String> placeholder) {
		List<String> result = new ArrayList<>();
		for (String line : lines) {
			if (line == null) {
				result.add(null);
				continue;
			}
			result.addAll(Arrays.asList(replace(line, placeholder).split("\n", -1)));
		}
		return result;
	}

	private static String replace(String s, Map<String, String> placeholder) {
		for (Map.Entry<String, String> e : placeholder.entrySet())
			if (e.getKey() != null && e.getValue() != null)
				s = s.replace(e.getKey(), e.getValue());
		return s;
	}
}
