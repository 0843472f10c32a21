package de.quarovo.bazaar.gui;

import de.quarovo.bazaar.Bazaar;
import de.quarovo.bazaar.Response;
import de.quarovo.nbtnexus.InventoryUtils;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.inventory.ItemStack;

/**
 * Sells what the player holds of the item view's item to the buy orders, at the highest order
 * price shown when the view opened. The items leave the inventory before the sale; the unsold
 * ones come back.
 */
public class SellInstantlyModule extends BazaarIGUIModule {

	public static final int SLOT = 11;

	public SellInstantlyModule(BazaarIGUI igui) {
		super(igui, "SELL_INSTANTLY_MODULE", SLOT);
	}

	@Override
	protected void onEnable() {
		igui.setItem(InventoryObjects.SELL_INSTANTLY.asItem(), SLOT);
		onUpdate();
	}

	@Override
	protected void onDisabledClick() {

	}

	@Override
	protected void onClick(int slot, boolean rightClick, InventoryAction action) {
		final int cat = igui.cat, sub = igui.sub, subsub = igui.subsub;
		final double price = igui.price;
		igui.sync(() -> {
			final Player player = igui.getPlayer();
			if (player == null)
				return;
			final ItemStack item = BazaarIGUI.getOriginal(cat, sub, subsub);
			final int amount = Math.min(igui.inventoryContent, InventoryUtils.countItemStack(player, item));
			final int taken = igui.take(item, amount);
			igui.async(() -> sell(item, taken, price, cat, sub, subsub));
		});
	}

	private void sell(ItemStack item, int taken, double price, int cat, int sub, int subsub) {
		final Response response = igui.plugin.getResponse();
		int sold = 0;
		try {
			final Integer[] result = igui.plugin.getCoreDAO().transactionDAO().sellInstantly(igui.getId(), taken, price, cat, sub, subsub);
			switch (result[0]) {
			case 0:
				sold = result[1];
				igui.message(response.SOLD_INSTANTLY, "%amount%", sold, "%item%", BazaarIGUI.getItemName(cat, sub, subsub),
						"%unit_price%", price, "%price%", Bazaar.round(sold * price));
				break;
			case 1:
				igui.message(response.NO_MATCHING_BUY_ORDER, "%unit_price%", price);
				break;
			case 2:
				igui.message(response.NOTHING_TO_SELL);
				break;
			case 3:
				igui.message(response.NO_BUY_ORDERS);
				break;
			default:
				igui.message(response.ERROR);
			}
		} finally {
			// What was taken but not sold goes back before the view counts the inventory again.
			final int back = taken - sold;
			igui.sync(() -> {
				igui.give(item, back);
				igui.refreshItemView(cat, sub, subsub);
			});
		}
	}
}
