package de.quarovo.bazaar.core;

import de.quarovo.bazaar.Bazaar;
import de.quarovo.bazaar.core.Enquiry.EnquiryType;
import de.quarovo.bazaar.core.refund.CorruptedEnquiryRefund;
import de.quarovo.minecraft.ItemStackUtils;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class EnquiryUtils extends AbstractEnquiryUtils {

	/**
	 * @param dir the folder holding the players' enquiry files, under player/&lt;uuid&gt;/
	 */
	public EnquiryUtils(String dir, CorruptedEnquiryRefund refund) {
		super(dir, refund);
	}

	/**
	 * Tells the owner, if online, that the enquiry is filled. It runs under the write lock.
	 */
	@Override
	protected void onEnquiryFill(Enquiry e) {
		final Player player = Bukkit.getPlayer(e.getOwner());
		// An owner who is offline gets no message; the fill itself is unaffected.
		if (player == null || !player.isOnline())
			return;
		// An unknown category throws, while an unconfigured item gives a null show, shown as "?".
		final ItemStack show = DefaultCategory.getCategory(e.getCategory()).getSubSubShow(e.getSubCategory(),
				e.getSubSubCategory());
		// %price% is the stored unit price, not rounded.
		player.sendMessage(JavaPlugin.getPlugin(Bazaar.class).getResponse().ENQUIRY_FILLED
				.replace("%type%", e.getType() == EnquiryType.SELL_OFFER ? "Sell Offer" : "Buy Order")
				.replace("%amount%", String.valueOf(e.getAmount()))
				.replace("%price%", String.valueOf(e.getPrice()))
				.replace("%displayname%", show == null ? "?" : ItemStackUtils.getDisplayName(show)));
	}
}
