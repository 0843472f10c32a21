package de.quarovo.bazaar.gui;

import de.quarovo.bazaar.Response;
import de.quarovo.bazaar.hook.Operation;
import de.quarovo.datastructures.tuples.Triplet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;

/**
 * Sets up a buy order: the amount is asked as typed input (of the type the input hooks choose),
 * then a view offers three unit prices (the top order, the top order + 0.1, the top order + 5% of
 * the spread); clicking one creates the order with the operations of the buy hooks.
 */
public class CreateBuyOrderModule extends BazaarIGUIModule {

	public static final int SLOT = 15;
	// The three price items of the price view, in the order of the placeholder triplet.
	public static final int[] PRICE_SLOTS = { 11, 13, 15 };
	/**
	 * Index-aligned with PRICE_SLOTS: top order, outbid, spread.
	 */
	private static final InventoryObjects[] PRICE_ITEMS = { InventoryObjects.BUY_ORDER_TOP_ORDER,
			InventoryObjects.BUY_ORDER_OUTBID, InventoryObjects.BUY_ORDER_SPREAD };

	public CreateBuyOrderModule(BazaarIGUI igui) {
		super(igui, "CREATE_BUY_ORDER_MODULE", SLOT);
	}

	@Override
	protected void onEnable() {
		igui.setItem(InventoryObjects.CREATE_BUY_ORDER.asItem(), SLOT);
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
			// Every input type is taken as chat input.
			switch (igui.plugin.getInputType(player)) {
			case CHAT:
			default:
				// The player's next chat line answers; the menu closes so they can type.
				igui.currentGUIType = InventoryType.INPUT;
				igui.awaitInput(text -> onAmount(text, cat, sub, subsub));
				// The handler is set before closing, so a line typed right after the menu closes
				// already finds it.
				igui.closeAll();
				igui.message(igui.plugin.getResponse().ENTER_AMOUNT, "%item%", BazaarIGUI.getItemName(cat, sub, subsub));
			}
		});
	}

	/**
	 * The typed amount: a positive whole number opens the price view, anything else is told.
	 */
	private void onAmount(String text, int cat, int sub, int subsub) {
		final Response response = igui.plugin.getResponse();
		// Null counts as empty input.
		final String input = text == null ? "" : text.trim();
		int amount = 0;
		String error = null;
		if (input.isEmpty())
			error = response.AMOUNT_EMPTY;
		else
			try {
				// parseInt rejects decimals and values beyond int, e.g. "2.5" or "3000000000", as
				// not a number.
				amount = Integer.parseInt(input);
				if (amount <= 0)
					error = response.AMOUNT_NOT_POSITIVE;
			} catch (NumberFormatException e) {
				error = response.AMOUNT_NOT_NUMBER;
			}
		if (error != null) {
			igui.message(error, "%input%", input);
			// The player goes back to the item view; sync because the answer may arrive off the
			// main thread.
			igui.sync(() -> igui.refreshItemView(cat, sub, subsub));
			return;
		}
		final int ordered = amount;
		// Prices come from the database off the main thread; the view is built back on it.
		igui.async(() -> {
			final Triplet<HashMap<String, String>, HashMap<String, String>, HashMap<String, String>> prices = igui.plugin
					.getCoreDAO().placeholderDAO().getCreateBuyOrderPlaceholder(ordered, cat, sub, subsub);
			igui.sync(() -> openPrices(prices, ordered, cat, sub, subsub));
		});
	}

	private void openPrices(Triplet<HashMap<String, String>, HashMap<String, String>, HashMap<String, String>> prices,
			int amount, int cat, int sub, int subsub) {
		igui.currentGUIType = InventoryType.BUY_ORDER;
		// Set again because the player may have moved while the prices were fetched.
		igui.cat = cat;
		igui.sub = sub;
		igui.subsub = subsub;
		igui.newInventory(InventoryObjects.BUY_ORDER_TITLE.asString().replace("%item%", BazaarIGUI.getItemName(cat, sub, subsub))
				.replace("%amount%", String.valueOf(amount)), BazaarIGUI.INVENTORY_SIZE_TWENTY_SEVEN);
		igui.clearInventoryItems();
		igui.setBackground(BazaarIGUI.INVENTORY_SIZE_TWENTY_SEVEN);
		// An array so the loop pairs each map with its slot and item by index.
		final Map<?, ?>[] maps = { prices.getFirst(), prices.getSecond(), prices.getThird() };
		for (int i = 0; i < PRICE_SLOTS.length; i++) {
			@SuppressWarnings("unchecked")
			final Map<String, String> placeholder = (Map<String, String>) maps[i];
			igui.addModule(new PriceModule(igui, PRICE_SLOTS[i], PRICE_ITEMS[i], amount, cat, sub, subsub))
					.setPlaceholder(placeholder).enable();
		}
		// Close at 22 and back at 23 of the 27 slots; back returns to the item view.
		igui.setCloseItem(22);
		igui.addModule(new BackModule(igui, 23, ig -> ig.refreshItemView(cat, sub, subsub))).enable();
		igui.open();
	}

	/**
	 * One of the three unit prices; a click creates the buy order at it.
	 */
	static class PriceModule extends BazaarIGUIModule {

		private final InventoryObjects object;
		private final int amount, cat, sub, subsub;

		PriceModule(BazaarIGUI igui, int slot, InventoryObjects object, int amount, int cat, int sub, int subsub) {
			super(igui, "BUY_ORDER_PRICE_MODULE", slot);
			this.object = object;
			this.amount = amount;
			this.cat = cat;
			this.sub = sub;
			this.subsub = subsub;
		}

		@Override
		protected void onEnable() {
			igui.setItem(object.asItem(), getSlot());
			onUpdate();
		}

		@Override
		protected void onDisabledClick() {

		}

		@Override
		protected void onClick(int slot, boolean rightClick, InventoryAction action) {
			final Response response = igui.plugin.getResponse();
			double price;
			try {
				// The order uses exactly the unit price shown on the item; a missing or unparsable
				// placeholder gives 0.
				price = Double.parseDouble(getPlaceholder().get("%unit_price%"));
			} catch (NullPointerException | NumberFormatException e) {
				price = 0;
			}
			final double unitPrice = price;
			igui.async(() -> {
				try {
					// A price of zero or below creates no order.
					if (unitPrice <= 0) {
						igui.message(response.INVALID_PRICE);
						return;
					}
					final HashSet<Operation> ops = igui.plugin.getBuyOperations(igui.getPlayer(), unitPrice);
					// false is taken to mean the player has reached the most enquiries allowed.
					if (!igui.plugin.getCoreDAO().transactionDAO().createBuyOrder(igui.getId(), amount, unitPrice, cat, sub, subsub, ops))
						igui.message(response.MAX_ENQUIRIES);
				} finally {
					igui.sync(() -> igui.refreshItemView(cat, sub, subsub));
				}
			});
		}
	}
}
