// Stand-in for the Bukkit server API (org.bukkit.event.player.AsyncPlayerChatEvent): a typed chat line.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class AsyncPlayerChatEvent extends Event {

	private final Player player;
	private final String message;
	private boolean cancelled;

	/**
	 * Bukkit's constructor also takes the recipient set; this stub keeps none.
	 */
	public AsyncPlayerChatEvent(boolean async, Player player, String message) {
		super(async);
		this.player = player;
		this.message = message;
	}

	public Player getPlayer() {
		return player;
	}

	public String getMessage() {
		return message;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancel) {
		this.cancelled = cancel;
	}
}
