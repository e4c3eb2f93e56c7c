package com.miverex.a5x.library;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable snapshot of one instrument's connection state, last config and last status, passed
 * between the service and clients.
 */
public class A5xCurrentStatus implements Parcelable {
	boolean _wasConnected;
	boolean _connected;
	boolean _connecting;
	boolean _shuttingDown;
	String _name;
	String _workerName;
	String _address;
	
	private A5xInstrumentConfig _config;
	private A5xInstrumentStatus _lastStatus;
	
	boolean _passwordSet;
	/**
	 * Applying the config immediately means a status that arrived earlier gets its sensor configs
	 * attached.
	 */
	void setConfig(A5xInstrumentConfig config){
		_config = config;
		setupConfig();
	}
	
	/**
	 * Returns false when the config is missing or any installed sensor has no matching config. The
	 * status is stored either way.
	 */
	boolean setStatus(A5xInstrumentStatus status){
		_lastStatus = status; 
		return setupConfig();
	}
	
	/**
	 * Attaches each installed sensor's config, matched by site, plus the instrument config to the
	 * last status. It returns false if either half is missing or any sensor cannot be matched. For
	 * example, 4 installed sensors with a config for only 3 sites gives false, yet those 3 sensors
	 * still get their configs.
	 */
	private boolean setupConfig(){
		boolean properlySet = true;
		
		if(_lastStatus!=null && _config!=null){
			for(int i = 0; i < _lastStatus.getNumberInstalledSensors();i++){
				A5xSensorStatus s = _lastStatus.getSensor(i);
				if(s!=null){
					A5xSensorConfig sc = _config.getSensorConfig(s.getSite());
					if(sc!=null){
						s.setConfig(sc);
					}else{
						properlySet = false;		
					}
				}else{
					properlySet = false;					
				}
			}
			// The instrument config is applied even when some sensors could not be matched.
			_lastStatus.setConfig(_config);
		}else{
			properlySet = false;
		}
		
		return properlySet;
	}
	
	/**
	 * Falls back to the name in the config when no worker name is set or it is empty. It returns
	 * null if neither is available.
	 */
	public String workerName(){
		String ret = _workerName;
		
		if(_workerName==null || _workerName.length() == 0){
			if(_config!=null){
				ret = _config.getName();
			}
		}
		
		return ret;
	}

	/** @return True if A5x instrument is connected to the android device */
	public boolean isConnected() {
		return _connected;
	}

	/** @return True if A5x instrument is connecting to the android device */
	public boolean isConnecting() {
		return _connecting;
	}
	
	/** @return True if A5x instrument is shutting down */
	public boolean isShuttingDown() {
		return _shuttingDown;
	}

	/** @return Returns the A5x bluetooth device name */
	public String getName() {
		return _name;
	}

	/** @return Returns the A5x bluetooth device MAC-address */
	public String getAddress() {
		return _address;
	}

	/**
	 * Returns the most recent device config
	 * @return A5xConfig or null if it hasn't been set
	 */
	public A5xInstrumentConfig getConfig(){
		return _config;
	}
	
	/** @return True if password is accepted and A5x instrument is using said password */
	public boolean isPasswordAccepted() {
		return _passwordSet;
	}

	public A5xInstrumentStatus getLastStatus(){
		return _lastStatus;
	}
	
	A5xCurrentStatus(){
		
	}

	/**
	 * Fields must be read in exactly the order writeToParcel writes them. Changing one side alone
	 * corrupts every later field.
	 */
	private A5xCurrentStatus(Parcel in) {
		_wasConnected = in.readByte() == 1;
		_connecting = in.readByte() == 1;
		_connected = in.readByte() == 1;
		_shuttingDown = in.readByte() == 1;
		_name = in.readString();
		_address = in.readString();
		_config = in.readParcelable(A5xInstrumentConfig.class.getClassLoader());
		_lastStatus = in.readParcelable(A5xInstrumentStatus.class.getClassLoader());
		_passwordSet = in.readByte() == 1;
		_workerName = in.readString();
		// The config and status are unparcelled as separate objects, so the sensor-config links
		// are rebuilt here.
		setupConfig();  
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Booleans are stored as one byte each, 1 for true and 0 for false.
		dest.writeByte((byte)(_wasConnected?1:0));
		dest.writeByte((byte)(_connecting?1:0));
		dest.writeByte((byte)(_connected?1:0));
		dest.writeByte((byte)(_shuttingDown?1:0));
		dest.writeString(_name);
		dest.writeString(_address);
		dest.writeParcelable(_config, flags);
		dest.writeParcelable(_lastStatus, flags);
		dest.writeByte((byte)(_passwordSet?1:0));
		dest.writeString(_workerName);
	}

	public static final Parcelable.Creator<A5xCurrentStatus> CREATOR = new Parcelable.Creator<A5xCurrentStatus>(){
		public A5xCurrentStatus createFromParcel(Parcel in) {
			return new A5xCurrentStatus(in);
		}

		public A5xCurrentStatus[] newArray(int size) {
			return new A5xCurrentStatus[size];
		}
	};
}
