/*
 * A module whose click closes the bazaar.
 */
package de.quarovo.bazaar.gui;

import org.bukkit.event.inventory.InventoryAction;

/**
 * Closes the bazaar.
 */
public class CloseModule extends BazaarIGUIModule {

	public CloseModule(BazaarIGUI igui, int slot) {
		super(igui, "CLOSE_MODULE", slot);
	}

	@Override
	protected void onEnable() {
		igui.setItem(InventoryObjects.CLOSE.asItem(), getSlot());
		onUpdate();
	}

	@Override
	protected void onDisabledClick() {

	}

	@Override
	protected void onClick(int slot, boolean rightClick, InventoryAction action) {
		// The current inventory is dropped before closing, so the later close notice no longer
		// matches it and is ignored.
		igui.closeAll();
	}
}
