// Stand-in for RoyaleEconomy's booster registry: one shop-sell and one shop-buy booster per player.
package me.qKing12.RoyaleEconomy.Boosters;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class Boosters {

	private final Map<UUID, BoostersActive.Booster> sell = new ConcurrentHashMap<>();
	private final Map<UUID, BoostersActive.Booster> buy = new ConcurrentHashMap<>();

	// The player's shop sell booster, or null. The shop name is not used by the stand-in.
	public BoostersActive.Booster getBoosterPercentShopSell(Player player, String shop) {
		return sell.get(player.getUniqueId());
	}

	// The player's shop buy booster, or null. The shop name is not used by the stand-in.
	public BoostersActive.Booster getBoosterPercentShopBuy(Player player, String shop) {
		return buy.get(player.getUniqueId());
	}

	// Stand-in extra for the console: sets the player's booster; a percent of 0 removes it.
	public void addBooster(UUID player, boolean sellBooster, double percent) {
		Map<UUID, BoostersActive.Booster> map = sellBooster ? sell : buy;
		if (percent == 0)
			map.remove(player);
		else
			map.put(player, new BoostersActive.Booster(percent));
	}
}
