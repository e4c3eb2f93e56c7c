package com.miverex.a5x.library;

import MSA.A4X_A5X_Wireless.A4XA5XWireless;
import MSA.IOLink;

/**
 * An interface encompassing the base listener interface for an IA5xListener. This exists
 * because some internal A5x libraries need the same callback while some do not. The
 * IA5xListener should be requested as the implementation for external Api access.
 */
interface IA5xListenerBase {
    /**
     * Invoked after a monitor has successfully connected to an A5x
     */
    void a5xConnected();

    /**
     * Invoked after a monitor has failed to connect to an A5x
     */
    void a5xConnectFailed();

    /**
     * Invoked after an A5x monitor has disconnected from an A5x
     *
     * @param appInitiated true if the disconnect was triggered by the application. Should
     *                     correspond to a differentiation of actions in the app when it looses
     *                     it a connection requires user action to fix vs. unintentionally
     */
    void a5xDisconnected(boolean appInitiated);

    /**
     * Invoked when a configuration has been read from an A5x
     *
     * @param config  The latest configuration
     * @param sensors The sensor specific configurations
     */
    void a5xConfigurationReceived(A4XA5XWireless.InstrumentConfig config, A4XA5XWireless.SensorConfig... sensors);

    /**
     * Invoked when a configuration has failed to be read from an A5x
     */
    void a5xConfigurationReceivedFailed();

    /**
     * Invoked when a set request has been successfully handled by the a5x
     *
     * @param messageThatSucceeded The message for which the last set succeeded. Use to
     *                             correlate with a known set call. May be null if the
     *                             correlation could not be made for some reason
     */
    void a5xCommandSuccessful(IOLink.IOLinkMessageType messageThatSucceeded);

    /**
     * Invoked when a set request has been reject by the a5x
     *
     * @param messageThatFailed The message for which the last set failed. Use to
     *                          correlate with a known set call. May be null if the
     *                          correlation could not be made for some reason
     */
    void a5xCommandFailed(IOLink.IOLinkMessageType messageThatFailed);

    /**
     * Invoked after an a5x detects sensor and instrument values
     *
     * @param status  The latest instrument status
     * @param sensors Varying number of sensor status
     */
    void a5xInstrumentStatus(A4XA5XWireless.InstrumentStatus status, A4XA5XWireless.SensorStatus... sensors);

    /**
     * Invoked after an a5x nminstrument level event occurs
     *
     * @param instrumentEvent The event that occurred
     */
    void a5xInstrumentEvent(A4XA5XWireless.InstrumentEvent instrumentEvent);

    /**
     * Invoked after an a5x nm sensor level event occurs
     *
     * @param sensorEvent The sensor specific event that occurred
     */
    void a5xSensorEvent(A4XA5XWireless.SensorEvent sensorEvent);
}
