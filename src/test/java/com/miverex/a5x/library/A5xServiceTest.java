/*
 * Drives A5xService through Robolectric's ServiceController against an InstrumentStandIn bound to
 * DEVICE's address. Each test checks two things: the local broadcasts the service sends back, and
 * the packets the instrument received. setUp registers _recorder for every result action and
 * configures the instrument; each test then starts the service, most of them through
 * startConnected, sends request broadcasts and waits with waitFor. waitFor idles the main looper
 * so queued deliveries reach _recorder, and tests clear _received between phases. tearDown stops a
 * service that has not stopped itself, destroys it, unregisters the recorder and closes the
 * instrument.
 */
package com.miverex.a5x.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import MSA.A4X_A5X_Wireless.A4XA5XWireless.Evacuate;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.InstrumentConfig;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.InstrumentEvent;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.InstrumentStatus;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.SensorConfig;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.SensorEvent;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.SensorStatus;
import MSA.IOLink.IOLinkMessageType;
import MSA.IOLink.IOLinkRestType;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.protobuf.ByteString;
import com.miverex.a5x.standin.InstrumentStandIn;
import com.miverex.interop.networking.devicehandling.BtDevice;
import com.miverex.interop.networking.linklayer.ILinkLayerPacket;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The service jobs, through A5xService as Android starts it, against the instrument stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class A5xServiceTest {
    /**
     * Every request and every expected result in the tests uses this device.
     */
    private static final BtDevice DEVICE = new BtDevice("00:11:22:33:44:55", "A5X-0001");
    /**
     * The serial number 1234 is expected back as the string "1234". The user name set here is what
     * workerName falls back to when it is set empty.
     */
    private static final InstrumentConfig CONFIG = InstrumentConfig.newBuilder()
            .setSerialNumber(1234).setSiteUsage(0x05).setNameUser("J SMITH").build();
    /**
     * Site 1 with resolution PNT1. The tests expect raw 209 to read 20.9 and a sensor event value
     * of 195 to read 19.5, both divided by ten.
     */
    private static final SensorConfig O2 = SensorConfig.newBuilder().setSite(1)
            .setGasType(SensorConfig.SensorCfg_Gastypes.SC_GASTYPE_O2)
            .setResolution(SensorConfig.SensorCfg_Resolution.SC_RESOLUTION_PNT1).build();
    /**
     * Site 3 with resolution 1. Raw 5 is expected to read 5.0 unchanged, and the second sensor
     * config request is expected to ask for this site.
     */
    private static final SensorConfig CO = SensorConfig.newBuilder().setSite(3)
            .setResolution(SensorConfig.SensorCfg_Resolution.SC_RESOLUTION_1).build();

    /**
     * A copy-on-write list lets find iterate a snapshot even if a delivery adds an intent at the
     * same time.
     */
    private final List<Intent> _received = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver _recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // the service keeps changing the status it sends: keep it as it was when it arrived
            A5xCurrentStatus status = intent.getParcelableExtra(A5xBroadcasts.EXTRA_A5X_STATUS);
            // new Intent(intent) copies the extras map but still points at the same status object,
            // so the status is replaced below.
            Intent copy = new Intent(intent);
            if (status != null) {
                Parcel parcel = Parcel.obtain();
                // The status is written to a parcel and read back, which gives a separate object
                // that later changes by the service cannot touch.
                status.writeToParcel(parcel, 0);
                // The parcel is rewound so that createFromParcel reads from the start of what was
                // just written.
                parcel.setDataPosition(0);
                copy.putExtra(A5xBroadcasts.EXTRA_A5X_STATUS, A5xCurrentStatus.CREATOR.createFromParcel(parcel));
                parcel.recycle();
            }
            _received.add(copy);
        }
    };
    /**
     * The filter is a field so that startsInAProcessThatHasSentNoLocalBroadcastYet can register
     * the recorder again with the same actions.
     */
    private final IntentFilter _filter = new IntentFilter();
    private Context _context;
    private LocalBroadcastManager _lbm;
    private InstrumentStandIn _instrument;
    /**
     * This stays null in tests that never start the service, and tearDown checks for that.
     */
    private ServiceController<A5xService> _service;

    @Before
    public void setUp() throws Exception {
        _context = RuntimeEnvironment.getApplication();
        _lbm = LocalBroadcastManager.getInstance(_context);
        // Every action a test awaits must be listed here, or await times out even when the service
        // sends it.
        for (String action : new String[] {A5xBroadcasts.A5X_CURRENT_STATUS, A5xBroadcasts.A5X_INSTRUMENT_LIST,
                A5xBroadcasts.A5X_COMMAND_RESULTS, A5xBroadcasts.A5X_CONFIGURATION_GET_RESULTS,
                A5xBroadcasts.A5X_SET_READING_FREQUENCY_RESULTS, A5xBroadcasts.A5X_INST_EVENT,
                A5xBroadcasts.A5X_SENSOR_EVENT, A5xService.A5X_SERVICE_DEVICE_REMOVED}) {
            _filter.addAction(action);
        }
        _lbm.registerReceiver(_recorder, _filter);
        _instrument = new InstrumentStandIn(_context, DEVICE.getAddress());
        // The instrument is given one instrument config and the two sensor configs before any
        // service starts.
        _instrument.setConfig(CONFIG, O2, CO);
    }

    @After
    public void tearDown() throws Exception {
        try {
            // A service that has already stopped itself, for example after a stop or disconnect
            // test, is not asked to stop again.
            if (_service != null && !shadowOf(_service.get()).isStoppedBySelf()) {
                // Any silent or failing mode a test left on is cleared before the stop request is
                // sent.
                _instrument.setSilent(false);
                _instrument.failCommands(false);
                _lbm.sendBroadcast(A5xService.createStopServiceIntent());
                waitFor(() -> shadowOf(_service.get()).isStoppedBySelf());
            }
        } finally {
            // The finally block destroys the service, unregisters the recorder and closes the
            // instrument even if the stop wait times out.
            if (_service != null) {
                _service.destroy();
            }
            _lbm.unregisterReceiver(_recorder);
            _instrument.close();
        }
    }

    //region Helpers

    private A5xService start(Intent intent) {
        // Flags 0 and start id 1 mimic Android's first start of the service.
        _service = Robolectric.buildService(A5xService.class, intent).create().startCommand(0, 1);
        return _service.get();
    }

    private void startConnected() throws Exception {
        start(A5xService.createServiceIntent(_context, DEVICE));
        awaitStatus(s -> s.isConnected());
        // The clear drops the connection broadcasts, so a test's finds see only what follows its
        // own requests.
        _received.clear();
    }

    /** Runs the main looper until the condition holds; fails after about 20 s. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 2000 rounds of 10 ms give the roughly 20 s limit. The looper is idled before each check,
        // so broadcasts already posted by service threads count.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /**
     * The first matching intent in arrival order is returned, or null if there is none.
     */
    private Intent find(String action, Predicate<Intent> match) {
        for (Intent intent : _received) {
            if (action.equals(intent.getAction()) && match.test(intent)) {
                return intent;
            }
        }
        return null;
    }

    private Intent await(String action, Predicate<Intent> match) throws InterruptedException {
        waitFor(() -> find(action, match) != null);
        // After waitFor succeeds, find runs again to return the intent itself, which is the same
        // first match.
        return find(action, match);
    }

    /**
     * The predicate is tested against the status extra, so await stops at the first status
     * broadcast that satisfies it.
     */
    private A5xCurrentStatus awaitStatus(Predicate<A5xCurrentStatus> match) throws InterruptedException {
        return status(await(A5xBroadcasts.A5X_CURRENT_STATUS, i -> match.test(status(i))));
    }

    private static A5xCurrentStatus status(Intent intent) {
        return intent.getParcelableExtra(A5xBroadcasts.EXTRA_A5X_STATUS);
    }

    private Intent awaitResult(String action) throws InterruptedException {
        Intent result = await(action, i -> true);
        // Every result must name DEVICE, which checks that the service answers for the device the
        // request named.
        assertEquals(DEVICE, result.getParcelableExtra(A5xBroadcasts.EXTRA_A5X_DEVICE));
        return result;
    }

    private void assertCommandResult(boolean expected, IOLinkMessageType type) throws InterruptedException {
        Intent result = awaitResult(A5xBroadcasts.A5X_COMMAND_RESULTS);
        // The default is the opposite of expected, so a result without the extra fails the
        // assertion. The -1 default works the same way for the command type.
        assertEquals(expected, result.getBooleanExtra(A5xBroadcasts.EXTRA_A5X_RESULT, !expected));
        assertEquals(type.getNumber(), result.getIntExtra(A5xBroadcasts.EXTRA_A5X_COMMAND_TYPE, -1));
    }

    private void send(String action) {
        _lbm.sendBroadcast(new Intent(action).putExtra(A5xBroadcasts.EXTRA_A5X_DEVICE, DEVICE));
    }

    private List<ILinkLayerPacket> receivedOf(IOLinkMessageType type) {
        List<ILinkLayerPacket> packets = new ArrayList<>();
        for (ILinkLayerPacket packet : _instrument.received()) {
            // Replies are skipped and only the first message of each packet is checked, so the
            // list holds the requests the service sent of that type, in order.
            if (packet.getRest() != IOLinkRestType.REPLY && packet.getMessages().get(0).type() == type) {
                packets.add(packet);
            }
        }
        return packets;
    }

    /**
     * This waits until a status carries the config, so the later scaling checks have it, then
     * clears what was recorded.
     */
    private void awaitConfig() throws InterruptedException {
        send(A5xBroadcasts.A5X_REQUEST_GET_CONFIG);
        awaitStatus(s -> s.getConfig() != null);
        _received.clear();
    }

    //endregion

    //region devices

    @Test
    public void connectsOnStartAndAddsTheSameDeviceOnce() throws Exception {
        // Held connections keep the link in its connecting state long enough for that status to be
        // observed.
        _instrument.holdConnections();
        start(A5xService.createServiceIntent(_context, DEVICE));
        // The connecting status already carries the device's address and name.
        A5xCurrentStatus connecting = awaitStatus(s -> s.isConnecting());
        assertEquals(DEVICE.getAddress(), connecting.getAddress());
        assertEquals("A5X-0001", connecting.getName());
        _instrument.releaseConnections();
        // After release, the test expects a status that is connected and no longer connecting.
        awaitStatus(s -> s.isConnected() && !s.isConnecting());
        Intent list = await(A5xBroadcasts.A5X_INSTRUMENT_LIST, i -> true);
        assertEquals(DEVICE, list.getParcelableArrayExtra(A5xBroadcasts.EXTRA_INSTRUMENT_LIST)[0]);

        _received.clear();
        // A second start command with start id 2 and the same device. The list asked for next must
        // still hold one entry.
        _service.withIntent(A5xService.createServiceIntent(_context, DEVICE)).startCommand(0, 2);
        send(A5xBroadcasts.A5X_REQUEST_INSTRUMENT_LIST);
        list = await(A5xBroadcasts.A5X_INSTRUMENT_LIST, i -> true);
        assertEquals(1, list.getParcelableArrayExtra(A5xBroadcasts.EXTRA_INSTRUMENT_LIST).length);
    }

    @Test
    public void startsInAProcessThatHasSentNoLocalBroadcastYet() throws Exception {
        // Clearing the LocalBroadcastManager singleton through reflection makes the next
        // getInstance build a fresh manager, as in a new process.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Android builds the service before it attaches the service's context
        _service = Robolectric.buildService(A5xService.class, A5xService.createServiceIntent(_context, DEVICE));
        // The recorder's registration went with the old instance, so it is registered again on the
        // new one before the service is created.
        _lbm = LocalBroadcastManager.getInstance(_context);
        _lbm.registerReceiver(_recorder, _filter);
        _service.create().startCommand(0, 1);
        assertEquals(DEVICE.getAddress(), awaitStatus(s -> s.isConnected()).getAddress());
    }

    @Test
    public void instrumentListRequestListsTheDevices() throws Exception {
        startConnected();
        // The request has no device extra and is still answered with the list.
        _lbm.sendBroadcast(new Intent(A5xBroadcasts.A5X_REQUEST_INSTRUMENT_LIST));
        Intent list = await(A5xBroadcasts.A5X_INSTRUMENT_LIST, i -> true);
        assertEquals(DEVICE, list.getParcelableArrayExtra(A5xBroadcasts.EXTRA_INSTRUMENT_LIST)[0]);
    }

    @Test
    public void addDeviceIntentAddsADeviceToTheRunningService() throws Exception {
        // The service is started without a device. The add-device broadcast then supplies one, and
        // the service is expected to list it and connect.
        start(A5xService.createServiceIntent(_context, null));
        _lbm.sendBroadcast(A5xServiceRunner.createAddDeviceIntent(DEVICE));
        Intent list = await(A5xBroadcasts.A5X_INSTRUMENT_LIST, i -> true);
        assertEquals(DEVICE, list.getParcelableArrayExtra(A5xBroadcasts.EXTRA_INSTRUMENT_LIST)[0]);
        awaitStatus(s -> s.isConnected());
    }

    //endregion

    //region status and config

    @Test
    public void statusBeforeAnyConfigFetchesItAndIsScaledByIt() throws Exception {
        startConnected();
        // Readings are posted before any config request, and the service is expected to fetch the
        // config and then scale the readings with it.
        _instrument.postStatus(InstrumentStatus.newBuilder().setNumberInstalledSensors(2).build(),
                SensorStatus.newBuilder().setSite(1).setRead(209).build(),
                SensorStatus.newBuilder().setSite(3).setRead(5).build());

        A5xCurrentStatus status = awaitStatus(s -> s.getConfig() != null && s.getLastStatus() != null);
        assertEquals(20.9, status.getLastStatus().getSensorBySite(1).getReading(), 1e-9);
        assertEquals(5.0, status.getLastStatus().getSensorBySite(3).getReading(), 1e-9);
        assertTrue(status.getLastStatus().getSensorBySite(3).areUnitsProperlyScaled());
        // Exactly one instrument config request and two sensor config requests are expected, the
        // second one for site 3.
        List<ILinkLayerPacket> sensorGets = receivedOf(IOLinkMessageType.A4X_A5X_BT_SENSOR_CFG);
        assertEquals(1, receivedOf(IOLinkMessageType.A4X_A5X_BT_INST_CFG).size());
        assertEquals(2, sensorGets.size());
        assertEquals(3, SensorConfig.parseFrom(sensorGets.get(1).getMessages().get(0).serializedPayload()).getSite());
    }

    @Test
    public void getConfigRequestSendsTheConfig() throws Exception {
        startConnected();
        send(A5xBroadcasts.A5X_REQUEST_GET_CONFIG);
        assertTrue(awaitResult(A5xBroadcasts.A5X_CONFIGURATION_GET_RESULTS)
                .getBooleanExtra(A5xBroadcasts.EXTRA_A5X_RESULT, false));
        A5xInstrumentConfig config = awaitStatus(s -> s.getConfig() != null).getConfig();
        assertEquals("1234", config.getSerialNumber());
        assertEquals(2, config.getSensorConfigs().length);
    }

    @Test
    public void getConfigRequestFailsWhenUnanswered() throws Exception {
        startConnected();
        // In silent mode the instrument answers nothing, so the config request is expected to end
        // in a failed result rather than a timeout of the test.
        _instrument.setSilent(true);
        send(A5xBroadcasts.A5X_REQUEST_GET_CONFIG);
        // The default is true, so a result without the extra does not pass as a failure.
        assertFalse(awaitResult(A5xBroadcasts.A5X_CONFIGURATION_GET_RESULTS)
                .getBooleanExtra(A5xBroadcasts.EXTRA_A5X_RESULT, true));
    }

    @Test
    public void getConfigRequestFailsWhenTheReplyCannotBeRead() throws Exception {
        startConnected();
        // The instrument answers with a reply the service cannot read, which is expected to give a
        // failed result.
        _instrument.garbleConfig();
        send(A5xBroadcasts.A5X_REQUEST_GET_CONFIG);
        assertFalse(awaitResult(A5xBroadcasts.A5X_CONFIGURATION_GET_RESULTS)
                .getBooleanExtra(A5xBroadcasts.EXTRA_A5X_RESULT, true));
    }

    @Test
    public void statusRequestIsAnsweredForItsDeviceOrForAll() throws Exception {
        startConnected();
        // Without a device extra the request is answered, here for the one connected device.
        _lbm.sendBroadcast(new Intent(A5xBroadcasts.A5X_REQUEST_CURRENT_STATUS));
        assertTrue(awaitStatus(s -> true).isConnected());

        _received.clear();
        // A request for an unknown device and then one for DEVICE. Once DEVICE's status arrives,
        // exactly one intent is expected, so the unknown device gets no answer.
        _lbm.sendBroadcast(new Intent(A5xBroadcasts.A5X_REQUEST_CURRENT_STATUS)
                .putExtra(A5xBroadcasts.EXTRA_A5X_DEVICE, new BtDevice("66:55:44:33:22:11", "A5X-0002")));
        send(A5xBroadcasts.A5X_REQUEST_CURRENT_STATUS);
        awaitResult(A5xBroadcasts.A5X_CURRENT_STATUS);
        assertEquals(1, _received.size());
    }

    @Test
    public void workerNameIsSetAndFallsBackToTheConfigUser() throws Exception {
        startConnected();
        awaitConfig();
        _lbm.sendBroadcast(new Intent(A5xBroadcasts.REQUEST_SET_WORKER_NAME)
                .putExtra(A5xBroadcasts.EXTRA_A5X_DEVICE, DEVICE).putExtra(A5xBroadcasts.EXTRA_STRING, "A JONES"));
        assertEquals("A JONES", awaitStatus(s -> true).workerName());
        // Setting the name is not expected to send a new instrument list.
        assertNull(find(A5xBroadcasts.A5X_INSTRUMENT_LIST, i -> true));

        _received.clear();
        // An empty name is expected to fall back to the config's user name, which needs the config
        // fetched by awaitConfig.
        _lbm.sendBroadcast(new Intent(A5xBroadcasts.REQUEST_SET_WORKER_NAME)
                .putExtra(A5xBroadcasts.EXTRA_A5X_DEVICE, DEVICE).putExtra(A5xBroadcasts.EXTRA_STRING, ""));
        assertEquals("J SMITH", awaitStatus(s -> true).workerName());
    }

    //endregion

    //region commands

    @Test
    public void pingIsAnswered() throws Exception {
        startConnected();
        send(A5xBroadcasts.A5X_REQUEST_PING);
        assertCommandResult(true, IOLinkMessageType.A4X_A5X_BT_PING);
    }

    @Test
    public void commandFailsOnAFailedResult() throws Exception {
        startConnected();
        // With failing commands the instrument answers, but with a failed result.
        _instrument.failCommands(true);
        send(A5xBroadcasts.A5X_REQUEST_PING);
        assertCommandResult(false, IOLinkMessageType.A4X_A5X_BT_PING);
    }

    @Test
    public void unansweredCommandFailsAfterItsRetries() throws Exception {
        startConnected();
        _instrument.setSilent(true);
        send(A5xBroadcasts.A5X_REQUEST_PAIRING_INDICATION);
        assertCommandResult(false, IOLinkMessageType.A4X_A5X_BT_PAIR_INDICATOR);
        // The unanswered request is expected to have been sent three times before the failure is
        // broadcast.
        assertEquals(3, receivedOf(IOLinkMessageType.A4X_A5X_BT_PAIR_INDICATOR).size());
    }

    @Test
    public void pairingIndicationIsAnswered() throws Exception {
        startConnected();
        send(A5xBroadcasts.A5X_REQUEST_PAIRING_INDICATION);
        assertCommandResult(true, IOLinkMessageType.A4X_A5X_BT_PAIR_INDICATOR);
    }

    @Test
    public void evacuateStartsAndClears() throws Exception {
        startConnected();
        _lbm.sendBroadcast(new Intent(A5xBroadcasts.A5X_REQUEST_EVACUATE)
                .putExtra(A5xBroadcasts.EXTRA_A5X_DEVICE, DEVICE).putExtra(A5xBroadcasts.EXTRA_A5X_ENABLED, true));
        assertCommandResult(true, IOLinkMessageType.A4X_A5X_BT_EVACUATE);
        _received.clear();
        _lbm.sendBroadcast(new Intent(A5xBroadcasts.A5X_REQUEST_EVACUATE)
                .putExtra(A5xBroadcasts.EXTRA_A5X_DEVICE, DEVICE).putExtra(A5xBroadcasts.EXTRA_A5X_ENABLED, false));
        assertCommandResult(true, IOLinkMessageType.A4X_A5X_BT_EVACUATE);

        // The first request sent evacuate and the second sent clear, matching the enabled extras
        // true and then false.
        List<ILinkLayerPacket> sets = receivedOf(IOLinkMessageType.A4X_A5X_BT_EVACUATE);
        assertEquals(Evacuate.Evacuate_Type.EVAC_TYPE_EVACUATE,
                Evacuate.parseFrom(sets.get(0).getMessages().get(0).serializedPayload()).getEvacuateAction());
        assertEquals(Evacuate.Evacuate_Type.EVAC_TYPE_CLEAR,
                Evacuate.parseFrom(sets.get(1).getMessages().get(0).serializedPayload()).getEvacuateAction());
    }

    @Test
    public void evacuateWithoutEnabledFails() throws Exception {
        startConnected();
        send(A5xBroadcasts.A5X_REQUEST_EVACUATE);
        assertCommandResult(false, IOLinkMessageType.A4X_A5X_BT_EVACUATE);
        // A request without the enabled extra fails without anything being sent to the instrument.
        assertTrue(receivedOf(IOLinkMessageType.A4X_A5X_BT_EVACUATE).isEmpty());
    }

    //endregion

    //region reading frequencies

    private Intent setFrequencies(Integer normal, Integer gas, Integer alarm) {
        Intent intent = new Intent(A5xBroadcasts.A5X_REQUEST_SET_READING_FREQUENCY)
                .putExtra(A5xBroadcasts.EXTRA_A5X_DEVICE, DEVICE);
        // Only the rates that are given become extras, so tests can leave any of them out.
        if (normal != null) intent.putExtra(A5xBroadcasts.EXTRA_A5X_READING_NORMAL_RATE, normal);
        if (gas != null) intent.putExtra(A5xBroadcasts.EXTRA_A5X_READING_GAS_RATE, gas);
        if (alarm != null) intent.putExtra(A5xBroadcasts.EXTRA_A5X_READING_ALARM_RATE, alarm);
        return intent;
    }

    /**
     * A missing result extra reads as false.
     */
    private boolean frequencyResult() throws InterruptedException {
        return awaitResult(A5xBroadcasts.A5X_SET_READING_FREQUENCY_RESULTS)
                .getBooleanExtra(A5xBroadcasts.EXTRA_A5X_RESULT, false);
    }

    @Test
    public void readingFrequenciesAreSetClampedOnceTheUserConfirms() throws Exception {
        startConnected();
        // The expected config below shows clamping: 5000 becomes 3600, 0 becomes 1, and 3 stays 3.
        _lbm.sendBroadcast(setFrequencies(5000, 0, 3));
        waitFor(() -> !receivedOf(IOLinkMessageType.A4X_A5X_BT_CFG_CHANGE_REQ).isEmpty());
        // One more idle delivers anything already queued, so the null check shows that the result
        // is still waiting for the user's answer.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(find(A5xBroadcasts.A5X_SET_READING_FREQUENCY_RESULTS, i -> true));
        _instrument.answerConfigChange(true);

        assertTrue(frequencyResult());
        InstrumentConfig set = _instrument.configSet();
        assertEquals(3600, set.getPeriodicReadingFreqNoGas());
        assertEquals(1, set.getPeriodicReadingFreqGas());
        assertEquals(3, set.getPeriodicReadingFreqAlarm());
        // No link loss timeout is expected in the config that was set.
        assertFalse(set.hasLinkLossTimeout());
    }

    @Test
    public void readingFrequenciesFailWhenTheUserDeclines() throws Exception {
        startConnected();
        // Only the alarm rate is given, which is enough to send a change request.
        _lbm.sendBroadcast(setFrequencies(null, null, 9));
        waitFor(() -> !receivedOf(IOLinkMessageType.A4X_A5X_BT_CFG_CHANGE_REQ).isEmpty());
        _instrument.answerConfigChange(false);
        assertFalse(frequencyResult());
        // A declined change is expected to leave no config set on the instrument.
        assertNull(_instrument.configSet());
    }

    @Test
    public void readingFrequenciesFailWhenUnanswered() throws Exception {
        startConnected();
        _instrument.setSilent(true);
        _lbm.sendBroadcast(setFrequencies(60, null, null));
        assertFalse(frequencyResult());
    }

    @Test
    public void readingFrequenciesWithoutValuesFailAtOnce() throws Exception {
        startConnected();
        // With no rates the result is expected to fail at once, and no change request is sent.
        _lbm.sendBroadcast(setFrequencies(null, null, null));
        assertFalse(frequencyResult());
        assertTrue(receivedOf(IOLinkMessageType.A4X_A5X_BT_CFG_CHANGE_REQ).isEmpty());
    }

    //endregion

    //region events

    @Test
    public void instrumentEventIsSentAcknowledgedAndAnExternalChangeRefetchesTheConfig() throws Exception {
        // The instrument returns the sequence byte of the posted event, and the ack is checked by
        // that byte.
        startConnected();
        // 5Star date 17 Jan 2084 (0x88D9), 240 steps of 15 s: 01:00
        byte sequence = _instrument.postInstrumentEvent(InstrumentEvent.newBuilder()
                .setType(InstrumentEvent.InstrumentEvent_Type.IE_TYPE_EXTERNAL_CONFIG_CHANGE)
                .setTimeOfEvent(ByteString.copyFrom(new byte[] {(byte) 0x88, (byte) 0xD9, 0, (byte) 240})).build());

        A5xInstrumentEvent event = awaitResult(A5xBroadcasts.A5X_INST_EVENT)
                .getParcelableExtra(A5xBroadcasts.EXTRA_A5X_INST_EVENT);
        assertEquals(InstrumentEvent.InstrumentEvent_Type.IE_TYPE_EXTERNAL_CONFIG_CHANGE, event.getType());
        assertEquals(2084, event.getDate().get(Calendar.YEAR));
        assertEquals(1, event.getDate().get(Calendar.HOUR_OF_DAY));
        waitFor(() -> _instrument.acknowledged(sequence));
        // An external config change is expected to make the service fetch the config again, which
        // here is its first fetch.
        awaitStatus(s -> s.getConfig() != null);
    }

    @Test
    public void sensorEventIsScaledAndAcknowledged() throws Exception {
        startConnected();
        // The config is needed first, because the sensor event at site 1 is scaled by O2's
        // resolution: 195 becomes 19.5.
        awaitConfig();
        byte sequence = _instrument.postSensorEvent(SensorEvent.newBuilder().setSite(1).setValue(195).build());

        A5xSensorEvent event = awaitResult(A5xBroadcasts.A5X_SENSOR_EVENT)
                .getParcelableExtra(A5xBroadcasts.EXTRA_A5X_SENSOR_EVENT);
        assertEquals(19.5, event.getValue(), 1e-9);
        // The event has no time of event set, so its date is expected to fall in the epoch year.
        assertEquals(1970, event.getDate().get(Calendar.YEAR));
        waitFor(() -> _instrument.acknowledged(sequence));
    }

    //endregion

    //region lifecycle

    @Test
    public void disconnectingTheLastDeviceStopsTheService() throws Exception {
        startConnected();
        _lbm.sendBroadcast(A5xService.createDisconnectIntent(DEVICE));

        assertEquals(DEVICE, await(A5xService.A5X_SERVICE_DEVICE_REMOVED, i -> true)
                .getParcelableExtra(A5xBroadcasts.EXTRA_A5X_DEVICE));
        assertEquals(0, await(A5xBroadcasts.A5X_INSTRUMENT_LIST, i -> true)
                .getParcelableArrayExtra(A5xBroadcasts.EXTRA_INSTRUMENT_LIST).length);
        // Exactly one purposeful disconnect request is expected before the device is removed.
        assertEquals(1, receivedOf(IOLinkMessageType.A4X_A5X_BT_PURPOSEFUL_DISCONNECT).size());
        // With no device left, the service is expected to stop itself.
        waitFor(() -> shadowOf(_service.get()).isStoppedBySelf());
    }

    @Test
    public void stopIntentShutsEveryThreadDownAndStopsTheService() throws Exception {
        startConnected();
        _lbm.sendBroadcast(A5xService.createStopServiceIntent());
        // A shutting-down, unconnected status is expected first, then the device removal, then the
        // self-stop.
        awaitStatus(s -> s.isShuttingDown() && !s.isConnected());
        await(A5xService.A5X_SERVICE_DEVICE_REMOVED, i -> true);
        waitFor(() -> shadowOf(_service.get()).isStoppedBySelf());
    }

    @Test
    public void disposeWhileConnectingClosesTheLink() throws Exception {
        _instrument.holdConnections();
        // This instrument is created directly through the factory, without the service, so dispose
        // can be called while it is still connecting.
        IA5xInstrument instrument = A5xFactory.CreateNonThreadedA5x(DEVICE);
        instrument.connect(_context);
        waitFor(() -> instrument.isConnecting());
        instrument.dispose();
        _instrument.releaseConnections();
        // After the held connection is released, the disposed instrument is expected to leave
        // connecting without becoming connected.
        waitFor(() -> !instrument.isConnecting());
        assertFalse(instrument.isConnected());
    }

    @Test
    public void stopIntentWithNoDeviceStopsAtOnce() throws Exception {
        start(A5xService.createServiceIntent(_context, null));
        _lbm.sendBroadcast(A5xService.createStopServiceIntent());
        // A single idle is enough here, because with no device there is nothing to shut down
        // before stopSelf.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(_service.get()).isStoppedBySelf());
    }

    @Test
    public void foregroundShowsTheProvidersNotificationAndTellsTheMonitor() throws Exception {
        // The events list is static and shared by every test, so it is cleared before this test
        // relies on its order.
        Monitor.events.clear();
        start(A5xService.createServiceIntent(_context, DEVICE, new MonitorFactory()));
        awaitStatus(s -> s.isConnected());
        A5xService service = _service.get();

        _lbm.sendBroadcast(A5xService.createRunInForegroundIntent(new NotificationProvider()));
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The title shows the count of statuses passed to the provider: one device gives "1 new".
        assertEquals("1 new", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("background", Monitor.events.get(0));

        _lbm.sendBroadcast(new Intent(A5xBroadcasts.A5X_REQUEST_CURRENT_STATUS));
        shadowOf(Looper.getMainLooper()).idle();
        // The request for the current status is expected to repost the notification under
        // NOTIFICATION_ID, this time built by createUpdateNotification.
        Notification updated = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(A5xService.NOTIFICATION_ID);
        assertEquals("1 updated", updated.extras.getString(Notification.EXTRA_TITLE));

        _lbm.sendBroadcast(A5xService.createReturnFromForegroundIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The foreground notification is expected to be dropped, and the monitor to hear it as
        // active again.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("active", Monitor.events.get(1));

        _lbm.sendBroadcast(A5xService.createStopServiceIntent());
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        _service.destroy();
        // The monitor is told it is destroyed only after destroy() runs, not when the service
        // stops itself.
        assertEquals("destroyed", Monitor.events.get(2));
    }

    @Test
    public void failedConnectionIsRetriedEveryTwoSeconds() throws Exception {
        _instrument.refuseConnections();
        start(A5xService.createServiceIntent(_context, DEVICE));
        // This status shows the refused attempt has ended.
        awaitStatus(s -> !s.isConnecting() && !s.isConnected());
        // The sleep and idle let any late broadcasts from the first attempt arrive before the
        // count is taken, so only the retry adds to it.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        int before = _received.size();

        // Advancing the shadow clock by 2000 ms is expected to trigger the retry. That shows up as
        // at least two more recorded intents.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        waitFor(() -> _received.size() >= before + 2);
    }

    @Test
    public void droppedLinkIsRetriedThroughTheGivenReconnectHandler() throws Exception {
        ReconnectFactory.calls.clear();
        // The monitor factory is passed as null, so only a reconnect factory is handed in.
        start(A5xService.createServiceIntent(_context, DEVICE, null, new ReconnectFactory()));
        awaitStatus(s -> s.isConnected());
        _instrument.dropLink();

        // the link is gone with the dropped socket, so the immediate new attempt fails
        waitFor(() -> ReconnectFactory.calls.contains("failed 1"));
        // The expected order is: the first attempt, its success, and then the attempt after the
        // drop.
        assertEquals("attempting", ReconnectFactory.calls.get(0));
        assertEquals("succeeded", ReconnectFactory.calls.get(1));
        assertEquals("attempting", ReconnectFactory.calls.get(2));
    }

    //endregion

    //region What an app hands in

    static class Monitor implements IMonitor {
        /**
         * The service creates Monitor instances itself through MonitorFactory, so their calls are
         * kept in a static list the test can read.
         */
        static final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onRunningActive() {
            events.add("active");
        }

        @Override
        public void onMoveToBackground() {
            events.add("background");
        }

        @Override
        public void destroy() {
            events.add("destroyed");
        }
    }

    /**
     * Every factory handed to the service through an intent must be Parcelable. These factories
     * carry no state, so nothing is written.
     */
    abstract static class HandedIn implements android.os.Parcelable {
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }

    static class MonitorFactory extends HandedIn implements IMonitorFactory {
        @Override
        public IMonitor createMonitor(Context context) {
            return new Monitor();
        }
    }

    static class NotificationProvider extends HandedIn implements INotificationProvider {
        @Override
        public Notification createNewNotification(Context context, NotificationCompat.Builder builder, A5xCurrentStatus[] statuses) {
            // The title counts the statuses passed in. The first notification also gets a small
            // icon.
            return builder.setContentTitle(statuses.length + " new").setSmallIcon(android.R.drawable.stat_notify_sync).build();
        }

        @Override
        public Notification createUpdateNotification(Context context, NotificationCompat.Builder builder, A5xCurrentStatus[] statuses) {
            return builder.setContentTitle(statuses.length + " updated").build();
        }
    }

    static class ReconnectFactory extends HandedIn implements IReconnectFactory {
        /**
         * The reconnect callbacks are kept in call order, with the failure count added to each
         * failure entry.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();

        @Override
        public IReconnectHandler createHandler(Context context) {
            return new IReconnectHandler() {
                @Override
                public void onAttemptingConnection(IConnectable connectable) {
                    calls.add("attempting");
                }

                @Override
                public void onConnectionSucceeded(IConnectable connectable) {
                    calls.add("succeeded");
                }

                @Override
                public void onConnectionFailed(IConnectable connectable, int failures) {
                    calls.add("failed " + failures);
                }

                // cancelReconnects records nothing, so calls shows only attempts, successes and
                // failures.
                @Override
                public void cancelReconnects(IConnectable connectable) {
                }
            };
        }
    }

    //endregion
}
