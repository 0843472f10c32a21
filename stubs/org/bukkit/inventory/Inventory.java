// Stand-in for the Bukkit server API (org.bukkit.inventory.Inventory).
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;

import org.bukkit.entity.HumanEntity;

public interface Inventory {

	int getSize();

	/** The item in the slot (the stored stack itself), or null when empty. */
	ItemStack getItem(int index);

	void setItem(int index, ItemStack item);

	/** A copy of the slot array; null is an empty slot. */
	ItemStack[] getContents();

	void setContents(ItemStack[] items);

	void clear();

	/** Adds the items (filling similar stacks first); returns what did not fit by argument index. */
	HashMap<Integer, ItemStack> addItem(ItemStack... items);

	/** Removes the items (by similarity); returns what could not be removed by argument index. */
	HashMap<Integer, ItemStack> removeItem(ItemStack... items);

	/** The first empty slot, or -1. */
	int firstEmpty();

	InventoryHolder getHolder();

	/** Stand-in extra: the title the inventory was created with. */
	String getTitle();

	List<HumanEntity> getViewers();
}
