/*
 * Concrete A5x instrument that adds reading-frequency configuration to the shared base and reports
 * the outcome to the base's listener.
 */
package com.miverex.a5x.library;

import com.miverex.interop.networking.IMsaNetworkedDevice;
import com.miverex.interop.networking.linklayer.ILinkLayerPacket;

final class A5XInstrument extends A5xInstrumentBase{


	A5XInstrument(IMsaNetworkedDevice<ILinkLayerPacket> networkDevice) {
		super(networkDevice);
	}

	@Override
	public void setReadingFrequency(
			final Integer periodicReadingFrequency,
			final Integer periodicReadingFrequencyWithGas,
			final Integer periodicReadingFrequencyDuringAlarm) {
		// When disconnected, the call returns without sending a request and without any listener
		// callback.
		if(!isConnected())return;
		// The three rates go to the handler unchanged, and its pass or fail callback is forwarded
		// only if a listener is set at that moment.
		SetConfigHandler.SetConfig(this, null, periodicReadingFrequency, periodicReadingFrequencyWithGas, periodicReadingFrequencyDuringAlarm, new SetConfigHandler.ISetConfigListener() {
			
			@Override
			public void configurationSetPassed() {
				if(_listener!=null){
					_listener.a5xReadingFrequencySet();
				}
			}
			
			@Override
			public void configurationSetFailed() {
				if(_listener!=null){
					_listener.a5xReadingFrequencyFailed();
				}
			}
		});
	}

}
