/*
 * Checks the static conversions of FiveStarLinkConverter between packed integer fields and
 * Calendar values or flags. It covers 16-bit date words in both directions, and a date word in the
 * upper half of a 32-bit value with an optional hour and minute in the lower half. It also covers
 * event times built from a date and time steps, alarm values and display timeout codes. Each
 * expected Calendar is built in the default time zone and compared by milliseconds.
 */
package com.miverex.a5x.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class FiveStarLinkConverterTest {
    /** 17 January 2084: day 17, month 1, year 2084 - 1995 = 89 */
    private static final int JAN_17_2084 = 0x88D9;

    /**
     * clear() is needed because getInstance() starts at the current time, and set() leaves its
     * milliseconds in place, so without it no comparison would match.
     */
    private static void assertDate(int year, int month, int day, int hour, int minute, int second, Calendar actual) {
        Calendar expected = Calendar.getInstance();
        expected.clear();
        expected.set(year, month, day, hour, minute, second);
        assertEquals(expected.getTimeInMillis(), actual.getTimeInMillis());
    }

    /**
     * The converters' "no date" result is local midnight of 1 January 1970, which is millisecond
     * zero only when the default zone is UTC.
     */
    private static void assertEpoch(Calendar actual) {
        assertDate(1970, Calendar.JANUARY, 1, 0, 0, 0, actual);
    }

    @Test
    public void datesConvertBothWays() {
        assertEquals(JAN_17_2084, FiveStarLinkConverter.fiveStarDateToInt16(new GregorianCalendar(2084, Calendar.JANUARY, 17)));
        assertDate(2084, Calendar.JANUARY, 17, 0, 0, 0, FiveStarLinkConverter.fiveStarIntToSpanDate(JAN_17_2084));
        assertDate(2084, Calendar.JANUARY, 17, 0, 0, 0, FiveStarLinkConverter.fiveStarIntToZeroDate(JAN_17_2084 << 16));
        // 2122 is 1995 + 127, the largest year offset that seven bits can hold, so this checks
        // that the top of the range survives the round trip.
        Calendar lastYear = new GregorianCalendar(2122, Calendar.DECEMBER, 31);
        assertDate(2122, Calendar.DECEMBER, 31, 0, 0, 0,
                FiveStarLinkConverter.fiveStarIntToSpanDate(FiveStarLinkConverter.fiveStarDateToInt16(lastYear)));
    }

    @Test
    public void zeroWordIsNoDateAndYearsBefore1995CannotBeWritten() {
        assertEpoch(FiveStarLinkConverter.fiveStarIntToSpanDate(0));
        // Here the date word sits in the lower half, so the upper half that fiveStarIntToZeroDate
        // reads is zero and the result is the epoch.
        assertEpoch(FiveStarLinkConverter.fiveStarIntToZeroDate(JAN_17_2084));
        // A year before 1995 gives the zero word rather than a wrapped offset.
        assertEquals(0, FiveStarLinkConverter.fiveStarDateToInt16(new GregorianCalendar(1994, Calendar.DECEMBER, 31)));
    }

    @Test
    public void eventTimeIsADateAndFifteenSecondSteps() {
        // 245 steps: 3675 s after midnight
        assertDate(2084, Calendar.JANUARY, 17, 1, 1, 15,
                FiveStarLinkConverter.fiveStarEventTime(new byte[] {(byte) 0x88, (byte) 0xD9, 0, (byte) 245}));
        // Without the fourth byte the array is too short for an event time, and the result is the
        // epoch rather than an exception.
        assertEpoch(FiveStarLinkConverter.fiveStarEventTime(new byte[] {(byte) 0x88, (byte) 0xD9, 0}));
    }

    @Test
    public void calOrBumpDateTakesItsTimeOnlyWithAnUpperHalf() {
        // The upper half is the date word; the lower half holds the hour in its high byte and the
        // minute in its low byte.
        assertDate(2084, Calendar.JANUARY, 17, 13, 45, 0,
                FiveStarLinkConverter.instrumentCalOrBumpDateToCalendar(JAN_17_2084 << 16 | 13 << 8 | 45));
        // An hour of 30 and a minute of 75 come back as 23:59, so each is held to its largest
        // valid value.
        assertDate(2084, Calendar.JANUARY, 17, 23, 59, 0,
                FiveStarLinkConverter.instrumentCalOrBumpDateToCalendar(JAN_17_2084 << 16 | 30 << 8 | 75));
        assertDate(2084, Calendar.JANUARY, 17, 0, 0, 0,
                FiveStarLinkConverter.instrumentCalOrBumpDateToCalendar(JAN_17_2084));
    }

    @Test
    public void alarmValueHoldsSetPointEnabledAndLatching() {
        // The 0x4000 bit of the input stays in the value but is not read back as part of the set
        // point, which comes out as 0x123.
        int value = FiveStarLinkConverter.fiveStarAlarmFieldsToValue(true, false, 0x4123);
        assertEquals(0x4123, value);
        assertEquals(0x123, FiveStarLinkConverter.fiveStarAlarmValueToSetPoint(value));
        assertTrue(FiveStarLinkConverter.fiveStarAlarmValueToEnabled(value));
        assertFalse(FiveStarLinkConverter.fiveStarAlarmValueToLatching(value));

        // With enabled false and latching true, a set point of 195 reads back unchanged.
        value = FiveStarLinkConverter.fiveStarAlarmFieldsToValue(false, true, 195);
        assertEquals(195, FiveStarLinkConverter.fiveStarAlarmValueToSetPoint(value));
        assertFalse(FiveStarLinkConverter.fiveStarAlarmValueToEnabled(value));
        assertTrue(FiveStarLinkConverter.fiveStarAlarmValueToLatching(value));
    }

    @Test
    public void displayTimeouts() {
        assertTrue(FiveStarLinkConverter.fiveStarDisplayTimeoutAlwaysOff(0));
        assertTrue(FiveStarLinkConverter.fiveStarDisplayTimeoutAlwaysOn(0x1F9));
        assertFalse(FiveStarLinkConverter.fiveStarDisplayTimeoutAlwaysOn(248));
        assertEquals(1200, FiveStarLinkConverter.fiveStarDisplayTimeoutInSeconds(20));
        assertEquals(60, FiveStarLinkConverter.fiveStarDisplayTimeoutInSeconds(21));
        assertEquals(10, FiveStarLinkConverter.fiveStarDisplayTimeoutInSeconds(110));
        assertEquals(50, FiveStarLinkConverter.fiveStarDisplayTimeoutInSeconds(150));
        assertEquals(60, FiveStarLinkConverter.fiveStarDisplayTimeoutInSeconds(248));
        // Code 0 is the always-off code and 249 lies past 248, the highest code checked with a
        // time; both give -1 seconds.
        assertEquals(-1, FiveStarLinkConverter.fiveStarDisplayTimeoutInSeconds(0));
        assertEquals(-1, FiveStarLinkConverter.fiveStarDisplayTimeoutInSeconds(249));
    }
}
