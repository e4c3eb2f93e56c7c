/*
 * Runs a pairing screen that lists Bluetooth devices from discovery and from a shared cache, and
 * passes the device the user taps, or one found through an NFC tag, to the host activity. A
 * broadcast receiver, registered in onStart and unregistered in onStop, adds found or changed
 * devices to the list, restarts discovery each time a round finishes unless a stop was requested,
 * and reacts to Bluetooth being switched on or off. While Bluetooth is off, a dialog asks the user
 * to enable it, and cancelling it reports onNoBluetooth. The refresh menu item shows a spinning
 * view during discovery, and tapping that view stops discovery.
 */
package com.miverex.a5x.library.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.miverex.a5x.library.R;
import com.miverex.a5x.library.util.NfcPairingTagHelper;
import com.miverex.interop.networking.devicehandling.BtAdapter;
import com.miverex.interop.networking.devicehandling.IBtDevice;
import com.miverex.interop.networking.devicehandling.IDevice;
import com.miverex.interop.networking.devicehandling.IDeviceAdapter;
import com.miverex.interop.networking.devicehandling.INfcActivity;
import com.miverex.interop.networking.devicehandling.INfcAdapter;
import com.miverex.interop.networking.devicehandling.INfcDevice;
import com.miverex.interop.networking.devicehandling.NfcVAdapter;
import com.miverex.interop.networking.util.LogWrapper;

public class PairingFragment extends Fragment implements INfcActivity, BluetoothDeviceAdapter.IDeviceSelected {

    /**
     * The host activity must implement this, since onAttach rejects any other activity; it
     * receives the chosen device and is told when the user declines Bluetooth.
     */
    public interface IPairingFragmentListener extends INfcActivity {
        void onDeviceSelected(IDevice device);

        void onNoBluetooth();
    }

    /**
     * Fifteen minutes in milliseconds: 15 × 60 × 1000 = 900,000.
     */
    public static long CACHE_TIMEOUT = 15 * 60 * 1000;

    private static final String TAG = PairingFragment.class.getName();
    private static final String FILTER_DEVICES = "filter_devices";

    private boolean _filterDevices;
    private IPairingFragmentListener _activityListener;
    private INfcAdapter _nfcAdapter;
    private IDeviceAdapter _btAdapter;
    private BroadcastReceiver _receiver;
    private BluetoothDeviceAdapter _adapter;
    private MenuItem _refreshItem;
    private TextView _discoveryStatus;
    private View _noDevicesLayout;
    /**
     * True while the adapter is turning on, so device broadcasts are dropped until STATE_ON
     * arrives.
     */
    private boolean _ignoreResults;

    /**
     * Passes a null adapter, so onCreate builds a BtAdapter from the application context.
     */
    public static PairingFragment newInstance(boolean filterDevices) {
        return newInstance(filterDevices, null);
    }

    public static PairingFragment newInstance(boolean filterDevices, IDeviceAdapter adapter) {
        PairingFragment fragment = new PairingFragment();
        // The adapter is set on the field and not put in the arguments, so a fragment the system
        // recreates has a null field and gets a fresh BtAdapter in onCreate.
        fragment._btAdapter = adapter;
        Bundle bundle = new Bundle();
        bundle.putBoolean(FILTER_DEVICES, filterDevices);
        fragment.setArguments(bundle);
        return fragment;
    }

    private BluetoothDeviceCache _cache = BluetoothDeviceCache.getInstance();
    /**
     * _stoppingDiscovery tells a requested stop apart from a discovery round that ended by itself
     * when the finish broadcast arrives.
     */
    private boolean _isDiscovering, _stoppingDiscovery;
    /**
     * Set after the first notification; nothing here resets it.
     */
    private boolean _notified = false;
    private AlertDialog _enableBtDialog;
    private static final int BLUETOOTH_ENABLE_REQUEST = 7823;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments count as no filtering.
        _filterDevices = getArguments() != null && getArguments().getBoolean(FILTER_DEVICES);
        setHasOptionsMenu(true);

