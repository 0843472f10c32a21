// Stand-in for the Bukkit server API (org.bukkit.event.inventory.InventoryAction): what a click does.
package org.bukkit.event.inventory;

public enum InventoryAction {
	/**
	 * Bukkit defines many more actions than these two.
	 */
	PICKUP_ALL, PICKUP_HALF
}
