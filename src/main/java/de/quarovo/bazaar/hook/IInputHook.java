package de.quarovo.bazaar.hook;

import de.quarovo.minecraft.input.InputType;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * A plugin that decides how a player types input. The bazaar takes the first answer that is not
 * null.
 */
public interface IInputHook<T extends Plugin> {

	T getPlugin();

	/**
	 * @return the input type for this player, or null to leave the choice to others
	 */
	InputType getInputType(Player player);
}
