package com.miverex.a5x.library.util;

import java.util.Calendar;

/**
 * Helpers for 5Star Link device
 */
public class FiveStarLinkConverter {

    /*
     *  These conversions are necessary since instruments represent date, time, and alarm
     *  settings in compact formats to save bytes.
     */

    /**
     * Return a Calendar object based on the input integer which is required to be in the 5Star
     * format
     *      bits 0-6:   year-1995
     *      bits 7-10:  month
     *      bits 11-15: day
     * @param fiveStar 16 bit value that represents a date
     * @return Calendar object initialized to the date of the input parameter
     */
    private static Calendar fiveStarInt16ToDate(int fiveStar) {

        // Only the low 16 bits carry the date, so any sign extension or upper bits from the caller
        // are dropped here.
        fiveStar &= 0x0000FFFF;

        Calendar cal = Calendar.getInstance();
        // Clearing leaves the epoch, 1 January 1970 at midnight, which callers such as
        // StatusHelper treat as "no date".
        cal.clear();

        // A zero word means no date was recorded, so the cleared epoch calendar is returned as is.
        if (fiveStar == 0) {
            return cal;
        }

        // The mask is wider than the 5 day bits, but the input was already cut to 16 bits, so the
        // shift leaves only bits 11-15.
        int day = (fiveStar >> 11) & 0x0000ffff;
        int month = (fiveStar >> 7) & 0x0000000f;
        int year = fiveStar & 0x0000007f;

        // Calendar months are zero-based. Example: 0x88D9 gives day 17, month 1, year 89+1995 =
        // 2084, stored as month index 0.
        cal.set(year + 1995, month - 1, day);

        return cal;
    }


    /**
     * 5Star uses a proprietary date format
     *      bits 0-6:   year-1995
     *      bits 7-10:  month
     *      bits 11-15: day
     * Convert a Calendar object to 5Star format
     *
     * @param date a calendar date object for conversion
     * @return integer representing a 5Star date.  if the date cannot be represented in 5Star format, 0 is returned
     */
    public static int fiveStarDateToInt16(Calendar date) {

        int day = date.get(Calendar.DAY_OF_MONTH);
        int month = date.get(Calendar.MONTH) + 1;   // months are zero-based
        int year = date.get(Calendar.YEAR) - 1995;

        int fiveStar = 0x0;

        // Years before 1995 cannot be encoded and give 0, which the decoder reads back as the
        // empty epoch date.
        if (year >=0) { // calculate 5Star value
            fiveStar = day << 11;
            fiveStar |= month << 7;
            fiveStar |= year;
            // A year offset over 127 spills into the month bits before this mask, so only years
            // 1995 to 2122 round-trip.
            fiveStar &= 0x0000ffff;
        }

        return fiveStar;
    }

    /**
     * Return a Calendar object based on the input integer which is required to be in the 5Star
     * format
     *      bits 0-6:   year-1995
     *      bits 7-10:  month
     *      bits 11-15: day
     * @param fiveStar 32 bit value that represents a date in the least significant 16 bits
     * @return Calendar object initialized to the date of the input parameter
     */
    public static Calendar fiveStarIntToSpanDate(int fiveStar) {
        int span = fiveStar & 0x0000FFFF;
        return fiveStarInt16ToDate(span);
    }

    /**
     * Return a Calendar object based on the input integer which is required to be in the 5Star
     * format
     *      bits 0-6:   year-1995
     *      bits 7-10:  month
     *      bits 11-15: day
     * @param fiveStar 32 bit value that represents a date in the most significant 16 bits
     * @return Calendar object initialized to the date of the input parameter
     */
    public static Calendar fiveStarIntToZeroDate(int fiveStar) {
        // The arithmetic shift copies the sign bit into the upper half when bit 31 is set, and the
        // next mask removes it.
        int zero = (fiveStar & 0xFFFF0000) >> 16;
        zero &= 0x0000FFFF;
        return fiveStarInt16ToDate(zero);
    }

    /**
     * Returns a Calendar object.  The input parameter is a 4 byte array.
     *      byte 0 bits 0-7: MSB of the 16 bit date in 5Star format
     *      byte 1 bits 0-7: LSB of the 16 bit date in 5Star format
     *      byte 2 bits 0-7: MSB of the 16 bit unsigned value representing the time of the event.
     *                              Represented in 15 second intervals.
     *      byte 3 bits 0-7: LSB of the 16 bit unsigned value representing the time of the event.
     *                              Represented in 15 second intervals.
     * @return a Calendar object
     */

    public static Calendar fiveStarEventTime(byte[] time) {
        Calendar cal = Calendar.getInstance();
        cal.clear();

        // Short input yields the cleared epoch calendar instead of an index exception.
        if (time.length < 4)
            return cal;

        // Masking after the shift undoes sign extension of Java's signed bytes, so 0xFF reads as
        // 255, not -1.
        int date = (time[0] << 8) & 0x0000FF00;
        date |= time[1] & 0x000000FF;

        cal = FiveStarLinkConverter.fiveStarInt16ToDate(date);

        int fifteenSecondIntervals = (time[2] << 8) & 0x0000FF00;
        fifteenSecondIntervals |= time[3] & 0x000000FF;

        // Seconds beyond 59 roll forward through Calendar's lenient handling. Example: 240
        // intervals give 3600 s, which is 01:00:00.
        cal.set(Calendar.SECOND, fifteenSecondIntervals * 15);

        return cal;
    }

