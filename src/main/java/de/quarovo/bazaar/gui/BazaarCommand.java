package de.quarovo.bazaar.gui;

import de.quarovo.bazaar.Bazaar;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /bazaar: opens the main menu at the first category.
 */
public class BazaarCommand implements CommandExecutor {

	private final Bazaar plugin;

	public BazaarCommand(Bazaar plugin) {
		this.plugin = plugin;
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if (!(sender instanceof Player)) {
			sender.sendMessage(plugin.getResponse().ONLY_PLAYERS);
			// true stops Bukkit from printing the command's usage text.
			return true;
		}
		final BazaarIGUI igui = BazaarIGUI.of(plugin, (Player) sender);
		// A question still waiting for typed input is dropped: the player went on with the menus.
		igui.takeInput();
		// Always starts at category 1, overwriting where the player last was.
		igui.openCategory(1);
		return true;
	}
}
