// Stand-in for the maker's networking library, which can't be had: see README.md.
package com.miverex.interop.networking.devicehandling;

import com.miverex.interop.networking.nfc.NfcMessage;

/**
 * A tag that was read, with the messages it carries.
 */
public interface INfcDevice extends IDevice {
    NfcMessage[] getMessages();
}
