// Stand-in for the maker's networking library, which can't be had: see README.md.
package com.miverex.interop.networking.devicehandling;

/**
 * A Bluetooth device, known by its address.
 */
public interface IBtDevice extends IDevice {
    String getAddress();

    String getName();
}
