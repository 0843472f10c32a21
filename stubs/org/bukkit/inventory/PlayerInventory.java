// Stand-in for the Bukkit server API (org.bukkit.inventory.PlayerInventory): the 36 main slots of a player.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface PlayerInventory extends Inventory {

	@Override
	HumanEntity getHolder();
}
