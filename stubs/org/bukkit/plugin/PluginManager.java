// Stand-in for the Bukkit server API (org.bukkit.plugin.PluginManager): loaded plug-ins and event dispatch.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {

	// Registers every public one-parameter @EventHandler method of the listener.
	void registerEvents(Listener listener, Plugin plugin);

	// Calls each registered handler whose parameter type accepts the event, in the calling thread.
	void callEvent(Event event);

	// The loaded plug-in with this name, or null.
	Plugin getPlugin(String name);

	boolean isPluginEnabled(String name);
}
