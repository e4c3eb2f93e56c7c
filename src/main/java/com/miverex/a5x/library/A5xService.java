package com.miverex.a5x.library;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.miverex.interop.networking.devicehandling.IDevice;
import com.miverex.interop.networking.util.LogWrapper;

/**
 * Android service that coordinates the connections that an application makes with A5x devices.
 * Applications should not communicate with the service directly; instead the intents created by
 * the static helpers of this class are used to signal the service when there is something it needs
 * to do.
 * createServiceIntent: starts the service (if needed) and adds the given device, whose connection
 * is then maintained until it is disconnected or the service is stopped.
 * createRunInForegroundIntent: moves the service into foreground running mode; active connections
 * continue to be serviced and an ongoing notification is shown when a notification provider is set.
 * createReturnFromForegroundIntent: returns the service to its standard mode of operation and
 * removes the notification.
 * createDisconnectIntent: disconnects a single device.
 * createStopServiceIntent: shuts down all running device threads and stops the service.
 */
public final class A5xService extends Service{
    private static final String TAG = A5xService.class.getName();

    protected static final String DEVICE_EXTRA = "com.miverex.altair.service.device";
    protected static final String NOTIFICATION_PROVIDER_EXTRA = "com.miverex.altair.service.notifcationProvider";
    protected static final String MONITOR_FACTORY = "com.miverex.altair.monitor.factory";
    protected static final String RECONNECT_FACTORY = "com.miverex.altair.service.device.reconnectFactory";

    public static final String A5X_SERVICE_DEVICE_REMOVED = "com.miverex.altair.service.deviceRemoved";
    protected static final String A5X_SERVICE_STOP = "com.miverex.altair.service.stop";
    protected static final String A5X_SERVICE_DISCONNECT_DEVICE = "com.miverex.altair.service.request.deviceDisconnect";
    protected static final String A5X_SERVICE_MOVING_TO_BACKGROUND = "com.miverex.altair.service.moveToBackground";
    protected static final String A5X_SERVICE_RETURNING_FROM_BACKGROUND = "com.miverex.altair.service.moveToForeground";

    protected static final int NOTIFICATION_ID = 78951986;

    /**
     * Starts the service, or reaches the running instance, and adds the device. Sending it again
     * for a device already held starts no second thread.
     */
    public static Intent createServiceIntent(final Context context, final IDevice device)
    {
        Intent outgoing = AndroidHelpers.createIntent(context, A5xService.class);
        outgoing.putExtra(DEVICE_EXTRA, device);
        return outgoing;
    }


    /**
     * Same as createServiceIntent but additionally allows for a factory to use to build an instance of your monitor.
     *
     * @param context The context of the life cycle
     * @param device The bluetooth device to connect to
     * @param monitorFactory Creates the IMonitor when createMonitor is called
     * @return The intent to send to the service.
     */
    public static Intent createServiceIntent(final Context context, final IDevice device, final IMonitorFactory monitorFactory)
    {
        Intent outgoing = AndroidHelpers.createIntent(context, A5xService.class);
        outgoing.putExtra(DEVICE_EXTRA, device);
        outgoing.putExtra(MONITOR_FACTORY, monitorFactory);
        return outgoing;
    }

    /**
     * Same as createServiceIntent but allows for a IReconnectFactory to be passed to the A5xThread so that the
     * A5x is persisted in whatever manner your application needs it to be.
     *
     * @param context The context of the life cycle
     * @param device The bluetooth device to connect to
     * @param monitorFactory Creates the IMonitor when createMonitor is called
     * @param reconnectFactory Factory to use when creating the reconnect handler for persistence.
     * @return The intent to send to the service.
     */
    public static Intent createServiceIntent(final Context context, final IDevice device, final IMonitorFactory monitorFactory,
                                                      final IReconnectFactory reconnectFactory)
    {
        Intent outgoing = AndroidHelpers.createIntent(context, A5xService.class);
        outgoing.putExtra(DEVICE_EXTRA, device);
        outgoing.putExtra(MONITOR_FACTORY, monitorFactory);
        outgoing.putExtra(RECONNECT_FACTORY, reconnectFactory);
        return outgoing;
    }

    /**
     * Moves the service into the mode to maintain active connections while running in the foreground.
     * @return The intent which can be sent to the service
     */
    public static Intent createRunInForegroundIntent() { return createRunInForegroundIntent(null); }

