package com.miverex.a5x.library;

import MSA.A4X_A5X_Wireless.A4XA5XWireless.InstrumentConfig;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.InstrumentConfig.InstCfg_CombGasType;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.InstrumentConfig.InstCfg_InstrumentType;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.InstrumentConfig.InstCfg_Language;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.SensorConfig;
import MSA.Messaging.VersionProto.Version;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.protobuf.InvalidProtocolBufferException;
import com.miverex.a5x.library.util.HashHelper;

import java.io.ByteArrayOutputStream;

/**
 * Contains all of the configuration information that can change once the instrument has been built
 */
public class A5xInstrumentConfig implements Parcelable {
    private final InstrumentConfig _config;
    private final A5xSensorConfig[] _sensorConfigs;

    /**
     * The digest covers the instrument proto bytes followed by each sensor proto in array order,
     * so reordering sensors changes the hash. Any exception, including one from the hash helper,
     * yields null instead of a hash.
     */
    public byte[] getConfigHash(){
        byte[] result = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            stream.write(getInstrumentProto().toByteArray());
            for (SensorConfig conf:getSensorProtos()) {
                stream.write(conf.toByteArray());
            }
            result = HashHelper.calculateHash(stream.toByteArray());
            // The stream is closed only on the success path. A ByteArrayOutputStream holds no
            // outside resource, so skipping the close on failure leaks nothing.
            stream.close();

        }catch(Exception e){

        }
        return result;
    }

    /**
     * Sensor wrappers keep the order of the varargs. Both getSensorProtos and the config hash
     * depend on that order.
     */
    A5xInstrumentConfig(InstrumentConfig config, SensorConfig... sensorConfigs){
        _config = config;
        _sensorConfigs = new A5xSensorConfig[sensorConfigs.length];
        int index = 0;
        for (SensorConfig senConf:sensorConfigs) {
            _sensorConfigs[index++] = new A5xSensorConfig(senConf);
        }
    }

    InstrumentConfig getInstrumentProto(){
        return _config;
    }

    SensorConfig[] getSensorProtos(){
        SensorConfig[] protos = new SensorConfig[_sensorConfigs.length];
        int index = 0;
        for (A5xSensorConfig config:_sensorConfigs) {
            protos[index++] = config.getProto();
        }
        return protos;
    }

    /**
     * The reads must mirror writeToParcel exactly: proto length, proto bytes, sensor count, typed
     * sensor array.
     */
    private A5xInstrumentConfig(Parcel in){
        int length = in.readInt();
        // The array must be sized from the written length, because readByteArray expects a
        // destination whose length matches what was written.
        byte[] bytes = new byte[length];
        in.readByteArray(bytes);
        InstrumentConfig config = null;
        try{
            // If the bytes fail to parse, the exception is swallowed and _config is left null.
            config = InstrumentConfig.parseFrom(bytes);
        }catch(InvalidProtocolBufferException e){
        }
        _config = config;

        int numSensors = in.readInt();
        _sensorConfigs = new A5xSensorConfig[numSensors];
        in.readTypedArray(_sensorConfigs, A5xSensorConfig.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The proto is written with a length prefix so the reader can allocate a matching array
        // before calling readByteArray.
        byte[] bytes = _config.toByteArray();
        dest.writeInt(bytes.length);
        dest.writeByteArray(bytes);

        // The count is written before the array so the reader can size the destination for
        // readTypedArray.
        dest.writeInt(_sensorConfigs.length);
        dest.writeTypedArray(_sensorConfigs, flags);
    }

    public static final Parcelable.Creator<A5xInstrumentConfig> CREATOR
            = new Parcelable.Creator<A5xInstrumentConfig>() {
        public A5xInstrumentConfig createFromParcel(Parcel in) {
            return new A5xInstrumentConfig(in);
        }

        public A5xInstrumentConfig[] newArray(int size) {
            return new A5xInstrumentConfig[size];
        }
    };

    /**
     * This is the longest text the accessors return for the user, department and company names.
     */
    private static final int TEXT_LENGTH = 10;
    /**
     * The string is cut to TEXT_LENGTH characters first and then trimmed, so the result can be
     * shorter than 10. For example, "ABCDEFGHIJKL" becomes "ABCDEFGHIJ", and "  AB      XY"
     * becomes "AB". A null argument throws.
     */
    private String trimString(String s){
        if (s.length() > TEXT_LENGTH){
            s = s.substring(0, TEXT_LENGTH);
        }

        return s.trim();
    }

    /**
     * Returns the name of the current user for this instrument.
     * <p> This is trimmed down to fit exactly how the instrument guarentees this value.
     * </p>
     *
     * @return the current user of this instrument.
     */
    public String getName(){
        return trimString(_config.getNameUser());
    }

    /**
     * Returns the name of the current department of the user for this instrument.
     * <p> This is trimmed down to fit exactly how the instrument guarentees this value.
     * </p>
     *
     * @return the current department of the user for this instrument.
     */
    public String getDepartment(){
        return trimString(_config.getNameDepartment());
    }

    /**
     * Returns the name of the company of the user for this instrument.
     * <p> This is trimmed down to fit exactly how the instrument guarentees this value.
     * </p>
     *
     * @return the current company of the user for this instrument.
     */
    public String getCompany(){
        return trimString(_config.getNameCompany());
    }
    /**
     * Returns the serial number of this instrument.
     * @return the serial number of this instrument as a string.
     */
    public String getSerialNumber(){
        // Concatenating with an empty string converts the numeric serial to its decimal text.
        return _config.getSerialNumber() + "";
    }

    /**
     * Returns the number of sites that are setup to report data
     * @return the number of sites being used
     */
    public int numberSitesPopulated(){
        int sites = 0;
        if (isSite1Used()){
            sites++;
        }

        if (isSite2Used()){
            sites++;
        }

        if (isSite3Used()){
            sites++;
        }

        if (isSite4Used()){
            sites++;
        }

        if (isSite5Used()){
            sites++;
        }

        if (isSite6Used()){
            sites++;
        }

        return sites;
    }

    public A5xSensorConfig[] getSensorConfigs(){
        return _sensorConfigs;
    }

    /**
     * The site number is compared with each sensor's own site, not with its array index. The first
     * match is returned, or null if none matches.
     */
    public A5xSensorConfig getSensorConfig(int siteNumber){
        for(A5xSensorConfig senConf:_sensorConfigs){
            if (senConf.getSite() == siteNumber){
                return senConf;
            }
        }

        return null;
    }

    /**
     * Returns whether or not site one is setup to report data
     * @return true if site one is being used, false otherwise
     */
    public boolean isSite1Used(){
        // Sites map to bits 0 through 5 of the site usage mask: 1, 2, 4, 8, 0x10 and 0x20.
        return (_config.getSiteUsage() & 1) != 0;
    }

    /**
     * Returns whether or not site two is setup to report data
     * @return true if site two is being used, false otherwise
     */
    public boolean isSite2Used(){
        return (_config.getSiteUsage() & 2) != 0;
    }
    /**
     * Returns whether or not site three is setup to report data
     * @return true if site three is being used, false otherwise
     */
    public boolean isSite3Used(){
        return (_config.getSiteUsage() & 4) != 0;
    }
    /**
     * Returns whether or not site four is setup to report data
     * @return true if site four is being used, false otherwise
     */
    public boolean isSite4Used(){
        return (_config.getSiteUsage() & 8) != 0;
    }
    /**
     * Returns whether or not site five is setup to report data
     * @return true if site five is being used, false otherwise
     */
    public boolean isSite5Used(){
        return (_config.getSiteUsage() & 0x10) != 0;
    }
    /**
     * Returns whether or not site six is setup to report data
     * @return true if site six is being used, false otherwise
     */
    public boolean isSite6Used(){
        return (_config.getSiteUsage() & 0x20) != 0;
    }

    /**
     * Returns the amount of time (in seconds) that the connection must be lost in order for link loss to occur.
     * @return the amount of time in seconds before link loss will occur
     */
    public int getLinkLossTimeout(){
        return _config.getLinkLossTimeout();
    }

    /**
     * Returns the frequency (in seconds) that readings are <b>sent</b> from the instrument.
     * <p> This is the timing in between readings while gas is not present.
     * </p>
     * @return the frequency in seconds at which readings will be sent when gas is not present.
     */
    public int getPeriodicReadingFrequency(){
        return _config.getPeriodicReadingFreqNoGas();
    }

    /**
     * Returns the frequency (in seconds) that readings are <b>sent</b> from the instrument.
     * <p> This is the timing in between readings while gas is present.
     * </p>
     * @return the frequency in seconds at which readings will be sent when gas is present.
     */
    public int getPeriodicReadingFrequencyWithGas(){
        return _config.getPeriodicReadingFreqGas();
    }

    /**
     * Returns the frequency (in seconds) that readings are <b>sent</b> from the instrument.
     * <p> This is the timing in between readings while an instrument is in alarm.
     * </p>
     * @return the frequency in seconds at which readings will be sent when an instrument is in alarm.
     */
    public int getPeriodicReadingFrequencyDuringAlarm(){
        return _config.getPeriodicReadingFreqAlarm();
    }

    /**
     * Returns the current language
     * @return the language in use by the instrument
     */
    public InstCfg_Language getLanguage(){
        return _config.getLanguage();
    }

    /**
     * Returns the instrument type
     * @return the instrument type
     */
    public InstCfg_InstrumentType getInstrumentType(){
        return _config.getInstrumentType();
    }

    /**
     * Returns the combustable gas type currently setup for the instrument.
     * @return the combustable gas type that is setup for the instrument
     */
    public InstCfg_CombGasType getCombGasType(){
        return _config.getCombGasType();
    }

    /**
     * Checks whether or not the current instrument software version exists.
     * @return true if the instrument software version exists, false otherwise.
     */
    public boolean hasInstSwVersion(){
        return isValidVersion(_config.getInstSwVer());
    }

    /**
     * Checks whether or not the current display software software version exists.
     * @return true if the display software version exists, false otherwise.
     */
    public boolean hasDisplaySwVersion(){
        return isValidVersion(_config.getDisplaySwVer());
    }

    /**
     * Checks whether or not the current bluetooth software version exists.
     * @return true if the bluetooth software version exists, false otherwise.
     */
    public boolean hasBluetoothSwVersion(){
        return isValidVersion(_config.getBtSwVer());
    }

    /**
     * Returns the current instrument software version.
     * <p> Use {@link A5xInstrumentConfig#hasInstSwVersion()} to check if the version exists.
     * </p>
     * @return the current instrument version (Major.Minor.Build)
     */
    public String getInstSwVersion(){
        Version version = _config.getInstSwVer();
        return version.getMajor() + "." + version.getMinor() + "." + version.getBuild();
    }

    /**
     * Returns the current display software version.
     * <p> Use {@link A5xInstrumentConfig#hasDisplaySwVersion()} to check if the version exists.
     * </p>
     * @return the current display version (Major.Minor.Build)
     */
    public String getDisplaySwVersion(){
        Version version = _config.getDisplaySwVer();
        return version.getMajor() + "." + version.getMinor() + "." + version.getBuild();
    }

    /**
     * Returns the current bluetooth software version.
     * <p> Use {@link A5xInstrumentConfig#hasBluetoothSwVersion()} to check if the version exists.
     * </p>
     * @return the current bluetooth version (Major.Minor.Build)
     */
    public String getBluetoothSwVersion(){
        Version version = _config.getBtSwVer();
        return version.getMajor() + "." + version.getMinor() + "." + version.getBuild();
    }

    /**
     * Checks whether or not the calibration due reminder alarms are turned on.
     * @return true if the alarm is turned on, false otherwise.
     */
    public boolean isCalDueEnabled(){
        return _config.getCalDueOn();
    }

    /**
     * Returns the current calibration due interval (in days).
     * @return the current calibration due interval (in days).
     */
    public int getCalDueInterval(){
        return _config.getCalDueInterval();
    }

    /**
     * Checks whether or not the bump due reminder alarms are turned on.
     * @return true if the alarm is turned on, false otherwise.
     */
    public boolean isBumpDueEnabled(){
        return _config.getBumpDueOn();
    }
    /**
     * Returns the current bump due interval (in days).
     * @return the current bump due interval (in days).
     */
    public int getBumpDueInterval(){
        return _config.getBumpDueInterval();
    }
    /**
     * Checks whether or not the man down feature is accessible.
     * @return true if the man down feature is accessible, false otherwise.
     */
    public boolean isManDownAccessible(){
        return _config.getMandownInstalled();
    }

    /**
     * Checks whether or not the man down feature is enabled.
     * <p> The instrument will not know about a man down state if this is disabled.
     * </p>
     * @return true if the man down feature is enabled, false otherwise.
     */
    public boolean isManDownEnabled(){
        return _config.getMandownOn();
    }

    /**
     * Represents the settings for the backlight timeout.
     */
    public enum BacklightTimeout{
        /**
         * The instrument values are not ordered by duration. Minutes use their plain count (1, 3,
         * 5, 10), the second settings use 110, 120 and 130, and ALWAYS_ON and ALWAYS_OFF use 249
         * and 0.
         */
        ALWAYS_ON(249),
        ALWAYS_OFF(0),
        TEN_SECONDS(110),
        TWENTY_SECONDS(120),
        THIRTY_SECONDS(130),
        ONE_MINUTE(1),
        THREE_MINUTES(3),
        FIVE_MINUTES(5),
        TEN_MINUTES(10),
        /**
         * -1 never comes from the instrument mapping. It only marks a value that getFromValue
         * cannot place.
         */
        UNKNOWN_TIME(-1);

        private final int _value;
        /**
         * This is the upper end of the band that rounds down to THIRTY_SECONDS.
         */
        private static final int MAX_SECONDS = 150;

        BacklightTimeout(int value){
            _value = value;
        }

        /**
         * Gets the value the instrument uses to represent the enum
         * @return the instrument value.
         */
        public int getValue(){
            return _value;
        }

        /**
         * Converts the instrument value to the enum value.
         * <p> If UNKNOWN_TIME is returned, we do not know this value that the instrument has used.
         * <p> If the value sent falls between (20,110) or (150,249) ONE_MINUTE is returned
         *
         * @param value the value from the instrument
         * @return the enum that represents this value, or UNKNOWN_TIME if it isn't something we expect to see
         */
        public static BacklightTimeout getFromValue(int value){
            // Exact matches are checked first, including 0, 249 and -1. The range checks below
            // only handle values that are not exact matches.
            for (BacklightTimeout val:BacklightTimeout.values()){
                if (val.getValue() == value){
                    return val;
                }
            }

            // Values from 21 to 109 fall between the minute and second encodings and map to
            // ONE_MINUTE.
            if (value > 20 && value < TEN_SECONDS.getValue()){
                return ONE_MINUTE;
            }

            // Values from 151 to 248 also map to ONE_MINUTE.
            if (value > MAX_SECONDS && value < ALWAYS_ON.getValue()){
                return ONE_MINUTE;
            }

            // Values strictly between two second settings snap to the nearer one, and ties go to
            // the lower setting. For example, 115 gives TEN_SECONDS and 116 gives TWENTY_SECONDS.
            if (value > TEN_SECONDS.getValue() && value < TWENTY_SECONDS.getValue()){
                return closer(value, TEN_SECONDS, TWENTY_SECONDS);
            }

            if (value > TWENTY_SECONDS.getValue() && value < THIRTY_SECONDS.getValue()){
                return closer(value, TWENTY_SECONDS, THIRTY_SECONDS);
            }

            // Values from 131 to 150 inclusive map down to THIRTY_SECONDS.
            if (value > THIRTY_SECONDS.getValue() && value <= MAX_SECONDS){
                return THIRTY_SECONDS;
            }

            // Minute values between settings also snap to the nearer setting. For example, 2 gives
            // ONE_MINUTE on a tie, 4 gives THREE_MINUTES, 7 gives FIVE_MINUTES, and 8 gives
            // TEN_MINUTES.
            if (value > ONE_MINUTE.getValue() && value < THREE_MINUTES.getValue()){
                return closer(value, ONE_MINUTE, THREE_MINUTES);
            }

            if (value > THREE_MINUTES.getValue() && value < FIVE_MINUTES.getValue()){
                return closer(value, THREE_MINUTES, FIVE_MINUTES);
            }

            if (value > FIVE_MINUTES.getValue() && value < TEN_MINUTES.getValue()){
                return closer(value, FIVE_MINUTES, TEN_MINUTES);
            }

            // This is reached for 11 to 20 and for negative values other than -1, all of which map
            // to TEN_MINUTES.
            if (value <= 20){
                return TEN_MINUTES;
            }
            // Only values above 249 reach this point.
            return UNKNOWN_TIME;
        }

        /**
         * When the distances are equal, the first argument wins, so callers pass the shorter
         * setting first.
         */
        private static BacklightTimeout closer(int value, BacklightTimeout a, BacklightTimeout b){
            int aDiff = Math.abs(value - a.getValue());
            int bDiff = Math.abs(b.getValue() - value);

            if (aDiff <= bDiff){
                return a;
            }
            return b;
        }
    };

    /**
     * Returns the amount backlight active timeout.
     * @return the amount the backlight will stay active after the last interaction with the instrument.
     */
    public BacklightTimeout getBacklightTimeout(){
        return BacklightTimeout.getFromValue(_config.getBacklightTimeout());
    }

    /**
     * Returns the discoverable timeout for the unit.
     * @return the timeout for enabling discoverable mode.
     */
    public int getDiscoverableTimeout(){
        return _config.getDiscoverableModeTimeout();
    }

    /**
     * Checks whether or not the vibration feature is enabled on the instrument.
     * @return true if vibrate is enabled, false otherwise.
     */
    public boolean isVibrationEnabled(){
        return _config.getVibeEnable();
    }

    /**
     * Checks whether or not the LED feature is enabled on the instrument.
     * @return true if the LED is enabled, false otherwise.
     */
    public boolean isLedEnabled(){
        return _config.getLedEnable();
    }

    /**
     * Checks whether or not the horn feature is enabled on the instrument.
     * @return true if the horn is enabled, false otherwise.
     */
    public boolean isHornEnabled(){
        return _config.getHornEnable();
    }

    /**
     * Returns the minimum value that can be set for link loss.
     * <p> If this has not been set up yet, 1 is returned.
     * </p>
     * @return the minimum value for link loss
     */
    public int getLinkLossMin(){
        // These min and max accessors return a fixed default when the optional field is absent
        // from the proto.
        return _config.hasLinkLossTimeoutMin() ? _config.getLinkLossTimeoutMin() : 1;
    }

    /**
     * Returns the maximum value that can be set for link loss.
     * <p> If this has not been set up yet, 60 is returned.
     * </p>
     * @return the maximum value for link loss
     */
    public int getLinkLossMax(){
        return _config.hasLinkLossTimeoutMax() ? _config.getLinkLossTimeoutMax() : 60;
    }

    /**
     * Returns the minimum value that can be set for the periodic reading frequency
     * <p> If this has not been set up yet, 1 is returned.
     * </p>
     * @return the minimum value for the periodic reading frequency
     */
    public int getPeriodicReadingFrequencyMin(){
        return _config.hasPeriodicReadingFreqNoGasMin() ? _config.getPeriodicReadingFreqNoGasMin() : 1;
    }

    /**
     * Returns the maximum value that can be set for the periodic reading frequency
     * <p> If this has not been set up yet, 3600 is returned.
     * </p>
     * @return the maximum value for the periodic reading frequency
     */
    public int getPeriodicReadingFrequencyMax(){
        return _config.hasPeriodicReadingFreqNoGasMax() ? _config.getPeriodicReadingFreqNoGasMax() : 3600;
    }

    /**
     * Returns the minimum value that can be set for the periodic reading frequency while gas is present
     * <p> If this has not been set up yet, 1 is returned.
     * </p>
     * @return the minimum value for the periodic reading frequency while gas is present
     */
    public int getPeriodicReadingFrequencyGasMin(){
        return _config.hasPeriodicReadingFreqGasMin() ? _config.getPeriodicReadingFreqGasMin() : 1;
    }

    /**
     * Returns the maximum value that can be set for the periodic reading frequency while gas is present
     * <p> If this has not been set up yet, 300 is returned.
     * </p>
     * @return the maximum value for the periodic reading frequency while gas is present
     */
    public int getPeriodicReadingFrequencyGasMax(){
        return _config.hasPeriodicReadingFreqGasMax() ? _config.getPeriodicReadingFreqGasMax() : 300;
    }

    /**
     * Returns the minimum value that can be set for the periodic reading frequency during an instrument alarm
     * <p> If this has not been set up yet, 1 is returned.
     * </p>
     * @return the minimum value for the periodic reading frequency during an instrument alarm
     */
    public int getPeriodicReadingFrequencyAlarmMin(){
        return _config.hasPeriodicReadingFreqAlarmMin() ? _config.getPeriodicReadingFreqAlarmMin() : 1;
    }

    /**
     * Returns the maximum value that can be set for the periodic reading frequency during an instrument alarm
     * <p> If this has not been set up yet, 5 is returned.
     * </p>
     * @return the maximum value for the periodic reading frequency during an instrument alarm
     */
    public int getPeriodicReadingFrequencyAlarmMax(){
        return _config.hasPeriodicReadingFreqAlarmMax() ? _config.getPeriodicReadingFreqAlarmMax() : 5;
    }

    /**
     * Returns the minimum value that can be set for the calibration due interval
     * <p> If this has not been set up yet, 1 is returned.
     * </p>
     * @return the minimum value for the calibration due interval
     */
    public int getCalDueIntervalMin(){
        return _config.hasCalDueIntervalMin() ? _config.getCalDueIntervalMin() : 1;
    }

    /**
     * Returns the maximum value that can be set for the calibration due interval
     * <p> If this has not been set up yet, 180 is returned.
     * </p>
     * @return the maximum value for the calibration due interval
     */
    public int getCalDueIntervalMax(){
        return _config.hasCalDueIntervalMax() ? _config.getCalDueIntervalMax() : 180;
    }

    /**
     * Returns the minimum value that can be set for the bump due interval
     * <p> If this has not been set up yet, 1 is returned.
     * </p>
     * @return the minimum value for the bump due interval
     */
    public int getBumpDueIntervalMin(){
        return _config.hasBumpDueIntervalMin() ? _config.getBumpDueIntervalMin() : 1;
    }

    /**
     * Returns the maximum value that can be set for the bump due interval
     * <p> If this has not been set up yet, 180 is returned.
     * </p>
     * @return the maximum value for the bump due interval
     */
    public int getBumpDueIntervalMax(){
        return _config.hasBumpDueIntervalMax() ? _config.getBumpDueIntervalMax() : 180;
    }

    /**
     * Returns the minimum value that can be set for the discoverable timeout interval
     * <p> If this has not been set up yet, 60 is returned.
     * </p>
     * @return the minimum value for the discoverable timeout interval
     */
    public int getDiscoverableTimeoutMin(){
        return _config.hasDiscoverableModeTimeoutMin() ? _config.getDiscoverableModeTimeoutMin() : 60;
    }

    /**
     * Returns the maximum value that can be set for the discoverable timeout interval
     * <p> If this has not been set up yet, 600 is returned.
     * </p>
     * @return the maximum value for the discoverable timeout interval
     */
    public int getDiscoverableTimeoutMax(){
        return _config.hasDiscoverableModeTimeoutMax() ? _config.getDiscoverableModeTimeoutMax() : 600;
    }

    /**
     * Returns if the A5X has stealth mode enabled
     * <p> If this has not been set up yet, false is returned.
     * </p>
     * @return true if the A5X has stealth mode enabled
     */
    public boolean isStealthEnabled(){
        // The has-check means an unset field reads as false regardless of the proto default.
        return _config.hasStealthEnable() && _config.getStealthEnable();
    }

    /**
     * A version counts only if at least one field is present and the three parts sum to more than
     * zero, so 0.0.0 is treated as absent. The get-version methods format a string either way.
     */
    private boolean isValidVersion(Version version){
        return version != null &&
                (version.hasMajor() || version.hasMinor() || version.hasBuild()) &&
                version.getMajor() + version.getMinor() + version.getBuild() > 0;
    }

}
