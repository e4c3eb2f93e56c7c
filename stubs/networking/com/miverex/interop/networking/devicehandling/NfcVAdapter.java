// Stand-in for the maker's networking library, which can't be had: see README.md.
package com.miverex.interop.networking.devicehandling;

import MSA.RFIDConstants;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import com.miverex.interop.networking.nfc.NfcMessage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds NFC tags with Android's NfcAdapter while its activity is in front (foreground dispatch).
 * The activity hands each tag's intent to resolveIntent, which reads the tag's NDEF records and
 * sends com.miverex.device.ACTION_NFC_V_FOUND with an INfcDevice under
 * com.miverex.device.nfc.EXTRA_DEVICE. Only records of the external type miverex.com:pairing are read,
 * others skipped. Each such record's payload is one message: its first byte is the RFIDConstants
 * message type, the rest the message.
 */
public class NfcVAdapter implements INfcAdapter {
    public static final String ACTION_NFC_V_FOUND = "com.miverex.device.ACTION_NFC_V_FOUND";
    public static final String EXTRA_DEVICE = "com.miverex.device.nfc.EXTRA_DEVICE";
    private static final byte[] RECORD_TYPE = "miverex.com:pairing".getBytes(StandardCharsets.US_ASCII);

    private final Activity _activity;
    private NfcAdapter _adapter;
    private boolean _dispatching;

    public NfcVAdapter(INfcActivity activity) {
        _activity = (Activity) activity;
        _adapter = NfcAdapter.getDefaultAdapter(_activity);
    }

    @Override
    public synchronized void startDiscovery() {
        if (_adapter == null || _dispatching) {
            return;
        }
        Intent intent = new Intent(_activity, _activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(_activity, 0, intent, PendingIntent.FLAG_MUTABLE);
        _adapter.enableForegroundDispatch(_activity, pending, null, null);
        _dispatching = true;
    }

    @Override
    public synchronized void cancelDiscovery() {
        if (_adapter != null && _dispatching) {
            _adapter.disableForegroundDispatch(_activity);
            _dispatching = false;
        }
    }

    @Override
    public void resolveIntent(Intent intent) {
        Parcelable[] ndefMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (ndefMessages == null) {
            return;
        }
        List<NfcMessage> messages = new ArrayList<>();
        for (Parcelable ndef : ndefMessages) {
            for (NdefRecord record : ((NdefMessage) ndef).getRecords()) {
                byte[] payload = record.getPayload();
                if (record.getTnf() == NdefRecord.TNF_EXTERNAL_TYPE && Arrays.equals(record.getType(), RECORD_TYPE)
                        && payload.length > 0) {
                    messages.add(new NfcMessage(RFIDConstants.MessageType.forNumber(payload[0] & 0xff),
                            Arrays.copyOfRange(payload, 1, payload.length)));
                }
            }
        }
        Intent outgoing = new Intent(ACTION_NFC_V_FOUND);
        outgoing.putExtra(EXTRA_DEVICE, new NfcDevice(messages.toArray(new NfcMessage[0])));
        _activity.sendBroadcast(outgoing);
    }

    @Override
    public synchronized void close() {
        cancelDiscovery();
        _adapter = null;
    }
}
