/*
 * Extends the base device thread so it also handles requests to change the instrument's reading
 * rates. registerFilters adds that action to the base filter. handleReceive lets the base class
 * decide first and acts only when the base returns true. It passes whichever rates were supplied
 * to the instrument. The outcome is broadcast through the two result callbacks, which differ only
 * in a boolean flag.
 */
package com.miverex.a5x.library;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.miverex.interop.networking.devicehandling.IDevice;
import com.miverex.interop.networking.util.LogWrapper;

/**
 * Device thread that additionally handles requests to set the reading frequencies of the
 * instrument and broadcasts the result.
 */
class A5xThread extends A5xThreadBase {
	private static final String TAG = A5xThread.class.getName();

	static A5xThread createThread(final IDevice device, final Context context) {
		return new A5xThread(device, context);
	}

	static A5xThread createThread(final IDevice device, final Context context,
			final IReconnectHandler reconnectHandler) {
		return new A5xThread(device, context, reconnectHandler);
	}

	A5xThread(final IDevice device, final Context context) {
		super(device, context);
	}

	A5xThread(final IDevice device, final Context context,
			final IReconnectHandler reconnectHandler) {
		super(device, context, reconnectHandler);
	}

	@Override
	protected void registerFilters(final IntentFilter intentFilter) {
		super.registerFilters(intentFilter);
		intentFilter.addAction(A5xBroadcasts.A5X_REQUEST_SET_READING_FREQUENCY);
	}

	@Override
	protected boolean handleReceive(final Intent intent) {
		// When the base class returns false, the request is not handled here and false is passed
		// back to the caller.
		boolean result = super.handleReceive(intent);
		if (result) {
			switch (intent.getAction()) {
			case A5xBroadcasts.A5X_REQUEST_SET_READING_FREQUENCY:
				Integer normal = null;
				Integer gas = null;
				Integer alarm = null;

				// Each rate stays null unless its extra is present. The number given is only
				// getIntExtra's fallback and does not replace a missing rate.
				if (intent.hasExtra(A5xBroadcasts.EXTRA_A5X_READING_NORMAL_RATE)) {
					normal = intent.getIntExtra(A5xBroadcasts.EXTRA_A5X_READING_NORMAL_RATE,
							900);
				}
				if (intent.hasExtra(A5xBroadcasts.EXTRA_A5X_READING_GAS_RATE)) {
					gas = intent.getIntExtra(A5xBroadcasts.EXTRA_A5X_READING_GAS_RATE,
							30);
				}
				if (intent.hasExtra(A5xBroadcasts.EXTRA_A5X_READING_ALARM_RATE)) {
					alarm = intent.getIntExtra(A5xBroadcasts.EXTRA_A5X_READING_ALARM_RATE,
							1);
				}

				// With no rate supplied, the failure result is broadcast at once and the
				// instrument is never contacted. Given only a gas rate of 30, the instrument call
				// gets null, 30 and null.
				if (normal == null && gas == null && alarm == null) {
					a5xReadingFrequencyFailed();
				} else {
					_instrument.setReadingFrequency(normal, gas, alarm);
				}

				break;
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void a5xReadingFrequencySet() {
		LogWrapper.i(TAG, "Reading frequency set succeeded");
		// The success and failure callbacks send the same action, so listeners tell them apart by
		// EXTRA_A5X_RESULT.
		Intent outgoing = createIntent(A5xBroadcasts.A5X_SET_READING_FREQUENCY_RESULTS);
		outgoing.putExtra(A5xBroadcasts.EXTRA_A5X_RESULT, true);
		sendBroadcast(outgoing);
	}

	@Override
	public void a5xReadingFrequencyFailed() {
		LogWrapper.i(TAG, "Reading frequency set failed");
		Intent outgoing = createIntent(A5xBroadcasts.A5X_SET_READING_FREQUENCY_RESULTS);
		outgoing.putExtra(A5xBroadcasts.EXTRA_A5X_RESULT, false);
		sendBroadcast(outgoing);
	}
}
