// Stand-in for the maker's de.quarovo.nbtnexus library: changes the copy of an item a player is shown.
package de.quarovo.nbtnexus.packet;

import org.bukkit.inventory.ItemStack;

public interface IItemComputer {

	// orig is the real item, cur the shown copy so far; returns the new shown copy (null keeps cur).
	ItemStack computeDefault(ItemStack orig, ItemStack cur);

	ItemStack computePlaceholder(ItemStack item);
}
