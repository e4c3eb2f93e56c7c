/*
 * Keeps one device thread per device, using IDevice equals to spot duplicates, and reports the
 * current device list over local broadcasts. Devices come in through addDevice, either called
 * directly by the service or through the A5X_RUNNER_ADD_DEVICE broadcast. A thread leaves the list
 * only when its THREAD_CLOSED broadcast arrives, which also triggers a device-removed broadcast
 * and a new device list. onCreate must run before any add, because the broadcast manager is looked
 * up there. onDestroy undoes the registration and releases the monitor.
 */
package com.miverex.a5x.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.miverex.interop.networking.devicehandling.IDevice;
import com.miverex.interop.networking.util.LogWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// Manages the device threads and handles the local broadcasts that drive them,
// independently of the Android service.
public class A5xServiceRunner {
	private static final String TAG = A5xServiceRunner.class.getName();

	// adds a new a5x through intent
	public static final String A5X_RUNNER_ADD_DEVICE = "com.miverex.a5x.runner.addDevice";

	public static Intent createAddDeviceIntent(final IDevice device) {
		Intent outgoing = AndroidHelpers.createIntent(A5X_RUNNER_ADD_DEVICE);
		outgoing.putExtra(A5xService.DEVICE_EXTRA, device);
		return outgoing;
	}

	public static Intent createAddDeviceIntent(final IDevice device,
			final IMonitorFactory monitorFactory) {
		Intent outgoing = AndroidHelpers.createIntent(A5X_RUNNER_ADD_DEVICE);
		outgoing.putExtra(A5xService.DEVICE_EXTRA, device);
		outgoing.putExtra(A5xService.MONITOR_FACTORY, monitorFactory);
		return outgoing;
	}

	public static Intent createAddDeviceIntent(final IDevice device,
			final IMonitorFactory monitorFactory,
			final IReconnectFactory reconnectFactory) {
		Intent outgoing = AndroidHelpers.createIntent(A5X_RUNNER_ADD_DEVICE);
		outgoing.putExtra(A5xService.DEVICE_EXTRA, device);
		outgoing.putExtra(A5xService.MONITOR_FACTORY, monitorFactory);
		outgoing.putExtra(A5xService.RECONNECT_FACTORY, reconnectFactory);
		return outgoing;
	}

	/**
	 * Counts every thread still in the list, including threads already told to shut down whose
	 * THREAD_CLOSED broadcast has not yet been handled.
	 */
	public int getA5xCount() {
		return _threads.size();
	}

	/**
	 * Builds a new map on every call. Because it is a HashMap, the order of its values need not
	 * match the thread list.
	 */
	public Map<IDevice, A5xCurrentStatus> getStatuses() {
		HashMap<IDevice, A5xCurrentStatus> statuses = new HashMap<IDevice, A5xCurrentStatus>();
		for (A5xThread thread : _threads) {
			statuses.put(thread.getDevice(), thread._currentStatus);
		}

		return statuses;
	}

	/**
	 * Entries are added only by addDevice and removed only when a THREAD_CLOSED broadcast names
	 * their device.
	 */
	private final ArrayList<A5xThread> _threads = ThreadList.create();
	private IMonitor _monitor;
	/**
	 * Set by shutdown and never cleared, so later background transitions are ignored for the rest
	 * of this runner's life.
	 */
	private boolean _shuttingDown;
	private boolean _inBackground;
	private boolean _isRegistered;

	// marks the runner as running in the background and tells the monitor
	public void moveToBackground() {
		// The service calls this directly, and this runner's receiver also gets the same
		// broadcast, so one request can arrive twice. The flag turns the second call into a no-op
		// and keeps the monitor from being told twice.
		if (!_shuttingDown && !_inBackground) {
			LogWrapper.i(TAG, "Putting in background");
			_inBackground = true;
			if (_monitor != null) {
				_monitor.onMoveToBackground();
			}
		}
	}

	// returns from the background and tells the monitor it is running actively
	public void removeFromBackground() {
		if (!_shuttingDown && _inBackground) {
			LogWrapper.i(TAG, "Removing from background");
			_inBackground = false;
			if (_monitor != null) {
				_monitor.onRunningActive();
			}
		}
	}

	// shuts all device threads down
	public void shutdown() {
		LogWrapper.i(TAG, "Shutting down runner");
		_shuttingDown = true;
		if (_threads.size() > 0) {
			for (A5xThread thread : _threads) {
				thread.shutDown();
			}
		}
		// the service stops itself once the last closed thread has been removed
	}

	/**
	 * The thread list is left as it is; only the monitor and the broadcast registration are
	 * released.
	 */
	public synchronized void onDestroy() {
		if (_monitor != null) {
			_monitor.destroy();
			_monitor = null;
		}
		if (_isRegistered) {
			_lbm.unregisterReceiver(_lbmReceiver);
			_isRegistered = false;
		}
	}

	public void addDevice(final IDevice device) {
		addDevice(device, null, null);
	}

	/**
	 * The monitor is built once, from the first non-null factory, even when the device is null. If
	 * device A comes with factory F1 and device B with F2, the monitor comes from F1 and F2 is
	 * ignored.
	 */
	synchronized public void addDevice(final IDevice newDevice,
			final IMonitorFactory monitorFactory,
			final IReconnectFactory reconnectFactory) {
		if (newDevice == null) {
			LogWrapper.i(TAG, "No device");
		} else {
			LogWrapper.i(TAG, "Starting thread for new device");
			A5xThread check = findThread(newDevice);
			IReconnectHandler reconnectHandler = null;
			if (reconnectFactory != null) {
				reconnectHandler = reconnectFactory.createHandler(_context);
			}
			// A device equal to one already in the list gets no second thread and causes no list
			// broadcast.
			if (check == null) {
				_threads.add(A5xThread.createThread(newDevice, _context,
						reconnectHandler));
				sendInstrumentList();
			}
		}
		if (monitorFactory != null && _monitor == null) {
			_monitor = monitorFactory.createMonitor(_context);
		}
	}

