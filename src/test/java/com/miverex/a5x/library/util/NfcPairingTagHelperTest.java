/*
 * Checks how NfcPairingTagHelper turns the messages of an NFC tag into a Bluetooth device. It goes
 * through the messages in order and skips any that are not a Bluetooth pairing message or do not
 * parse. It builds the device from the first pairing tag that does parse, through a factory that
 * tests can replace. The factory is static state, so it is reset after each test.
 */
package com.miverex.a5x.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import MSA.BluetoothPairingTag.BluetoothPairing.PairingTag;
import MSA.RFIDConstants;

import com.google.protobuf.ByteString;
import com.miverex.interop.networking.devicehandling.BtDevice;
import com.miverex.interop.networking.devicehandling.IBtDevice;
import com.miverex.interop.networking.devicehandling.NfcDevice;
import com.miverex.interop.networking.nfc.NfcMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NfcPairingTagHelperTest {
    /**
     * The address has a leading zero byte and a byte with letter digits, so the expected string
     * shows how bytes are formatted.
     */
    private static final NfcMessage PAIRING = new NfcMessage(RFIDConstants.MessageType.BT_PAIRING_MSG, PairingTag.newBuilder()
            .setBluetoothAddress(ByteString.copyFrom(new byte[] {0, 0x11, 0x22, 0x33, 0x44, (byte) 0xAB}))
            .setDeviceName("A5X-0003").build().toByteArray());

    @After
    public void tearDown() {
        // The factory is shared by all tests; resetting it to null keeps the custom factory of one
        // test from making the devices of the next.
        NfcPairingTagHelper.setCustomBtDeviceFactory(null);
    }

    @Test
    public void pairingTagGivesTheDevicesAddressAndName() {
        IBtDevice device = NfcPairingTagHelper.findDeviceFromTag(new NfcDevice(new NfcMessage[] {PAIRING}));
        // Each of the six address bytes becomes two upper-case hex digits, in order, joined by
        // colons.
        assertEquals("00:11:22:33:44:AB", device.getAddress());
        assertEquals("A5X-0003", device.getName());
    }

    @Test
    public void otherAndMalformedMessagesAreSkipped() {
        // A message with no type is skipped even though its payload is a valid pairing tag.
        NfcMessage other = new NfcMessage(null, PAIRING.getMessage());
        NfcMessage malformed = new NfcMessage(RFIDConstants.MessageType.BT_PAIRING_MSG, new byte[] {0x0A, 0x05, 1});
        NfcMessage unnamed = new NfcMessage(RFIDConstants.MessageType.BT_PAIRING_MSG, PairingTag.newBuilder()
                .setBluetoothAddress(ByteString.copyFrom(new byte[] {1, 2, 3, 4, 5, 6})).build().toByteArray());

        // The unnamed tag comes before PAIRING, so its address is the one returned: the first
        // usable pairing message is taken.
        IBtDevice device = NfcPairingTagHelper.findDeviceFromTag(new NfcDevice(new NfcMessage[] {other, malformed, unnamed, PAIRING}));
        assertEquals("01:02:03:04:05:06", device.getAddress());
        // A tag with no name gives a device whose name is null.
        assertNull(device.getName());
        assertNull(NfcPairingTagHelper.findDeviceFromTag(new NfcDevice(new NfcMessage[] {other, malformed})));
        assertNull(NfcPairingTagHelper.findDeviceFromTag(new NfcDevice(new NfcMessage[0])));
        assertNull(NfcPairingTagHelper.findDeviceFromTag(null));
    }

    @Test
    public void customFactoryMakesTheDevice() {
        final IBtDevice made = new BtDevice("AA:BB:CC:DD:EE:FF", "made");
        // The factory receives the formatted address, and its device is returned as it is, even
        // though that device's address differs from the tag's.
        NfcPairingTagHelper.setCustomBtDeviceFactory(new NfcPairingTagHelper.IBtDeviceFactory() {
            @Override
            public IBtDevice createDevice(String macAddr, String name) {
                assertEquals("00:11:22:33:44:AB", macAddr);
                return made;
            }
        });
        assertSame(made, NfcPairingTagHelper.findDeviceFromTag(new NfcDevice(new NfcMessage[] {PAIRING})));
    }
}