        _receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) return;
                switch (intent.getAction()) {
                    // Found and changed devices are handled alike, so a changed device is added to
                    // the list and the cache again.
                    case "com.miverex.device.ACTION_BT_DEVICE_FOUND":
                        if (_ignoreResults)
                            break;
                        IDevice device = intent.getParcelableExtra("com.miverex.device.EXTRA_DEVICE");
                        handleBluetoothDevice(device, true);
                        break;
                    case "com.miverex.device.ACTION_BT_DEVICE_CHANGED":
                        if (_ignoreResults)
                            break;
                        device = intent.getParcelableExtra("com.miverex.device.EXTRA_DEVICE");
                        handleBluetoothDevice(device, true);
                        break;
                    // NFC results are not gated by _ignoreResults, so a tag can select a device
                    // while Bluetooth is still turning on.
                    case "com.miverex.device.ACTION_NFC_V_FOUND":
                        INfcDevice nfcDevice = intent.getParcelableExtra("com.miverex.device.nfc.EXTRA_DEVICE");
                        handleNfcDevice(nfcDevice);
                        break;
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        // The MIN_VALUE default matches no case below, so a broadcast without a
                        // state is ignored.
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                        switch (state) {
                            case BluetoothAdapter.STATE_ON:
                                _ignoreResults = false;
                                startBtDiscovery();
                                break;
                            case BluetoothAdapter.STATE_OFF:
                                showBluetoothDialog();
                                break;
                            // Dismissing the dialog fires its dismiss listener, which clears
                            // _enableBtDialog so a later STATE_OFF can show it again.
                            case BluetoothAdapter.STATE_TURNING_ON:
                                if (_enableBtDialog != null) {
                                    _enableBtDialog.dismiss();
                                }
                                _ignoreResults = true;
                                break;
                        }
                        break;
                    case "com.miverex.device.ACTION_DISCOVERY_FINISHED":
                        LogWrapper.d(TAG, "Discovery Finished");
                        // A requested stop ends the search and updates the status and spinner;
                        // otherwise discovery starts again, so scanning continues until something
                        // stops it.
                        if (_stoppingDiscovery) {
                            _stoppingDiscovery = false;
                            _discoveryStatus.setText(R.string.discovery_no_devices_found);
                            _isDiscovering = false;
                            clearRefreshActionView();
                        } else {
                            startBtDiscovery();
                        }
                        break;
                }
            }
        };
        _nfcAdapter = new NfcVAdapter((INfcActivity) getActivity());

        if (_btAdapter == null) {
            _btAdapter = new BtAdapter(getActivity().getApplicationContext());
        }
    }

    /**
     * Synchronized with the _notified flag so the listener runs at most once per fragment. If the
     * user taps A and then B, only A reaches the listener; the second call returns without doing
     * anything.
     */
    private synchronized void notifyListener(IBtDevice device) {
        if (!_notified) {
            _activityListener.onDeviceSelected(device);
            _notified = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pairing, container, false);

        _discoveryStatus = rootView.findViewById(R.id.discovery_status);
        _noDevicesLayout = rootView.findViewById(R.id.discovery_no_devices_layout);
        RecyclerView recyclerView = rootView.findViewById(R.id.my_recycler_view);

        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        // The fragment is the adapter's selection callback, so taps on the list arrive in
        // deviceSelected.
        _adapter = new BluetoothDeviceAdapter(this, _filterDevices);
        recyclerView.setAdapter(_adapter);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Load cached devices
        CachedBluetoothDevice[] cached = _cache.getCached();
        // Cached devices are shown with discovered set to false, so they are not written back to
        // the cache.
        for (IBtDevice device : cached) {
            handleBluetoothDevice(device, false);
        }
    }

    private void showBluetoothDialog() {
        // Returns early while a dialog is already showing, so repeated STATE_OFF broadcasts do not
        // stack dialogs.
        if (_enableBtDialog != null)
            return;
        // Resets discovery state and empties the list, because results from before Bluetooth went
        // off no longer apply.
        _stoppingDiscovery = false;
        _discoveryStatus.setText(R.string.discovery_bluetooth_off);
        _isDiscovering = false;
        clearRefreshActionView();
        _adapter.clear();
        _enableBtDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.bluetooth_required)
                .setMessage(R.string.bluetooth_required_message)
                .setPositiveButton(R.string.enable_bluetooth, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Asks the system to enable Bluetooth; the outcome comes back in
                        // onActivityResult under BLUETOOTH_ENABLE_REQUEST.
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, BLUETOOTH_ENABLE_REQUEST);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.exit_app, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling, not dismissing, is what triggers the cancel listener and
                        // with it onNoBluetooth.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        _activityListener.onNoBluetooth();
                        _enableBtDialog = null;
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        _enableBtDialog = null;
                    }
                }).create();

        _enableBtDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not read; the adapter's real state decides, so a prompt that returns
        // without enabling Bluetooth still reports onNoBluetooth.
        if (requestCode == BLUETOOTH_ENABLE_REQUEST && !_btAdapter.isEnabled()) {
            _activityListener.onNoBluetooth();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Make sure the activity implements the activity listener
        if (activity instanceof IPairingFragmentListener)
            _activityListener = (IPairingFragmentListener) activity;
        else
            throw new ClassCastException("Activity that uses PairingFragment must implement IPairingFragmentListener");
    }

    @Override
    public void deviceSelected(final IBtDevice device) {
        // A second tap on the device already being paired is ignored, so discovery is not stopped
        // and the cache is not changed twice.
        if (device.equals(_pairingDevice))
            return;
        stopBtDiscovery(); // no more discovery
        _pairingDevice = device;
        // Removing the chosen device from the cache keeps it out of the cached list shown the next
        // time the view is created.
        _cache.removeDevice(device);  // Remove from cache
        _adapter.setBusy(_pairingDevice);
        try {
            notifyListener(_pairingDevice);
        } catch (Exception e) {
            LogWrapper.e(TAG, "Error bonding device", e);
            notifyListener(_pairingDevice);
        }
    }

    private boolean handleBluetoothDevice(IDevice device, boolean discovered) {
        // Null and non-Bluetooth devices are rejected and return false.
        if (device == null || !(device instanceof IBtDevice))
            return false;

        IBtDevice btDevice = (IBtDevice) device;
        LogWrapper.d(TAG, "Found bluetooth device: " + btDevice.getAddress() + " - " + btDevice.getName());

        _adapter.addItem(btDevice);
        if (discovered)
            _cache.addDevice(btDevice);
        // Once the list holds any item, the no-devices layout is hidden.
        if (_adapter.getItemCount() > 0)
            _noDevicesLayout.setVisibility(View.GONE);

        return true;
    }

    private boolean handleNfcDevice(INfcDevice device) {
        // The helper maps the tag to a Bluetooth device; a match goes through the same path as a
        // tap on the list.
        IBtDevice btDevice = NfcPairingTagHelper.findDeviceFromTag(device);
        if (btDevice != null) {
            deviceSelected(btDevice);
            return true;
        } else {
            return false;
        }
    }

    private void startBtDiscovery() {
        // Starts the adapter only when it is not already scanning, but the UI below is refreshed
        // on every call.
        if (!_btAdapter.isDiscovering()) {
            LogWrapper.i(TAG, "Starting discovery");
            _btAdapter.startDiscovery();
        }

        if (!_isDiscovering)
            _isDiscovering = true;
        _discoveryStatus.setText(R.string.discovery_searching);
        _noDevicesLayout.setVisibility(_adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        // The menu may not exist yet; onCreateOptionsMenu adds the spinner later if discovery is
        // running.
        if (_refreshItem != null) {
            createRefreshActionView();
        }

        // clear busy and set enabled
        _adapter.setBusy(null);
        _adapter.setEnabled(true);
    }

    private void stopBtDiscovery() {
        LogWrapper.i(TAG, "Stoping discovery");
        // The flag is set before cancelling so the finish broadcast is read as a requested stop
        // and does not restart discovery.
        _stoppingDiscovery = true;
        _btAdapter.cancelDiscovery();
    }

    private IBtDevice _pairingDevice;

    @Override
    public void onStart() {
        super.onStart();
        // A stop made in onStop ends with no finish broadcast heard, so it is cleared here.
        _stoppingDiscovery = false;

        // Register receiver
        IntentFilter filter = new IntentFilter("com.miverex.device.ACTION_NFC_V_FOUND");
        filter.addAction("com.miverex.device.ACTION_BT_DEVICE_CHANGED");
        filter.addAction("com.miverex.device.ACTION_BT_DEVICE_FOUND");
        filter.addAction("com.miverex.device.ACTION_DISCOVERY_FINISHED");
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The receiver is registered on the application context, matching the unregister call in
        // onStop.
        getActivity().getApplicationContext().registerReceiver(_receiver, filter);

        if (_btAdapter.isEnabled()) {
            // Bluetooth may have been enabled while the fragment was stopped, so a leftover dialog
            // is closed before discovery starts.
            if (_enableBtDialog != null) {
                _enableBtDialog.dismiss();
            }
            LogWrapper.i(TAG, "Starting discovery from onStart");
            startBtDiscovery();
        } else {
            showBluetoothDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // NFC scanning runs only while the fragment is resumed and pauses with it.
        if (_nfcAdapter != null)
            _nfcAdapter.startDiscovery();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (_nfcAdapter != null)
            _nfcAdapter.cancelDiscovery();
    }

    @Override
    public void onStop() {
        super.onStop();
        LogWrapper.i(TAG, "Cancelling discovery from onStop");
        stopBtDiscovery();
        if (_nfcAdapter != null)
            _nfcAdapter.cancelDiscovery();
        if (_enableBtDialog != null)
            _enableBtDialog.dismiss();
        // After this no finish broadcast is heard, which is why onStart clears _stoppingDiscovery.
        getActivity().getApplicationContext().unregisterReceiver(_receiver);
    }

    @Override
    public void onDestroy() {
        if (_nfcAdapter != null) {
            try {
                _nfcAdapter.close();
                _nfcAdapter = null;
            } catch (Exception ex) {
                // If closing fails, the adapter is kept, so the null checks elsewhere still see
                // it.
                LogWrapper.e(TAG, "Error closing NFC adapter", ex);
            }
        }
        LogWrapper.i(TAG, "Cancelling discovery from onDestroy");
        stopBtDiscovery();
        super.onDestroy();
    }

    /**
     * Fragments get no onNewIntent callback, so the host activity must forward its new intents
     * here for NFC tags to be resolved.
     */
    public void onNewIntent(Intent intent) {
        if (_nfcAdapter != null)
            _nfcAdapter.resolveIntent(intent);
    }

    private void clearRefreshActionView() {
        // Clearing the action view also stops the spinner, because the animated view is removed
        // with it.
        synchronized (this) {
            if (_refreshItem != null && _refreshItem.getActionView() != null) {
                View actionView = _refreshItem.getActionView().findViewById(R.id.pairing_refresh_action);
                actionView.clearAnimation();
                _refreshItem.setActionView(null);
            }
        }
    }

    private void createRefreshActionView() {
        // Callers must ensure _refreshItem is not null.
        _refreshItem.setActionView(R.layout.pairing_action_refresh_layout);
        _refreshItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogWrapper.i(TAG, "Cancelling discovery from refreshActionView");
                stopBtDiscovery();
            }
        });
        Animation rotation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.pairing_refresh_item_spin);
        // The spin repeats until clearRefreshActionView removes the view.
        rotation.setRepeatCount(Animation.INFINITE);
        _refreshItem.getActionView().findViewById(R.id.pairing_refresh_action).startAnimation(rotation);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_pairing, menu);
        _refreshItem = menu.findItem(R.id.menu_refresh);
        // Covers discovery that started before the menu existed, so the spinner still shows.
        if (_btAdapter.isDiscovering()) {
            createRefreshActionView();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_refresh) {
            // Start bluetooth discovery
            LogWrapper.i(TAG, "Starting discovery from button press");
            // If the adapter is already scanning, only the status text, layout and spinner are
            // refreshed.
            startBtDiscovery();
        }
        return super.onOptionsItemSelected(item);
    }
}
