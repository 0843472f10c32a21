// Stand-in for the Bukkit server API (org.bukkit.scheduler.BukkitScheduler): tasks on the main thread or a pool; 1 tick = 50 ms.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

	// Runs on the main thread, as soon as it is free.
	BukkitTask runTask(Plugin plugin, Runnable task);

	BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

	// Runs on the main thread after the delay, then every period ticks.
	BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

	void cancelTasks(Plugin plugin);
}
