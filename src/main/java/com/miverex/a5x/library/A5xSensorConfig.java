package com.miverex.a5x.library;

import MSA.A4X_A5X_Wireless.A4XA5XWireless;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.protobuf.InvalidProtocolBufferException;
import com.miverex.a5x.library.util.FiveStarLinkConverter;
import com.miverex.a5x.library.util.SensorUnitsHelper;

public class A5xSensorConfig implements Parcelable {

    private final A4XA5XWireless.SensorConfig _config;

    /**
     * The wrapper holds the proto without copying it. All getters read from it.
     */
    A5xSensorConfig(A4XA5XWireless.SensorConfig config){
        _config = config;
    }

    private A5xSensorConfig(Parcel in){
        // Must read in the same order writeToParcel writes: the length, then the bytes.
        int length = in.readInt();

        byte[] bytes = new byte[length];
        in.readByteArray(bytes);
        A4XA5XWireless.SensorConfig config;
        try {
            config = A4XA5XWireless.SensorConfig.parseFrom(bytes);
        } catch (InvalidProtocolBufferException e) {
            // If parsing fails, _config is null and every getter below will throw.
            config = null; //should really never happen.
        }

        _config = config;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        byte[] bytes = _config.toByteArray();
        dest.writeInt(bytes.length);
        dest.writeByteArray(bytes);
    }
    public static final Parcelable.Creator<A5xSensorConfig> CREATOR
            = new Parcelable.Creator<A5xSensorConfig>() {
        public A5xSensorConfig createFromParcel(Parcel in) {
            return new A5xSensorConfig(in);
        }

        public A5xSensorConfig[] newArray(int size) {
            return new A5xSensorConfig[size];
        }
    };

    A4XA5XWireless.SensorConfig getProto(){
        return _config;
    }

    /**
     * The site for this sensor configuration.
     */
    public int getSite(){
        return _config.getSite();
    }

    /**
     * The SerialNumber of the sensor being configured
     */
    public String getSerialNumber(){
        // Serial number, name and units name are trimmed, so padding from the device is removed.
        return _config.getSerialNumber().trim();
    }

    /**
     * The name of the sensor being configured
     */
    public String getName(){
        return _config.getName().trim();
    }

    /**
     * The kind of gas this sensor represents.
     */
    public A4XA5XWireless.SensorConfig.SensorCfg_Gastypes getGasType(){
        return _config.getGasType();
    }

    /**
     * The resolution or percision of the reading that the sensor can return
     */
    public A4XA5XWireless.SensorConfig.SensorCfg_Resolution getResolution(){
        return _config.getResolution();
    }

    /**
     * The kinds of units that the reading will be provided in.
     */
    public A4XA5XWireless.SensorConfig.SensorCfg_Units getUnits(){
        return _config.getUnits();
    }

    /**
     * A user-definable name for the units returned, trimmed.
     */
    public String getUnitsName(){
        return _config.getUnitsName().trim();
    }

    /**
     * The Calibration Gas Settings of the instrument.
     */
    public CalibrationGas getCalibrationGas(){
        // A new object is built on every call, scaled for this sensor's units.
        return new CalibrationGas(this);
    }

    //region [Helper Classes]
    public static class CalibrationGas {

        /**
         * The value of the calibration gas
         */
        public final double setPoint;

        /**
         * The minimum allowed value for the calibration gas
         */
        public final double minimum;

        /**
         * The maximum allowed value for the calibration gas
         */
        public final double maximum;

        /**
         * The set point, minimum and maximum all go through the same unit adjustment as readings.
         */
        private CalibrationGas(A5xSensorConfig config){
            setPoint = SensorUnitsHelper.getAdjustedReading(config._config.getCalibrationGas(), config);
            minimum = SensorUnitsHelper.getAdjustedReading(config._config.getCalibrationGasMin(), config);
            maximum = SensorUnitsHelper.getAdjustedReading(config._config.getCalibrationGasMax(), config);
        }

