/*
 * Sends the creating player a setup message when an enquiry is created. The sell-offer or
 * buy-order template is chosen by enquiry type, and its amount, price and display-name
 * placeholders are filled in.
 */
package de.quarovo.bazaar.listener;

import de.quarovo.bazaar.Bazaar;
import de.quarovo.bazaar.core.Category;
import de.quarovo.bazaar.core.Enquiry;
import de.quarovo.bazaar.events.EnquiryCreateEvent;
import de.quarovo.minecraft.ItemStackUtils;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class EnquiryListener implements Listener {
	private final Bazaar pl;

	public EnquiryListener(Bazaar pl) {
		this.pl = pl;
	}

	@EventHandler
	public void onEnquiryCreate(EnquiryCreateEvent event) {
		Player player = Bukkit.getPlayer(event.getPlayer());
		// The event carries only the player's UUID, so an offline or unknown player gets no
		// message.
		if (player == null || !player.isOnline())
			return;
		final String str = event.getType() == Enquiry.EnquiryType.SELL_OFFER? pl.getResponse().SELL_OFFER_SETUP : pl.getResponse().BUY_ORDER_SETUP;
		// %price% is the total rather than the unit price: amount 64 at 2.5 each becomes
		// Bazaar.round(160.0).
		player.sendMessage(str.replace("%amount%", String.valueOf(event.getAmount())).replace("%price%", String.valueOf(Bazaar.round(event.getPrice() * event.getAmount()))).replace("%displayname%", ItemStackUtils.getDisplayName(Category.getCategory(event.getCat()).getSubSubShow(event.getSub(), event.getSubsub()))));
	}
}
