package com.miverex.a5x.library;

import MSA.A4X_A5X_Wireless.A4XA5XWireless;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.protobuf.InvalidProtocolBufferException;
import com.miverex.a5x.library.util.FiveStarLinkConverter;
import com.miverex.a5x.library.util.SensorUnitsHelper;

import java.util.Calendar;

/**
 * An event from a sensor.
 */
public class A5xSensorEvent implements Parcelable{

    private final A4XA5XWireless.SensorEvent _event;
    private final Calendar _date;
    private final A5xSensorConfig _config;

    A5xSensorEvent(A4XA5XWireless.SensorEvent event, A5xInstrumentConfig config){
        _event = event;

        if (_event.hasTimeOfEvent()) {
            // The event time is decoded from the raw bytes of the time field.
            _date = FiveStarLinkConverter.fiveStarEventTime(event.getTimeOfEvent().toByteArray());
        } else {
            _date = Calendar.getInstance();
            // clear() sets every field to zero, giving the epoch in place of the current time.
            _date.clear(); //epoch
        }

        if (config != null) {
            // Matched by site. The result may be null if the instrument config has no entry for
            // that site.
            _config = config.getSensorConfig(event.getSite());
        } else {
            _config = null;
        }
    }

    private A5xSensorEvent(Parcel in){
        int length = in.readInt();

        byte[] bytes = new byte[length];
        in.readByteArray(bytes);
        A4XA5XWireless.SensorEvent event = null;
        try {
            event = A4XA5XWireless.SensorEvent.parseFrom(bytes);
        } catch (InvalidProtocolBufferException e) {
            // When parsing fails, the event is null and the date falls back to the epoch, but the
            // getters that read _event will throw.
            event = null; //should really never happen.
        }

        _event = event;

        if (_event != null && _event.hasTimeOfEvent()) {
            _date = FiveStarLinkConverter.fiveStarEventTime(event.getTimeOfEvent().toByteArray());
        } else {
            _date = Calendar.getInstance();
            _date.clear(); //epoch
        }

        // A flag int comes before the optional config. It must match the 0/1 written in
        // writeToParcel.
        if (in.readInt() > 0){
            _config = in.readParcelable(A5xSensorConfig.class.getClassLoader());
        } else {
            _config = null;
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
        // The order is the length, the event bytes, the config flag, then the config. The Parcel
        // constructor reads in the same order.
        dest.writeInt(_config == null ? 0 : 1);
        if (_config != null){
            dest.writeParcelable(_config, flags);
        }
    }
    public static final Parcelable.Creator<A5xSensorEvent> CREATOR
            = new Parcelable.Creator<A5xSensorEvent>() {
        public A5xSensorEvent createFromParcel(Parcel in) {
            return new A5xSensorEvent(in);
        }

        public A5xSensorEvent[] newArray(int size) {
            return new A5xSensorEvent[size];
        }
    };

    /**
     * Date of the event.
     * NOTE: If the event has no time, this is cleared to the epoch.
     */
    public Calendar getDate(){
        return _date;
    }

    /**
     * The Sensor's location on the instrument that this event occurred.
     */
    public int getSite(){
        return _event.getSite();
    }

    /**
     * The type of event
     */
    public A4XA5XWireless.SensorEvent.SensorEvent_Type getType(){
        return _event.getType();
    }

    /**
     * The action which caused this event. Use this to determine what kind of event occued.
     */
    public A4XA5XWireless.SensorEvent.SensorEvent_Action getAction(){
        return _event.getAction();
    }

    /**
     * The value associated with this event
     */
    public double getValue(){
        // Scaled with _config, which may be null when there was no instrument config.
        return SensorUnitsHelper.getAdjustedReading(_event.getValue(), _config);
    }

    /**
     * The config of the specific sensor that this event is for.
     * Note: This is null if no instrument config was available.
     */
    public A5xSensorConfig getConfig(){
        return _config;
    }

}
