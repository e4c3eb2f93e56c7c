// Stand-in for the maker's networking library, which can't be had: see README.md.
package com.miverex.interop.networking.linklayer;

import MSA.IOLink.IOLinkMessageType;

/**
 * A message that is its type alone, with an empty payload.
 */
public class EmptyRestMessage implements IRestMessage {
    private final IOLinkMessageType _type;

    public EmptyRestMessage(IOLinkMessageType type) {
        _type = type;
    }

    @Override
    public IOLinkMessageType type() {
        return _type;
    }

    @Override
    public byte[] serializedPayload() {
        return new byte[0];
    }
}
