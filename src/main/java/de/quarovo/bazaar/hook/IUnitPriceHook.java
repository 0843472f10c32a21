package de.quarovo.bazaar.hook;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * A plugin that changes the unit price of a player's enquiries. The operations it returns are
 * stored with the enquiry when it is created.
 */
public interface IUnitPriceHook<T extends Plugin> {

	T getPlugin();

	/**
	 * @return the operation for a sell offer at this unit price, or null for none
	 */
	Operation computeSellUnitPrice(Player player, double original);

	/**
	 * @return the operation for a buy order at this unit price, or null for none
	 */
	Operation computeBuyUnitPrice(Player player, double original);

	default Operation resultOf(OperationType type, double value) {
		return new Operation(type, value);
	}
}
