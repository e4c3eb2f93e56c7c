// Stand-in for the maker's networking library, which can't be had: see README.md.
package com.miverex.interop.networking.devicehandling;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Bluetooth device's address and name. It equals any IBtDevice with the same address.
 */
public class BtDevice implements IBtDevice {
    private final String _address;
    private final String _name;

    public BtDevice(String address, String name) {
        _address = address;
        _name = name;
    }

    @Override
    public String getAddress() {
        return _address;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IBtDevice && _address.equals(((IBtDevice) other).getAddress());
    }

    @Override
    public int hashCode() {
        return _address.hashCode();
    }

    @Override
    public String toString() {
        return _name + " (" + _address + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the address, then the name.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_address);
        dest.writeString(_name);
    }

    public static final Parcelable.Creator<BtDevice> CREATOR = new Parcelable.Creator<BtDevice>() {
        @Override
        public BtDevice createFromParcel(Parcel source) {
            return new BtDevice(source.readString(), source.readString());
        }

        @Override
        public BtDevice[] newArray(int size) {
            return new BtDevice[size];
        }
    };
}
