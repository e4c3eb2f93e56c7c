/*
 * Tests how A5xInstrumentConfig and A5xSensorConfig read their protobuf messages: site usage as a
 * bit mask, software versions, snapped backlight settings, limits with defaults, trimmed names,
 * scaled alarm values and a config hash. Two shared SensorConfig constants, O2 at site 3 and CO at
 * site 1, feed the site, alarm and hash tests. Each test builds its own InstrumentConfig and
 * asserts on the wrapper's getters.
 */
package com.miverex.a5x.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import MSA.A4X_A5X_Wireless.A4XA5XWireless.InstrumentConfig;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.SensorConfig;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.SensorConfig.SensorCfg_AlarmType;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.SensorConfig.SensorCfg_Gastypes;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.SensorConfig.SensorCfg_Resolution;
import MSA.Messaging.VersionProto.Version;

import com.miverex.a5x.library.A5xInstrumentConfig.BacklightTimeout;

import java.util.Arrays;

import org.junit.Test;

public class InstrumentConfigTest {
    /**
     * Oxygen sensor at site 3 with tenth-unit resolution, so raw 195, 50, 250 and 209 read as
     * 19.5, 5.0, 25.0 and 20.9. The name carries spaces that getName trims. The alarm value keeps
     * the raw set point in its low bits and flag bits above it.
     */
    private static final SensorConfig O2 = SensorConfig.newBuilder().setSite(3).setName(" O2  ")
            .setGasType(SensorCfg_Gastypes.SC_GASTYPE_O2).setResolution(SensorCfg_Resolution.SC_RESOLUTION_PNT1)
            .setAlarmType1(SensorCfg_AlarmType.SC_ALARM_TYPE_EXPOSURE_ALARM).setAlarmValue1(0xC000 | 195)
            .setAlarmValue1Min(50).setAlarmValue1Max(250).setCalibrationGas(209).build();
    /**
     * Resolution is left unset, so raw 35 reads as 35.0. Its flag bits differ from O2's, and the
     * alarm reads as not latching.
     */
    private static final SensorConfig CO = SensorConfig.newBuilder().setSite(1)
            .setGasType(SensorCfg_Gastypes.SC_GASTYPE_CO)
            .setAlarmType1(SensorCfg_AlarmType.SC_ALARM_TYPE_EXPOSURE_ALARM).setAlarmValue1(0x4000 | 35).build();

    @Test
    public void sitesComeFromTheMaskAndSensorsAreFoundBySite() {
        // 0x25 is binary 100101, so bits 0, 2 and 5 are set: sites 1, 3 and 6 are in use and three
        // sites are populated. Sensors are matched by their own site field, not by argument order.
        // Site 2 has no sensor and returns null.
        A5xInstrumentConfig config = new A5xInstrumentConfig(InstrumentConfig.newBuilder().setSiteUsage(0x25).build(), O2, CO);
        assertTrue(config.isSite1Used());
        assertFalse(config.isSite2Used());
        assertTrue(config.isSite3Used());
        assertTrue(config.isSite6Used());
        assertEquals(3, config.numberSitesPopulated());
        assertEquals(O2, config.getSensorConfig(3).getProto());
        assertNull(config.getSensorConfig(2));
    }

    @Test
    public void softwareVersionsCountOnlyWhenPresentAndAboveZero() {
        // A version counts only if its field is set and above 0.0.0. The Bluetooth version is set
        // to all zeros and still reports absent, and the display version is never set.
        A5xInstrumentConfig config = new A5xInstrumentConfig(InstrumentConfig.newBuilder()
                .setInstSwVer(Version.newBuilder().setMajor(1).setMinor(2).setBuild(3))
                .setBtSwVer(Version.newBuilder().setMajor(0).setMinor(0).setBuild(0)).build());
        assertTrue(config.hasInstSwVersion());
        assertEquals("1.2.3", config.getInstSwVersion());
        assertFalse(config.hasBluetoothSwVersion());
        assertFalse(config.hasDisplaySwVersion());
    }

    @Test
    public void backlightValuesSnapToSettings() {
        // Pairs each raw value with its expected setting. It covers both sides of a boundary (115
        // and 116), a negative value, and 300, which maps to UNKNOWN_TIME.
        int[] values = {0, 249, 115, 116, 140, 151, 50, 2, 4, 7, 8, 15, -5, 300};
        BacklightTimeout[] expected = {BacklightTimeout.ALWAYS_OFF, BacklightTimeout.ALWAYS_ON,
                BacklightTimeout.TEN_SECONDS, BacklightTimeout.TWENTY_SECONDS, BacklightTimeout.THIRTY_SECONDS,
                BacklightTimeout.ONE_MINUTE, BacklightTimeout.ONE_MINUTE, BacklightTimeout.ONE_MINUTE,
                BacklightTimeout.THREE_MINUTES, BacklightTimeout.FIVE_MINUTES, BacklightTimeout.TEN_MINUTES,
                BacklightTimeout.TEN_MINUTES, BacklightTimeout.TEN_MINUTES, BacklightTimeout.UNKNOWN_TIME};
        for (int i = 0; i < values.length; i++) {
            // The raw value goes into the message, so a failure names the entry that failed.
            assertEquals("value " + values[i], expected[i], BacklightTimeout.getFromValue(values[i]));
        }
        // 130 is not in the table. It falls between 116 and 140 and snaps to THIRTY_SECONDS, so
        // the config getter goes through the same mapping.
        assertEquals(BacklightTimeout.THIRTY_SECONDS, new A5xInstrumentConfig(
                InstrumentConfig.newBuilder().setBacklightTimeout(130).build()).getBacklightTimeout());
    }

