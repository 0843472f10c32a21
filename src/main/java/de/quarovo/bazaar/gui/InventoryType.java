package de.quarovo.bazaar.gui;

/**
 * The kinds of bazaar views a player can have open.
 */
public enum InventoryType {
	// The main menu: category icons and the sub-categories of the chosen one.
	MAIN,
	// The items of one sub-category.
	SUB,
	// The view of one item: buy, sell, offer, order, graphs.
	SUBSUB,
	// The player's own buy orders and sell offers.
	MANAGE,
	// The three unit prices to choose from for a new buy order.
	BUY_ORDER,
	// The menu is closed while the player types an answer.
	INPUT
}
