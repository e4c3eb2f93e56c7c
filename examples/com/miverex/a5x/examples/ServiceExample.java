/*
 * Runs one app session with A5xService against an InstrumentStandIn and prints every local
 * broadcast the app receives. The InstrumentStandIn is bound to the device's address and given one
 * instrument config and two sensor configs. A receiver for status, instrument list and command
 * result actions is registered before the service starts. The service is created and started with
 * the device. Between steps, runFor sleeps so the service threads can work and idles the main
 * looper so their broadcasts reach print(). The steps are: connect, the instrument posts readings
 * for both sites, a ping, then a stop broadcast followed by destroying the service and closing the
 * instrument.
 */
package com.miverex.a5x.examples;

import MSA.A4X_A5X_Wireless.A4XA5XWireless.InstrumentConfig;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.InstrumentStatus;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.SensorConfig;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.SensorStatus;
import MSA.IOLink.IOLinkMessageType;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.miverex.a5x.library.A5xBroadcasts;
import com.miverex.a5x.library.A5xCurrentStatus;
import com.miverex.a5x.library.A5xSensorStatus;
import com.miverex.a5x.library.A5xService;
import com.miverex.a5x.standin.InstrumentStandIn;
import com.miverex.interop.networking.devicehandling.BtDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

/**
 * An app's use of A5xService, under Robolectric, against the instrument stand-in: it connects,
 * the instrument posts a reading, the app pings it, then stops the service. It prints each
 * broadcast the app receives. Run: mvn -q test -Dtest=ServiceExample
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BtDevice device = new BtDevice("00:11:22:33:44:55", "A5X-0001");
        // The instrument answers for this address only, so it must match the BtDevice handed to
        // the service.
        InstrumentStandIn instrument = new InstrumentStandIn(context, device.getAddress());
        // Site 1 gets resolution PNT1 and site 2 none, so print() may show the two readings
        // differently: scaled with name and units, or as "raw".
        instrument.setConfig(InstrumentConfig.newBuilder().setSiteUsage(0x03).setNameUser("J SMITH").build(),
                SensorConfig.newBuilder().setSite(1).setName("O2").setUnitsName("%VOL")
                        .setResolution(SensorConfig.SensorCfg_Resolution.SC_RESOLUTION_PNT1).build(),
                SensorConfig.newBuilder().setSite(2).setName("CO").setUnitsName("PPM").build());

        // The receiver is registered before the service starts, so the first status broadcasts are
        // not missed.
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        IntentFilter filter = new IntentFilter(A5xBroadcasts.A5X_CURRENT_STATUS);
        filter.addAction(A5xBroadcasts.A5X_INSTRUMENT_LIST);
        filter.addAction(A5xBroadcasts.A5X_COMMAND_RESULTS);
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                print(intent);
            }
        }, filter);

        // create() followed by startCommand with flags 0 and start id 1 mimics Android starting
        // the service with the intent built for this device.
        ServiceController<A5xService> service = Robolectric
                .buildService(A5xService.class, A5xService.createServiceIntent(context, device)).create().startCommand(0, 1);
        runFor(500);
        // The raw values 209 and 12 are sent. What print() shows for them depends on whether the
        // service has scaled them by the sensor configs.
        instrument.postStatus(InstrumentStatus.newBuilder().setNumberInstalledSensors(2).build(),
                SensorStatus.newBuilder().setSite(1).setRead(209).build(),
                SensorStatus.newBuilder().setSite(2).setRead(12).build());
        runFor(1000);
        // The device extra tells the service which instrument the ping is for. The result comes
        // back as an A5X_COMMAND_RESULTS broadcast.
        broadcasts.sendBroadcast(new Intent(A5xBroadcasts.A5X_REQUEST_PING).putExtra(A5xBroadcasts.EXTRA_A5X_DEVICE, device));
        runFor(500);
        // The stop request goes out as a local broadcast. The short run afterwards lets the status
        // broadcasts from the shutdown be printed before destroy().
        broadcasts.sendBroadcast(A5xService.createStopServiceIntent());
        runFor(500);
        service.destroy();
        instrument.close();
    }

    private static void print(Intent intent) {
        switch (intent.getAction()) {
            case A5xBroadcasts.A5X_INSTRUMENT_LIST:
                // Only the number of listed instruments is printed.
                System.out.println("instruments: " + intent.getParcelableArrayExtra(A5xBroadcasts.EXTRA_INSTRUMENT_LIST).length);
                break;
            case A5xBroadcasts.A5X_COMMAND_RESULTS:
                // The command type travels as an int and is mapped back to its IOLinkMessageType.
                // A missing extra reads as 0, and a missing result reads as failed.
                System.out.println("command " + IOLinkMessageType.forNumber(intent.getIntExtra(A5xBroadcasts.EXTRA_A5X_COMMAND_TYPE, 0))
                        + ": " + (intent.getBooleanExtra(A5xBroadcasts.EXTRA_A5X_RESULT, false) ? "passed" : "failed"));
                break;
            case A5xBroadcasts.A5X_CURRENT_STATUS:
                A5xCurrentStatus status = intent.getParcelableExtra(A5xBroadcasts.EXTRA_A5X_STATUS);
                // Connected is checked before connecting. A status that is neither prints as not
                // connected.
                StringBuilder line = new StringBuilder("status: " + status.getName() + " "
                        + (status.isConnected() ? "connected" : status.isConnecting() ? "connecting" : "not connected"));
                // getLastStatus() is null until the instrument has posted a reading, so early
                // statuses print only the name and state.
                if (status.getLastStatus() != null) {
                    for (A5xSensorStatus sensor : status.getLastStatus().getSensors()) {
                        line.append(", site ").append(sensor.getSite()).append(" ");
                        // A reading with scaled units is printed with the sensor's config name and
                        // units. Otherwise only the raw number is printed.
                        line.append(sensor.areUnitsProperlyScaled()
                                ? sensor.getConfig().getName() + " " + sensor.getReading() + " " + sensor.getConfig().getUnitsName()
                                : "raw " + sensor.getReading());
                    }
                }
                System.out.println(line);
                break;
        }
    }

    /** Lets the service's threads work while the app's main looper delivers what they send. */
    private static void runFor(long millis) throws InterruptedException {
        // Each pass idles the main looper and then really sleeps 10 ms, so the service threads run
        // alongside. runFor(500) makes 50 passes.
        for (long waited = 0; waited < millis; waited += 10) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
