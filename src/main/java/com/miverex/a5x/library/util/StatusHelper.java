package com.miverex.a5x.library.util;

import com.miverex.a5x.library.A5xInstrumentStatus;
import com.miverex.a5x.library.A5xSensorStatus;

import java.util.Calendar;

public class StatusHelper {

    /**
     * Indicates whether the bump for this instrument is past due. Will return false if checkmark status of instrument is true.
     * This function is based on the date an instrument was last bumped and the number of days between required bumps.
     * @return boolean indicating whether bump is due
     */
    public static boolean isBumpDue(A5xInstrumentStatus status) {

        // Missing data reports "not due" rather than throwing.
        if (status == null || status.getConfig() == null)
            return false;

        boolean bumpDueEnabled = status.getConfig().isBumpDueEnabled();

        if (bumpDueEnabled) {

            int bumpDueInterval = status.getConfig().getBumpDueInterval();
            Calendar lastBump = status.getLastBumpDate();
            // The last bump date is cloned so adding the interval does not change the status
            // object's calendar.
            Calendar bumpDue = (Calendar)lastBump.clone();
            bumpDue.add(Calendar.DAY_OF_YEAR, bumpDueInterval);

            Calendar today = Calendar.getInstance();
            // Even an overdue bump reports false while the checkmark status is set.
            return today.after(bumpDue) && !status.getCheckmarkStatus();

        }
        return false;
    }

    /**
     * Indicates whether the calibration for this instrument is past due.
     * If calibration date checks are enabled, then the due date is set to the calibration interval
     * since the calibration was performed.  If calibration date checks are not explicitly enabled,
     * the check is based on calibration being performed within the past 180 days.
     * @return boolean indicating whether calibration is due
     */
    public static boolean isCalDue(A5xInstrumentStatus status) {
        return isCalDue(status, true);
    }

    /**
     * Most clients will simply want to know if the calibration for this instrument is past due.  Optionally,
     * the calibration will force a cal due check even if the instrument is not configured for a check.  This is
     * useful when setting up initial calibration or adding new sensors that do not yet have calibrations.
     * @param status complete instrument status
     * @param onlyIfCalDueEnabled boolean indicating whether instrument check of calibration due is configured
     * @return boolean indicating whether calibration is due
     */
    public static boolean isCalDue(A5xInstrumentStatus status, boolean onlyIfCalDueEnabled) {

        if (status == null || status.getConfig() == null)
            return false;

        boolean calDueEnabled = status.getConfig().isCalDueEnabled();
        if (onlyIfCalDueEnabled && !calDueEnabled)
            return false;

        int interval = status.getConfig().getCalDueInterval();
        // Uses the oldest date of any sensor, so one stale sensor makes the whole instrument due.
        Calendar lastCal = findEarliestCalDate(status);
        // An epoch date means a sensor was never calibrated, so calibration counts as due at once.
        if (!hasDateComponent(lastCal))
            return true;

        Calendar calDue = (Calendar)lastCal.clone();
        // 180 days is the fixed interval used when the instrument's own cal-due check is off.
        calDue.add(Calendar.DAY_OF_YEAR, calDueEnabled ? interval : 180);

        Calendar today = Calendar.getInstance();
        return today.after(calDue);
    }

    /**
     * This function checks to see if only the sensor passed in is required to have a cal due date that is valid.  Since we allow for disabling the cal due feature, our logic for checking the sensor has to know if the cal due check is enabled at the top level of the instrument.  If the cal due feature is disabled, the cal interval will be 180 days after a calibration.
     *
     * @param status complete instrument status
     * @param sensorToCheck sensor whose calibration date is checked
     * @param onlyIfCalDueEnabled boolean indicating whether instrument check of calibration due is configured
     * @return if the cal is due or not.
     */
    public static boolean isCalDue(A5xInstrumentStatus status, A5xSensorStatus sensorToCheck, boolean onlyIfCalDueEnabled) {
        if (status == null || status.getConfig() == null || sensorToCheck == null)
            return false;

        boolean calDueEnabled = status.getConfig().isCalDueEnabled();
        if (onlyIfCalDueEnabled && !calDueEnabled)
            return false;

        int interval = status.getConfig().getCalDueInterval();
        Calendar lastCal = sensorToCheck.getLastCalDate();
        if (!hasDateComponent(lastCal))
            return true;

        Calendar calDue = (Calendar)lastCal.clone();
        calDue.add(Calendar.DAY_OF_YEAR, calDueEnabled ? interval : 180);

        Calendar today = Calendar.getInstance();
        return today.after(calDue);
    }

    /**
     * Finds the oldest calibration date of any sensor, or the current time if none is earlier.
     * @param status complete instrument status
     * @return a Calendar object representing the oldest calibration date of any sensor
     */
    public static Calendar findEarliestCalDate(A5xInstrumentStatus status) {

        // Starting at now means that with no sensors, or none older, the current time is returned
        // and the instrument is never due.
        Calendar cal = Calendar.getInstance();
        for(A5xSensorStatus sensor: status.getSensors()) {
            if (sensor.getLastCalDate().before(cal))
                cal = sensor.getLastCalDate();
        }
        return cal;
    }

    /**
     * Determine whether the calendar instance has a date component,
     * i.e. is not set to 1 January 1970
     *
     * @param calendar
     * @return boolean
     */

    private static boolean hasDateComponent(Calendar calendar) {
        // Only 1 January 1970 in the default time zone counts as empty. The time of day is not
        // checked.
        if (calendar.get(Calendar.YEAR) != 1970 ||
                calendar.get(Calendar.MONTH) != Calendar.JANUARY ||
                calendar.get(Calendar.DAY_OF_MONTH) != 1)
            return true;

        return false;
    }
}
