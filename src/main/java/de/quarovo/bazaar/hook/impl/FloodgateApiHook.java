/*
 * Floodgate players get chat input from this hook, and every other player gets no input type
 * (null).
 */
package de.quarovo.bazaar.hook.impl;

import de.quarovo.bazaar.hook.IInputHook;
import de.quarovo.minecraft.input.InputType;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.floodgate.api.FloodgateApi;

public class FloodgateApiHook implements IInputHook<JavaPlugin> {

	private final FloodgateApi fg;
	private final JavaPlugin pl;

	public FloodgateApiHook(JavaPlugin pl, FloodgateApi fg) {
		super();
		this.fg = fg;
		this.pl = pl;
	}

	@Override
	public JavaPlugin getPlugin() {
		return pl;
	}

	/**
	 * Returns false when no Floodgate API was passed in or the player is not online here. Only
	 * after both checks is Floodgate asked.
	 */
	public boolean isBedrockPlayer(final UUID id) {
		if (fg == null)
			return false;
		if (Bukkit.getPlayer(id) == null || !Bukkit.getPlayer(id).isOnline())
			return false;
		return fg.isFloodgatePlayer(id);
	}

	@Override
	public InputType getInputType(Player player) {
		return isBedrockPlayer(player.getUniqueId()) ? InputType.CHAT : null;
	}

}
