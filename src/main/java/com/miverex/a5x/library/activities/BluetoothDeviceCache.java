/*
 * Keeps one process-wide list of recently seen Bluetooth devices, each stamped with the time it
 * was last seen. addDevice adds an entry or refreshes its time, and removeDevice drops it.
 * getCached prunes entries older than PairingFragment.CACHE_TIMEOUT before returning the rest.
 * Each list method is synchronized on the instance.
 */
package com.miverex.a5x.library.activities;

import com.miverex.interop.networking.devicehandling.IBtDevice;

import java.util.ArrayList;

class BluetoothDeviceCache {
    private static BluetoothDeviceCache instance;

    static BluetoothDeviceCache getInstance() {
        if (instance == null) instance = new BluetoothDeviceCache();
        return instance;
    }

    private ArrayList<CachedBluetoothDevice> _devices = new ArrayList<>();

    synchronized CachedBluetoothDevice[] getCached() {
        // The loop walks an array copy, so removing entries from _devices does not break the
        // iteration.
        for(CachedBluetoothDevice device : _devices.toArray(new CachedBluetoothDevice[_devices.size()])) {
            if (!device.isFresh()) {
                _devices.remove(device);
            }
        }
        return _devices.toArray(new CachedBluetoothDevice[_devices.size()]);
    }

    private BluetoothDeviceCache() {
    }

    synchronized void addDevice(IBtDevice device) {
        CachedBluetoothDevice cached = null;
        for(CachedBluetoothDevice dev : _devices) {
            // An entry is matched by calling the cached entry's equals with the incoming device.
            if (dev.equals(device)) {
                cached = dev;
                break;
            }
        }
        if (cached == null) {
            cached = new CachedBluetoothDevice(device.getAddress(), device.getName());
            _devices.add(cached);
        }

        // Seeing a known device again only resets its timer, which extends its life in the cache.
        // The stored name is not changed.
        cached.updated();
    }

    synchronized void removeDevice(IBtDevice device) {
        CachedBluetoothDevice cached = null;
        for(CachedBluetoothDevice dev : _devices) {
            if (dev.equals(device)) {
                cached = dev;
                break;
            }
        }
        if (cached != null) {
            _devices.remove(cached);
            cached.updated();
        }
    }
}
