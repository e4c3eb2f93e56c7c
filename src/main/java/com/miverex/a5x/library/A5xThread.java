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
		intentFilter.addAction("com.miverex.altair.request.setFrequencies");
	}

	@Override
	protected boolean handleReceive(final Intent intent) {
		// Frequency requests are handled only when the base class accepts the intent. The result
		// of the base class is passed on unchanged.
		boolean result = super.handleReceive(intent);
		if (result) {
			switch (intent.getAction()) {
			case "com.miverex.altair.request.setFrequencies":
				Integer normal = null;
				Integer gas = null;
				Integer alarm = null;

				if (intent.hasExtra("com.miverex.altair.setFrequencies.normal")) {
					// The defaults are never used because each value is read only when its extra
					// is present. Missing values stay null and are passed to the instrument as
					// null.
					normal = intent.getIntExtra("com.miverex.altair.setFrequencies.normal",
							900);
				}
				if (intent.hasExtra("com.miverex.altair.setFrequencies.gas")) {
					gas = intent.getIntExtra("com.miverex.altair.setFrequencies.gas",
							30);
				}
				if (intent.hasExtra("com.miverex.altair.setFrequencies.alarm")) {
					alarm = intent.getIntExtra("com.miverex.altair.setFrequencies.alarm",
							1);
				}

				// A request with none of the three extras is answered right away with a failure
				// result instead of reaching the instrument.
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
		// Success and failure share one action and differ only in the boolean result extra.
		Intent outgoing = createIntent("com.miverex.altair.setFrequencies.results");
		outgoing.putExtra("com.miverex.altair.extra.result", true);
		sendBroadcast(outgoing);
	}

	@Override
	public void a5xReadingFrequencyFailed() {
		LogWrapper.i(TAG, "Reading frequency set failed");
		Intent outgoing = createIntent("com.miverex.altair.setFrequencies.results");
		outgoing.putExtra("com.miverex.altair.extra.result", false);
		sendBroadcast(outgoing);
	}
}
