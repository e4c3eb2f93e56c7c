/*
 * Writes the A5x data classes to an Android Parcel under Robolectric and reads them back, checking
 * that fields, scaled readings and attached configs survive. roundTrip is the shared path: write,
 * rewind, read with the value's class loader, then recycle. CONFIG joins an instrument config to
 * two sensor configs, and their resolutions decide how readings scale after the trip.
 */
package com.miverex.a5x.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import MSA.A4X_A5X_Wireless.A4XA5XWireless.InstrumentConfig;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.InstrumentEvent;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.InstrumentStatus;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.SensorConfig;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.SensorEvent;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.SensorStatus;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.protobuf.ByteString;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The data classes written to a Parcel and read back, as they cross between processes.
 */
@RunWith(RobolectricTestRunner.class)
public class ParcelTest {
    /**
     * Tenth-unit resolution at site 1, so raw 209 reads as 20.9 once this config is attached.
     */
    private static final SensorConfig O2 = SensorConfig.newBuilder().setSite(1)
            .setResolution(SensorConfig.SensorCfg_Resolution.SC_RESOLUTION_PNT1).build();
    private static final SensorConfig CO = SensorConfig.newBuilder().setSite(3).build();
    /**
     * Site mask 0x05 marks sites 1 and 3, matching the two sensor configs.
     */
    private static final A5xInstrumentConfig CONFIG = new A5xInstrumentConfig(
            InstrumentConfig.newBuilder().setSiteUsage(0x05).setNameUser("J SMITH").build(), O2, CO);

    @SuppressWarnings("unchecked")
    static <T extends Parcelable> T roundTrip(T value) {
        // Parcel.obtain hands out a pooled parcel, so recycle sits in a finally block and returns
        // it even when reading throws.
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(value, 0);
            // Writing leaves the data position at the end, so it must be rewound to 0 before the
            // value can be read back.
            parcel.setDataPosition(0);
            // The value's own class loader lets readParcelable find the class's CREATOR.
            return (T) parcel.readParcelable(value.getClass().getClassLoader());
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void currentStatusComesBackWithItsSensorConfigsJoined() {
        A5xCurrentStatus status = new A5xCurrentStatus();
        status._connected = true;
        status._wasConnected = true;
        status._name = "A5X-0001";
        status._address = "00:11:22:33:44:55";
        status._workerName = "A JONES";
        // The config is set before the status, and after the trip the status still scales by it.
        // Site 1's raw 209 reads as 20.9, and getConfig returns the config with the user name.
        status.setConfig(CONFIG);
        status.setStatus(new A5xInstrumentStatus(InstrumentStatus.newBuilder().setNumberInstalledSensors(2).build(),
                SensorStatus.newBuilder().setSite(1).setRead(209).build(), SensorStatus.newBuilder().setSite(3).setRead(7).build()));

        A5xCurrentStatus back = roundTrip(status);
        assertTrue(back.isConnected());
        assertTrue(back._wasConnected);
        // The connecting flag is never set, so it reads false after the trip.
        assertEquals(false, back.isConnecting());
        assertEquals("A5X-0001", back.getName());
        assertEquals("00:11:22:33:44:55", back.getAddress());
        assertEquals("A JONES", back.workerName());
        assertEquals(20.9, back.getLastStatus().getSensorBySite(1).getReading(), 1e-9);
        assertTrue(back.getLastStatus().getSensorBySite(3).areUnitsProperlyScaled());
        assertEquals("J SMITH", back.getLastStatus().getConfig().getName());
    }

    @Test
    public void configAndStatusComeBackWhole() {
        A5xInstrumentConfig config = roundTrip(CONFIG);
        assertEquals(CONFIG.getInstrumentProto(), config.getInstrumentProto());
        assertEquals(CO, config.getSensorConfig(3).getProto());

        // No config is attached. The battery's 41 reads as 4.1, but the sensor's raw 209 stays 209
        // and getConfig is null.
        A5xInstrumentStatus status = roundTrip(new A5xInstrumentStatus(InstrumentStatus.newBuilder().setBatteryVoltage(41).build(),
                SensorStatus.newBuilder().setSite(1).setRead(209).build()));
        assertEquals(4.1, status.getBatteryVoltage(), 1e-9);
        assertEquals(209, status.getSensor(0).getReading(), 1e-9);
        assertNull(status.getConfig());
        // an extra that claims file descriptors is refused when an activity is started with it
        assertFalse(new Intent().putExtra("config", config.getSensorConfig(3))
                .putExtra("status", status.getSensor(0)).hasFileDescriptors());
    }

    @Test
    public void eventsComeBackWithTheirDatesAndConfig() {
        // This is the four-byte time of event as the message carries it. The assertions check that
        // the year and minute decoded from it survive the trip.
        byte[] time = {(byte) 0x88, (byte) 0xD9, 0, 4};
        A5xInstrumentEvent instrumentEvent = roundTrip(new A5xInstrumentEvent(InstrumentEvent.newBuilder()
                .setType(InstrumentEvent.InstrumentEvent_Type.IE_TYPE_EXTERNAL_CONFIG_CHANGE)
                .setTimeOfEvent(ByteString.copyFrom(time)).build()));
        assertEquals(InstrumentEvent.InstrumentEvent_Type.IE_TYPE_EXTERNAL_CONFIG_CHANGE, instrumentEvent.getType());
        assertEquals(2084, instrumentEvent.getDate().get(Calendar.YEAR));
        assertEquals(1, instrumentEvent.getDate().get(Calendar.MINUTE));

        // With CONFIG attached, site 1's raw 195 scales by tenths to 19.5. With no time set, the
        // date reads as a day in 1970.
        A5xSensorEvent scaled = roundTrip(new A5xSensorEvent(SensorEvent.newBuilder().setSite(1).setValue(195).build(), CONFIG));
        assertEquals(19.5, scaled.getValue(), 1e-9);
        assertEquals(1970, scaled.getDate().get(Calendar.YEAR));
        // With a null config the event is not scaled and comes back with a null config.
        A5xSensorEvent raw = roundTrip(new A5xSensorEvent(SensorEvent.newBuilder().setSite(1).setValue(195).build(), null));
        assertNull(raw.getConfig());
        assertEquals(195, raw.getValue(), 1e-9);
    }
}