    /**
     * Travels as a local broadcast, not a start command, so it only reaches a service that is
     * already running. Without a provider, startForeground is never called and only the runner's
     * background state changes.
     */
    public static Intent createRunInForegroundIntent(final INotificationProvider notificationProvider) {
        Intent outgoing = AndroidHelpers.createIntent(A5X_SERVICE_MOVING_TO_BACKGROUND);
        if (notificationProvider != null) {
            outgoing.putExtra(NOTIFICATION_PROVIDER_EXTRA, notificationProvider);
        }

        return outgoing;
    }

    // Takes the service out of foreground running mode
    public static Intent createReturnFromForegroundIntent() {
        return AndroidHelpers.createIntent(A5X_SERVICE_RETURNING_FROM_BACKGROUND);
    }

    // Disconnects a single device.
    public static Intent createDisconnectIntent(final IDevice device) {
        Intent outgoing = AndroidHelpers.createIntent(A5X_SERVICE_DISCONNECT_DEVICE);
        outgoing.putExtra(DEVICE_EXTRA, device);
        return outgoing;
    }

    // Shuts down all device threads and stops the a5x service.
    public static Intent createStopServiceIntent() {
        return AndroidHelpers.createIntent(A5X_SERVICE_STOP);
    }

    public A5xService() {
        _runner = new A5xServiceRunner(this);
    }

    // allows the runner to be supplied
    A5xService(A5xServiceRunner runner) {
        _runner = runner;
    }

    /**
     * Both the service and the runner register for stop and foreground actions, so each of those
     * intents drives both objects. The synchronized onReceive serializes only this receiver's
     * handling.
     */
    private BroadcastReceiver _receiver = new BroadcastReceiver() {
        public synchronized void onReceive(Context context, Intent intent) {
            LogWrapper.i(TAG, "Got intent: " + intent.getAction());
            switch(intent.getAction()) {
                case A5X_SERVICE_STOP:
                    LogWrapper.i(TAG, "Stopping Service");
                    // Set before the runner shuts its threads so later foreground or notification
                    // intents are ignored while threads close.
                    _shuttingDown = true;
                    _runner.shutdown();
                    // With no threads left nothing will ever send a device-removed broadcast, so
                    // the service stops here. Otherwise it stops once the last closed thread is
                    // removed.
                    if (_runner.getA5xCount() == 0)
                        shutdownService();
                    break;
                case A5X_SERVICE_MOVING_TO_BACKGROUND:
                    // A provider sent with a later intent replaces the earlier one even when the
                    // service is already in foreground mode.
                    if (intent.hasExtra(NOTIFICATION_PROVIDER_EXTRA))
                        _provider = intent.getParcelableExtra(NOTIFICATION_PROVIDER_EXTRA);
                    // _showingNotification is set whether or not a provider exists, so a return
                    // intent is still needed to reset foreground mode.
                    if (!_shuttingDown && !_showingNotification) {
                        LogWrapper.i(TAG, "Putting in background");
                        _showingNotification = true;
                        moveToBackground();
                    }
                    break;
                case A5X_SERVICE_RETURNING_FROM_BACKGROUND:
                    if (!_shuttingDown && _showingNotification) {
                        LogWrapper.i(TAG, "Removing from background");
                        _showingNotification = false;
                        removeFromBackground();
                    }
                    break;
                case A5X_SERVICE_DEVICE_REMOVED:
                    // Stops the service once the runner has removed its last thread, whether or
                    // not a stop was requested. This relies on the runner removing the thread
                    // before broadcasting.
                    if (_runner.getA5xCount() == 0)
                        shutdownService();
                    else if (!_shuttingDown && _showingNotification) {
                        // Rebuilds the notification with the remaining devices so a removed device
                        // no longer shows.
                        Notification notification = createNotification();
                        if (notification != null) {
                            NotificationManagerCompat notificationManager =
                                    AndroidHelpers.getNotificationCompatManager(A5xService.this);
                            notificationManager.notify(NOTIFICATION_ID, notification);
                        }
                    }
                    break;
                // Status updates only refresh an existing foreground notification. The same
                // NOTIFICATION_ID replaces it in place instead of adding a second one.
                case A5xBroadcasts.A5X_CURRENT_STATUS:
                    if (!_shuttingDown && _showingNotification) {
                        LogWrapper.i(TAG, "updating notification");
                        Notification notification = createNotification();
                        if (notification != null) {
                            NotificationManagerCompat notificationManager =
                                    AndroidHelpers.getNotificationCompatManager(A5xService.this);
                            notificationManager.notify(NOTIFICATION_ID, notification);
                        }
                    }
                    break;
            }
        }
    };
    private final A5xServiceRunner _runner;
    private INotificationProvider _provider;
    private boolean _showingNotification;
    private boolean _shuttingDown;
    private NotificationCompat.Builder _notificationBuilder;

