/*
 * Wraps a networked link-layer device as an A5x instrument. Commands such as ping, pairing
 * indication, evacuate and purposeful disconnect are built as sequenced packets and handed to a
 * retry queue, while the device's callbacks feed connection changes and incoming packets back
 * here. Queue outcomes arrive in messageReplied and messageFailedToReply, which report success or
 * failure to the single IA5xListener and drive the evacuation and disconnect state. A disconnect
 * from a connected state closes the link only once the queued command is answered or fails, and a
 * dispose begun while connected completes in deviceDisconnected.
 */
package com.miverex.a5x.library;

import MSA.A4X_A5X_Wireless.A4XA5XWireless;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.Evacuate;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.Evacuate.Evacuate_Type;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.InstrumentConfig;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.InstrumentEvent;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.InstrumentStatus;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.SensorConfig;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.SensorEvent;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.SensorStatus;
import MSA.IOLink.IOLinkMessageType;
import MSA.IOLink.IOLinkRestType;
import MSA.ResultProto.Result;

import android.content.Context;

import com.google.protobuf.InvalidProtocolBufferException;
import com.miverex.interop.networking.IMsaNetworkDeviceListener;
import com.miverex.interop.networking.IMsaNetworkedDevice;
import com.miverex.interop.networking.linklayer.EmptyRestMessage;
import com.miverex.interop.networking.linklayer.ILinkLayerPacket;
import com.miverex.interop.networking.linklayer.IRestMessage;
import com.miverex.interop.networking.linklayer.LinkLayerPacketFactory;
import com.miverex.interop.networking.linklayer.ProtoRestMessage;
import com.miverex.interop.networking.nfc.NfcHelper;
import com.miverex.interop.networking.util.LogWrapper;

import java.util.ArrayList;

