// Stand-in for the Bukkit server API (org.bukkit.event.inventory.InventoryClickEvent): a click in an open view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends Event {

	private final InventoryView view;
	private final int rawSlot;
	private final boolean rightClick;
	private final InventoryAction action;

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

	public int getRawSlot() {
		return rawSlot;
	}

	public boolean isRightClick() {
		return rightClick;
	}

	public InventoryAction getAction() {
		return action;
	}

	public void setCancelled(boolean cancel) {
		// a click moves no items in the stand-in, so there is nothing to cancel
	}
}
