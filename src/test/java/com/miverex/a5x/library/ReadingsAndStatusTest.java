/*
 * Tests SensorUnitsHelper's scaling of raw readings by a sensor's resolution and back, the bit
 * flags that A5xInstrumentStatus and A5xSensorStatus read, and the bump and calibration due
 * checks. The due tests build a status from a config builder, a checkmark, a bump date and one
 * calibration date per sensor. Dates are made relative to today by daysAgo, and an
 * A5xInstrumentConfig is attached before each check.
 */
package com.miverex.a5x.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import MSA.A4X_A5X_Wireless.A4XA5XWireless.InstrumentConfig;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.InstrumentStatus;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.SensorConfig;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.SensorConfig.SensorCfg_Resolution;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.SensorStatus;

import com.miverex.a5x.library.util.FiveStarLinkConverter;
import com.miverex.a5x.library.util.SensorUnitsHelper;
import com.miverex.a5x.library.util.StatusHelper;

import java.util.Calendar;

import org.junit.Test;

/**
 * Readings scaled by their sensor config, and the status flags and due checks.
 */
public class ReadingsAndStatusTest {

    private static A5xSensorConfig sensor(SensorCfg_Resolution resolution) {
        // A one-sensor config at site 1 with only the resolution set, which is all the scaling
        // reads.
        return new A5xSensorConfig(SensorConfig.newBuilder().setSite(1).setResolution(resolution).build());
    }

    private static void assertRoundTrip(int raw, double adjusted, SensorCfg_Resolution resolution) {
        A5xSensorConfig config = sensor(resolution);
        // Raw to adjusted must match within 1e-9, and adjusted back to raw must give exactly the
        // original integer.
        assertEquals(adjusted, SensorUnitsHelper.getAdjustedReading(raw, config), 1e-9);
        assertEquals(raw, SensorUnitsHelper.getDisplayUnitsReadingFromAdjustedReading(adjusted, config));
    }

    @Test
    public void readingsAreScaledByResolutionAndBack() {
        assertRoundTrip(209, 20.9, SensorCfg_Resolution.SC_RESOLUTION_PNT1);
        // 3 steps of 5 give 15, 7 steps of 0.005 give 0.035, and 100 at resolution 1.165 gives
        // 116.5.
        assertRoundTrip(3, 15, SensorCfg_Resolution.SC_RESOLUTION_5);
        assertRoundTrip(7, 0.035, SensorCfg_Resolution.SC_RESOLUTION_PNT005);
        assertRoundTrip(100, 116.5, SensorCfg_Resolution.SC_RESOLUTION_1_165);
        assertRoundTrip(42, 42, SensorCfg_Resolution.SC_RESOLUTION_1);
        // Precision is the number of decimals a resolution needs: 0.01 needs 2, 0.5 needs 1 and
        // 1000 needs none.
        assertEquals(2, SensorUnitsHelper.getPrecisionForResolution(SensorCfg_Resolution.SC_RESOLUTION_PNT01));
        assertEquals(0, SensorUnitsHelper.getPrecisionForResolution(SensorCfg_Resolution.SC_RESOLUTION_1000));
        assertEquals(1, SensorUnitsHelper.getPrecisionForResolution(SensorCfg_Resolution.SC_RESOLUTION_PNT5));
    }

