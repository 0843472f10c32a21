/*
 * Adds live bazaar prices to an item's lore. The original stack is matched to a category triple,
 * and the lowest sell-offer and highest buy-order prices are fetched through the core DAO. The
 * configured appendix lines then get those prices filled in and are appended to the current
 * stack's lore. Stacks that match no category are returned untouched.
 */
package de.quarovo.bazaar.packet;

import de.quarovo.bazaar.Bazaar;
import de.quarovo.bazaar.core.Category;
import de.quarovo.bazaar.core.Enquiry;
import de.quarovo.bazaar.gui.InventoryObjects;
import de.quarovo.minecraft.ItemStackUtils;
import de.quarovo.nbtnexus.packet.IItemComputer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class FakeBazaarStatsAppender implements IItemComputer {

	private final Bazaar pl;
	private final ItemAppendix appendix;

	public FakeBazaarStatsAppender(Bazaar pl, ItemAppendix appendix) {
		this.pl = pl;
		this.appendix = appendix;
	}

	@Override
	public ItemStack computeDefault(ItemStack orig, ItemStack cur) {
		// cats holds category, subcategory and sub-subcategory in that order, as passed to the DAO
		// below.
		final Integer[] cats = Category.match(orig);
		if (cats == null)
			return cur;
		if (pl.getCoreDAO() == null) {
			pl.getLogger().severe("Could not append item stats (dao null)");
			return cur;
		}
		// Copied into an ArrayList because ItemAppendix hands out an unmodifiable list.
		List<String> appending = new ArrayList<>(appendix.getAppendix());
		final double instaBuy = pl.getCoreDAO().getLowestEnquiryPrice(Enquiry.EnquiryType.SELL_OFFER, cats[0], cats[1], cats[2]);
		final double instaSell = pl.getCoreDAO().getHighestEnquiryPrice(Enquiry.EnquiryType.BUY_ORDER, cats[0], cats[1], cats[2]);
		Map<String, String> placeholder = new HashMap<>();
		// A price of 0 or less, which is also the DAO's fallback on a failed request, is shown as
		// the not-available text.
		placeholder.put("%instaBuy%", instaBuy <= 0 ? InventoryObjects.NOT_AVAILABLE.asString() : String.valueOf(instaBuy));
		placeholder.put("%instaSell%", instaSell <= 0 ? InventoryObjects.NOT_AVAILABLE.asString() : String.valueOf(instaSell));
		appending = ItemStackUtils.replacePlaceholder(appending, placeholder);
		ItemMeta meta = cur.getItemMeta();
		if (!meta.hasLore())
			meta.setLore(appending);
		else {
			List<String> lore = meta.getLore();
			lore.addAll(appending);
			meta.setLore(lore);
		}
		cur.setItemMeta(meta);
		return cur;
	}

	@Override
	public ItemStack computePlaceholder(ItemStack item) {
		return null;
	}

}
