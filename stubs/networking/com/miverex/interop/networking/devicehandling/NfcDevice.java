// Stand-in for the maker's networking library, which can't be had: see README.md.
package com.miverex.interop.networking.devicehandling;

import MSA.RFIDConstants;

import android.os.Parcel;
import android.os.Parcelable;

import com.miverex.interop.networking.nfc.NfcMessage;

/**
 * A tag that was read, with the messages it carries.
 */
public class NfcDevice implements INfcDevice {
    private final NfcMessage[] _messages;

    public NfcDevice(NfcMessage[] messages) {
        _messages = messages;
    }

    @Override
    public NfcMessage[] getMessages() {
        return _messages;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the count, then each message's type number (0 when unknown) and bytes.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_messages.length);
        for (NfcMessage message : _messages) {
            dest.writeInt(message.getMessageType() == null ? 0 : message.getMessageType().getNumber());
            dest.writeByteArray(message.getMessage());
        }
    }

    public static final Parcelable.Creator<NfcDevice> CREATOR = new Parcelable.Creator<NfcDevice>() {
        @Override
        public NfcDevice createFromParcel(Parcel source) {
            NfcMessage[] messages = new NfcMessage[source.readInt()];
            for (int i = 0; i < messages.length; i++) {
                RFIDConstants.MessageType type = RFIDConstants.MessageType.forNumber(source.readInt());
                messages[i] = new NfcMessage(type, source.createByteArray());
            }
            return new NfcDevice(messages);
        }

        @Override
        public NfcDevice[] newArray(int size) {
            return new NfcDevice[size];
        }
    };
}
