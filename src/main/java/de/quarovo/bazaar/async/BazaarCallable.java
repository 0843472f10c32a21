package de.quarovo.bazaar.async;

import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * A task run for one player of the bazaar that gives back a result. The id tells whose task it is.
 */
public class BazaarCallable<T> implements Callable<T> {

	private final UUID id;
	private final Callable<T> callable;

	protected BazaarCallable(UUID id, Callable<T> callable) {
		this.id = id;
		this.callable = callable;
	}

	public static <T> BazaarCallable<T> of(UUID id, Callable<T> callable) {
		return new BazaarCallable<>(id, callable);
	}

	public UUID getId() {
		return id;
	}

	@Override
	public T call() throws Exception {
		return callable.call();
	}
}
