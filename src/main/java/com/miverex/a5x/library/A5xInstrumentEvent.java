/*
 * Wraps one instrument event message, exposes its type, action and time, and carries it between
 * Android components as a parcel. The time is decoded once when the object is built, from the
 * event's own time bytes or as a cleared Calendar when there are none. The parcel carries only the
 * message bytes, so the time is rebuilt on arrival.
 */
package com.miverex.a5x.library;

import MSA.A4X_A5X_Wireless.A4XA5XWireless.InstrumentEvent;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.InstrumentEvent.InstrumentEvent_Action;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.InstrumentEvent.InstrumentEvent_Type;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.protobuf.InvalidProtocolBufferException;
import com.miverex.a5x.library.util.FiveStarLinkConverter;

import java.util.Calendar;

public class A5xInstrumentEvent implements Parcelable{
    private final InstrumentEvent _event;
    private final Calendar _date;

    A5xInstrumentEvent(InstrumentEvent event){
        _event = event;
        // Without a time of event, clear() unsets every Calendar field, so getDate returns the
        // epoch start rather than the current moment.
        if (_event.hasTimeOfEvent()) {
            _date = FiveStarLinkConverter.fiveStarEventTime(event.getTimeOfEvent().toByteArray());

        }else{
            _date = Calendar.getInstance();
            _date.clear();
        }
    }

    private A5xInstrumentEvent(Parcel in){
        // The length written first sizes the buffer that readByteArray fills, in the same order
        // writeToParcel uses.
        int length = in.readInt();
        byte[] bytes = new byte[length];
        in.readByteArray(bytes);

        InstrumentEvent event = null;
        try{
            event = InstrumentEvent.parseFrom(bytes);
        }catch(InvalidProtocolBufferException e){
        }
        _event = event;

        // If the bytes fail to parse, _event is left null and the date falls back to the same
        // cleared Calendar.
        if (_event != null && _event.hasTimeOfEvent()) {
            _date = FiveStarLinkConverter.fiveStarEventTime(event.getTimeOfEvent().toByteArray());

        }else{
            _date = Calendar.getInstance();
            _date.clear();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        byte[] bytes = _event.toByteArray();
        dest.writeInt(bytes.length);
        dest.writeByteArray(bytes);
    }

    public static final Parcelable.Creator<A5xInstrumentEvent> CREATOR
            = new Parcelable.Creator<A5xInstrumentEvent>() {
        public A5xInstrumentEvent createFromParcel(Parcel in) {
            return new A5xInstrumentEvent(in);
        }

        public A5xInstrumentEvent[] newArray(int size) {
            return new A5xInstrumentEvent[size];
        }
    };

    public Calendar getDate(){
        return _date;
    }

    public InstrumentEvent_Type getType(){
        return _event.getType();
    }

    public InstrumentEvent_Action getAction(){
        return _event.getAction();
    }
}
