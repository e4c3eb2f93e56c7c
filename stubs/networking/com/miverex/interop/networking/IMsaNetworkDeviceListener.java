// Stand-in for the maker's networking library, which can't be had: see README.md.
package com.miverex.interop.networking;

/**
 * Hears the state of a networked device's link and the packets that cross it.
 */
public interface IMsaNetworkDeviceListener<T> {
    void deviceConnectionStarted(IMsaNetworkedDevice<T> device);

    void deviceConnectionFailed(IMsaNetworkedDevice<T> device);

    void deviceConnected(IMsaNetworkedDevice<T> device);

    void deviceDisconnected(IMsaNetworkedDevice<T> device);

    void devicePacketWrote(IMsaNetworkedDevice<T> device, T packet);

    void devicePacketRead(IMsaNetworkedDevice<T> device, T packet);

    void devicePacketDecodeFailed(IMsaNetworkedDevice<T> device, T packet);
}
