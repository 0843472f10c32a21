package de.quarovo.bazaar.gui;

import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.inventory.ItemStack;

/**
 * An icon that leads deeper into the market. With a sub-sub number it opens that item's view;
 * with only a sub number the sub-category (or the item view when it holds a single item); with
 * neither the main menu at its category.
 */
public class CategoryModule extends BazaarIGUIModule {

	private final int cat;
	private final int sub;
	private final int subsub;
	private final ItemStack item;

	public CategoryModule(BazaarIGUI igui, int slot, int cat, int sub, int subsub, boolean selected, ItemStack item) {
		super(igui, "CATEGORY_MODULE", slot);
		this.cat = cat;
		this.sub = sub;
		this.subsub = subsub;
		this.item = item;
	}

	@Override
	protected void onEnable() {
		// A clone per enable, so placeholder replacement leaves the shared item unchanged.
		igui.setItem(item.clone(), getSlot());
		onUpdate();
	}

	@Override
	protected void onDisabledClick() {

	}

	@Override
	protected void onClick(int slot, boolean rightClick, InventoryAction action) {
		// The deepest non-zero level decides the view: subsub before sub before cat; 0 means
		// unset.
		if (subsub > 0) {
			igui.cat = cat;
			igui.sub = sub;
			igui.openSubSubCategory(subsub);
		} else if (sub > 0) {
			igui.cat = cat;
			// When the sub-category holds one item, the callback opens that item's view at once.
			igui.openSubCategory(sub, (ig, ss) -> ig.openSubSubCategory(ss));
		} else
			igui.openCategory(cat);
	}
}
