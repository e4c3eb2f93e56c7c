// Stand-in for the maker's networking library, which can't be had: see README.md.
package com.miverex.interop.networking.linklayer;

import MSA.IOLink.IOLinkRestType;

import java.util.Arrays;

/**
 * Builds link-layer packets.
 */
public class LinkLayerPacketFactory {
    /**
     * A packet of variable length, with a sequence number and no checksum.
     */
    public static ILinkLayerPacket VariableNoCrcSeq(byte sequence, IOLinkRestType rest, IRestMessage[] messages) {
        return LinkLayerPacket.encode(sequence, rest, Arrays.asList(messages));
    }
}
