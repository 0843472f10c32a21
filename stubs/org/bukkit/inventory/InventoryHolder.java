// Stand-in for the Bukkit server API (org.bukkit.inventory.InventoryHolder).
package org.bukkit.inventory;

public interface InventoryHolder {

	Inventory getInventory();
}
