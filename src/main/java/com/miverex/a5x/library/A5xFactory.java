/*
 * Builds an A5x instrument from a generic device and accepts only Bluetooth devices.
 */
package com.miverex.a5x.library;

import com.miverex.interop.networking.MsaNetworkedDevice;
import com.miverex.interop.networking.devicehandling.IBtDevice;
import com.miverex.interop.networking.devicehandling.IDevice;
import com.miverex.interop.networking.linklayer.LinkLayerParserFactory;

class A5xFactory {
	
	static IA5xInstrument CreateNonThreadedA5x(IDevice device) throws UnsupportedOperationException{
		// A Bluetooth device is wrapped in a networked device with a fresh link-layer parser; any
		// other type raises UnsupportedOperationException naming its class.
		if(device instanceof IBtDevice){
			return new A5XInstrument(new MsaNetworkedDevice(device, LinkLayerParserFactory.createParser())); 
		}else{
			throw new UnsupportedOperationException("Type: " + device.getClass() + " cannot be used to create an a5x instrument");
		}
	}
}
