// Stand-in for the maker's networking library, which can't be had: see README.md.
package com.miverex.interop.networking.linklayer;

import MSA.IOLink.IOLinkRestType;

import java.util.List;

/**
 * A packet of the link layer: a sequence number, a rest type and typed messages.
 */
public interface ILinkLayerPacket {
    byte getSequenceNumber();

    IOLinkRestType getRest();

    List<IRestMessage> getMessages();

    /**
     * @return The packet's bytes as they cross the link
     */
    byte[] getFullPacket();
}
