/*
 * Runs the pairing screen under Robolectric and prints what it lists and the result it returns.
 * The adapter is switched on and the activity is built first. found() then fakes discovery
 * broadcasts, idling the main looper after each one. The RecyclerView is measured and laid out so
 * its cards exist and can be read. Finally the first card's pair button is tapped, and the
 * activity's result code and device extra are read back through its shadow.
 */
package com.miverex.a5x.examples;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.miverex.a5x.library.R;
import com.miverex.a5x.library.activities.PairingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Opens the pairing screen under Robolectric with Bluetooth on, lets the system's discovery report
 * two devices, prints the cards the screen lists, taps the instrument's pair button and prints the
 * screen's result. Run: mvn -q test -Dtest=PairingExample
 */
@RunWith(RobolectricTestRunner.class)
public class PairingExample {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter bluetooth = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // This runs before setup(), so the activity's create, start and resume already see an
        // enabled adapter.
        shadowOf(bluetooth).setEnabled(true);
        PairingActivity activity = Robolectric.buildActivity(PairingActivity.class).setup().get();

        found(context, bluetooth, "00:11:22:33:44:55", "A5X-0001");
        found(context, bluetooth, "00:11:22:33:44:66", "Headphones");

        // The list shows nothing until it is measured and laid out, because RecyclerView creates
        // and binds view holders only during layout. Without this,
        // findViewHolderForAdapterPosition returns null for every position.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.my_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        System.out.println("cards: " + list.getAdapter().getItemCount());
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View card = list.findViewHolderForAdapterPosition(i).itemView;
            System.out.println("  " + ((TextView) card.findViewById(R.id.text_deviceName)).getText()
                    + " [" + ((TextView) card.findViewById(R.id.pair_text)).getText() + "]");
        }

        // Position 0 is whichever card the adapter puts first.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.pair_button).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        // Any code other than PAIRING_RESULT_PASSED is printed as the no-Bluetooth exit.
        System.out.println("result: " + (shadowOf(activity).getResultCode() == PairingActivity.PAIRING_RESULT_PASSED
                ? "PAIRING_RESULT_PASSED" : "PAIRING_RESULT_NO_BT_EXIT")
                + ", device " + result.getParcelableExtra("com.miverex.device.EXTRA_DEVICE"));
    }

    /** The system's discovery reports a device. */
    private static void found(Context context, BluetoothAdapter bluetooth, String address, String name) {
        // getRemoteDevice builds a device object for the given address. Its shadow then sets the
        // name the cards show.
        BluetoothDevice device = bluetooth.getRemoteDevice(address);
        shadowOf(device).setName(name);
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Idling delivers the ACTION_FOUND broadcast to the activity's receiver before the next
        // device is reported.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
