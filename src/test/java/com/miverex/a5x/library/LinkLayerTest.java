/*
 * Round-trips status messages through the link layer. LinkLayerPacketFactory frames a POST packet
 * with a sequence number and two protobuf messages, the parser from LinkLayerParserFactory turns a
 * byte stream back into packets, and A5xMessageFactory parses each message back into its proto.
 * The tests cover split reads, leading bytes, several packets in one read, an unknown message type
 * and a type with no proto.
 */
package com.miverex.a5x.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import MSA.A4X_A5X_Wireless.A4XA5XWireless.InstrumentStatus;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.SensorStatus;
import MSA.IOLink.IOLinkMessageType;
import MSA.IOLink.IOLinkRestType;

import com.miverex.interop.networking.linklayer.ILinkLayerPacket;
import com.miverex.interop.networking.linklayer.ILinkLayerParser;
import com.miverex.interop.networking.linklayer.IRestMessage;
import com.miverex.interop.networking.linklayer.LinkLayerPacket;
import com.miverex.interop.networking.linklayer.LinkLayerPacketFactory;
import com.miverex.interop.networking.linklayer.LinkLayerParserFactory;
import com.miverex.interop.networking.linklayer.ProtoRestMessage;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LinkLayerTest {

    private static final InstrumentStatus INSTRUMENT = InstrumentStatus.newBuilder()
            .setNumberInstalledSensors(1).setBatteryVoltage(37).setTemperature(-5).build();
    private static final SensorStatus SENSOR = SensorStatus.newBuilder().setSite(2).setRead(125).setPeak(300).build();

    /**
     * Builds a variable-length packet with sequence -3 that carries an instrument status and then
     * a sensor status. The assertions rely on that order.
     */
    private static ILinkLayerPacket statusPacket() {
        return LinkLayerPacketFactory.VariableNoCrcSeq((byte) -3, IOLinkRestType.POST, new IRestMessage[] {
                new ProtoRestMessage(IOLinkMessageType.A4X_A5X_BT_INST_STATUS, INSTRUMENT),
                new ProtoRestMessage(IOLinkMessageType.A4X_A5X_BT_SENSOR_STATUS, SENSOR)});
    }

    @Test
    public void statusPacketSplitInTwoPiecesParsesBackToTheSameValues() throws Exception {
        byte[] stream = statusPacket().getFullPacket();
        ILinkLayerParser parser = LinkLayerParserFactory.createParser();
        // Splits the stream after 7 bytes, so the first read holds only part of the packet.
        byte[] first = Arrays.copyOfRange(stream, 0, 7);
        byte[] second = Arrays.copyOfRange(stream, 7, stream.length);

        // A partial packet yields no packets. The parser keeps those bytes and completes the
        // packet from the next read on the same parser instance.
        assertTrue(parser.parse(first, first.length).isEmpty());
        List<LinkLayerPacket> packets = parser.parse(second, second.length);

        assertEquals(1, packets.size());
        LinkLayerPacket packet = packets.get(0);
        assertTrue(packet.isDecoded());
        assertEquals((byte) -3, packet.getSequenceNumber());
        assertEquals(IOLinkRestType.POST, packet.getRest());
        assertEquals(2, packet.getMessages().size());
        assertEquals(INSTRUMENT, A5xMessageFactory.parseFrom(packet.getMessages().get(0)));
        assertEquals(SENSOR, A5xMessageFactory.parseFrom(packet.getMessages().get(1)));
    }

    @Test
    public void bytesBeforeAPacketAreSkippedAndPacketsInOneReadAreSplit() {
        byte[] packet = statusPacket().getFullPacket();
        // The stream is two leading zero bytes followed by the same packet twice.
        byte[] stream = new byte[2 + packet.length * 2];
        System.arraycopy(packet, 0, stream, 2, packet.length);
        System.arraycopy(packet, 0, stream, 2 + packet.length, packet.length);

        // Both packets arrive in one read. The leading bytes are dropped and the second packet
        // comes back byte for byte.
        List<LinkLayerPacket> packets = LinkLayerParserFactory.createParser().parse(stream, stream.length);

        assertEquals(2, packets.size());
        assertArrayEquals(packet, packets.get(1).getFullPacket());
    }

    @Test
    public void aPacketOfAnUnknownMessageTypeIsNotDecoded() {
        byte[] stream = statusPacket().getFullPacket();
        stream[7] = 0x7f; // the low byte of the first message's type

        // The frame still parses into one packet, but with an unknown type it is not decoded.
        List<LinkLayerPacket> packets = LinkLayerParserFactory.createParser().parse(stream, stream.length);

        assertEquals(1, packets.size());
        assertFalse(packets.get(0).isDecoded());
    }

    @Test(expected = ClassNotFoundException.class)
    public void aMessageTypeWithoutAProtoIsNotParsed() throws Exception {
        // EVACUATE has no proto class, so parseFrom throws ClassNotFoundException instead of
        // returning a message.
        A5xMessageFactory.parseFrom(new ProtoRestMessage(IOLinkMessageType.A4X_A5X_BT_EVACUATE, INSTRUMENT));
    }
}
