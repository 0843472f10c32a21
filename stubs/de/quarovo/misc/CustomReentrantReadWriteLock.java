// Stand-in for the maker's de.quarovo.misc library: a reentrant read/write lock running Runnables and Suppliers.
package de.quarovo.misc;

import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

/**
 * One ReentrantReadWriteLock. A read or write asked for while the thread holds the write lock just
 * runs. A write must not be asked for under a read lock of the same thread (no caller nests one).
 */
public class CustomReentrantReadWriteLock {

	private final ReentrantReadWriteLock lock;

	public CustomReentrantReadWriteLock(boolean fair) {
		this.lock = new ReentrantReadWriteLock(fair);
	}

	public <T> T readLock(Supplier<T> supplier) {
		if (lock.isWriteLockedByCurrentThread())
			return supplier.get();
		lock.readLock().lock();
		try {
			return supplier.get();
		} finally {
			lock.readLock().unlock();
		}
	}

	public void writeLock(Runnable runnable) {
		writeLock(() -> {
			runnable.run();
			return null;
		});
	}

	public <T> T writeLock(Supplier<T> supplier) {
		if (lock.isWriteLockedByCurrentThread())
			return supplier.get();
		lock.writeLock().lock();
		try {
			return supplier.get();
		} finally {
			lock.writeLock().unlock();
		}
	}

	// Under the write lock: then.get() when cond holds, else orElse.get().
	public <T> T conditionalWriteLock(Supplier<Boolean> cond, Supplier<T> orElse, Supplier<T> then) {
		return writeLock(() -> Boolean.TRUE.equals(cond.get()) ? then.get() : orElse.get());
	}

	/**
	 * Checks cond under the read lock (orElse.get() when it fails), then checks it again under the
	 * write lock and runs then.get() there, so nothing can slip in between the check and the act.
	 */
	public <T> T conditionalReadWriteLock(Supplier<Boolean> cond, Supplier<T> orElse, Supplier<T> then) {
		if (!Boolean.TRUE.equals(readLock(cond)))
			return orElse.get();
		return conditionalWriteLock(cond, orElse, then);
	}
}
