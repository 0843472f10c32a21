package de.quarovo.bazaar.gui;

import de.quarovo.bazaar.Bazaar;

import java.util.function.Consumer;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;

/**
 * Routes what players do to their bazaar menus: clicks in a bazaar inventory go to the module on
 * that slot (nothing moves), closing forgets the view, a chat line answers a pending question,
 * leaving drops the player's menus.
 */
public class GUIListener implements Listener {

	private final Bazaar plugin;

	public GUIListener(Bazaar plugin) {
		this.plugin = plugin;
	}

	@EventHandler
	public void onClick(InventoryClickEvent event) {
		final Inventory top = event.getView().getTopInventory();
		if (top == null || !(top.getHolder() instanceof BazaarIGUI))
			return;
		final BazaarIGUI igui = (BazaarIGUI) top.getHolder();
		// No item may be taken out of or put into a bazaar inventory, whichever side is clicked.
		event.setCancelled(true);
		if (event.getRawSlot() < 0 || event.getRawSlot() >= top.getSize())
			return;
		final HumanEntity who = event.getWhoClicked();
		if (who == null || !who.getUniqueId().equals(igui.getId()))
			return;
		igui.click(top, event.getRawSlot(), event.isRightClick(), event.getAction());
	}

	@EventHandler
	public void onClose(InventoryCloseEvent event) {
		final Inventory top = event.getInventory();
		if (top != null && top.getHolder() instanceof BazaarIGUI)
			((BazaarIGUI) top.getHolder()).closed(top);
	}

	@EventHandler
	public void onChat(AsyncPlayerChatEvent event) {
		final BazaarIGUI igui = BazaarIGUI.get(event.getPlayer().getUniqueId());
		if (igui == null)
			return;
		final Consumer<String> input = igui.takeInput();
		if (input == null)
			return;
		// The line is an answer to the bazaar, not a message to the others.
		event.setCancelled(true);
		input.accept(event.getMessage());
	}

	@EventHandler
	public void onQuit(PlayerQuitEvent event) {
		BazaarIGUI.remove(event.getPlayer().getUniqueId());
	}
}
