// Stand-in for an A5X instrument, a device that is not rebuilt here: for the tests and the
// examples only, never part of the library. See README.md.
package com.miverex.a5x.standin;

import static org.robolectric.Shadows.shadowOf;

import MSA.A4X_A5X_Wireless.A4XA5XWireless.InstrumentConfig;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.InstrumentEvent;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.InstrumentEvent.InstrumentEvent_Action;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.InstrumentEvent.InstrumentEvent_Type;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.InstrumentStatus;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.SensorConfig;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.SensorEvent;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.SensorStatus;
import MSA.IOLink.IOLinkMessageType;
import MSA.IOLink.IOLinkRestType;
import MSA.ResultProto.Result;

import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.miverex.interop.networking.MsaNetworkedDevice;
import com.miverex.interop.networking.linklayer.ILinkLayerPacket;
import com.miverex.interop.networking.linklayer.ILinkLayerParser;
import com.miverex.interop.networking.linklayer.IRestMessage;
import com.miverex.interop.networking.linklayer.LinkLayerPacket;
import com.miverex.interop.networking.linklayer.LinkLayerPacketFactory;
import com.miverex.interop.networking.linklayer.LinkLayerParserFactory;
import com.miverex.interop.networking.linklayer.ProtoRestMessage;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sits on the far end of the RFCOMM socket that Robolectric's Bluetooth shadow hands out: it
 * reads each packet that the library writes and answers as the instrument would. GETs of the
 * instrument or a sensor config get the config it holds; commands get a SIMPLE_RESULT on their
 * sequence number (a failure when told, none at all when silent). On demand it posts status,
 * events and the user's answer to a config change. One thread does all its reading and writing,
 * so the pipes never see their writer die while a test runs.
 */
public class InstrumentStandIn {
    private static final EnumSet<IOLinkMessageType> COMMANDS = EnumSet.of(
            IOLinkMessageType.A4X_A5X_BT_PING, IOLinkMessageType.A4X_A5X_BT_PAIR_INDICATOR,
            IOLinkMessageType.A4X_A5X_BT_CFG_CHANGE_REQ, IOLinkMessageType.A4X_A5X_BT_PURPOSEFUL_DISCONNECT,
            IOLinkMessageType.A4X_A5X_BT_EVACUATE, IOLinkMessageType.A4X_A5X_BT_INST_CFG);

    /** An instrument config whose payload starts with a field tag of zero, which no message holds */
    private static final IRestMessage GARBLED_CONFIG = new IRestMessage() {
        @Override
        public IOLinkMessageType type() {
            return IOLinkMessageType.A4X_A5X_BT_INST_CFG;
        }

        @Override
        public byte[] serializedPayload() {
            return new byte[] {0};
        }
    };

    private final BluetoothSocket _socket;
    private final PipedOutputStream _toLibrary;
    private final PipedInputStream _fromLibrary;
    private final ILinkLayerParser _parser = LinkLayerParserFactory.createParser();
    private final Queue<ILinkLayerPacket> _outgoing = new ConcurrentLinkedQueue<>();
    private final List<ILinkLayerPacket> _received = new CopyOnWriteArrayList<>();
    private final Thread _thread;
    private volatile boolean _running = true;
    private volatile boolean _failCommands;
    private volatile boolean _silent;
    private volatile boolean _garbleConfig;
    private volatile boolean _dropLink;
    private volatile InstrumentConfig _config;
    private volatile SensorConfig[] _sensors = new SensorConfig[0];
    private volatile InstrumentConfig _configSet;
    private byte _sequence = 100;