abstract class A5xInstrumentBase implements IA5xInstrument,
		IMsaNetworkDeviceListener<ILinkLayerPacket>,
		A5xRetryMessageQueue.IMessageQueueListener {

	public boolean isConnected(){
		return _device.isConnected();
	}
	public boolean isConnecting(){
		return _device.isConnecting();
	}

	public boolean isEvacuated(){
		return _isEvacuated;
	}

	/** Clears all stored data and closes the device */
	@Override
	public void dispose() {
		// Cleanup is deferred while connected: the flag makes deviceDisconnected remove this
		// listener and dispose the queue once the purposeful disconnect has closed the link.
		if (isConnected()) {
			_isDisposing = true;
			this.disconnect();
		} else {
			// A link still connecting is closed, so it cannot open after the dispose.
			this.disconnect();
			// No disconnected callback is awaited here, so cleanup happens at once.
			_device.removeListener(this);
			_messageQueue.dispose();
		}
	}

	/**
	 * Connects to the A5x instrument. Connecting is asynchronous, poll
	 * {@link #isConnecting} and use {@link IA5xListener} to see when the device is
	 * connected.
	 */
	public void connect(Context context){
		_device.connect(context);
	}

	/**
	 * Reads the basic configuration of the A5x device.
	 * @return Null if the request cannot be sent
	 */	@Override
	public IGetConfigAction getConfiguration(){
	// Returns without creating a request, and no listener callback fires in this case.
	if (!isConnected())
		return null;

	// _listener is read when the handler calls back, so a listener set or cleared in the meantime
	// gets or misses the result.
	return GetConfigHandler.GetConfig(this,
			new GetConfigHandler.IConfigListener() {
				@Override
				public void configurationFound(
						InstrumentConfig instrument,
						SensorConfig... sensors) {
					if (_listener != null) {
						_listener
								.a5xConfigurationReceived(
										instrument,
										sensors);
					}
				}

				@Override
				public void configurationFailed() {
					if (_listener != null) {
						_listener
								.a5xConfigurationReceivedFailed();
					}
				}
			});
}

	/**
	 * Sends a ping and verifies communication with the A5x
	 */
	@Override
	public void ping() {
		if (!isConnected())
			return;
		// Each command takes the next sequence byte; being a byte it wraps, so after 127 the next
		// value is -128.
		ILinkLayerPacket pkt = LinkLayerPacketFactory
				.VariableNoCrcSeq(
						_nextByte++,
						IOLinkRestType.POST,
						new IRestMessage[] { new EmptyRestMessage(
								IOLinkMessageType.A4X_A5X_BT_PING) });

		_messageQueue.sendMessage(pkt);
	}

	@Override
	public void pairingIndicator() {
		if (!isConnected())
			return;
		ILinkLayerPacket pkt = LinkLayerPacketFactory
				.VariableNoCrcSeq(
						_nextByte++,
						IOLinkRestType.POST,
						new IRestMessage[] { new EmptyRestMessage(
								IOLinkMessageType.A4X_A5X_BT_PAIR_INDICATOR) });

		_messageQueue.sendMessage(pkt);
	}

	@Override
	public void evacuate(boolean start) {
		if (!isConnected())
			return;

		// Exactly one pending flag is set, and messageReplied reads it when the evacuate reply
		// arrives to decide _isEvacuated.
		if (start) {
			_isEvacuating = true;
			_isCancelingEvac = false;
		} else {
			_isEvacuating = false;
			_isCancelingEvac = true;
		}

		Evacuate.Builder evac = Evacuate.newBuilder();
		evac.setEvacuateAction(start ? Evacuate_Type.EVAC_TYPE_EVACUATE
				: Evacuate_Type.EVAC_TYPE_CLEAR);

		ILinkLayerPacket pkt = LinkLayerPacketFactory
				.VariableNoCrcSeq(
						_nextByte++,
						IOLinkRestType.SET,
						new IRestMessage[] { new ProtoRestMessage(
								IOLinkMessageType.A4X_A5X_BT_EVACUATE, evac.build()) });
		_messageQueue.sendMessage(pkt);
	}

	/** Sets the listener that receives instrument events */
	@Override
	public void setA5xListener(IA5xListener a5xListener) {
		// Only one listener is held: a new one replaces the old, and every callback here checks it
		// for null first.
		_listener = a5xListener;
	}

	@Override
	public void clearListener() {
		_listener = null;
	}
	
	public void addNetworkDeviceListener(IMsaNetworkDeviceListener<ILinkLayerPacket> listener){
		_device.addListener(listener);
	}
	
	public void removeNetworkDeviceListener(IMsaNetworkDeviceListener<ILinkLayerPacket> listener){
		_device.removeListener(listener);
	}

	@Override
	public void disconnect() {
		// only send the purposeful disconnect once
		if (_isDisconnecting)
			return;
		// The link is not closed here; messageReplied or messageFailedToReply calls
		// _device.disconnect once the queue reports on the command, and repeat calls return early
		// until deviceDisconnected clears the flag.
		if (isConnected()) {
			_isDisconnecting = true;
			ILinkLayerPacket pkt = LinkLayerPacketFactory
					.VariableNoCrcSeq(
							_nextByte++,
							IOLinkRestType.POST,
							new IRestMessage[] { new EmptyRestMessage(
									IOLinkMessageType.A4X_A5X_BT_PURPOSEFUL_DISCONNECT) });
			_messageQueue.sendMessage(pkt);
		} else if (isConnecting()) {
			// A link that is only connecting is closed directly with no command; when neither
			// connected nor connecting, the call does nothing.
			_device.disconnect();
		}
	}

	protected A5xInstrumentBase(
			IMsaNetworkedDevice<ILinkLayerPacket> networkDevice) {
		_device = networkDevice;
		_device.addListener(this);
		// The queue is bound to this instance, and its outcomes come back through messageReplied
		// and messageFailedToReply.
		_messageQueue = A5xRetryMessageQueue.createMessageQueue(this, this);

	}

	/**
	 * Sequence counter shared by the built-in commands and by getSequenceByte.
	 */
	private byte _nextByte = 0;
	/**
	 * Changed only when a reply to an evacuate command is handled in messageReplied.
	 */
	private boolean _isEvacuated;
	private boolean _isDisposing;
	private boolean _isEvacuating;
	private boolean _isCancelingEvac;
	/**
	 * True from sending the purposeful disconnect until deviceDisconnected; it blocks a second
	 * send and tells the listener the disconnect was requested.
	 */
	private boolean _isDisconnecting;

	/**
	 * Makes a simple response copying the same sequence number
	 * 
	 * @param seq
	 */
	private void sendResponse(byte seq) {
		Result.Builder result = Result.newBuilder();
		result.setOutcome(Result.Outcome.SUCCESS);
		// Reuses the incoming sequence number instead of the counter and goes through write, not
		// the retry queue, so it is sent once with no retry.
		ILinkLayerPacket pkt = LinkLayerPacketFactory
				.VariableNoCrcSeq(
						seq,
						IOLinkRestType.REPLY,
						new IRestMessage[] { new ProtoRestMessage(
								IOLinkMessageType.SIMPLE_RESULT, result
										.build()) });
		this.write(pkt);
	}

	/**
	 * Gets the next sequence byte
	 * @return next sequence byte
	 */
	protected byte getSequenceByte() {
		// Returns the current value, then advances it, so packets built by subclasses do not reuse
		// a number taken by the built-in commands until the byte wraps.
		return _nextByte++;
	}

	/**
	 * Sends the message through the retry queue
	 * @param message
	 */
	protected void sendMessage(ILinkLayerPacket message){
		this._messageQueue.sendMessage(message);
	}

	/**
	 * Directly writes the packet, recommended to use
	 * {@link #sendMessage(ILinkLayerPacket)} instead and let the retry queue
	 * handle retries.
	 */
	public void write(ILinkLayerPacket packet) {
		LogWrapper.d(TAG, "Writing packet: " + NfcHelper.getHex(packet.getFullPacket()));
		_device.write(packet);
	}

	private final IMsaNetworkedDevice<ILinkLayerPacket> _device;

	//<editor-fold desc="Device Read Events">

	@Override
	public void deviceConnectionStarted(
			IMsaNetworkedDevice<ILinkLayerPacket> networkDevice) {
	}

	@Override
	public void deviceConnectionFailed(
			IMsaNetworkedDevice<ILinkLayerPacket> networkDevice) {
		// Device callbacks are forwarded only when a listener is set; otherwise they are dropped.
		if (_listener != null) {
			_listener.a5xConnectFailed();
		}
	}

	@Override
	public void deviceConnected(
			IMsaNetworkedDevice<ILinkLayerPacket> networkDevice) {
		if (_listener != null) {
			_listener.a5xConnected();
		}
	}

	@Override
	public void deviceDisconnected(
			IMsaNetworkedDevice<ILinkLayerPacket> networkDevice) {
		if (_listener != null) {
			// Reports whether the close followed a purposeful disconnect; the flag is read before
			// being cleared below, so later disconnects start fresh.
			_listener.a5xDisconnected(_isDisconnecting);
		}
		_isDisconnecting = false;
		// Finishes a dispose begun while connected, which is the only place the listener is
		// removed and the queue disposed in that case.
		if (_isDisposing) {
			_device.removeListener(this);
			_messageQueue.dispose();
		}
	}

	/** Called when writing a packet to the device - not necessarily acknowledge though */
	@Override
	public void devicePacketWrote(
			IMsaNetworkedDevice<ILinkLayerPacket> networkDevice,
			ILinkLayerPacket packet) {
	}

	@Override
	public void devicePacketRead(
			IMsaNetworkedDevice<ILinkLayerPacket> networkDevice,
			ILinkLayerPacket packet) {
		LogWrapper.v(TAG, "Packet: " + NfcHelper.getHex(packet.getFullPacket()));
		// Packets with any other REST type are ignored here.
		if (packet.getRest() == IOLinkRestType.POST) {
			InstrumentStatus instStatus = null;
			ArrayList<SensorStatus> sensorStatuses = new ArrayList<A4XA5XWireless.SensorStatus>();

			// Status messages are collected so they can be reported together after the loop, while
			// events are reported and acknowledged as they are met.
			for (IRestMessage message : packet.getMessages()) {
				try {
					if (message.type() == IOLinkMessageType.A4X_A5X_BT_INST_STATUS) {
						instStatus = (InstrumentStatus) A5xMessageFactory
								.parseFrom(message);
					} else if (message.type() == IOLinkMessageType.A4X_A5X_BT_SENSOR_STATUS) {
						sensorStatuses.add((SensorStatus) A5xMessageFactory
								.parseFrom(message));
					} else if (message.type() == IOLinkMessageType.A4X_A5X_BT_INST_EVENT) {
						// The event is parsed only when a listener exists, and a parse failure
						// throws before sendResponse, so that event gets no reply; with no
						// listener, the reply is still sent.
						if (_listener != null) {
							_listener
									.a5xInstrumentEvent((InstrumentEvent) A5xMessageFactory
											.parseFrom(message));
						}
						sendResponse(packet.getSequenceNumber());
					} else if (message.type() == IOLinkMessageType.A4X_A5X_BT_SENSOR_EVENT) {
						if (_listener != null) {
							_listener
									.a5xSensorEvent((SensorEvent) A5xMessageFactory
											.parseFrom(message));
						}
						sendResponse(packet.getSequenceNumber());
					}
				} catch (Exception ex) {
					// Each message is decoded in its own try, so one bad payload is logged and the
					// rest of the packet is still processed.
					LogWrapper.e(TAG, "Error decoding proto", ex);
					LogWrapper.e(TAG, "Bad Message: \r\n" + NfcHelper.getHex(message.serializedPayload()));
				}
			}

			// A status is reported only when one packet carried an instrument status and at least
			// one sensor status; for example, a packet with only sensor statuses is dropped.
			if (instStatus != null && sensorStatuses.size() > 0
					&& _listener != null) {
				_listener.a5xInstrumentStatus(instStatus,
						sensorStatuses.toArray(new SensorStatus[0]));
			}
		}
	}

	@Override
	public void devicePacketDecodeFailed(
			IMsaNetworkedDevice<ILinkLayerPacket> networkDevice,
			ILinkLayerPacket packet) {
		LogWrapper.d(TAG, "Failed packet: " + NfcHelper.getHex(packet.getFullPacket()));
	}

//</editor-fold>

	//<editor-fold desc="Outgoing proto replies">

	@Override
	public void messageReplied(IOLinkMessageType requestId,
			ILinkLayerPacket response) {
		// Only REPLY packets and their SIMPLE_RESULT messages are examined, and the handling below
		// runs once per such message.
		if (response.getRest() == IOLinkRestType.REPLY) {
			for (IRestMessage message : response.getMessages()) {
				if (message.type() == IOLinkMessageType.SIMPLE_RESULT) {
					boolean isSuccessful = false;
					// A result that fails to decode leaves isSuccessful false, so it is reported
					// as a failure.
					try {
						Result result = (Result) A5xMessageFactory
								.parseFrom(message);
						isSuccessful = result.getOutcome() == Result.Outcome.SUCCESS;
					} catch (InvalidProtocolBufferException
							| ClassNotFoundException e) {
						LogWrapper.e(TAG, "Error decoding proto", e);
					}
					if (_listener != null) {
						if (isSuccessful) {
							_listener.a5xCommandSuccessful(requestId);
						} else {
							_listener.a5xCommandFailed(requestId);
						}
					}

					// Cases: start then SUCCESS sets true; start then failure sets false; clear
					// then SUCCESS sets false; clear then failure sets true, so the instrument
					// stays counted as evacuated. Both pending flags are then cleared.
					if ((_isEvacuating || _isCancelingEvac)
							&& requestId == IOLinkMessageType.A4X_A5X_BT_EVACUATE) {
						if (isSuccessful && _isEvacuating)
							_isEvacuated = true;
						else if (isSuccessful && _isCancelingEvac)
							_isEvacuated = false;
						else if (_isEvacuating)
							_isEvacuated = false;
						else if (_isCancelingEvac)
							_isEvacuated = true;

						_isEvacuating = false;
						_isCancelingEvac = false;
					}

					// A purposeful disconnect closes the link here whatever outcome the reply
					// carried.
					if (requestId == IOLinkMessageType.A4X_A5X_BT_PURPOSEFUL_DISCONNECT) {
						_device.disconnect();
					}
				}
			}
		}
	}

	@Override
	public void messageFailedToReply(IOLinkMessageType requestId,
									 ILinkLayerPacket failedRequest) {
		// The listener gets the same failure callback that a negative reply produces.
		if (_listener != null) {
			_listener.a5xCommandFailed(requestId);
		}
		// The link is closed even without a reply, so a disconnect request ends in
		// _device.disconnect whichever way the queue reports.
		if (requestId == IOLinkMessageType.A4X_A5X_BT_PURPOSEFUL_DISCONNECT) {
			LogWrapper.e(TAG, "Failed sending the purposeful disconnect command");
			_device.disconnect();
		}
	}
//</editor-fold>

	protected IA5xListener _listener;
	/**
	 * Created in the constructor, and disposed in dispose or deviceDisconnected.
	 */
	private final A5xRetryMessageQueue _messageQueue;
	private static final String TAG = A5xInstrumentBase.class.getName();
}
