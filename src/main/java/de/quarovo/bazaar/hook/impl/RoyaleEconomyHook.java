/*
 * Turns a player's active RoyaleEconomy shop boosters into bazaar unit-price operations. A sell
 * booster becomes a proportional addition and a buy booster a proportional subtraction, each by
 * the booster's percent. With no active booster the hook returns null.
 */
package de.quarovo.bazaar.hook.impl;

import de.quarovo.bazaar.hook.IUnitPriceHook;
import de.quarovo.bazaar.hook.Operation;
import de.quarovo.bazaar.hook.OperationType;

import me.qKing12.RoyaleEconomy.Boosters.Boosters;
import me.qKing12.RoyaleEconomy.Boosters.BoostersActive;
import me.qKing12.RoyaleEconomy.RoyaleEconomy;

import org.bukkit.entity.Player;

public class RoyaleEconomyHook implements IUnitPriceHook<RoyaleEconomy> {

    private final RoyaleEconomy re;
    private final Boosters boosters;

    public RoyaleEconomyHook(final RoyaleEconomy re) {
        this.re = re;
        // Boosters come from a static field of RoyaleEconomy, read once when the hook is created.
        this.boosters = RoyaleEconomy.boosters;
    }

    @Override
    public RoyaleEconomy getPlugin() {
        return re;
    }

    @Override
    public Operation computeSellUnitPrice(final Player player, final double original) {
        final BoostersActive.Booster booster = boosters.getBoosterPercentShopSell(player, "");
        if (booster == null)
            return null;
        // For example, a 10 percent sell booster yields resultOf(PROPORTIONAL_ADDITION, 10).
        return resultOf(OperationType.PROPORTIONAL_ADDITION, booster.percent);
    }

    @Override
    public Operation computeBuyUnitPrice(final Player player, final double original) {
        final BoostersActive.Booster booster = boosters.getBoosterPercentShopBuy(player, "");
        if (booster == null)
            return null;
        return resultOf(OperationType.PROPORTIONAL_SUBTRACTION, booster.percent);
    }

}