    /**
     * @param address The Bluetooth address that the library connects to
     */
    public InstrumentStandIn(Context context, String address) throws IOException {
        _socket = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()
                .getRemoteDevice(address).createRfcommSocketToServiceRecord(MsaNetworkedDevice.SERIAL_PORT);
        _toLibrary = shadowOf(_socket).getInputStreamFeeder();
        _fromLibrary = shadowOf(_socket).getOutputStreamSink();
        _thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "InstrumentStandIn");
        _thread.setDaemon(true);
        _thread.start();
    }

    /** The config that GETs are answered with; its site mask names the installed sensors. */
    public void setConfig(InstrumentConfig config, SensorConfig... sensors) {
        _sensors = sensors;
        _config = config;
    }

    /** Commands are answered with a failed SIMPLE_RESULT. */
    public void failCommands(boolean fail) {
        _failCommands = fail;
    }

    /** Nothing is answered. */
    public void setSilent(boolean silent) {
        _silent = silent;
    }

    /** Config GETs are answered with a payload that does not parse. */
    public void garbleConfig() {
        _garbleConfig = true;
    }

    /** The socket is closed, so each connection attempt fails. */
    public void refuseConnections() throws IOException {
        _socket.close();
    }

    /** Each connection attempt waits until releaseConnections. */
    public void holdConnections() {
        shadowOf(_socket).blockConnect();
    }

    public void releaseConnections() {
        shadowOf(_socket).unblockConnect();
    }

    /** The link ends as if the instrument went out of range. */
    public void dropLink() {
        _dropLink = true;
    }

    /** @return The last instrument config that the library SET */
    public InstrumentConfig configSet() {
        return _configSet;
    }

    /** @return Every packet that the library wrote, in order */
    public List<ILinkLayerPacket> received() {
        return new ArrayList<>(_received);
    }

    /** @return True once the library replied to the packet posted with this sequence number */
    public boolean acknowledged(byte sequence) {
        for (ILinkLayerPacket packet : _received) {
            if (packet.getRest() == IOLinkRestType.REPLY && packet.getSequenceNumber() == sequence) {
                return true;
            }
        }
        return false;
    }

    /** Posts one reading: the instrument status and each sensor's. */
    public byte postStatus(InstrumentStatus status, SensorStatus... sensors) {
        List<IRestMessage> messages = new ArrayList<>();
        messages.add(new ProtoRestMessage(IOLinkMessageType.A4X_A5X_BT_INST_STATUS, status));
        for (SensorStatus sensor : sensors) {
            messages.add(new ProtoRestMessage(IOLinkMessageType.A4X_A5X_BT_SENSOR_STATUS, sensor));
        }
        return post(messages.toArray(new IRestMessage[0]));
    }

    public byte postInstrumentEvent(InstrumentEvent event) {
        return post(new ProtoRestMessage(IOLinkMessageType.A4X_A5X_BT_INST_EVENT, event));
    }

    public byte postSensorEvent(SensorEvent event) {
        return post(new ProtoRestMessage(IOLinkMessageType.A4X_A5X_BT_SENSOR_EVENT, event));
    }

    /** The user answers the config change request on the instrument. */
    public byte answerConfigChange(boolean yes) {
        return postInstrumentEvent(InstrumentEvent.newBuilder()
                .setType(InstrumentEvent_Type.IE_TYPE_CONFIG_CHANGE_USER_ACTION)
                .setAction(yes ? InstrumentEvent_Action.IE_ACTION_ON_OR_YES : InstrumentEvent_Action.IE_ACTION_OFF_OR_NO)
                .build());
    }

    private synchronized byte post(IRestMessage... messages) {
        byte sequence = _sequence++;
        _outgoing.add(LinkLayerPacketFactory.VariableNoCrcSeq(sequence, IOLinkRestType.POST, messages));
        return sequence;
    }

    private void reply(byte sequence, IOLinkMessageType type, MessageLite message) {
        reply(sequence, new ProtoRestMessage(type, message));
    }

    private void reply(byte sequence, IRestMessage message) {
        if (!_silent) {
            _outgoing.add(LinkLayerPacketFactory.VariableNoCrcSeq(sequence, IOLinkRestType.REPLY,
                    new IRestMessage[] {message}));
        }
    }

    private void answer(ILinkLayerPacket packet) throws InvalidProtocolBufferException {
        for (IRestMessage message : packet.getMessages()) {
            IOLinkMessageType type = message.type();
            if (packet.getRest() == IOLinkRestType.GET && type == IOLinkMessageType.A4X_A5X_BT_INST_CFG) {
                reply(packet.getSequenceNumber(), _garbleConfig ? GARBLED_CONFIG : new ProtoRestMessage(type, _config));
            } else if (packet.getRest() == IOLinkRestType.GET && type == IOLinkMessageType.A4X_A5X_BT_SENSOR_CFG) {
                int site = SensorConfig.parseFrom(message.serializedPayload()).getSite();
                for (SensorConfig sensor : _sensors) {
                    if (sensor.getSite() == site) {
                        reply(packet.getSequenceNumber(), type, sensor);
                    }
                }
            } else if (packet.getRest() != IOLinkRestType.REPLY && COMMANDS.contains(type)) {
                if (packet.getRest() == IOLinkRestType.SET && type == IOLinkMessageType.A4X_A5X_BT_INST_CFG) {
                    _configSet = InstrumentConfig.parseFrom(message.serializedPayload());
                }
                reply(packet.getSequenceNumber(), IOLinkMessageType.SIMPLE_RESULT, Result.newBuilder()
                        .setOutcome(_failCommands ? Result.Outcome.FAILURE : Result.Outcome.SUCCESS).build());
            }
        }
    }

    private void serve() {
        byte[] buffer = new byte[1024];
        while (_running) {
            try {
                int available = _fromLibrary.available();
                if (available > 0) {
                    int count = _fromLibrary.read(buffer, 0, Math.min(available, buffer.length));
                    for (LinkLayerPacket packet : _parser.parse(buffer, count)) {
                        _received.add(packet);
                        answer(packet);
                    }
                }
                ILinkLayerPacket packet;
                while ((packet = _outgoing.poll()) != null) {
                    _toLibrary.write(packet.getFullPacket());
                    _toLibrary.flush();
                }
                if (_dropLink) {
                    _dropLink = false;
                    _toLibrary.close();
                }
                Thread.sleep(5);
            } catch (IOException e) {
                // the library's end is not reading now; what was written is lost, as on a real link
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Ends the stand-in's thread. */
    public void close() throws InterruptedException {
        _running = false;
        _thread.interrupt();
        _thread.join();
    }
}
