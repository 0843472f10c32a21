/*
 * The click is handled in three hops. First, on the main thread, the amount is capped by free
 * inventory space. Then, off the main thread, the trade runs against the lowest sell offer price.
 * Finally, back on the main thread, the items are handed out and the item view reopens.
 */
package de.quarovo.bazaar.gui;

import de.quarovo.bazaar.Bazaar;
import de.quarovo.bazaar.Response;
import de.quarovo.bazaar.core.Enquiry.EnquiryType;
import de.quarovo.nbtnexus.InventoryUtils;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.inventory.ItemStack;

/**
 * Buys from the sell offers at the lowest offer price: a left click one item, a right click a
 * stack, never more than the inventory has room for.
 */
public class BuyInstantlyModule extends BazaarIGUIModule {

	public static final int SLOT = 10;
	public static final int STACK = 64;

	public BuyInstantlyModule(BazaarIGUI igui) {
		super(igui, "BUY_INSTANTLY_MODULE", SLOT);
	}

	@Override
	protected void onEnable() {
		igui.setItem(InventoryObjects.BUY_INSTANTLY.asItem(), SLOT);
		onUpdate();
	}

	@Override
	protected void onDisabledClick() {

	}

	@Override
	protected void onClick(int slot, boolean rightClick, InventoryAction action) {
		// Captured now, since the volatile fields change when the player opens another view before
		// the tasks run.
		final int cat = igui.cat, sub = igui.sub, subsub = igui.subsub;
		final int wanted = rightClick ? STACK : 1;
		igui.sync(() -> {
			final Player player = igui.getPlayer();
			if (player == null)
				return;
			final ItemStack item = BazaarIGUI.getOriginal(cat, sub, subsub);
			// For example, a right click with room for 20 buys at most 20, not 64.
			final int amount = Math.min(wanted, InventoryUtils.getFreeSpace(player, item));
			if (amount <= 0) {
				igui.message(igui.plugin.getResponse().INVENTORY_FULL);
				return;
			}
			igui.async(() -> buy(item, amount, cat, sub, subsub));
		});
	}

	private void buy(ItemStack item, int amount, int cat, int sub, int subsub) {
		final Response response = igui.plugin.getResponse();
		int bought = 0;
		try {
			final double price = igui.plugin.getCoreDAO().getLowestEnquiryPrice(EnquiryType.SELL_OFFER, cat, sub, subsub);
			// The first entry is a status code (0 means bought); the second is the count bought.
			final Integer[] result = igui.plugin.getCoreDAO().transactionDAO().buyInstantly(igui.getId(), amount, price, cat, sub, subsub);
			switch (result[0]) {
			case 0:
				bought = result[1];
				igui.message(response.BOUGHT_INSTANTLY, "%amount%", bought, "%item%", BazaarIGUI.getItemName(cat, sub, subsub),
						"%unit_price%", price, "%price%", Bazaar.round(bought * price));
				break;
			case 1:
				igui.message(response.NO_MATCHING_SELL_OFFER, "%unit_price%", price);
				break;
			case 2:
				igui.message(response.NO_SELL_OFFERS);
				break;
			default:
				igui.message(response.ERROR);
			}
		} finally {
			// Runs even when the trade fails; bought then stays 0, and give hands out nothing.
			final int got = bought;
			igui.sync(() -> {
				igui.give(item, got);
				igui.refreshItemView(cat, sub, subsub);
			});
		}
	}
}
