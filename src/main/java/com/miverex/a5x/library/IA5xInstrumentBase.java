/*
 * Operations a thread uses to drive one instrument: connection control, commands, configuration
 * fetch and listener registration; getConfiguration returns an action for the running fetch.
 */
package com.miverex.a5x.library;

import android.content.Context;

import com.miverex.interop.networking.IMsaNetworkDeviceListener;
import com.miverex.interop.networking.linklayer.ILinkLayerPacket;

interface IA5xInstrumentBase {
    boolean isConnected();
    boolean isConnecting();
    boolean isEvacuated();
    void dispose();
    void connect(Context context);
    void disconnect();
    IGetConfigAction getConfiguration();
    void ping();
    void pairingIndicator();
    void evacuate(boolean enabled);
    void setA5xListener(IA5xListener listener);
    void clearListener();
    void addNetworkDeviceListener(IMsaNetworkDeviceListener<ILinkLayerPacket> listener);
    void removeNetworkDeviceListener(IMsaNetworkDeviceListener<ILinkLayerPacket> listener);
}
