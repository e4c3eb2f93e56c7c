// Stand-in for the maker's networking library, which can't be had: see README.md.
package com.miverex.interop.networking.linklayer;

import MSA.IOLink.IOLinkMessageType;

import com.google.protobuf.MessageLite;

/**
 * A message whose payload is a serialized protocol buffer.
 */
public class ProtoRestMessage implements IRestMessage {
    private final IOLinkMessageType _type;
    private final byte[] _payload;

    public ProtoRestMessage(IOLinkMessageType type, MessageLite message) {
        this(type, message.toByteArray());
    }

    /**
     * A message as it arrived, its payload not yet parsed
     */
    ProtoRestMessage(IOLinkMessageType type, byte[] payload) {
        _type = type;
        _payload = payload;
    }

    @Override
    public IOLinkMessageType type() {
        return _type;
    }

    @Override
    public byte[] serializedPayload() {
        return _payload;
    }
}
