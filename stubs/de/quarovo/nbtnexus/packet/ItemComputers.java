// Stand-in for the maker's de.quarovo.nbtnexus library: the registered item computers, applied to what a player sees.
package de.quarovo.nbtnexus.packet;

import java.util.AbstractMap.SimpleEntry;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public final class ItemComputers {

	private static final List<Map.Entry<Plugin, IItemComputer>> COMPUTERS = new CopyOnWriteArrayList<>();

	private ItemComputers() {
	}

	public static void register(Plugin plugin, IItemComputer computer) {
		COMPUTERS.add(new SimpleEntry<>(plugin, computer));
	}

	public static void unregisterAll(Plugin plugin) {
		COMPUTERS.removeIf(e -> e.getKey() == plugin);
	}

	// The item as the player sees it: a copy run through every computer in registration order; null or air as is.
	public static ItemStack apply(Player player, ItemStack item) {
		if (item == null || item.getType().isAir())
			return item;
		ItemStack cur = item.clone();
		for (Map.Entry<Plugin, IItemComputer> e : COMPUTERS) {
			ItemStack next = e.getValue().computeDefault(item, cur);
			if (next != null)
				cur = next;
		}
		return cur;
	}
}
