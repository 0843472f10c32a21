// Stand-in for the Bukkit server API (org.bukkit.command.PluginCommand): a command from a plugin.yml.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {

	private final Plugin owner;
	private final List<String> aliases;
	private final String usage;
	private CommandExecutor executor;

	/** Stand-in constructor, used by JavaPlugin for each command of its plugin.yml. */
	public PluginCommand(String name, Plugin owner, List<String> aliases, String usage) {
		super(name);
		this.owner = owner;
		this.aliases = List.copyOf(aliases);
		this.usage = usage;
	}

	public void setExecutor(CommandExecutor executor) {
		this.executor = executor;
	}

	/** The executor set, else the owning plug-in when it is one. */
	public CommandExecutor getExecutor() {
		if (executor == null && owner instanceof CommandExecutor)
			return (CommandExecutor) owner;
		return executor;
	}

	public Plugin getPlugin() {
		return owner;
	}

	public List<String> getAliases() {
		return aliases;
	}

	/** The plugin.yml usage text, or null. */
	public String getUsage() {
		return usage;
	}
}
