/*
 * Logs a message, then registers the join listener with Bukkit's plugin manager under the given
 * Bazaar plugin.
 */
package de.quarovo.bazaar.listener;

import de.quarovo.bazaar.Bazaar;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginManager;

public class Listeners {
	public Listeners(Bazaar pl) {
		pl.getLogger().info("Registering listeners...");
		PluginManager pm = Bukkit.getServer().getPluginManager();
		pm.registerEvents(new PlayerJoinListener(pl), pl);
	}
}
