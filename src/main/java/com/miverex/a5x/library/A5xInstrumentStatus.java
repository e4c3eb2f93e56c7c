/*
 * Holds one instrument status message with a wrapper for each sensor status, and decodes its
 * fields into flags, dates and scaled numbers. The sensor wrappers keep the order they were given
 * in, and both getSensorProtos and the hash follow that order. A configuration can be attached
 * later with setConfig; it is not written into the parcel, so a copy rebuilt from one has no
 * configuration until it is set again.
 */
package com.miverex.a5x.library;

import MSA.A4X_A5X_Wireless.A4XA5XWireless.InstrumentStatus;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.InstrumentStatus.InstStat_ErrorCodes;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.InstrumentStatus.InstStat_EvacStatus;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.SensorStatus;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.protobuf.InvalidProtocolBufferException;
import com.miverex.a5x.library.util.FiveStarLinkConverter;
import com.miverex.a5x.library.util.HashHelper;
import com.miverex.a5x.library.util.StatusHelper;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;

public class A5xInstrumentStatus implements Parcelable{
    private final InstrumentStatus _statusProto;
    private final A5xSensorStatus[] _sensors;
    private A5xInstrumentConfig _config;

    void setConfig(A5xInstrumentConfig config){
        _config = config;
    }

    /**
     * Joins the instrument message bytes and then each sensor message's bytes in array order and
     * hashes the result, so the same data with the sensors in another order gives a different
     * hash; any exception returns null.
     */
    public byte[] calculateStatusHash(){
        byte[] result = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            stream.write(getInstrumentProto().toByteArray());
            for (SensorStatus conf:getSensorProtos()) {
                stream.write(conf.toByteArray());
            }
            result = HashHelper.calculateHash(stream.toByteArray());
            stream.close();

        }catch(Exception e){

        }
        return result;
    }

    public A5xInstrumentConfig getConfig(){
        return _config;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The status bytes go first with their length, then the sensor count and the sensor array;
        // the parcel constructor reads them back in exactly this order.
        byte[] bytes = _statusProto.toByteArray();
        dest.writeInt(bytes.length);
        dest.writeByteArray(bytes);

        dest.writeInt(_sensors.length);
        dest.writeTypedArray(_sensors, flags);
    }

    public static final Parcelable.Creator<A5xInstrumentStatus> CREATOR
            = new Parcelable.Creator<A5xInstrumentStatus>() {
        @Override
        public A5xInstrumentStatus createFromParcel(Parcel in) {
            return new A5xInstrumentStatus(in);
        }

        @Override
        public A5xInstrumentStatus[] newArray(int size) {
            return new A5xInstrumentStatus[size];
        }
    };

    A5xInstrumentStatus(InstrumentStatus status, SensorStatus... sensorStatuses){
        _statusProto = status;
        _sensors = new A5xSensorStatus[sensorStatuses.length];
        int index = 0;
        for (SensorStatus senStatus:sensorStatuses) {
            _sensors[index++] = new A5xSensorStatus(senStatus);
        }
    }

    private A5xInstrumentStatus(Parcel in){
        // The length is read first to size the buffer readByteArray fills; if parsing fails,
        // _statusProto stays null.
        int size = in.readInt();
        byte[] bytes = new byte[size];
        in.readByteArray(bytes);

        InstrumentStatus status = null;
        try{
            status = InstrumentStatus.parseFrom(bytes);
        }catch(InvalidProtocolBufferException e){

        }
        _statusProto = status;

        int sensorCount = in.readInt();
        // The array is presized from the written count because readTypedArray fills an existing
        // array rather than making one.
        _sensors = new A5xSensorStatus[sensorCount];

        in.readTypedArray(_sensors, A5xSensorStatus.CREATOR);
    }

    InstrumentStatus getInstrumentProto(){
        return _statusProto;
    }

    SensorStatus[] getSensorProtos(){
        SensorStatus[] protos = new SensorStatus[_sensors.length];
        int index = 0;
        for (A5xSensorStatus status:_sensors) {
            protos[index++] = status.getProto();
        }
        return protos;
    }

    /**
     * Valid positions run from 0 to one less than the sensor count; anything outside gives null
     * instead of an exception.
     */
    public A5xSensorStatus getSensor(int index){
        if (index >= 0 && index < _sensors.length){
            return _sensors[index];
        }

        return null;
    }

    /**
     * Returns the first sensor whose site matches, so a repeated site hides later entries; null
     * when no sensor has that site.
     */
    public A5xSensorStatus getSensorBySite(int site){
        for(A5xSensorStatus status:_sensors){
            if (status.getSite() == site){
                return status;
            }
        }

        return null;
    }

    /**
     * Hands out the array this object holds, not a copy, so writing into it changes what getSensor
     * and the hash see.
     */
    public A5xSensorStatus[] getSensors(){
        return _sensors;
    }

    public int getNumberInstalledSensors(){
        return _statusProto.getNumberInstalledSensors();
    }

    public int getTemperature(){
        return _statusProto.getTemperature();
    }

    /**
     * The raw value counts tenths of a volt: a raw 37 becomes about 3.7.
     */
    public double getBatteryVoltage(){
        return _statusProto.getBatteryVoltage() * 0.1;
    }

    public int getBatteryPercentRemaning(){
        return _statusProto.getBatteryPercentRemaining();
    }

    public boolean getCheckmarkStatus(){
        return _statusProto.getCheckmarkStatus();
    }

    public Calendar getLastBumpDate(){
        return FiveStarLinkConverter.instrumentCalOrBumpDateToCalendar(_statusProto.getLastBumpDate());
    }

    public InstStat_ErrorCodes getStatusCodes(){
        return _statusProto.getError();
    }

    public boolean isSampling(){
        return _statusProto.getAtmosphericSamplingStatus();
    }

    /**
     * Each alarm flag is one bit of the alarm status: 1 man down, 2 pump fault, 4 battery warning,
     * 8 battery alarm, 0x10 instant alarm; a status of 0x12 reports both pump fault and instant
     * alarm.
     */
    public boolean isManDown(){
        return (_statusProto.getAlarmStatus() & 1) != 0;
    }

    public boolean isInPumpFault(){
        return (_statusProto.getAlarmStatus() & 2) != 0;
    }

    public boolean isInBatteryWarning(){
        return (_statusProto.getAlarmStatus() & 4) != 0;
    }

    public boolean isInBatteryAlarm(){
        return (_statusProto.getAlarmStatus() & 8) != 0;
    }

    public boolean isInInstantAlarm(){
        return (_statusProto.getAlarmStatus() & 0x10) != 0;
    }

    public InstStat_EvacStatus getEvacStatus(){
        return _statusProto.getEvacStatus();
    }

    /**
     * Bits of the unsent-alarms mask: 1 man down, 2 instant alert, 4 gas alarm; several can be set
     * at once.
     */
    public boolean hadMandownDuringLinkLoss(){
        return (_statusProto.getUnsentAlarmsBitmask() & 1) != 0;
    }

    public boolean hadInstantAlertDuringLinkLoss(){
        return (_statusProto.getUnsentAlarmsBitmask() & 2) != 0;
    }

    public boolean hadGasAlarmDuringLinkLoss(){
        return (_statusProto.getUnsentAlarmsBitmask() & 4) != 0;
    }

    /**
     * The decision is made in StatusHelper, which is handed this whole status object.
     */
    public boolean isBumpDue(){
        return StatusHelper.isBumpDue(this);
    }

    public boolean isCalibrationDue(){
        return StatusHelper.isCalDue(this);
    }

}
