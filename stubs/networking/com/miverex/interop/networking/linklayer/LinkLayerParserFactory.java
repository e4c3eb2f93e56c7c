// Stand-in for the maker's networking library, which can't be had: see README.md.
package com.miverex.interop.networking.linklayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Creates parsers for the framing that LinkLayerPacketFactory writes.
 */
public class LinkLayerParserFactory {
    public static ILinkLayerParser createParser() {
        return new Parser();
    }

    private static final class Parser implements ILinkLayerParser {
        private byte[] _pending = new byte[0];

        @Override
        public synchronized List<LinkLayerPacket> parse(byte[] data, int length) {
            byte[] pending = Arrays.copyOf(_pending, _pending.length + length);
            System.arraycopy(data, 0, pending, _pending.length, length);

            List<LinkLayerPacket> packets = new ArrayList<>();
            int start = 0;
            while (true) {
                // bytes before a start byte belong to no packet
                while (start < pending.length && pending[start] != LinkLayerPacket.START) {
                    start++;
                }
                if (pending.length - start < LinkLayerPacket.HEADER) {
                    break;
                }
                int end = start + LinkLayerPacket.HEADER
                        + (((pending[start + 1] & 0xff) << 8) | (pending[start + 2] & 0xff));
                if (pending.length < end) {
                    break;
                }
                packets.add(LinkLayerPacket.decode(Arrays.copyOfRange(pending, start, end)));
                start = end;
            }
            _pending = Arrays.copyOfRange(pending, start, pending.length);
            return packets;
        }
    }
}
