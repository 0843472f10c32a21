// Stand-in for the Bukkit server API (org.bukkit.event.inventory.InventoryAction): what a click does.
package org.bukkit.event.inventory;

public enum InventoryAction {
	NOTHING, PICKUP_ALL, PICKUP_HALF, MOVE_TO_OTHER_INVENTORY
}
