package de.quarovo.bazaar.async;

import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * A task run for one player of the bazaar that gives back a result. The menus pass the player's
 * id to of; the task does not keep it.
 */
public class BazaarCallable<T> implements Callable<T> {

	private final Callable<T> callable;

	/**
	 * Callers go through of; the constructor is only for subclasses.
	 */
	protected BazaarCallable(Callable<T> callable) {
		this.callable = callable;
	}

	public static <T> BazaarCallable<T> of(UUID id, Callable<T> callable) {
		return new BazaarCallable<>(callable);
	}

	@Override
	public T call() throws Exception {
		// Any exception of the wrapped callable passes unchanged to the Future.
		return callable.call();
	}
}
