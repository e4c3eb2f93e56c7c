// Stand-in for the maker's networking library, which can't be had: see README.md.
package com.miverex.interop.networking.devicehandling;

import android.content.Intent;

/**
 * Finds NFC tags while its activity is in front.
 */
public interface INfcAdapter {
    void startDiscovery();

    void cancelDiscovery();

    /**
     * Reads the tag that an intent delivered, if any, and sends it on as a broadcast.
     */
    void resolveIntent(Intent intent);

    void close();
}
