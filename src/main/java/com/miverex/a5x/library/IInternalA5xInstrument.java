package com.miverex.a5x.library;

import com.miverex.interop.networking.IMsaNetworkDeviceListener;
import com.miverex.interop.networking.linklayer.ILinkLayerPacket;

/**
 * An interface encompassing an internal instrument implementation. This method is intended to
 * be used (and could be made private, but is not solely because of some threading requirements).
 * This encompasses the support which an AbstractInstrument can have with specific families.
 */
interface IInternalA5xInstrument extends IA5xInstrumentBase {
    /**
     * Writes an authenticated message via the authenticated networking layers
     *
     * @param message The message to write to the network
     */
    void write(ILinkLayerPacket message);

    /**
     * Adds a network listener to the underlying network stack
     *
     * @param listener The listener to add
     */
    @Override
    void addNetworkDeviceListener(IMsaNetworkDeviceListener<ILinkLayerPacket> listener);

    /**
     * Removes a network listener from the underlying network stack
     *
     * @param listener The listener to remove
     */
    @Override
    void removeNetworkDeviceListener(IMsaNetworkDeviceListener<ILinkLayerPacket> listener);
}
