// Stand-in for the Bukkit server API (org.bukkit.event.inventory.InventoryClickEvent): a click in an open view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {

	private final InventoryView view;
	private final int rawSlot;
	private final boolean rightClick;
	private final InventoryAction action;
	private boolean cancelled;

	public InventoryClickEvent(InventoryView view, int rawSlot, boolean rightClick, InventoryAction action) {
		this.view = view;
		this.rawSlot = rawSlot;
		this.rightClick = rightClick;
		this.action = action;
	}

	public HumanEntity getWhoClicked() {
		return view.getPlayer();
	}

	public InventoryView getView() {
		return view;
	}

	/** The top inventory of the view. */
	public Inventory getInventory() {
		return view.getTopInventory();
	}

	/** The top inventory for a raw slot below its size, the player's inventory above, null outside. */
	public Inventory getClickedInventory() {
		if (rawSlot < 0)
			return null;
		int topSize = view.getTopInventory().getSize();
		if (rawSlot < topSize)
			return view.getTopInventory();
		return rawSlot < topSize + view.getBottomInventory().getSize() ? view.getBottomInventory() : null;
	}

	public int getRawSlot() {
		return rawSlot;
	}

	/** The slot within the clicked inventory; below a top inventory the rows 9..35 come first, then the hotbar 0..8. */
	public int getSlot() {
		int topSize = view.getTopInventory().getSize();
		if (rawSlot < topSize)
			return rawSlot;
		int s = rawSlot - topSize;
		return s < 27 ? s + 9 : s - 27;
	}

	public boolean isRightClick() {
		return rightClick;
	}

	public boolean isLeftClick() {
		return !rightClick;
	}

	public InventoryAction getAction() {
		return action;
	}

	/** The item in the clicked slot, or null. */
	public ItemStack getCurrentItem() {
		Inventory clicked = getClickedInventory();
		return clicked == null ? null : clicked.getItem(getSlot());
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void setCancelled(boolean cancel) {
		this.cancelled = cancel;
	}
}
