package de.quarovo.bazaar.core;

import org.bukkit.inventory.ItemStack;

/**
 * The categories as read from the categories file; the logic is in Category.
 */
public class DefaultCategory extends Category {

	DefaultCategory(int id, ItemStack icon, ItemStack[] subShows, ItemStack[][] subSubShows,
			OriginalItem[][] originals, double[][] defaultPrices) {
		super(id, icon, subShows, subSubShows, originals, defaultPrices);
	}

	/**
	 * This cast always holds, since load builds every category as a DefaultCategory.
	 */
	public static DefaultCategory getCategory(int cat) {
		return (DefaultCategory) Category.getCategory(cat);
	}
}