    @Test
    public void limitsDefaultWhenAbsent() {
        // The default instance has no fields set, so every getter below returns its fallback. The
        // expected list follows getter order, minimum then maximum for each limit.
        A5xInstrumentConfig absent = new A5xInstrumentConfig(InstrumentConfig.getDefaultInstance());
        assertEquals(Arrays.asList(1, 60, 1, 3600, 1, 300, 1, 5, 1, 180, 1, 180, 60, 600), Arrays.asList(
                absent.getLinkLossMin(), absent.getLinkLossMax(),
                absent.getPeriodicReadingFrequencyMin(), absent.getPeriodicReadingFrequencyMax(),
                absent.getPeriodicReadingFrequencyGasMin(), absent.getPeriodicReadingFrequencyGasMax(),
                absent.getPeriodicReadingFrequencyAlarmMin(), absent.getPeriodicReadingFrequencyAlarmMax(),
                absent.getCalDueIntervalMin(), absent.getCalDueIntervalMax(),
                absent.getBumpDueIntervalMin(), absent.getBumpDueIntervalMax(),
                absent.getDiscoverableTimeoutMin(), absent.getDiscoverableTimeoutMax()));
        assertFalse(absent.isStealthEnabled());

        // Only some limits are set. DiscoverableModeTimeoutMin is set to 0 and comes back as 0,
        // not the default 60, so whether the field is present, not whether it is non-zero, decides
        // if the default applies.
        A5xInstrumentConfig present = new A5xInstrumentConfig(InstrumentConfig.newBuilder()
                .setLinkLossTimeoutMin(5).setPeriodicReadingFreqAlarmMax(2).setDiscoverableModeTimeoutMin(0)
                .setStealthEnable(true).build());
        assertEquals(5, present.getLinkLossMin());
        assertEquals(2, present.getPeriodicReadingFrequencyAlarmMax());
        assertEquals(0, present.getDiscoverableTimeoutMin());
        assertTrue(present.isStealthEnabled());
    }

    @Test
    public void namesAreCutToTenCharactersThenTrimmed() {
        // "ABCDEFGHIJKL" keeps its first ten characters. "  AB      XY" is cut to "  AB      "
        // before trimming, so XY never shows and the result is "AB". The numeric serial number
        // comes back as its decimal string.
        A5xInstrumentConfig config = new A5xInstrumentConfig(InstrumentConfig.newBuilder()
                .setNameUser("ABCDEFGHIJKL").setNameDepartment("  AB      XY").setNameCompany(" ACME ").setSerialNumber(42).build());
        assertEquals("ABCDEFGHIJ", config.getName());
        assertEquals("AB", config.getDepartment());
        assertEquals("ACME", config.getCompany());
        assertEquals("42", config.getSerialNumber());
    }

    @Test
    public void alarmsAreScaledAndAnO2ExposureAlarmIsShownAsAWarning() {
        A5xSensorConfig o2 = new A5xSensorConfig(O2);
        A5xSensorConfig.Alarm alarm = o2.getAlarm1();
        // An exposure alarm on the O2 sensor is reported as an exposure warning. The raw set
        // point, minimum, maximum and calibration gas are all scaled by tenths.
        assertEquals(SensorCfg_AlarmType.SC_ALARM_TYPE_EXPOSURE_WARN, alarm.type);
        assertEquals(19.5, alarm.setPoint, 1e-9);
        assertTrue(alarm.isEnabled);
        assertTrue(alarm.isLatching);
        assertEquals(5.0, alarm.minimum, 1e-9);
        assertEquals(25.0, alarm.maximum, 1e-9);
        assertEquals(20.9, o2.getCalibrationGas().setPoint, 1e-9);
        assertEquals("O2", o2.getName());

        // The CO sensor keeps EXPOSURE_ALARM, so the warning translation applies to O2 only in
        // these cases.
        A5xSensorConfig.Alarm co = new A5xSensorConfig(CO).getAlarm1();
        assertEquals(SensorCfg_AlarmType.SC_ALARM_TYPE_EXPOSURE_ALARM, co.type);
        assertEquals(35.0, co.setPoint, 1e-9);
        assertFalse(co.isLatching);
    }

    @Test
    public void hashFollowsTheConfigAndItsSensorOrder() {
        InstrumentConfig instrument = InstrumentConfig.newBuilder().setSiteUsage(0x05).build();
        byte[] hash = new A5xInstrumentConfig(instrument, O2, CO).getConfigHash();
        assertEquals(32, hash.length);
        // Equal inputs give equal bytes, so the hash is deterministic.
        assertArrayEquals(hash, new A5xInstrumentConfig(instrument, O2, CO).getConfigHash());
        // The arrays are compared through Arrays.toString because assertNotEquals on arrays
        // compares references and would pass for any two separate arrays. Swapping O2 and CO
        // changes the hash, so sensor order feeds into it.
        assertNotEquals(Arrays.toString(hash), Arrays.toString(new A5xInstrumentConfig(instrument, CO, O2).getConfigHash()));
        // Changing only the site mask from 0x05 to 0x07 also changes the hash.
        assertNotEquals(Arrays.toString(hash), Arrays.toString(new A5xInstrumentConfig(
                instrument.toBuilder().setSiteUsage(0x07).build(), O2, CO).getConfigHash()));
    }
}
