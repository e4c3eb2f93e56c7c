/*
 * Runs one A5x instrument connection on its own HandlerThread and links it to the app through
 * local broadcasts. The constructor starts the thread, then on that thread registers the broadcast
 * receiver, builds the instrument and connects. Incoming request intents become instrument calls,
 * and instrument callbacks become status, result and event broadcasts, each tagged with this
 * device. _currentStatus is the shared state, re-sent after every change, and
 * _waitingForDisconnect steers the callbacks toward cleanup rather than another connect. Shutdown
 * goes through shutDown, so cleanup, which unregisters, disposes and quits the looper, runs only
 * once the link is down.
 */
package com.miverex.a5x.library;

import MSA.A4X_A5X_Wireless.A4XA5XWireless;
import MSA.IOLink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;

import com.miverex.interop.networking.devicehandling.IBtDevice;
import com.miverex.interop.networking.devicehandling.IDevice;
import com.miverex.interop.networking.util.LogWrapper;

abstract class A5xThreadBase extends HandlerThread implements IA5xListener, IConnectable {
    private static final String TAG = A5xThreadBase.class.getName();
    /**
     * Action that cleanup broadcasts, with the device extra, once the instrument is disposed.
     */
    static final String THREAD_CLOSED = "com.miverex.altair.thread.closed";

    //region Fields

    private final IDevice _device;
    /**
     * Schedules retries after failed connects; the constructor builds a default one when none is
     * given.
     */
    private final IReconnectHandler _reconnectHandler;
    private final LocalBroadcastManager _broadcastManager;
    private final Context _context;
    /**
     * Sent whole as the status extra after each change; this class writes its fields directly.
     */
    final A5xCurrentStatus _currentStatus = new A5xCurrentStatus();
    /**
     * Count of consecutive failed connects, reset to zero on success; passed to the reconnect
     * handler, which uses it to pick the delay.
     */
    private int _failures;
    /**
     * Set by shutDown; while true, connect, failure and disconnect callbacks lead to cleanup
     * instead of another attempt.
     */
    private boolean _waitingForDisconnect;
    /**
     * Marks that configuration must be fetched; set on connect or when a status update is not
     * accepted, and cleared when configuration arrives.
     */
    private boolean _shouldFetchConfig;
    /**
     * Assigned on this thread in the constructor's posted setup, so it stays null until that
     * runnable has run.
     */
    protected IA5xInstrument _instrument;
    //endregion

    //region Properties
    @Override
    public IDevice getDevice() { return _device; }

    boolean isConnected() { return _currentStatus.isConnected(); }

    boolean isConnecting() { return _currentStatus.isConnecting(); }

    protected boolean isWaitingForDisconnect() { return _waitingForDisconnect; }

    //endregion

    //region Lifecycle

