// Stand-in for the maker's networking library, which can't be had: see README.md.
package com.miverex.interop.networking.nfc;

/**
 * Helpers for showing the bytes read from tags and links.
 */
public class NfcHelper {
    /**
     * @return Each byte as two upper-case hex digits, split by single spaces: "0A 1B"
     */
    public static String getHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            if (hex.length() > 0) {
                hex.append(' ');
            }
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }
}
