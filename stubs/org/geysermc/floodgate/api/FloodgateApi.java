// Stand-in for the Floodgate API: an online player whose name starts with "." counts as a Bedrock player.
package org.geysermc.floodgate.api;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class FloodgateApi {

	private static final FloodgateApi INSTANCE = new FloodgateApi();

	protected FloodgateApi() {
	}

	public static FloodgateApi getInstance() {
		return INSTANCE;
	}

	public boolean isFloodgatePlayer(UUID uuid) {
		Player player = Bukkit.getPlayer(uuid);
		return player != null && player.isOnline() && player.getName().startsWith(".");
	}
}
