// Stand-in for the Bukkit server API (org.bukkit.Server): what the plug-in asks of the running server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

	PluginManager getPluginManager();

	BukkitScheduler getScheduler();

	// The online player with this id, else null.
	Player getPlayer(UUID id);

	Collection<? extends Player> getOnlinePlayers();

	boolean isPrimaryThread();

	Inventory createInventory(InventoryHolder owner, int size, String title);

	Logger getLogger();
}
