// Stand-in for the Bukkit server API (org.bukkit.entity.Player).
package org.bukkit.entity;

public interface Player extends HumanEntity {

	boolean isOnline();

	void updateInventory();
}
