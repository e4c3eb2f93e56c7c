package com.miverex.a5x.library.util;

import java.util.Date;

/**
 * Helpers for dealing with time
 */
public class TimeHelper {

	/**
	 * @return Same as {@link System#currentTimeMillis()}
	 */
	public static long getTime() {
		// The value is milliseconds since the epoch.
		return new Date().getTime();
	}
}
