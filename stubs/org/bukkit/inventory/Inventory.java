// Stand-in for the Bukkit server API (org.bukkit.inventory.Inventory).
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {

	int getSize();

	// The item in the slot (the stored stack itself), or null when empty.
	ItemStack getItem(int index);

	void setItem(int index, ItemStack item);

	// A copy of the slot array; null is an empty slot.
	ItemStack[] getContents();

	void clear();

	// Adds the items (filling similar stacks first); returns what did not fit by argument index.
	HashMap<Integer, ItemStack> addItem(ItemStack... items);

	InventoryHolder getHolder();

	// Stand-in extra: the title the inventory was created with.
	String getTitle();
}
