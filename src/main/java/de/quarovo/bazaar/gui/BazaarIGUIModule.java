package de.quarovo.bazaar.gui;

import de.quarovo.minecraft.ItemStackUtils;

import java.util.Map;

import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.inventory.ItemStack;

/**
 * One clickable slot of a bazaar view. A module puts its item on its slot when enabled; clicks on
 * that slot reach {@link #onClick} (or {@link #onDisabledClick} while it is not enabled).
 */
public abstract class BazaarIGUIModule {

	protected final BazaarIGUI igui;
	private final int slot;
	private boolean enabled;
	/**
	 * Null leaves the item shown as it is; onUpdate then does nothing.
	 */
	private Map<String, String> placeholder;

	public BazaarIGUIModule(BazaarIGUI igui, String name, int slot) {
		this.igui = igui;
		this.slot = slot;
	}

	/**
	 * Puts the module's item on its slot.
	 */
	protected abstract void onEnable();

	protected abstract void onDisabledClick();

	protected abstract void onClick(int slot, boolean rightClick, InventoryAction action);

	/**
	 * Replaces the placeholders in the item on the module's slot, when there are any.
	 */
	protected void onUpdate() {
		if (placeholder == null)
			return;
		final ItemStack item = igui.getItem(slot);
		if (item == null || item.getType().isAir())
			return;
		// Works on a clone and writes the result back to the slot.
		igui.setItem(ItemStackUtils.replacePlaceholder(item.clone(), placeholder), slot);
	}

	/**
	 * The placeholders of the module's item; applied when it is enabled (at once if it is).
	 */
	public BazaarIGUIModule setPlaceholder(Map<String, String> placeholder) {
		this.placeholder = placeholder;
		if (enabled)
			onUpdate();
		return this;
	}

	public Map<String, String> getPlaceholder() {
		return placeholder;
	}

	public void enable() {
		// Set before onEnable, so clicks reach onClick from then on.
		enabled = true;
		onEnable();
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getSlot() {
		return slot;
	}
}
