// Stand-in for the maker's networking library, which can't be had: see README.md.
package com.miverex.interop.networking.linklayer;

import MSA.IOLink.IOLinkMessageType;

/**
 * One typed message in a link-layer packet.
 */
public interface IRestMessage {
    IOLinkMessageType type();

    byte[] serializedPayload();
}
