package com.miverex.a5x.library.util;

/**
 * Helpers for creating and pausing threads
 */
public class ThreadHelper {

	/**
	 * @return A new, not yet started, thread that runs the given runnable
	 */
	public static Thread CreateThread(Runnable runnable) {
		// The caller has to start the thread; nothing here starts it.
		return new Thread(runnable);
	}

	/**
	 * Same as {@link Thread#sleep(long)}
	 */
	public static void Sleep(long millis) throws InterruptedException {
		// When interrupted, it throws and clears the thread's interrupt flag.
		Thread.sleep(millis);
	}
}