    @Override
    public void onCreate() {
        LogWrapper.i(TAG, "onCreate");

        IntentFilter intentFilter = AndroidHelpers.createIntentFilter();
        intentFilter.addAction(A5X_SERVICE_STOP );
        intentFilter.addAction(A5X_SERVICE_MOVING_TO_BACKGROUND);
        intentFilter.addAction(A5X_SERVICE_RETURNING_FROM_BACKGROUND);
        intentFilter.addAction(A5X_SERVICE_DEVICE_REMOVED);
        intentFilter.addAction(A5xBroadcasts.A5X_CURRENT_STATUS);

        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(_receiver, intentFilter);

        // The runner registers its own receiver here. It runs after the service receiver so both
        // are listening before any start command delivers a device.
        _runner.onCreate();
    }
    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        LogWrapper.i(TAG, "onStartCommand");
        if (intent != null) {
            IDevice device = intent.getParcelableExtra(DEVICE_EXTRA);
            IMonitorFactory monitorFactory = intent.getParcelableExtra(MONITOR_FACTORY);
            IReconnectFactory reconnectFactory = intent.getParcelableExtra(RECONNECT_FACTORY);

            _runner.addDevice(device, monitorFactory, reconnectFactory);
        }

        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogWrapper.i(TAG, "onBind");
        // Binding is not supported; clients talk to the service only through intents.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogWrapper.i(TAG, "onUnbind");
        return false;
    }

    @Override
    public void onRebind(Intent intent) {
        LogWrapper.i(TAG, "onRebind");
    }

    @Override
    public void onDestroy() {
        LogWrapper.i(TAG, "On Destroy");
        // Unregistering again after shutdownService has already done so is harmless for
        // LocalBroadcastManager, which ignores receivers it does not hold.
        LocalBroadcastManager
                .getInstance(this)
                .unregisterReceiver(_receiver);
        LogWrapper.i(TAG, "Unregistered receiver from on destroy");
        _runner.onDestroy();
    }

    /**
     * The runner is told first so the monitor hears of the mode change even when no notification
     * is shown.
     */
    private void moveToBackground() {
        _runner.moveToBackground();

        LogWrapper.i(TAG, "Service moving to the foreground running mode");
        if (_provider != null) {
            startForeground(NOTIFICATION_ID, createNotification());
        }
    }

    private void removeFromBackground() {
        _runner.removeFromBackground();

        LogWrapper.i(TAG, "Service exited from foreground running mode");
        // Removes the notification as well. The builder is cleared so the next foreground mode
        // creates a new notification instead of updating the old one.
        stopForeground(true);
        _notificationBuilder = null;
    }

    /**
     * The receiver is removed before stopSelf so no intents are handled between the stop request
     * and onDestroy.
     */
    private void shutdownService() {
        LogWrapper.i(TAG, "Unregistered receiver from service stop");
        LocalBroadcastManager
                .getInstance(this)
                .unregisterReceiver(_receiver);
        LogWrapper.i(TAG, "Shutting Down");
        stopSelf();
    }

    /**
     * Returns null when no provider is set, and callers then skip notify. The first call after a
     * null builder uses createNewNotification; later calls reuse the builder through
     * createUpdateNotification.
     */
    protected Notification createNotification() {
        LogWrapper.i(TAG, "Create Notification");

        if (_provider == null)
            return null;

        // The array is sized from the thread count, which matches the map size unless two threads
        // report equal devices.
        A5xCurrentStatus[] result = _runner
                .getStatuses()
                .values()
                .toArray(new A5xCurrentStatus[_runner.getA5xCount()]);
        Notification notification = null;
        if (_notificationBuilder == null) {
            _notificationBuilder = AndroidHelpers.createNotificationBuilder(this);
            notification = _provider.createNewNotification(this, _notificationBuilder, result);
        }

        else
            notification = _provider.createUpdateNotification(this, _notificationBuilder, result);


        if (notification != null) {
            // Marks the notification as ongoing and not clearable by the user, so it stays visible
            // while the service runs in the foreground.
            notification.flags |= (Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_NO_CLEAR |
                    Notification.FLAG_ONGOING_EVENT);
        }

        return notification;
    }
}
