/*
 * A BtDevice that records when it was last seen, in milliseconds from Date.getTime. isFresh
 * compares that age with PairingFragment.CACHE_TIMEOUT. Parceling writes the base fields and then
 * appends the timestamp, so a restored entry keeps its age.
 */
package com.miverex.a5x.library.activities;

import android.os.Parcel;
import android.os.Parcelable;

import com.miverex.interop.networking.devicehandling.BtDevice;

import java.util.Date;

class CachedBluetoothDevice extends BtDevice {

    CachedBluetoothDevice(String address, String name) {
        super(address, name);
    }

    private CachedBluetoothDevice(Parcel in) {
        // The two strings must arrive in the order BtDevice.writeToParcel writes them, followed by
        // the long that writeToParcel below appends.
        super(in.readString(), in.readString());
        _lastTimeUpdated = in.readLong();
    }

    /**
     * This initializer runs before the constructor bodies, so the Parcel constructor overwrites it
     * with the stored time.
     */
    private long _lastTimeUpdated = new Date().getTime();

    void updated() {
        _lastTimeUpdated = new Date().getTime();
    }

    boolean isFresh() {
        long now = new Date().getTime();
        // A device stays fresh while its age is below the timeout. For example, updated at 1000
        // with a timeout of 5000, it is fresh through 5999 and stale at 6000.
        return _lastTimeUpdated + PairingFragment.CACHE_TIMEOUT > now;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(_lastTimeUpdated);
    }

    public static final Parcelable.Creator<CachedBluetoothDevice> CREATOR = new Parcelable.Creator<CachedBluetoothDevice>() {
        @Override
        public CachedBluetoothDevice createFromParcel(Parcel source) {
            return new CachedBluetoothDevice(source);
        }

        @Override
        public CachedBluetoothDevice[] newArray(int size) {
            return new CachedBluetoothDevice[size];
        }
    };
}
