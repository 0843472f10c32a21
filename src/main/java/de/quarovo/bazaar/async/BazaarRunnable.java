package de.quarovo.bazaar.async;

import java.util.UUID;

/**
 * A task run for one player of the bazaar. The id tells whose task it is.
 */
public class BazaarRunnable implements Runnable {

	private final UUID id;
	private final Runnable runnable;

	protected BazaarRunnable(UUID id, Runnable runnable) {
		this.id = id;
		this.runnable = runnable;
	}

	public static BazaarRunnable of(UUID id, Runnable runnable) {
		return new BazaarRunnable(id, runnable);
	}

	public UUID getId() {
		return id;
	}

	@Override
	public void run() {
		runnable.run();
	}
}
