package com.miverex.a5x.library;

/**
 * Adds the reading-frequency request and result actions and their extras to the base set of
 * broadcasts.
 */
public  class A5xBroadcasts extends A5xBroadcastsBase {

	/**
	 * Broadcast result in response to A5X_REQUEST_SET_READING_FREQUENCY
	 * <ul>
	 * <li>EXTRA_A5X_READING_NORMAL_RATE - integer indicating new normal rate
	 * <li>EXTRA_A5X_READING_GAS_RATE - integer indicating new gas detected rate
	 * <li>EXTRA_A5X_READING_ALARM_RATE - integer indicating new alarm rate
	 * </ul>
	 */
	public static final String A5X_SET_READING_FREQUENCY_RESULTS = "com.miverex.altair.setFrequencies.results";

	/**
	 * <i>Action</i> used to set the reading frequencies of an A5X instrument
	 */
	public static final String A5X_REQUEST_SET_READING_FREQUENCY = "com.miverex.altair.request.setFrequencies";

	/**
	 * {@link Integer} representing normal reading rate
	 */
	public static final String EXTRA_A5X_READING_NORMAL_RATE = "com.miverex.altair.setFrequencies.normal";
	
	/**
	 * {@link Integer} representing reading rate while positive gas detected
	 */
	public static final String EXTRA_A5X_READING_GAS_RATE = "com.miverex.altair.setFrequencies.gas";
	
	/**
	 * {@link Integer} representing reading rate during alarm mode
	 */
	public static final String EXTRA_A5X_READING_ALARM_RATE = "com.miverex.altair.setFrequencies.alarm";	
}
