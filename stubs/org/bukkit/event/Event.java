// Stand-in for the Bukkit server API (org.bukkit.event.Event): base of all events passed to listeners.
package org.bukkit.event;

public abstract class Event {

	private final boolean async;

	public Event() {
		this(false);
	}

	public Event(boolean isAsync) {
		this.async = isAsync;
	}

	public final boolean isAsynchronous() {
		return async;
	}

	public String getEventName() {
		return getClass().getSimpleName();
	}
}
