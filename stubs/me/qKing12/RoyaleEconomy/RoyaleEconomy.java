// Stand-in for the RoyaleEconomy plug-in: holds the shop boosters, which are set from the stand-in console.
package me.qKing12.RoyaleEconomy;

import me.qKing12.RoyaleEconomy.Boosters.Boosters;

import org.bukkit.plugin.java.JavaPlugin;

public class RoyaleEconomy extends JavaPlugin {

	public static Boosters boosters;

	@Override
	public void onEnable() {
		boosters = new Boosters();
	}
}
