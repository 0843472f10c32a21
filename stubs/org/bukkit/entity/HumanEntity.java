// Stand-in for the Bukkit server API (org.bukkit.entity.HumanEntity): a player-like being with an inventory.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends CommandSender, InventoryHolder {

	UUID getUniqueId();

	@Override
	PlayerInventory getInventory();

	// Closes another open inventory first (InventoryCloseEvent), then opens this one.
	InventoryView openInventory(Inventory inventory);

	void closeInventory();

	// The open view; when none is open, a view whose top inventory is the player's own.
	InventoryView getOpenInventory();
}
