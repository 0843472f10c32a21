/*
 * On each player join, calls the plugin's enquiry utilities' checkFiles with the joining player's
 * UUID.
 */
package de.quarovo.bazaar.listener;

import de.quarovo.bazaar.Bazaar;

import java.io.IOException;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.simpleyaml.exceptions.InvalidConfigurationException;

public class PlayerJoinListener implements Listener {

	private final Bazaar pl;
	
	public PlayerJoinListener(Bazaar pl) {
		this.pl = pl;
	}
	
	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent e) throws InvalidConfigurationException, IOException {
			// Configuration and I/O exceptions are not caught here; they leave the handler through
			// its throws clause.
			pl.getEnquiryUtils().checkFiles(e.getPlayer().getUniqueId());
	}
	
}