    /**
     * Return a Calendar object.  The input parameter is in 5Star format
     *      bits 0-7:   minute
     *      bits 8-15:  hour
     *      bits 16-31: date in 5Star format
     * If the upper 16 bits are zero, the lower 16 bits are used as the date and the time is zero.
     * @param fromInst 5Star instrument param for a cal or bump date
     * @return Calendar object initialized to the date of the input parameter
     */
    public static Calendar instrumentCalOrBumpDateToCalendar(int fromInst) {

        int minute = 0x000000ff & fromInst;
        int hour = (0x0000ff00 & fromInst) >> 8;
        // This word is the primary date. The low half is used as the date only when it is zero.
        int date = ((0xffff0000 & fromInst) >> 16) & 0x0000ffff;

        // In that fallback the minute and hour bytes are the date's own bits, so both are reset to
        // zero.
        if (date == 0) {    // only use the date bits for spans and zeros
            date = 0x0000ffff & fromInst;
            hour = 0;
            minute = 0;
        }
        // Out-of-range bytes are clamped rather than left to roll into the next hour or day.
        if (minute > 59)
            minute = 59;
        if (hour > 23)
            hour = 23;

        Calendar cal = FiveStarLinkConverter.fiveStarInt16ToDate(date);
        // add() is used because fiveStarInt16ToDate returns a date at midnight. On an empty date
        // this offsets the epoch calendar.
        cal.add(Calendar.HOUR_OF_DAY, hour);
        cal.add(Calendar.MINUTE, minute);

        return cal;
    }

    public static int fiveStarAlarmValueToSetPoint(int value) {
        // Bits 14 and 15 hold the enabled and latching flags, so only bits 0-13 form the set
        // point.
        return (value & 0x3fff) & 0x0000ffff;
    }

    /**
     * 5Star alarms have an enabled bit in their value field (bit 14). This converts the value to a boolean.
     *
     * @param value Integer value from a 5Star Alarm field
     * @return boolean.  true if the alarm is enabled.
     */
    public static boolean fiveStarAlarmValueToEnabled(int value) {
        int val = (value >> 14) & 0x0001;
        return val > 0;
    }

    /**
     * 5Star alarms have a latching bit in their value field (bit 15). This converts the value to a boolean.
     *
     * @param value Integer value from a 5Star Alarm field
     * @return boolean.  true if the alarm is latching.
     */
    public static boolean fiveStarAlarmValueToLatching(int value) {
        int val = (value >> 15) & 0x0001;
        return val > 0;
    }

    /**
     * 5Star alarms have a value that combines the alarm set point, it latching status, and its
     * enabled status.
     *
     * @param enabled boolean representing the alarm enabled status
     * @param latching boolean representing the alarm latching status
     * @param setPointInDisplayUnits Integer value representing the alarm setPoint in display units
     * @return Integer representation of a 5Star value for an alarm
     */
    public static int fiveStarAlarmFieldsToValue(boolean enabled, boolean latching, int setPointInDisplayUnits) {

        int val = 0;
        if (enabled)
            val |= 0x4000;

        if (latching)
            val |= 0x8000;

        // Set points above 0x3FFF are truncated rather than rejected, so they cannot overwrite the
        // flag bits.
        setPointInDisplayUnits &= 0x3fff;

        val |= setPointInDisplayUnits;

        return val;
    }

    /**
     * Returns whether the input value indicates Always off
     *
     * @param value Integer representing the timeout value.
     * @return Boolean indicating whether the entry is Always off
     */
    public static boolean fiveStarDisplayTimeoutAlwaysOff(int value) {
        return value == 0;
    }

    /**
     * Returns whether the input value indicates Always on
     *
     * @param value Integer representing the timeout value. Only the bottom byte is considered.
     * @return Boolean indicating whether the entry is Always on
     */
    public static boolean fiveStarDisplayTimeoutAlwaysOn(int value) {
        // 249 is the one byte value that fiveStarDisplayTimeoutInSeconds maps to -1 inside the
        // 1-248 range.
        return ((value & 0xff) == 249);
    }

    /**
     * Returns the time, in seconds, that matches the input value from the 5Star Link display
     * timeout selection list.  Only the bottom byte is considered:
     *      1-20 represent timeouts from 1 minute through 20 minutes.  20 -> 1200
     *      21-109 and 151-248 map to 60 seconds
     *      110-150 represent timeouts from 10 to 50 seconds.  110 -> 10
     *      Any other value is invalid
     *
     * @param value Integer value from the 5Star Link timeout parameter
     * @return The number of seconds indicated by the input, or -1 otherwise.
     */
    public static int fiveStarDisplayTimeoutInSeconds(int value) {


        int val = value & 0xff;

        if (val >= 1 && val <= 20) {
            return val * 60;
        } else if (val >= 21 && val <= 109) {
            return 60;
        } else if (val >= 151 && val <= 248) {
            return 60;
        } else if (val >= 110 && val <= 150) {
            // Example: 110 gives 10 s and 150 gives 50 s. Bytes 0 and 249-255 fall through to -1.
            return (val - 100);
        }

        return -1;
    }
}