    @Test
    public void readingsWithoutConfigStayRawAndNearWholeValuesRoundUp() {
        // With a null config the raw value passes through unchanged, and the reverse truncates
        // 20.9 to 20 rather than rounding.
        assertEquals(209, SensorUnitsHelper.getAdjustedReading(209, null), 0);
        assertEquals(20, SensorUnitsHelper.getDisplayUnitsReadingFromAdjustedReading(20.9, null));
        A5xSensorConfig whole = sensor(SensorCfg_Resolution.SC_RESOLUTION_1);
        // 19.99 returns 20 but 19.98 returns 19. A value just under a whole step rounds up, and
        // one further down truncates.
        assertEquals(20, SensorUnitsHelper.getDisplayUnitsReadingFromAdjustedReading(19.99, whole));
        assertEquals(19, SensorUnitsHelper.getDisplayUnitsReadingFromAdjustedReading(19.98, whole));
        // 119 at a resolution of 60 is about 1.98 steps and gives 1, the same truncation as 19.98.
        assertEquals(1, SensorUnitsHelper.getDisplayUnitsReadingFromAdjustedReading(119, sensor(SensorCfg_Resolution.SC_RESOLUTION_60)));
    }

    @Test
    public void instrumentAndSensorFlagsReadTheirBits() {
        // Sets instrument alarm bits, unsent-alarm bits and a battery voltage in tenths. There are
        // two sensors: one at site 2, alarmed with invalid readings, and one at site 4 with only a
        // peak.
        A5xInstrumentStatus status = new A5xInstrumentStatus(InstrumentStatus.newBuilder()
                .setAlarmStatus(0x01 | 0x04 | 0x10).setUnsentAlarmsBitmask(0x06).setBatteryVoltage(37).build(),
                SensorStatus.newBuilder().setSite(2).setAlarmStatus(0x02 | 0x08 | 0x20 | 0x80).setReadingsInvalid(true).build(),
                SensorStatus.newBuilder().setSite(4).setPeak(5).build());

        // Of the instrument flags checked, the set alarm bits turn on man down, battery warning
        // and instant alarm, and leave pump fault and battery alarm off. The unsent mask 0x06
        // turns on the instant-alert and gas-alarm link-loss flags but not man down.
        assertTrue(status.isManDown());
        assertFalse(status.isInPumpFault());
        assertTrue(status.isInBatteryWarning());
        assertFalse(status.isInBatteryAlarm());
        assertTrue(status.isInInstantAlarm());
        assertFalse(status.hadMandownDuringLinkLoss());
        assertTrue(status.hadInstantAlertDuringLinkLoss());
        assertTrue(status.hadGasAlarmDuringLinkLoss());
        assertEquals(3.7, status.getBatteryVoltage(), 1e-9);

        // Looks up by site number. The four bits set on this sensor turn on the exposure, STEL,
        // deficiency and overrange alarms, while the warnings, TWA, underrange and lock stay off.
        A5xSensorStatus alarmed = status.getSensorBySite(2);
        assertTrue(alarmed.hasAlarmOrWarning());
        assertFalse(alarmed.isExposureWarning());
        assertTrue(alarmed.isExposureAlarm());
        assertFalse(alarmed.isTWAAlarm());
        assertTrue(alarmed.isSTELAlarm());
        assertFalse(alarmed.isDeficiencyWarning());
        assertTrue(alarmed.isDeficiencyAlarm());
        assertFalse(alarmed.isUnderrageAlarm());
        assertTrue(alarmed.isOverrangeAlarm());
        assertFalse(alarmed.isLockAlarm());
        assertTrue(alarmed.areReadingsInvalid());

        // getSensor indexes the sensor array rather than matching a site, so index 1 is the site 4
        // sensor.
        A5xSensorStatus quiet = status.getSensor(1);
        assertFalse(quiet.hasAlarmOrWarning());
        assertFalse(quiet.areReadingsInvalid());
        // A peak was set and a minimum was not, so only hasPeak is true.
        assertTrue(quiet.hasPeak());
        assertFalse(quiet.hasMin());
        // Index 2 is past the two sensors, and site 3 has no sensor, so both return null.
        assertNull(status.getSensor(2));
        assertNull(status.getSensorBySite(3));
    }

    //region due checks