    private final BroadcastReceiver _receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogWrapper.i(TAG, "Got intent: " + intent.getAction());
            handleReceive(intent);
        }
    };

    /**
     * Returns true only when the intent names this device, so an overriding subclass can call this
     * and then handle its own extra actions only for intents addressed to it.
     * LocalBroadcastManager delivers on the main thread rather than on this HandlerThread, which
     * is why the config request below takes the lock.
     */
    protected boolean handleReceive(Intent intent) {
        // Matching compares the parcelable device extra with this thread's device using equals.
        boolean isForMe = intent.hasExtra(A5xBroadcasts.EXTRA_A5X_DEVICE) &&
                _device.equals(intent.getParcelableExtra(A5xBroadcasts.EXTRA_A5X_DEVICE));

        // Status requests without a device extra are answered by every thread
        if(intent.getAction().equals(A5xBroadcasts.A5X_REQUEST_CURRENT_STATUS) &&
                (isForMe || !intent.hasExtra(A5xBroadcasts.EXTRA_A5X_DEVICE))) {
            sendStatus();
        }

        // Nothing further is for me
        if (!isForMe) {
            return false;
        }
        switch (intent.getAction()) {
            case A5xBroadcasts.REQUEST_SET_WORKER_NAME:
                _currentStatus._workerName = intent.getStringExtra(A5xBroadcasts.EXTRA_STRING);
                sendStatus();
                break;
            case A5xBroadcasts.A5X_REQUEST_PING:
                _instrument.ping();
                break;
            case A5xBroadcasts.A5X_REQUEST_PAIRING_INDICATION:
                _instrument.pairingIndicator();
                break;
            case A5xBroadcasts.A5X_REQUEST_EVACUATE:
                // Without the enabled extra no command is sent; failure is reported under the
                // evacuate command type, so listeners still get a result.
                if (intent.hasExtra(A5xBroadcasts.EXTRA_A5X_ENABLED)) {
                    _instrument.evacuate(intent.getBooleanExtra(A5xBroadcasts.EXTRA_A5X_ENABLED, false));
                } else {
                    a5xCommandFailed(IOLink.IOLinkMessageType.A4X_A5X_BT_EVACUATE);
                }
                break;
            case A5xBroadcasts.A5X_REQUEST_GET_CONFIG:
                synchronized (this) {
                    // A non-null _getConfig means a fetch is already running, so repeated requests
                    // start at most one.
                    if(_getConfig == null) {
                        _getConfig = _instrument.getConfiguration();
                    }
                }
                break;

        }
        return true;
    }

    /**
     * Intents, handlers and filters are created through these overridable methods so that
     * subclasses can supply their own.
     */
    protected Intent createIntent(String action) {
        return new Intent(action);
    }

    protected Handler createHandler() {
        return new Handler(getLooper());
    }

    protected IntentFilter createIntentFilter() {
        return new IntentFilter();
    }

    /**
     * Every outgoing broadcast gets the device extra, which is how receivers, including other
     * threads' handleReceive, tell instruments apart.
     */
    protected void sendBroadcast(Intent intent) {
        intent.putExtra(A5xBroadcasts.EXTRA_A5X_DEVICE, _device);
        _broadcastManager.sendBroadcast(intent);
    }

    private void sendStatus() {
        Intent intent = createIntent(A5xBroadcasts.A5X_CURRENT_STATUS);
        intent.putExtra(A5xBroadcasts.EXTRA_A5X_STATUS, _currentStatus);
        sendBroadcast(intent);
    }

    /**
     * The actions here must match the cases in handleReceive; a subclass adding actions should
     * call this first and then add its own.
     */
    protected void registerFilters(IntentFilter filter) {
        filter.addAction(A5xBroadcasts.A5X_REQUEST_CURRENT_STATUS);
        filter.addAction(A5xBroadcasts.A5X_REQUEST_PING);
        filter.addAction(A5xBroadcasts.A5X_REQUEST_PAIRING_INDICATION);
        filter.addAction(A5xBroadcasts.A5X_REQUEST_EVACUATE);
        filter.addAction(A5xBroadcasts.A5X_REQUEST_GET_CONFIG);
        filter.addAction(A5xBroadcasts.REQUEST_SET_WORKER_NAME);
    }
    //endregion

    //region Constructor

    protected A5xThreadBase(IDevice device, Context context) {
        this(device, context, null);
    }

    protected A5xThreadBase(IDevice device, Context context, IReconnectHandler reconnectHandler) {
        super("A5xDeviceThread");
        _device = device;
        _broadcastManager = LocalBroadcastManager.getInstance(context);
        _context = context;
        // start must come before any createHandler call, because HandlerThread.getLooper blocks
        // until the thread has prepared its looper and returns null if the thread was never
        // started.
        start();
        if (reconnectHandler == null) {
            reconnectHandler = new IReconnectHandler() {
                // Created when the anonymous handler is built, which is after start, so its posts
                // run on this thread.
                final Handler reconnectHandler = createHandler();
                @Override
                public void onAttemptingConnection(final IConnectable connectable) {
                }

                @Override
                public void onConnectionFailed(final IConnectable connectable, final int connectionAttemptCount) {
                    // The delay grows after many failures: attempts 1 to 30 wait 2000 ms, and
                    // attempt 31 onward waits 10000 ms.
                    int timeout = 2000;
                    if(connectionAttemptCount > 30) {
                        timeout = 10000;
                    }
                    reconnectHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LogWrapper.i(TAG, "Attempt " + connectionAttemptCount + " to reconnect");
                            connectable.connect();
                        }
                    }, timeout);
                }

                @Override
                public void onConnectionSucceeded(IConnectable connectable) {
                }

                @Override
                public void cancelReconnects(IConnectable connectable) {
                    // Drops every pending reconnect posted on this handler, since a null token
                    // matches all of them.
                    reconnectHandler.removeCallbacksAndMessages(null);
                }
            };
        }
        _reconnectHandler = reconnectHandler;
        Handler handler = createHandler();
        // Setup runs on this thread, so the receiver, the instrument and the first connect are all
        // created there rather than on the constructor's caller.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // set up filters
                IntentFilter filter = createIntentFilter();
                registerFilters(filter);
                _broadcastManager.registerReceiver(_receiver, filter);
                // create instrument
                _instrument = A5xFactory.CreateNonThreadedA5x(_device);
                _instrument.setA5xListener(A5xThreadBase.this);
                // A device that is not a Bluetooth device gets "Unknown" for both name and
                // address.
                _currentStatus._name = _device instanceof IBtDevice ? ((IBtDevice) _device).getName() : "Unknown";
                _currentStatus._address = _device instanceof IBtDevice ? ((IBtDevice) _device).getAddress() : "Unknown";

                // connect instrument
                LogWrapper.i(TAG, "Connecting");
                connectToInstrument();
            }
        });
    }
    //endregion

    //region Control and Quit

    private synchronized void cleanup() {
        LogWrapper.i(TAG, "Cleaning up");
        // The receiver is removed and the listener cleared before dispose, so no request or
        // callback reaches a disposed instrument.
        _broadcastManager.unregisterReceiver(_receiver);
        _instrument.clearListener();
        _instrument.dispose();
        sendBroadcast(createIntent(THREAD_CLOSED));
        Handler handler = createHandler();
        // Quitting waits 2000 ms, so the closed broadcast and any messages already queued on this
        // looper can still run first.
        handler.postDelayed(new Runnable() {
            public void run() {
                getLooper().quit();
            }
        }, 2000);
    }

    /**
     * Three paths, each ending in cleanup. A connected link disconnects, and a5xDisconnected
     * cleans up. A pending attempt is cancelled, and cleanup follows from a5xConnectFailed, or
     * from a5xConnected disconnecting again. Otherwise cleanup runs now.
     */
    void shutDown() {
        LogWrapper.i(TAG, "Shut Down");

        // connectToInstrument checks this flag, so scheduled reconnects that still fire do
        // nothing.
        _currentStatus._shuttingDown = true;
        // Disconnect from instrument
        if (_instrument.isConnected()) {
            LogWrapper.i(TAG, "Waiting For Disconnect");
            _waitingForDisconnect = true;
            _instrument.disconnect();
        } else if (_instrument.isConnecting()) {
            // Abort the pending connection attempt and stop further reconnects
            LogWrapper.i(TAG, "Aborting connection");
            _waitingForDisconnect = true;
            _reconnectHandler.cancelReconnects(this);
            _instrument.disconnect();
        } else {
            _reconnectHandler.cancelReconnects(this);
            LogWrapper.i(TAG, "Not connected, straight to clean up");
            cleanup();
        }
    }

    @Override
    public void connect() {
        connectToInstrument();
    }

    /**
     * Status is set and broadcast as connecting before the connect call, so listeners see the
     * attempt even if it fails at once.
     */
    private void connectToInstrument() {
        if (_currentStatus._shuttingDown) {
            return;
        }
        _currentStatus._connected = false;
        _currentStatus._connecting = true;
        sendStatus();
        _reconnectHandler.onAttemptingConnection(this);
        _instrument.connect(_context);
    }

    //endregion

    //region Listener Interface

    @Override
    public synchronized void a5xConnected() {
        LogWrapper.i(TAG, "Connected");
        _currentStatus._connected = true;
        _currentStatus._connecting = false;
        sendStatus();
        _reconnectHandler.onConnectionSucceeded(this);
        // Resetting the count puts the next run of failures back on the short retry delay.
        _failures = 0;
        _reconnectHandler.cancelReconnects(this);
        // Shutdown began while connecting; disconnecting now leads through a5xDisconnected to
        // cleanup.
        if(_waitingForDisconnect) {
            _instrument.disconnect();
        } else {
            // set up fetching of configuration on connect
            _shouldFetchConfig = true;
        }
    }

    @Override
    public void a5xConnectFailed() {
        LogWrapper.i(TAG, "Connection Failed");
        // Unless shutting down, the reconnect handler schedules another attempt
        _currentStatus._connected = false;
        _currentStatus._connecting = false;
        sendStatus();
        // Incremented before being passed on, so the first failure reports 1.
        _failures++;
        if(_waitingForDisconnect) {
            cleanup();
        } else {
            _reconnectHandler.onConnectionFailed(this, _failures);
        }
    }

    @Override
    public void a5xDisconnected(boolean purposeful) {
        LogWrapper.i(TAG, "Disconnected");
        // Records whether the link was up when it dropped, since _connected is cleared next.
        _currentStatus._wasConnected = _currentStatus._connected;
        _currentStatus._connected = false;
        _currentStatus._connecting = false;
        sendStatus();
        if(_waitingForDisconnect) {
            cleanup();
        } else {
            LogWrapper.i(TAG, "Attempting reconnection");
            // Unlike a failed connect, a dropped link reconnects at once with no delay.
            connectToInstrument();
        }
    }

    /**
     * The configuration fetch in progress, or null when none is running; both result callbacks
     * clear it so a new fetch can start.
     */
    private IGetConfigAction _getConfig;

    @Override
    public synchronized void a5xConfigurationReceived(A4XA5XWireless.InstrumentConfig config, A4XA5XWireless.SensorConfig... sensorConfig ) {
        LogWrapper.v(TAG, "Config Received");
        // The success result is broadcast before the status update that carries the new
        // configuration.
        Intent intent = createIntent(A5xBroadcasts.A5X_CONFIGURATION_GET_RESULTS);
        intent.putExtra(A5xBroadcasts.EXTRA_A5X_RESULT, true);
        sendBroadcast(intent);
        _shouldFetchConfig = false;
        _currentStatus.setConfig(new A5xInstrumentConfig(config, sensorConfig));
        sendStatus();
        _getConfig = null;
    }

    @Override
    public synchronized void a5xConfigurationReceivedFailed() {
        _getConfig = null;
        Intent intent = createIntent(A5xBroadcasts.A5X_CONFIGURATION_GET_RESULTS);
        intent.putExtra(A5xBroadcasts.EXTRA_A5X_RESULT, false);
        sendBroadcast(intent);
        // Retries at once when there is still no configuration or a fetch is still flagged.
        if(_currentStatus.getConfig() == null || _shouldFetchConfig) {
            _getConfig = _instrument.getConfiguration();
        }
    }

    @Override
    public void a5xCommandSuccessful(IOLink.IOLinkMessageType message) {
        Intent intent = createIntent(A5xBroadcasts.A5X_COMMAND_RESULTS);
        intent.putExtra(A5xBroadcasts.EXTRA_A5X_RESULT, true);
        // The command type is sent as the message type's number, not its name.
        intent.putExtra(A5xBroadcasts.EXTRA_A5X_COMMAND_TYPE, message.getNumber());
        sendBroadcast(intent);
    }

    @Override
    public void a5xCommandFailed(IOLink.IOLinkMessageType message) {
        Intent intent = createIntent(A5xBroadcasts.A5X_COMMAND_RESULTS);
        intent.putExtra(A5xBroadcasts.EXTRA_A5X_RESULT, false);
        intent.putExtra(A5xBroadcasts.EXTRA_A5X_COMMAND_TYPE, message.getNumber());
        sendBroadcast(intent);
        LogWrapper.e(TAG, "Message " + message.name() + " failed for " + getDevice().toString());
    }

    @Override
    public void a5xInstrumentStatus(A4XA5XWireless.InstrumentStatus instStatus, A4XA5XWireless.SensorStatus... sensorStatus) {
        LogWrapper.v(TAG, "Status Received");
        // A false return from setStatus sets the flag; because of |= it stays set until
        // configuration arrives.
        _shouldFetchConfig |= !_currentStatus.setStatus(new A5xInstrumentStatus(instStatus, sensorStatus));
        sendStatus();
        // Under the same lock as the config request broadcast, so only one fetch starts.
        synchronized (this) {
            if (_getConfig == null && _shouldFetchConfig) {
                _getConfig = _instrument.getConfiguration();
            }
        }
    }

    @Override
    public void a5xInstrumentEvent(A4XA5XWireless.InstrumentEvent instEvent) {
        LogWrapper.v(TAG, "Instrument Event");
        Intent intent = createIntent(A5xBroadcasts.A5X_INST_EVENT);
        intent.putExtra(A5xBroadcasts.EXTRA_A5X_INST_EVENT, new A5xInstrumentEvent(instEvent));
        sendBroadcast(intent);
        // A remote configuration change triggers a refetch unless a fetch is already running.
        if(instEvent.getType() == A4XA5XWireless.InstrumentEvent.InstrumentEvent_Type.IE_TYPE_EXTERNAL_CONFIG_CHANGE && _getConfig == null) {
            LogWrapper.i(TAG, "Config changed remotely, refetching config");
            _getConfig = _instrument.getConfiguration();
        }
    }

    @Override
    public void a5xSensorEvent(A4XA5XWireless.SensorEvent sensorEvent) {
        LogWrapper.v(TAG, "Sensor Event");
        Intent intent = createIntent(A5xBroadcasts.A5X_SENSOR_EVENT);
        // The sensor event is built with the current configuration, meaning the last one fetched.
        intent.putExtra(A5xBroadcasts.EXTRA_A5X_SENSOR_EVENT, new A5xSensorEvent(sensorEvent, _currentStatus.getConfig()));
        sendBroadcast(intent);
    }
    //endregion
}