        CalibrationGas(double minimum, double maximum){
            this.minimum = minimum;
            this.maximum = maximum;
            // With explicit limits, the set point defaults to the minimum.
            setPoint = this.minimum;
        }

    }
    //endregion

    //region [Alarms]
    public static class Alarm{

        /**
         * The type
         */
        public final A4XA5XWireless.SensorConfig.SensorCfg_AlarmType type;

        /**
         * The value at which the alarm will activate
         */
        public final double setPoint;

        /**
         * Whether or not the alarm is enabled.
         */
        public final boolean isEnabled;

        /**
         * Whether the alarm is set to 'latching'.
         */
        public final boolean isLatching;

        /**
         * The minimum value this alarm may be set at
         */
        public final double minimum;

        /**
         * The maximum value this alarm may be set at
         */
        public final double maximum;

        /**
         * One raw alarm value holds the set point, the enabled flag and the latching flag, and
         * each is decoded separately. Only the set point and the limits are unit adjusted.
         */
        private Alarm(A5xSensorConfig config, A4XA5XWireless.SensorConfig.SensorCfg_AlarmType type, int value, int min, int max){
            this.type = type;
            this.setPoint = SensorUnitsHelper.getAdjustedReading(FiveStarLinkConverter.fiveStarAlarmValueToSetPoint(value), config);
            this.isEnabled = FiveStarLinkConverter.fiveStarAlarmValueToEnabled(value);
            this.isLatching = FiveStarLinkConverter.fiveStarAlarmValueToLatching(value);
            this.minimum = SensorUnitsHelper.getAdjustedReading(min, config);
            this.maximum = SensorUnitsHelper.getAdjustedReading(max, config);
        }

        Alarm(A4XA5XWireless.SensorConfig.SensorCfg_AlarmType type,
              boolean latching, boolean enabled,
              double min, double max){
            this.type = type;
            this.isLatching = latching;
            this.isEnabled = enabled;
            minimum = min;
            maximum = max;
            // As with CalibrationGas, the set point starts at the minimum.
            setPoint = minimum;
        }
    }

    /**
     * Immutable Class that represents the first alarm in the sensor Config.
     */
    public Alarm getAlarm1(){
        //an O2 sensor's exposure alarm is presented as an exposure warning.
        if (_config.getGasType() == A4XA5XWireless.SensorConfig.SensorCfg_Gastypes.SC_GASTYPE_O2 &&
                _config.getAlarmType1() == A4XA5XWireless.SensorConfig.SensorCfg_AlarmType.SC_ALARM_TYPE_EXPOSURE_ALARM){

            // The value and limits still come from alarm 1. Only the reported type changes.
            return new Alarm(this, A4XA5XWireless.SensorConfig.SensorCfg_AlarmType.SC_ALARM_TYPE_EXPOSURE_WARN,
                    _config.getAlarmValue1(), _config.getAlarmValue1Min(), _config.getAlarmValue1Max());
        } else {
            return new Alarm(this, _config.getAlarmType1(), _config.getAlarmValue1(),
                    _config.getAlarmValue1Min(), _config.getAlarmValue1Max());
        }
    }

    public Alarm getAlarm2(){

        return new Alarm(this, _config.getAlarmType2(), _config.getAlarmValue2(),
                _config.getAlarmValue2Min(), _config.getAlarmValue2Max());
    }

    public Alarm getAlarm3(){

        return new Alarm(this, _config.getAlarmType3(), _config.getAlarmValue3(),
                _config.getAlarmValue3Min(), _config.getAlarmValue3Max());
    }

    public Alarm getAlarm4(){

        return new Alarm(this, _config.getAlarmType4(), _config.getAlarmValue4(),
                _config.getAlarmValue4Min(), _config.getAlarmValue4Max());
    }
    //endregion

    /**
     * The span stabilization time of the sensor.
     */
    public int getCalibrationSpanTime(){
        return _config.getSpanStabilizationTime();
    }
}
