/*
 * Hosts a PairingFragment and returns its outcome to the caller through setResult and finish. A
 * chosen device comes back as PAIRING_RESULT_PASSED with the device in an extra. A missing
 * Bluetooth adapter comes back as PAIRING_RESULT_NO_BT_EXIT. The device adapter handed to the
 * fragment comes from a static field, so setDeviceAdapter has to be called before the activity
 * starts. NFC intents delivered to the activity are passed on to the fragment.
 */
package com.miverex.a5x.library.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.miverex.a5x.library.R;
import com.miverex.interop.networking.devicehandling.IDevice;
import com.miverex.interop.networking.devicehandling.IDeviceAdapter;
import com.miverex.interop.networking.devicehandling.INfcActivity;

public class PairingActivity extends AppCompatActivity implements INfcActivity, PairingFragment.IPairingFragmentListener {

    /**
     * Android's RESULT_OK and RESULT_FIRST_USER, so a screen closed with back, which gives
     * RESULT_CANCELED, is neither.
     */
    public static int PAIRING_RESULT_PASSED = RESULT_OK;
    public static int PAIRING_RESULT_NO_BT_EXIT = RESULT_FIRST_USER;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pairing);

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it, so adding it again would duplicate it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, PairingFragment.newInstance(true, getDeviceAdapter()))
                    .commit();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.container);
        // An intent is forwarded only when the fragment in the container implements INfcActivity,
        // and otherwise it is dropped.
        if (frag instanceof  INfcActivity) {
            ((INfcActivity) frag).onNewIntent(intent);
        }
    }

    @Override
    public void onDeviceSelected(IDevice device) {
        Intent intent = new Intent();
        // The caller reads the chosen device back under this extra key.
        intent.putExtra("com.miverex.device.EXTRA_DEVICE", device);
        setResult(PAIRING_RESULT_PASSED, intent);
        finish();
    }

    @Override
    public void onNoBluetooth() {
        Intent intent = new Intent();
        // This intent carries no extras, so the result code alone tells the caller why the screen
        // closed.
        setResult(PAIRING_RESULT_NO_BT_EXIT, intent);
        finish();
    }

    /**
     * This static is shared by every instance of the activity. If it was never set, onCreate
     * passes null to PairingFragment.newInstance.
     */
    private static IDeviceAdapter _deviceAdapter = null;

    public static void setDeviceAdapter(IDeviceAdapter deviceAdapter){ _deviceAdapter = deviceAdapter; }

    private static IDeviceAdapter getDeviceAdapter() { return _deviceAdapter; }


}
