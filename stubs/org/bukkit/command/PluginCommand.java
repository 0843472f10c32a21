// Stand-in for the Bukkit server API (org.bukkit.command.PluginCommand): a command from a plugin.yml.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {

	private final Plugin owner;
	private CommandExecutor executor;

	// Stand-in constructor, used by JavaPlugin for each command of its plugin.yml.
	public PluginCommand(String name, Plugin owner) {
		super(name);
		this.owner = owner;
	}

	public void setExecutor(CommandExecutor executor) {
		this.executor = executor;
	}

	public CommandExecutor getExecutor() {
		// Null until set, while Bukkit falls back to the owning plugin.
		return executor;
	}

	public Plugin getPlugin() {
		return owner;
	}
}
