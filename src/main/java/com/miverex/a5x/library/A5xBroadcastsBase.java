package com.miverex.a5x.library;

/**
 * Contains all broadcasts to interact with the Altair 5x service
 *
 */
class A5xBroadcastsBase {
	/**
	 * Broadcast sent in response to requestInstrumentList
	 * <ul>
	 * <li>EXTRA_INSTRUMENT_LIST - DeviceInfo[] array of all devices
	 * </ul>
	 */
	public static final String A5X_INSTRUMENT_LIST = "com.miverex.altair.instrument_list";

	/**
	 * Broadcast sent in response to requests for status
	 * <ul>
	 * <li>EXTRA_A5X_STATUS - {@link A5xCurrentStatus} containing all relevant
	 * information
	 * </ul>
	 */
	public static final String A5X_CURRENT_STATUS = "com.miverex.altair.status";

	/**
	 * Broadcast sent when an event occurs on the instrument
	 * <ul>
	 * <li>EXTRA_A5X_INST_EVENT - {@link A4XA5XWireless.InstrumentEvent} containing details of the event
	 * </ul>
	 */
	public static final String A5X_INST_EVENT = "com.miverex.altair.instrumentEvent";

	/**
	 * Broadcast sent when an event occurs on a sensor
	 * <ul>
	 * <li>EXTRA_A5X_SENSOR_EVENT - {@link A4XA5XWireless.SensorEvent} containing details of the event
	 * </ul>
	 */
	public static final String A5X_SENSOR_EVENT = "com.miverex.altair.sensorEvent";

	/**
	 * Broadcast sent in response to commands
	 * <ul>
	 * <li>EXTRA_A5X_DEVICE - {@link DeviceInfo} for the instrument this command
	 * is for
	 * <li>EXTRA_A5X_RESULT - Integer that maps to a {@link IOLink.IOLinkMessageType}
	 * <li>A5X_COMMAND_RESULTS - boolean, true if the command was successful
	 * </ul>
	 */
	public static final String A5X_COMMAND_RESULTS = "com.miverex.altair.command.results";

	/**
	 * Action used to request a list of all known devices
	 * 
	 * @see #A5X_INSTRUMENT_LIST
	 * @see #EXTRA_INSTRUMENT_LIST
	 */
	public static final String A5X_REQUEST_INSTRUMENT_LIST = "com.miverex.altair.request.instrument_list";

	/**
	 * Action used to request an A5xCurrentStatus. The reply is sent as A5X_CURRENT_STATUS with
	 * EXTRA_A5X_STATUS.
	 */
	public static final String A5X_REQUEST_CURRENT_STATUS = "com.miverex.altair.request.status";

	/**
	 * Action that asks the service to ping the instrument. The outcome comes back as
	 * A5X_COMMAND_RESULTS.
	 */
	public static final String A5X_REQUEST_PING = "com.miverex.altair.request.ping";

	/**
	 * Action that triggers the instrument's pairing indicator. The outcome comes back as
	 * A5X_COMMAND_RESULTS.
	 */
	public static final String A5X_REQUEST_PAIRING_INDICATION = "com.miverex.altair.request.pairingIndication";

	/**
	 * Action that starts or clears an evacuation on the instrument.
	 */
	public static final String A5X_REQUEST_EVACUATE = "com.miverex.altair.request.evacuate";

	/**
	 * Action used to request configuration
	 */
	public static final String A5X_REQUEST_GET_CONFIG = "com.miverex.altair.request.configGet";

	/**
	 * Action that sets the worker name in the device's status to EXTRA_STRING.
	 */
	public static final String REQUEST_SET_WORKER_NAME = "com.miverex.altair.request.setWorkerName";

	/**
	 * Extra for BroadcastActions:
	 * <ul>
	 * <li>Extras: A5X_CONFIGURATION_GET_RESULTS
	 * </ul>
	 * Contains the Mid, Instrument, and [SensorConfig]
	 */
	public static final String A5X_CONFIGURATION_GET_RESULTS = "com.miverex.altair.configGet.results";

	/**
	 * {@link DeviceInfo} array stored as a parcelable, available inside of an
	 * intent to get all of the devices known
	 * 
	 * @see #A5X_INSTRUMENT_LIST
	 */
	public static final String EXTRA_INSTRUMENT_LIST = "com.miverex.altair.extra.instrument_list";

	/**
	 * {@link A5xCurrentStatus} that is sent in response to calling
	 * requestCurrentStatus
	 */
	public static final String EXTRA_A5X_STATUS = "com.miverex.altair.extra.status";

	/**
	 * @see IA5xListener#a5xInstrumentEvent(MSA.A4X_A5X_Wireless.A4XA5XWireless.InstrumentEvent)
	 */
	public static final String EXTRA_A5X_INST_EVENT = "com.miverex.altair.extra.instEvent";

	/**
	 * @see IA5xListener#a5xSensorEvent(MSA.A4X_A5X_Wireless.A4XA5XWireless.SensorEvent)
	 */
	public static final String EXTRA_A5X_SENSOR_EVENT = "com.miverex.altair.extra.sensorEvent";

	/**
	 * Used to enable/disable devices, value is of {@link Boolean} type
	 */
	public static final String EXTRA_A5X_ENABLED = "com.miverex.altair.extra.enabled";

	/**
	 * {@link DeviceInfo}
	 */
	public static final String EXTRA_A5X_DEVICE = "com.miverex.altair.extra.device";

	/**
	 * Integer representing a {@link IOLink.IOLinkMessageType}
	 */
	public static final String EXTRA_A5X_RESULT = "com.miverex.altair.extra.result";

	/**
	 * Integer representing an {@link A5xCommand}
	 */
	public static final String EXTRA_A5X_COMMAND_TYPE = "com.miverex.altair.extra.commandType";

	/**
	 * String
	 */
	public static final String EXTRA_STRING = "com.miverex.altair.extra.string";
}
