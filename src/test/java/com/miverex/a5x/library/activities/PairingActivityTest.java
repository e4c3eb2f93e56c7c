/*
 * Drives PairingActivity under Robolectric through the shadow Bluetooth adapter, ACTION_FOUND and
 * discovery-finished broadcasts, NFC intents delivered as new intents, and view lookups on the
 * device list. Each test opens the screen through open, which runs its lifecycle and drains the
 * main looper. It then feeds events and checks the cards, status text, refresh spinner, dialogs
 * and the result the activity finishes with. BluetoothDeviceCache is a singleton shared across
 * tests, so setUp empties it before each one.
 */
package com.miverex.a5x.library.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import MSA.BluetoothPairingTag.BluetoothPairing.PairingTag;
import MSA.RFIDConstants;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.protobuf.ByteString;
import com.miverex.a5x.library.R;
import com.miverex.interop.networking.devicehandling.BtDevice;
import com.miverex.interop.networking.devicehandling.IDevice;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The pairing screen's jobs, with Robolectric's Bluetooth standing in for the system's.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingActivityTest {
    /**
     * The application context, used to send broadcasts and read strings.
     */
    private Context _context;
    /**
     * Robolectric's adapter. Its shadow switches Bluetooth on or off, and the adapter reports
     * whether discovery is running.
     */
    private BluetoothAdapter _bluetooth;
    /**
     * The controller for the open screen. open sets it and the helpers use it, so open must be
     * called first.
     */
    private ActivityController<PairingActivity> _controller;

    @Before
    public void setUp() {
        _context = RuntimeEnvironment.getApplication();
        _bluetooth = ((BluetoothManager) _context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Bluetooth starts on, and the tests for the off case switch it off before open.
        shadowOf(_bluetooth).setEnabled(true);
        // the cache outlives each screen; empty it
        long timeout = PairingFragment.CACHE_TIMEOUT;
        // With a zero timeout every cached entry is stale when getCached runs. The timeout is put
        // back at once so the tests see the normal value.
        PairingFragment.CACHE_TIMEOUT = 0;
        BluetoothDeviceCache.getInstance().getCached();
        PairingFragment.CACHE_TIMEOUT = timeout;
    }

    //region Helpers

    private PairingActivity open() {
        // setup runs create, start, post-create, resume and visible. idle then runs whatever the
        // screen posted to the main looper.
        _controller = Robolectric.buildActivity(PairingActivity.class).setup();
        idle();
        return _controller.get();
    }

    private static void idle() {
        // Robolectric's paused main looper holds posted tasks until idle runs them, so every event
        // helper ends with idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system reports a device found by discovery. */
    private void found(String address, String name) {
        // getRemoteDevice gives a device for the address, and its shadow sets the name the screen
        // filters on. The name may be null.
        BluetoothDevice device = _bluetooth.getRemoteDevice(address);
        shadowOf(device).setName(name);
        _context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    /** The system ends discovery. */
    private void discoveryFinished() {
        // Stops discovery on the adapter first, so isDiscovering is already false when the
        // broadcast arrives.
        _bluetooth.cancelDiscovery();
        _context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
    }

    private List<View> cards() {
        RecyclerView list = (RecyclerView) _controller.get().findViewById(R.id.my_recycler_view);
        // RecyclerView creates view holders only once it is laid out, so it is measured and laid
        // out at a fixed size first. Otherwise findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<View> cards = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            cards.add(list.findViewHolderForAdapterPosition(i).itemView);
        }
        return cards;
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private static int icon(View card) {
        // The shadow drawable reports the resource it was loaded from, which is compared with the
        // R.drawable ids.
        return shadowOf(((ImageView) card.findViewById(R.id.device_icon)).getDrawable()).getCreatedFromResId();
    }

    private MenuItem refreshItem() {
        // The options menu the activity created, taken from its shadow.
        Menu menu = shadowOf(_controller.get()).getOptionsMenu();
        return menu.findItem(R.id.menu_refresh);
    }

    private static NdefMessage tag(RFIDConstants.MessageType type, byte[] message) {
        // The payload layout the screen reads: the first byte is the message type number and the
        // rest is the encoded message, all in one external record.
        byte[] payload = new byte[message.length + 1];
        payload[0] = (byte) type.getNumber();
        System.arraycopy(message, 0, payload, 1, message.length);
        return new NdefMessage(NdefRecord.createExternal("miverex.com", "pairing", payload));
    }

    private void readTag(NdefMessage message) {
        // newIntent delivers the NFC intent to the activity that is already running.
        _controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {message}));
        idle();
    }

    //endregion

    @Test
    public void discoveryListsOnlyInstrumentsEachWithItsIcon() {
        // Opening starts discovery and shows the no-devices layout until a device is listed.
        open();
        assertTrue(_bluetooth.isDiscovering());
        assertEquals(View.VISIBLE, _controller.get().findViewById(R.id.discovery_no_devices_layout).getVisibility());

        // Of four devices found, the headphones and the device with no name are left out, so two
        // cards remain in the order they were found.
        found("00:11:22:33:44:55", "A5X-0001");
        found("00:11:22:33:44:66", "Headphones");
        found("00:11:22:33:44:77", "A4X-0002");
        found("00:11:22:33:44:88", null);

        List<View> cards = cards();
        assertEquals(2, cards.size());
        assertEquals("A5X-0001", text(cards.get(0), R.id.text_deviceName));
        assertEquals("A4X-0002", text(cards.get(1), R.id.text_deviceName));
        // Each card's icon follows its model, and the divider shows under every card except the
        // last.
        assertEquals(R.drawable.a5x_icon, icon(cards.get(0)));
        assertEquals(R.drawable.a4x_icon, icon(cards.get(1)));
        assertEquals(View.GONE, _controller.get().findViewById(R.id.discovery_no_devices_layout).getVisibility());
        assertEquals(View.VISIBLE, cards.get(0).findViewById(R.id.divider).getVisibility());
        assertEquals(View.GONE, cards.get(1).findViewById(R.id.divider).getVisibility());
    }

    @Test
    public void devicesFoundOnAnEarlierVisitShowAgain() {
        open();
        found("00:11:22:33:44:55", "A5X-0001");
        // Destroying the screen leaves the found device in BluetoothDeviceCache, so a new screen
        // lists it before any discovery event arrives.
        _controller.pause().stop().destroy();

        open();
        assertEquals("A5X-0001", text(cards().get(0), R.id.text_deviceName));
    }

    @Test
    public void discoveryRestartsWhenItFinishes() {
        open();
        // After pause, stop, start and resume, finishing discovery makes the screen start it again
        // and show the searching text.
        _controller.pause().stop().start().resume();
        idle();
        discoveryFinished();
        assertTrue(_bluetooth.isDiscovering());
        assertEquals(_context.getString(R.string.discovery_searching),
                ((TextView) _controller.get().findViewById(R.id.discovery_status)).getText().toString());
    }

    @Test
    public void refreshSpinsWhileDiscoveringAndTappingItStops() {
        PairingActivity activity = open();
        MenuItem refresh = refreshItem();
        // Selecting refresh swaps in an animated action view while discovery runs.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, refresh);
        View spinner = refresh.getActionView();
        assertNotNull(spinner.findViewById(R.id.pairing_refresh_action).getAnimation());

        // Tapping the spinner cancels discovery. Unlike the previous test, the finished broadcast
        // then does not restart it, the spinner is removed, and the status says no devices were
        // found.
        spinner.performClick();
        assertFalse(_bluetooth.isDiscovering());
        discoveryFinished();
        assertFalse(_bluetooth.isDiscovering());
        assertNull(refresh.getActionView());
        assertEquals(_context.getString(R.string.discovery_no_devices_found),
                ((TextView) activity.findViewById(R.id.discovery_status)).getText().toString());
    }

    @Test
    public void tappingPairReturnsTheDevice() {
        PairingActivity activity = open();
        found("00:11:22:33:44:55", "A5X-0001");
        // Pair finishes the screen with PAIRING_RESULT_PASSED and a device extra for the tapped
        // address, and discovery is stopped.
        cards().get(0).findViewById(R.id.pair_button).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(PairingActivity.PAIRING_RESULT_PASSED, shadowOf(activity).getResultCode());
        IDevice device = shadowOf(activity).getResultIntent().getParcelableExtra("com.miverex.device.EXTRA_DEVICE");
        // The result is compared against a BtDevice with the same address and a null name.
        assertEquals(new BtDevice("00:11:22:33:44:55", null), device);
        assertFalse(_bluetooth.isDiscovering());
    }

    @Test
    public void bluetoothOffAsksAndExitGivesNoBluetooth() {
        // With Bluetooth off, opening shows a dialog and the bluetooth-off status text.
        shadowOf(_bluetooth).setEnabled(false);
        PairingActivity activity = open();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(_context.getString(R.string.discovery_bluetooth_off),
                ((TextView) activity.findViewById(R.id.discovery_status)).getText().toString());

        // The negative button finishes the screen with PAIRING_RESULT_NO_BT_EXIT.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(PairingActivity.PAIRING_RESULT_NO_BT_EXIT, shadowOf(activity).getResultCode());
    }

    @Test
    public void backGivesNeitherResult() {
        PairingActivity activity = open();
        // Back finishes the screen without either of the two pairing results.
        activity.onBackPressed();
        idle();
        assertTrue(activity.isFinishing());
        int result = shadowOf(activity).getResultCode();
        assertTrue(result != PairingActivity.PAIRING_RESULT_PASSED && result != PairingActivity.PAIRING_RESULT_NO_BT_EXIT);
    }

    @Test
    public void bluetoothOffEnableAsksTheSystem() {
        shadowOf(_bluetooth).setEnabled(false);
        PairingActivity activity = open();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button asks the system to enable Bluetooth through ACTION_REQUEST_ENABLE
        // for a result. It closes the dialog and keeps the screen open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pairingTagPicksItsDevice() {
        PairingActivity activity = open();
        // A BT_PAIRING_MSG tag carries a six-byte address. The screen formats it as
        // colon-separated uppercase hex, 00:11:22:33:44:AB, and returns it as if the device had
        // been tapped.
        readTag(tag(RFIDConstants.MessageType.BT_PAIRING_MSG, PairingTag.newBuilder()
                .setBluetoothAddress(ByteString.copyFrom(new byte[] {0, 0x11, 0x22, 0x33, 0x44, (byte) 0xAB}))
                .setDeviceName("A5X-0003").build().toByteArray()));

        assertTrue(activity.isFinishing());
        IDevice device = shadowOf(activity).getResultIntent().getParcelableExtra("com.miverex.device.EXTRA_DEVICE");
        assertEquals(new BtDevice("00:11:22:33:44:AB", null), device);
    }

    @Test
    public void tagWithoutAPairingMessageSelectsNothing() {
        PairingActivity activity = open();
        // A record whose type byte is not a pairing message and a plain URI record are both
        // ignored, and the screen stays open.
        readTag(new NdefMessage(NdefRecord.createExternal("miverex.com", "pairing", new byte[] {0x7f, 1, 2})));
        readTag(new NdefMessage(NdefRecord.createUri("http://www.x.pl")));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cachedDeviceComesBackFromAParcelWithItsTime() throws Exception {
        CachedBluetoothDevice cached = new CachedBluetoothDevice("00:11:22:33:44:55", "A5X-0001");
        // Lets a few milliseconds pass after creation, so the 5 ms timeout below has elapsed time
        // to measure.
        Thread.sleep(5);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(cached, 0);
        parcel.setDataPosition(0);
        CachedBluetoothDevice back = parcel.readParcelable(CachedBluetoothDevice.class.getClassLoader());
        parcel.recycle();

        assertEquals("A5X-0001", back.getName());
        // The device equals the original after the trip and is fresh under the default timeout.
        assertEquals(cached, back);
        assertTrue(back.isFresh());
        // A 5 ms timeout makes the same device stale, so its creation time came through the parcel
        // rather than being reset when it was read.
        PairingFragment.CACHE_TIMEOUT = 5;
        try {
            assertFalse(back.isFresh());
        } finally {
            // Sets the timeout to 15 minutes so later tests see a normal value.
            PairingFragment.CACHE_TIMEOUT = 15 * 60 * 1000;
        }
    }
}
