// Stand-in for the maker's networking library, which can't be had: see README.md.
package com.miverex.interop.networking.devicehandling;

/**
 * Finds devices. Found devices are sent as broadcasts.
 */
public interface IDeviceAdapter {
    boolean isEnabled();

    boolean isDiscovering();

    void startDiscovery();

    void cancelDiscovery();
}
