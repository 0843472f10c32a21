package de.quarovo.bazaar.core.dao;

import de.quarovo.bazaar.Bazaar;
import de.quarovo.bazaar.core.Category;

import org.bukkit.inventory.ItemStack;

/**
 * The items the GUI shows, from the categories of this server.
 */
public class ItemDAO {

	private final ICoreDAO coreDAO;
	private final Bazaar pl;

	public ItemDAO(ICoreDAO coreDAO, Bazaar pl) {
		this.coreDAO = coreDAO;
		this.pl = pl;
	}

	/**
	 * @return the items shown for the subsubs of the sub at index subsub - 1, null where there is
	 *         none; at least 9 long, as the sub view reads the first nine
	 */
	public ItemStack[] getSubSubItems(int cat, int sub) {
		// Holds nine slots even with fewer subsubs, leaving the tail null. For example, with 5
		// subsubs, slots 5 to 8 stay null.
		final ItemStack[] items = new ItemStack[Math.max(9, Category.maxSubSubCategories())];
		final Category category = Category.getCategory(cat);
		for (int subsub = 1; subsub <= Category.maxSubSubCategories(); subsub++)
			items[subsub - 1] = category.getSubSubShow(sub, subsub);
		return items;
	}
}
