package com.miverex.a5x.library;

import MSA.A4X_A5X_Wireless.A4XA5XWireless;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.protobuf.InvalidProtocolBufferException;
import com.miverex.a5x.library.util.FiveStarLinkConverter;
import com.miverex.a5x.library.util.SensorUnitsHelper;

import java.util.Calendar;

public class A5xSensorStatus implements Parcelable {

    private final A4XA5XWireless.SensorStatus _status;

    /**
     * Not parcelled, so a status restored from a Parcel has no config and areUnitsProperlyScaled()
     * returns false.
     */
    private A5xSensorConfig _config;
    void setConfig(A5xSensorConfig config){
        _config= config;
    }
    public A5xSensorConfig getConfig(){
        return _config;
    }

    A5xSensorStatus(A4XA5XWireless.SensorStatus status){
        _status = status;
    }

    private A5xSensorStatus(Parcel in){
        int length = in.readInt();

        byte[] bytes = new byte[length];
        in.readByteArray(bytes);
        A4XA5XWireless.SensorStatus status;
        try {
            status = A4XA5XWireless.SensorStatus.parseFrom(bytes);
        } catch (InvalidProtocolBufferException e) {
            // If parsing fails, _status is null and every getter will throw.
            status = null; //should really never happen.
        }

        _status = status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        byte[] bytes = _status.toByteArray();
        dest.writeInt(bytes.length);
        dest.writeByteArray(bytes);
    }
    A4XA5XWireless.SensorStatus getProto(){
        return _status;
    }
    public static final Parcelable.Creator<A5xSensorStatus> CREATOR
            = new Parcelable.Creator<A5xSensorStatus>() {
        public A5xSensorStatus createFromParcel(Parcel in) {
            return new A5xSensorStatus(in);
        }

        public A5xSensorStatus[] newArray(int size) {
            return new A5xSensorStatus[size];
        }
    };

    /**
     * True if sensor has units that are properly scaled for this status.
     */
    public boolean areUnitsProperlyScaled(){
        // Readings are only unit adjusted once setConfig has supplied a config.
        return _config != null;
    }

    /**
     * The sensor site for the instrument the status is for.
     */
    public int getSite(){
        return _status.getSite();
    }

    /**
     * The current reading.
     */
    public double getReading(){
        return SensorUnitsHelper.getAdjustedReading(_status.getRead(), _config);
    }

    /**
     * Returns true if the instrument has a peak reading.
     */
    public boolean hasPeak(){
        return _status.hasPeak();
    }

    /**
     * The Peak Sensor reading.
     * <b>Note: Use hasPeak() to determine if the instrument has this value.
     */
    public double getPeak(){
        return SensorUnitsHelper.getAdjustedReading(_status.getPeak(), _config);
    }

    /**
     * True if the instrument has a minimum reading.
     */
    public boolean hasMin(){
        return _status.hasMin();
    }

    /**
     * The minimum instrument value for the reading.
     * <b>Note: Use hasMin() to determine if the instrument has this value.
     */
    public double getMin(){
        return SensorUnitsHelper.getAdjustedReading(_status.getMin(), _config);
    }

    /**
     * True if the instrument returns STEL.
     */
    public boolean hasSTEL(){
        return _status.hasStel();
    }

    /**
     * The sensor's Short Term Exposure Level.
     * <b>Note: Use hasSTEL() to determine if the instrument has this value.
     */
    public double getSTEL(){
        return SensorUnitsHelper.getAdjustedReading(_status.getStel(), _config);
    }

    /**
     * True if the instrument returns TWA.
     */
    public boolean hasTWA(){
        return _status.hasTwa();
    }

    /**
     * 8 Hour Time Weighted Average Exposure
     * <b>Note: Use hasTWA() to determine if the instrument has this value.
     */
    public double getTWA(){
        return SensorUnitsHelper.getAdjustedReading(_status.getTwa(), _config);
    }

    /**
     * The last sensor calibration or bump test date.
     */
    public Calendar getLastCalDate(){
        return FiveStarLinkConverter.instrumentCalOrBumpDateToCalendar(_status.getLastCalDate());
    }

    /**
     * The sensitivity of the sensor.
     */
    public int getSensitivity(){
        return _status.getSensitivity();
    }

    public A4XA5XWireless.SensorStatus.SensorStat_LifeHealthStates getLifeAndHealthStatus(){
        return _status.getLHStatus();
    }

    /**
     * True if a loss of sensor communication has been detected.
     */
    public boolean hasLostSensorComms(){
        return _status.getSensorLossOfComm();
    }

    /**
     * True if the status has any alarm or warning
     */
    public boolean hasAlarmOrWarning(){
        // Any set bit counts, including bits no method below checks.
        return _status.getAlarmStatus() != 0;
    }

    /**
     * If this sensor is in warning mode
     */
    public boolean isExposureWarning(){
        // Each bit of the alarm status is one flag: 1 is warning, 2 alarm, 4 TWA, 8 STEL, 0x10 and
        // 0x20 deficiency, 0x40 and 0x80 under and over range, 0x100 lock.
        return(_status.getAlarmStatus() & 1) != 0;
    }

    /**
     * If this sensor is in alarm mode.
     */
    public boolean isExposureAlarm(){
        return (_status.getAlarmStatus() & 2) != 0;
    }

    /**
     * If the TWA is in alarm mode.
     */
    public boolean isTWAAlarm(){
        return (_status.getAlarmStatus() & 4) != 0;
    }

    /**
     * If the STEL is in alarm mode.
     */
    public boolean isSTELAlarm(){
        return (_status.getAlarmStatus() & 8) != 0;
    }

    public boolean isDeficiencyWarning(){
        return (_status.getAlarmStatus() & 0x10) != 0;
    }

    public boolean isDeficiencyAlarm(){
        return (_status.getAlarmStatus() & 0x20) != 0;
    }

    public boolean isUnderrageAlarm(){
        return (_status.getAlarmStatus() & 0x40) != 0;
    }

    public boolean isOverrangeAlarm(){
        return (_status.getAlarmStatus() & 0x80) != 0;
    }

    public boolean isLockAlarm(){
        return (_status.getAlarmStatus() & 0x100) != 0;
    }

    public boolean areReadingsInvalid(){
        // The field must be present, not just true by default, before readings count as invalid.
        return _status.hasReadingsInvalid() && _status.getReadingsInvalid();
    }
}