	public void disconnectDevice(final IDevice disconnect) {
		A5xThread thread = findThread(disconnect);
		if (thread != null) {
			thread.shutDown();
		}
	}

	// will find a recorded thread whose A5x represents the same one as device
	// (based on equals from IDevice)
	synchronized private A5xThread findThread(final IDevice device) {
		for (A5xThread thread : _threads) {
			if (thread.getDevice().equals(device))
				return thread;
		}
		return null;
	}

	/**
	 * The array follows list order and is empty when there are no threads. It needs _lbm, so
	 * onCreate must have run first.
	 */
	synchronized private void sendInstrumentList() {
		IDevice[] list = new IDevice[_threads.size()];
		for (int i = 0; i < _threads.size(); i++)
			list[i] = _threads.get(i).getDevice();
		Intent outgoing = AndroidHelpers.createIntent(A5xBroadcasts.A5X_INSTRUMENT_LIST);
		outgoing.putExtra(A5xBroadcasts.EXTRA_INSTRUMENT_LIST, list);
		_lbm.sendBroadcast(outgoing);
	}

	private final BroadcastReceiver _lbmReceiver = new BroadcastReceiver() {
		// This lock belongs to the receiver object, not the runner. The runner's synchronized
		// methods called from here take the runner's own lock.
		public synchronized void onReceive(Context context, Intent intent) {
			LogWrapper.i(TAG, "Got intent: " + intent.getAction());

			switch (intent.getAction()) {
			case A5xBroadcasts.A5X_REQUEST_INSTRUMENT_LIST:
				sendInstrumentList();
				break;
			case A5X_RUNNER_ADD_DEVICE:
				IDevice device = intent
						.getParcelableExtra(A5xService.DEVICE_EXTRA);
				IMonitorFactory monitorFactory = intent
						.getParcelableExtra(A5xService.MONITOR_FACTORY);
				IReconnectFactory reconnectFactory = intent
						.getParcelableExtra(A5xService.RECONNECT_FACTORY);

				addDevice(device, monitorFactory, reconnectFactory);
				break;
			case A5xService.A5X_SERVICE_STOP:
				shutdown();
				break;
			case A5xService.A5X_SERVICE_MOVING_TO_BACKGROUND:
				moveToBackground();
				break;
			case A5xService.A5X_SERVICE_RETURNING_FROM_BACKGROUND:
				removeFromBackground();
				break;
			case A5xService.A5X_SERVICE_DISCONNECT_DEVICE:
				// A disconnect request with no device extra is ignored.
				if (intent.hasExtra(A5xService.DEVICE_EXTRA)) {
					IDevice disconnect = intent
							.getParcelableExtra(A5xService.DEVICE_EXTRA);
					disconnectDevice(disconnect);
				}
				break;
			case A5xThreadBase.THREAD_CLOSED:
				IDevice deadDevice = intent
						.getParcelableExtra(A5xBroadcasts.EXTRA_A5X_DEVICE);
				A5xThread finishedThread = findThread(deadDevice);
				// If a second THREAD_CLOSED arrives for a device already removed, nothing matches,
				// so DEVICE_REMOVED is not sent again.
				if (finishedThread != null) {
					LogWrapper.i(TAG, "Removing closed thread");
					_threads.remove(finishedThread);

					// The thread is removed before this broadcast, so the service, which counts
					// threads when it receives it, sees the lower count. Going from 1 to 0 lets
					// the service stop.
					Intent outgoing = AndroidHelpers
							.createIntent(A5xService.A5X_SERVICE_DEVICE_REMOVED);
					outgoing.putExtra(A5xBroadcasts.EXTRA_A5X_DEVICE, deadDevice);
					_lbm.sendBroadcast(outgoing);

					sendInstrumentList();
				}
				break;
			}
		}
	};
	private LocalBroadcastManager _lbm;
	private final Context _context;

	public void onCreate() {
		// A service's context is attached only after its constructor has run, so the manager is
		// looked up here rather than in the constructor.
		_lbm = LocalBroadcastManager.getInstance(_context);
		// Keeps a repeated onCreate from registering the receiver twice. onDestroy clears the
		// flag, so a later onCreate can register again.
		if (!_isRegistered) {
			IntentFilter intentFilter = AndroidHelpers.createIntentFilter();
			intentFilter.addAction(A5xThreadBase.THREAD_CLOSED);
			intentFilter.addAction(A5X_RUNNER_ADD_DEVICE);
			intentFilter.addAction(A5xService.A5X_SERVICE_STOP);
			intentFilter.addAction(A5xService.A5X_SERVICE_MOVING_TO_BACKGROUND);
			intentFilter.addAction(A5xService.A5X_SERVICE_RETURNING_FROM_BACKGROUND);
			intentFilter.addAction(A5xService.A5X_SERVICE_DISCONNECT_DEVICE);
			intentFilter.addAction(A5xBroadcasts.A5X_REQUEST_INSTRUMENT_LIST);
			_lbm.registerReceiver(_lbmReceiver, intentFilter);
			_isRegistered = true;
		}
	}

	/**
	 * Only stores the context. onCreate must be called before adding devices or sending
	 * broadcasts, since _lbm stays null until then.
	 */
	public A5xServiceRunner(final Context context) {
		_context = context;
	}
}
