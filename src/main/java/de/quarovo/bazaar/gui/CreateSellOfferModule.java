package de.quarovo.bazaar.gui;

import de.quarovo.bazaar.Response;
import de.quarovo.bazaar.core.Enquiry.EnquiryType;
import de.quarovo.bazaar.hook.Operation;
import de.quarovo.nbtnexus.InventoryUtils;

import java.util.HashSet;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.inventory.ItemStack;

/**
 * Offers what the player holds of the item view's item at the lowest offer price (or the item's
 * default price), with the operations of the sell hooks. The items leave the inventory first and
 * come back when the offer is refused. The set-up message comes from the create event.
 */
public class CreateSellOfferModule extends BazaarIGUIModule {

	public static final int SLOT = 16;

	public CreateSellOfferModule(BazaarIGUI igui) {
		super(igui, "CREATE_SELL_OFFER_MODULE", SLOT);
	}

	@Override
	protected void onEnable() {
		igui.setItem(InventoryObjects.CREATE_SELL_OFFER.asItem(), SLOT);
		onUpdate();
	}

	@Override
	protected void onDisabledClick() {

	}

	@Override
	protected void onClick(int slot, boolean rightClick, InventoryAction action) {
		final int cat = igui.cat, sub = igui.sub, subsub = igui.subsub;
		igui.sync(() -> {
			final Player player = igui.getPlayer();
			if (player == null)
				return;
			final ItemStack item = BazaarIGUI.getOriginal(cat, sub, subsub);
			final int amount = Math.min(igui.inventoryContent, InventoryUtils.countItemStack(player, item));
			if (amount <= 0) {
				igui.message(igui.plugin.getResponse().NOTHING_TO_OFFER);
				return;
			}
			final int taken = igui.take(item, amount);
			igui.async(() -> offer(player, item, taken, cat, sub, subsub));
		});
	}

	private void offer(Player player, ItemStack item, int taken, int cat, int sub, int subsub) {
		final Response response = igui.plugin.getResponse();
		boolean created = false;
		try {
			final double price = igui.plugin.getCoreDAO().getLowestEnquiryPriceOrDefault(EnquiryType.SELL_OFFER, cat, sub, subsub);
			if (price <= 0) {
				igui.message(response.INVALID_PRICE);
				return;
			}
			final HashSet<Operation> ops = igui.plugin.getSellOperations(player, price);
			created = igui.plugin.getCoreDAO().transactionDAO().createSellOffer(igui.getId(), taken, price, cat, sub, subsub, ops);
			if (!created)
				igui.message(response.MAX_ENQUIRIES);
		} finally {
			final int back = created ? 0 : taken;
			igui.sync(() -> {
				igui.give(item, back);
				igui.refreshItemView(cat, sub, subsub);
			});
		}
	}
}
