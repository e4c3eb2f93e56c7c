// Stand-in for the maker's networking library, which can't be had: see README.md.
package com.miverex.interop.networking;

import android.content.Context;

/**
 * A device reached over a network link that carries packets of type T.
 */
public interface IMsaNetworkedDevice<T> {
    boolean isConnected();

    boolean isConnecting();

    /**
     * Opens the link in the background; the listeners hear how it went.
     */
    void connect(Context context);

    void disconnect();

    void write(T packet);

    void addListener(IMsaNetworkDeviceListener<T> listener);

    void removeListener(IMsaNetworkDeviceListener<T> listener);
}
