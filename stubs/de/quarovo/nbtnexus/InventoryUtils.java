// Stand-in for the maker's de.quarovo.nbtnexus library: counting, adding and taking items in a player's inventory.
package de.quarovo.nbtnexus;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class InventoryUtils {

	private InventoryUtils() {
	}

	private static boolean empty(ItemStack slot) {
		return slot == null || slot.getType().isAir() || slot.getAmount() <= 0;
	}

	// The sum of the amounts of the items similar to item in the player's inventory.
	public static int countItemStack(Player player, ItemStack item) {
		Inventory inv = player.getInventory();
		int count = 0;
		for (int i = 0; i < inv.getSize(); i++) {
			ItemStack slot = inv.getItem(i);
			if (!empty(slot) && slot.isSimilar(item))
				count += slot.getAmount();
		}
		return count;
	}

	// How many of item still fit into the player's inventory.
	public static int getFreeSpace(Player player, ItemStack item) {
		Inventory inv = player.getInventory();
		int max = item.getMaxStackSize();
		int free = 0;
		for (int i = 0; i < inv.getSize(); i++) {
			ItemStack slot = inv.getItem(i);
			if (empty(slot))
				free += max;
			else if (slot.isSimilar(item))
				free += Math.max(0, max - slot.getAmount());
		}
		return free;
	}

	// Adds up to amount of item, topping up similar stacks first, then empty slots; returns how many did NOT fit.
	public static int addItemStack(Player player, ItemStack item, int amount) {
		Inventory inv = player.getInventory();
		int max = item.getMaxStackSize();
		for (int i = 0; i < inv.getSize() && amount > 0; i++) {
			ItemStack slot = inv.getItem(i);
			if (!empty(slot) && slot.isSimilar(item) && slot.getAmount() < max) {
				int add = Math.min(amount, max - slot.getAmount());
				slot.setAmount(slot.getAmount() + add);
				inv.setItem(i, slot);
				amount -= add;
			}
		}
		for (int i = 0; i < inv.getSize() && amount > 0; i++) {
			if (empty(inv.getItem(i))) {
				ItemStack stack = item.clone();
				stack.setAmount(Math.min(amount, max));
				inv.setItem(i, stack);
				amount -= stack.getAmount();
			}
		}
		player.updateInventory();
		return Math.max(0, amount);
	}

	// Removes up to amount of the items similar to item; returns how many were removed.
	public static int removeItemStack(Player player, ItemStack item, int amount) {
		Inventory inv = player.getInventory();
		int removed = 0;
		for (int i = 0; i < inv.getSize() && removed < amount; i++) {
			ItemStack slot = inv.getItem(i);
			if (empty(slot) || !slot.isSimilar(item))
				continue;
			int take = Math.min(amount - removed, slot.getAmount());
			removed += take;
			if (take == slot.getAmount())
				inv.setItem(i, null);
			else {
				slot.setAmount(slot.getAmount() - take);
				inv.setItem(i, slot);
			}
		}
		player.updateInventory();
		return removed;
	}
}
