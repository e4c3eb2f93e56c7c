// Stand-in for the maker's networking library, which can't be had: see README.md.
package com.miverex.interop.networking.linklayer;

import java.util.List;

/**
 * Splits packets out of a byte stream that arrives in pieces.
 */
public interface ILinkLayerParser {
    /**
     * Adds the first length bytes of data to what has arrived so far.
     *
     * @return The packets that these bytes complete, in order; an empty list when none
     */
    List<LinkLayerPacket> parse(byte[] data, int length);
}
