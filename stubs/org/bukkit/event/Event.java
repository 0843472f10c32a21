// Stand-in for the Bukkit server API (org.bukkit.event.Event): base of all events passed to listeners.
package org.bukkit.event;

public abstract class Event {

	public Event() {
	}

	// The stand-in calls every handler in the firing thread, whichever kind the event is.
	public Event(boolean isAsync) {
	}

	public String getEventName() {
		return getClass().getSimpleName();
	}
}
