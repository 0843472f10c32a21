/*
 * A module whose click hands the player's menus to a consumer, which chooses the view to open.
 */
package de.quarovo.bazaar.gui;

import java.util.function.Consumer;

import org.bukkit.event.inventory.InventoryAction;

/**
 * Goes back one view: the consumer opens the view before this one.
 */
public class BackModule extends BazaarIGUIModule {

	private final Consumer<BazaarIGUI> back;

	public BackModule(BazaarIGUI igui, int slot, Consumer<BazaarIGUI> back) {
		super(igui, "BACK_MODULE", slot);
		this.back = back;
	}

	@Override
	protected void onEnable() {
		igui.setItem(InventoryObjects.BACK.asItem(), getSlot());
		// Fills any placeholders set on the module into the fresh item.
		onUpdate();
	}

	@Override
	protected void onDisabledClick() {

	}

	@Override
	protected void onClick(int slot, boolean rightClick, InventoryAction action) {
		// The slot, button and action are ignored: every click goes back the same way.
		back.accept(igui);
	}
}
