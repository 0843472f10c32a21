package de.quarovo.bazaar.gui;

import de.quarovo.bazaar.core.Category;

import java.util.Map;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.event.inventory.InventoryAction;

/**
 * The main menu (54 slots): the template's category icons in the first column (category c at
 * (c-1)*9), the chosen category's sub-categories in columns 2 to 8 of the first five rows, the
 * manage-enquiries item at 50 and close at 49.
 */
public class MainHandler {

	public static final int CLOSE_SLOT = 49;
	public static final int MANAGE_SLOT = 50;
	// The first column holding sub-categories; column 1 stays background.
	private static final int FIRST_COLUMN = 2;
	private static final int ROWS = 5;

	public void openMain(BazaarIGUI igui) {
		// The manage item's lore is a DAO lookup, so it is fetched off the main thread.
		igui.async(() -> {
			final Map<String, String> placeholder = igui.plugin.getCoreDAO().placeholderDAO().getManageEnquiriesPlaceholderMain(igui.getId());
			igui.sync(() -> openMainSync(igui, placeholder));
		});
	}

	private void openMainSync(BazaarIGUI igui, Map<String, String> placeholder) {
		igui.currentGUIType = InventoryType.MAIN;
		igui.sub = 0;
		igui.subsub = 0;
		final Inventory template = igui.plugin.getTemplate();
		final ItemStack[] contents = template.getContents();
		igui.newInventory(InventoryObjects.MAIN_TITLE.asString(), template.getSize());
		igui.clearInventoryItems();
		for (int i = 0; i < contents.length; i++)
			if (contents[i] != null)
				igui.setItem(contents[i].clone(), i);
		// Category icons switch the category.
		for (int c = 1; c <= Category.maxCategories() && (c - 1) * 9 < template.getSize(); c++) {
			final ItemStack icon = contents[(c - 1) * 9];
			if (icon == null || icon.getType().isAir())
				continue;
			igui.addModule(new CategoryModule(igui, (c - 1) * 9, c, 0, 0, false, icon)).enable();
		}
		final Category category = Category.getCategory(igui.cat);
		int pos = 0;
		for (int sub = 1; sub <= Category.maxSubCategories(); sub++) {
			final ItemStack show = category.getSubShow(sub);
			if (show == null || show.getType().isAir())
				continue;
			final int slot = subSlot(pos++);
			if (slot < 0)
				break;
			igui.addModule(new CategoryModule(igui, slot, igui.cat, sub, 0, false, show)).enable();
		}
		igui.setBackground(template.getSize());
		igui.setCloseItem(CLOSE_SLOT);
		igui.addModule(new ManageEnquiriesModule(igui)).setPlaceholder(placeholder).enable();
		igui.open();
	}

	/**
	 * The slot of the pos-th shown sub-category, or -1 when the rows are full.
	 */
	static int subSlot(int pos) {
		final int perRow = 9 - FIRST_COLUMN;
		if (pos >= perRow * ROWS)
			return -1;
		return (pos / perRow) * 9 + FIRST_COLUMN + pos % perRow;
	}

	/**
	 * The item of the main menu that opens the player's own enquiries.
	 */
	static class ManageEnquiriesModule extends BazaarIGUIModule {

		ManageEnquiriesModule(BazaarIGUI igui) {
			super(igui, "MANAGE_ENQUIRIES_MODULE", MANAGE_SLOT);
		}

		@Override
		protected void onEnable() {
			igui.setItem(InventoryObjects.MANAGE_ENQUIRIES.asItem(), getSlot());
			onUpdate();
		}

		@Override
		protected void onDisabledClick() {

		}

		@Override
		protected void onClick(int slot, boolean rightClick, InventoryAction action) {
			igui.openManage();
		}
	}
}
