/*
 * Reads an NFC device's messages to find a Bluetooth pairing record and turns it into an
 * IBtDevice. findDeviceFromTag scans the messages in order and parses the first pairing-type
 * message that succeeds as a protobuf PairingTag. It formats the address bytes as colon-separated
 * hex and hands the address and optional name to whichever factory getBtDeviceFactory picks. That
 * factory choice is static state shared by every caller in the process.
 */
package com.miverex.a5x.library.util;

import MSA.BluetoothPairingTag.BluetoothPairing;
import MSA.RFIDConstants;

import com.google.protobuf.InvalidProtocolBufferException;
import com.miverex.interop.networking.devicehandling.BtDevice;
import com.miverex.interop.networking.devicehandling.IBtDevice;
import com.miverex.interop.networking.devicehandling.INfcDevice;
import com.miverex.interop.networking.nfc.NfcHelper;
import com.miverex.interop.networking.nfc.NfcMessage;
import com.miverex.interop.networking.util.LogWrapper;

public class NfcPairingTagHelper {

    private static final String TAG = NfcPairingTagHelper.class.getName();

    private static IBtDeviceFactory _defaultBtDeviceFactory = new BtDeviceFactory();
    /**
     * Null means no override, so getBtDeviceFactory falls back to the default factory.
     */
    private static IBtDeviceFactory _customBtDeviceFactory = null;

    /**
     * Allows you to tell us how to create a IBtDevice instance by specifying a method that returns one.
     * @param factory factory used to create devices found on tags
     */
    public static void setCustomBtDeviceFactory(IBtDeviceFactory factory) {
        // This applies to every later lookup in the process, and passing null restores the default
        // factory.
        _customBtDeviceFactory = factory;
    }

    public interface IBtDeviceFactory {
        public IBtDevice createDevice(String macAddr, String name);
    }

    private static class BtDeviceFactory implements IBtDeviceFactory {
        @Override
        public IBtDevice createDevice(String macAddress, String name) {
            return new BtDevice(macAddress, name);
        }
    }

    /**
     * This returns the default IBtDeviceFactory, or the custom one that you may have set using  {@link #setCustomBtDeviceFactory(IBtDeviceFactory)}.
     */
    public static IBtDeviceFactory getBtDeviceFactory() {
        return _customBtDeviceFactory == null ? _defaultBtDeviceFactory : _customBtDeviceFactory;
    }

    /**
     * Returns null for a null device, for no messages, when no message is pairing-type, or when
     * every pairing-type message fails to parse.
     */
    public static IBtDevice findDeviceFromTag(INfcDevice device) {
        if(device == null) return null;
        LogWrapper.d(TAG, "Found nfc device");

        if (device.getMessages() != null && device.getMessages().length > 0) {
            for (NfcMessage message : device.getMessages()) {
                LogWrapper.d(TAG, "Found: " + message.getMessageType() + " - " + NfcHelper.getHex(message.getMessage()));
                if (message.getMessageType() == RFIDConstants.MessageType.BT_PAIRING_MSG) {
                    try {
                        BluetoothPairing.PairingTag tag = BluetoothPairing.PairingTag.parseFrom(message.getMessage());
                        String deviceName = null;
                        if (tag.hasDeviceName())
                            deviceName = tag.getDeviceName();
                        // Returns on the first pairing message that parses, so later ones are
                        // ignored. Each whitespace character in the trimmed hex string becomes a
                        // colon, and the name stays null when the tag carries none.
                        return getBtDeviceFactory().createDevice(NfcHelper.getHex(tag.getBluetoothAddress().toByteArray()).trim().replaceAll("\\s", ":"), deviceName);
                    } catch (InvalidProtocolBufferException e) {
                        // A malformed message is logged and skipped so the loop can go on to the
                        // next one.
                        LogWrapper.e(TAG, "Error reading tag info", e);
                    }
                }

            }
        }
        return null;
    }

}
