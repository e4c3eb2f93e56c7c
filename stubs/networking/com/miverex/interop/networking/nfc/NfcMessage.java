// Stand-in for the maker's networking library, which can't be had: see README.md.
package com.miverex.interop.networking.nfc;

import MSA.RFIDConstants;

/**
 * One message read from a tag: its type and its bytes.
 */
public class NfcMessage {
    private final RFIDConstants.MessageType _messageType;
    private final byte[] _message;

    public NfcMessage(RFIDConstants.MessageType messageType, byte[] message) {
        _messageType = messageType;
        _message = message;
    }

    /**
     * @return The message type, or null when the tag names a type this library does not know
     */
    public RFIDConstants.MessageType getMessageType() {
        return _messageType;
    }

    public byte[] getMessage() {
        return _message;
    }
}