    private static int daysAgo(int days) {
        // Moves today back by the given number of days, packs it into the 16-bit date form, and
        // shifts it into the upper 16 bits of the int, the position in which these tests give the
        // bump and calibration dates.
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_YEAR, -days);
        return FiveStarLinkConverter.fiveStarDateToInt16(date) << 16;
    }

    private static A5xInstrumentStatus status(InstrumentConfig.Builder config, boolean checkmark, int lastBump, int... lastCals) {
        // Makes one sensor per calibration date, with sites numbered 1, 2 and so on in order.
        SensorStatus[] sensors = new SensorStatus[lastCals.length];
        for (int i = 0; i < lastCals.length; i++) {
            sensors[i] = SensorStatus.newBuilder().setSite(i + 1).setLastCalDate(lastCals[i]).build();
        }
        A5xInstrumentStatus status = new A5xInstrumentStatus(InstrumentStatus.newBuilder()
                .setCheckmarkStatus(checkmark).setLastBumpDate(lastBump).build(), sensors);
        // The config is attached after construction, and the due checks read their intervals and
        // on-flags from it.
        status.setConfig(new A5xInstrumentConfig(config.build()));
        return status;
    }

    @Test
    public void bumpIsDueAfterItsIntervalUnlessCheckmarked() {
        InstrumentConfig.Builder bumpDaily = InstrumentConfig.newBuilder().setBumpDueOn(true).setBumpDueInterval(1);
        // With a one-day interval, a bump two days ago is due, a checkmark cancels it, and a bump
        // today is not due. Without bumpDueOn nothing is due.
        assertTrue(status(bumpDaily, false, daysAgo(2)).isBumpDue());
        assertFalse(status(bumpDaily, true, daysAgo(2)).isBumpDue());
        assertFalse(status(bumpDaily, false, daysAgo(0)).isBumpDue());
        assertFalse(status(InstrumentConfig.newBuilder().setBumpDueInterval(1), false, daysAgo(2)).isBumpDue());
        // A default status has no config attached, and StatusHelper reports not due instead of
        // failing.
        assertFalse(StatusHelper.isBumpDue(new A5xInstrumentStatus(InstrumentStatus.getDefaultInstance())));
    }

    @Test
    public void calibrationIsDueByTheOldestSensorAndAtOnceWhenNeverCalibrated() {
        InstrumentConfig.Builder monthly = InstrumentConfig.newBuilder().setCalDueOn(true).setCalDueInterval(30);
        // The oldest sensor decides. 40 days past a 30-day interval is due even though the other
        // sensor is at 10 days, and at 10 and 20 days nothing is due. A calibration date of 0 on
        // one sensor also counts as due.
        assertTrue(status(monthly, false, 0, daysAgo(10), daysAgo(40)).isCalibrationDue());
        assertFalse(status(monthly, false, 0, daysAgo(10), daysAgo(20)).isCalibrationDue());
        assertTrue(status(monthly, false, 0, daysAgo(10), 0).isCalibrationDue());

        A5xInstrumentStatus status = status(monthly, false, 0, daysAgo(10), daysAgo(40));
        // Checked per sensor, the 10-day sensor is not due and the 40-day sensor is.
        assertFalse(StatusHelper.isCalDue(status, status.getSensor(0), true));
        assertTrue(StatusHelper.isCalDue(status, status.getSensor(1), true));
    }

    @Test
    public void calibrationCheckOffIsDueOnlyOnRequestAfter180Days() {
        InstrumentConfig.Builder off = InstrumentConfig.newBuilder().setCalDueInterval(30);
        // With calDueOn unset, isCalibrationDue is false even at 200 days. StatusHelper.isCalDue
        // with false still reports 200 days as due and 40 days as not, whatever the 30-day
        // interval says.
        assertFalse(status(off, false, 0, daysAgo(200)).isCalibrationDue());
        assertTrue(StatusHelper.isCalDue(status(off, false, 0, daysAgo(200)), false));
        assertFalse(StatusHelper.isCalDue(status(off, false, 0, daysAgo(40)), false));
    }

    //endregion
}
