// Stand-in for the Floodgate plug-in: present under the name "floodgate", nothing else to do.
package org.geysermc.floodgate;

import org.bukkit.plugin.java.JavaPlugin;

public class FloodgatePlugin extends JavaPlugin {

	@Override
	public void onEnable() {
		getLogger().info("Bedrock players: names starting with \".\"");
	}
}
