// Stand-in for the maker's de.quarovo.ithread library: per-thread call context for error reports.
package de.quarovo.ithread;

import java.util.List;

public final class IThread {

	private static final ThreadLocal<String> CONTEXT = new ThreadLocal<>();

	private IThread() {
	}

	// Remembers the current method and its arguments for the calling thread.
	public static void setContext(String method, List<?> args) {
		CONTEXT.set(method + " " + args);
	}

	// Prints the calling thread's context (when the thread is the current one) and the stack trace to stderr.
	public static void onThrowable(Thread thread, Throwable throwable) {
		String context = thread == Thread.currentThread() ? CONTEXT.get() : null;
		synchronized (System.err) {
			System.err.println("Throwable in thread " + thread.getName() + (context == null ? "" : " (context: " + context + ")"));
			throwable.printStackTrace();
		}
	}
}
