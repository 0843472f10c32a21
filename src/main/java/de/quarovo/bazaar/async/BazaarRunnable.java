package de.quarovo.bazaar.async;

import java.util.UUID;

/**
 * A task run for one player of the bazaar. The menus pass the player's id to of; the task does
 * not keep it.
 */
public class BazaarRunnable implements Runnable {

	private final Runnable runnable;

	protected BazaarRunnable(Runnable runnable) {
		this.runnable = runnable;
	}

	public static BazaarRunnable of(UUID id, Runnable runnable) {
		return new BazaarRunnable(runnable);
	}

	@Override
	public void run() {
		// Anything the wrapped task throws reaches the scheduler unchanged.
		runnable.run();
	}
}
