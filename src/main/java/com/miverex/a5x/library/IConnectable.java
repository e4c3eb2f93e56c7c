package com.miverex.a5x.library;

import com.miverex.interop.networking.devicehandling.IDevice;

/**
 * An interface encompassing a device that has a known connection mechanism provided by a factory
 */
public interface IConnectable {
    /**
     * Returns the device for which connections can be opened
     *
     * @return The device in question
     */
    IDevice getDevice();

    /**
     * Attempts to open the connection to the diven device. This is done in such a way that
     * there is a potential for a failure upon establish a connection. This is done
     * asynchronously and is not guaranteed to be succesful within a certain time frame
     */
    void connect();
}
