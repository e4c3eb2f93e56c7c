// Stand-in for the maker's networking library, which can't be had: see README.md.
package com.miverex.interop.networking.devicehandling;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Finds Bluetooth devices with Android's BluetoothAdapter. While discovery runs, each device that
 * the system reports is sent on as com.miverex.device.ACTION_BT_DEVICE_FOUND (or _CHANGED for a
 * new name) with a BtDevice under com.miverex.device.EXTRA_DEVICE, and the end of discovery as
 * com.miverex.device.ACTION_DISCOVERY_FINISHED.
 */
public class BtAdapter implements IDeviceAdapter {
    public static final String ACTION_BT_DEVICE_FOUND = "com.miverex.device.ACTION_BT_DEVICE_FOUND";
    public static final String ACTION_BT_DEVICE_CHANGED = "com.miverex.device.ACTION_BT_DEVICE_CHANGED";
    public static final String ACTION_DISCOVERY_FINISHED = "com.miverex.device.ACTION_DISCOVERY_FINISHED";
    public static final String EXTRA_DEVICE = "com.miverex.device.EXTRA_DEVICE";

    private final Context _context;
    private final BluetoothAdapter _adapter;
    private boolean _registered;

    private final BroadcastReceiver _receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BluetoothDevice.ACTION_FOUND:
                    sendDevice(ACTION_BT_DEVICE_FOUND, intent);
                    break;
                case BluetoothDevice.ACTION_NAME_CHANGED:
                    sendDevice(ACTION_BT_DEVICE_CHANGED, intent);
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    unregister();
                    _context.sendBroadcast(new Intent(ACTION_DISCOVERY_FINISHED));
                    break;
            }
        }
    };

    public BtAdapter(Context context) {
        _context = context;
        _adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private void sendDevice(String action, Intent found) {
        BluetoothDevice device = found.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        Intent outgoing = new Intent(action);
        outgoing.putExtra(EXTRA_DEVICE, new BtDevice(device.getAddress(), device.getName()));
        _context.sendBroadcast(outgoing);
    }

    private synchronized void unregister() {
        if (_registered) {
            _context.unregisterReceiver(_receiver);
            _registered = false;
        }
    }

    @Override
    public boolean isEnabled() {
        return _adapter != null && _adapter.isEnabled();
    }

    @Override
    public boolean isDiscovering() {
        return _adapter != null && _adapter.isDiscovering();
    }

    @Override
    public synchronized void startDiscovery() {
        if (_adapter == null) {
            return;
        }
        if (!_registered) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            _context.registerReceiver(_receiver, filter);
            _registered = true;
        }
        _adapter.startDiscovery();
    }

    @Override
    public void cancelDiscovery() {
        if (_adapter != null) {
            _adapter.cancelDiscovery();
        }
    }
}
