// Stand-in for the maker's networking library, which can't be had: see README.md.
package com.miverex.interop.networking.linklayer;

import MSA.IOLink.IOLinkMessageType;
import MSA.IOLink.IOLinkRestType;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A packet in this library's own framing, all numbers big-endian:
 * start byte 0x7E, body length (2 bytes), then the body: sequence number, rest type,
 * message count, and for each message its type (2 bytes), payload length (2 bytes) and payload.
 */
public final class LinkLayerPacket implements ILinkLayerPacket {
    static final byte START = 0x7E;
    /** The start byte and the body length */
    static final int HEADER = 3;

    private final byte _sequence;
    private final IOLinkRestType _rest;
    private final List<IRestMessage> _messages;
    private final byte[] _fullPacket;
    private final boolean _decoded;

    private LinkLayerPacket(byte sequence, IOLinkRestType rest, List<IRestMessage> messages, byte[] fullPacket, boolean decoded) {
        _sequence = sequence;
        _rest = rest;
        _messages = messages;
        _fullPacket = fullPacket;
        _decoded = decoded;
    }

    static LinkLayerPacket encode(byte sequence, IOLinkRestType rest, List<IRestMessage> messages) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(sequence);
        body.write(rest.getNumber());
        body.write(messages.size());
        for (IRestMessage message : messages) {
            byte[] payload = message.serializedPayload();
            writeShort(body, message.type().getNumber());
            writeShort(body, payload.length);
            body.write(payload, 0, payload.length);
        }
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(START);
        writeShort(packet, body.size());
        packet.write(body.toByteArray(), 0, body.size());
        return new LinkLayerPacket(sequence, rest, Collections.unmodifiableList(new ArrayList<>(messages)),
                packet.toByteArray(), true);
    }

    /**
     * @param fullPacket One whole frame, start byte included
     * @return The packet; one that is not decoded when the body does not hold what it should
     */
    static LinkLayerPacket decode(byte[] fullPacket) {
        ByteBuffer body = ByteBuffer.wrap(fullPacket, HEADER, fullPacket.length - HEADER);
        byte sequence = fullPacket.length > HEADER ? fullPacket[HEADER] : 0;
        try {
            body.get();
            IOLinkRestType rest = IOLinkRestType.forNumber(body.get() & 0xff);
            int count = body.get() & 0xff;
            List<IRestMessage> messages = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                IOLinkMessageType type = IOLinkMessageType.forNumber(body.getShort() & 0xffff);
                byte[] payload = new byte[body.getShort() & 0xffff];
                body.get(payload);
                if (type == null) {
                    return new LinkLayerPacket(sequence, rest, Collections.<IRestMessage>emptyList(), fullPacket, false);
                }
                messages.add(new ProtoRestMessage(type, payload));
            }
            boolean decoded = rest != null && !body.hasRemaining();
            return new LinkLayerPacket(sequence, rest, Collections.unmodifiableList(messages), fullPacket, decoded);
        } catch (BufferUnderflowException e) {
            return new LinkLayerPacket(sequence, null, Collections.<IRestMessage>emptyList(), fullPacket, false);
        }
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value >> 8);
        out.write(value);
    }

    /**
     * @return False for a frame whose body could not be read; it still holds the frame's bytes
     */
    public boolean isDecoded() {
        return _decoded;
    }

    @Override
    public byte getSequenceNumber() {
        return _sequence;
    }

    @Override
    public IOLinkRestType getRest() {
        return _rest;
    }

    @Override
    public List<IRestMessage> getMessages() {
        return _messages;
    }

    @Override
    public byte[] getFullPacket() {
        return _fullPacket.clone();
    }
}
