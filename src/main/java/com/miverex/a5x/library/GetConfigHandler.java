/*
 * Fetches an instrument's configuration and then each used sensor site's configuration, one
 * request at a time, through a retrying message queue. The constructor sends the instrument-config
 * GET at once. Each reply stores its data and sends the next missing site's request. When every
 * site in the site-usage mask has answered, the listener gets the instrument config and the site
 * configs, and the queue is disposed. A request with no reply, or a reply that cannot be decoded,
 * reports failure to the listener and disposes the queue.
 */
package com.miverex.a5x.library;

import MSA.A4X_A5X_Wireless.A4XA5XWireless;
import MSA.IOLink;

import com.google.protobuf.InvalidProtocolBufferException;
import com.miverex.interop.networking.linklayer.EmptyRestMessage;
import com.miverex.interop.networking.linklayer.ILinkLayerPacket;
import com.miverex.interop.networking.linklayer.IRestMessage;
import com.miverex.interop.networking.linklayer.LinkLayerPacketFactory;
import com.miverex.interop.networking.linklayer.ProtoRestMessage;
import com.miverex.interop.networking.util.LogWrapper;

import java.util.ArrayList;

class GetConfigHandler implements IGetConfigAction, A5xRetryMessageQueue.IMessageQueueListener {
    private static final String TAG = GetConfigHandler.class.getName();

    //region Helpers

    static IGetConfigAction GetConfig(IInternalA5xInstrument inst, IConfigListener listener) {
        return new GetConfigHandler(inst, listener);
    }

    //endregion

    //region Fields

    private final IConfigListener _listener;
    /**
     * Null until the instrument reply arrives; both isComplete and the final check in
     * messageReplied need it.
     */
    private A4XA5XWireless.InstrumentConfig _config;
    /**
     * Set from the site-usage bit mask: bit 0x01 marks site 1, and so on up to 0x20 for site 6.
     */
    private boolean _hasSensor1, _hasSensor2, _hasSensor3, _hasSensor4, _hasSensor5, _hasSensor6;
    /**
     * Set as each site's reply arrives; a site counts as done when it is unused or has been
     * received.
     */
    private boolean _gotSensor1, _gotSensor2, _gotSensor3, _gotSensor4, _gotSensor5, _gotSensor6;
    private A4XA5XWireless.SensorConfig _sensor1, _sensor2, _sensor3, _sensor4, _sensor5, _sensor6;
    private final A5xRetryMessageQueue _messageQueue;
    //endregion

    //region Constructor

    private byte sequence = (byte) ((int) (255.0 * Math.random()) & 0xff);

    GetConfigHandler(IInternalA5xInstrument instrument, IConfigListener listener) {
        _listener = listener;
        // The queue must exist before getInstrumentConfig, which sends through it.
        _messageQueue = A5xRetryMessageQueue.createMessageQueue(instrument, this);
        getInstrumentConfig();
    }

    //endregion

    //region Control

    @Override
    public void cancel() {
        // Reports failure before releasing the queue; called when any request gets no reply, or a
        // reply that cannot be read.
        _listener.configurationFailed();
        cleanup();
    }

    //endregion

    //region Interface

    @Override
    public boolean isComplete() {
        // With site mask 0x05 this is true only once sites 1 and 3 have both been received; with
        // mask 0 it is true as soon as the instrument config arrives.
        return _config != null
                && (!_hasSensor1 || _gotSensor1)
                && (!_hasSensor2 || _gotSensor2)
                && (!_hasSensor3 || _gotSensor3)
                && (!_hasSensor4 || _gotSensor4)
                && (!_hasSensor5 || _gotSensor5)
                && (!_hasSensor6 || _gotSensor6);
    }

    //endregion

    //region Helper Methods

    private void cleanup() {
        _messageQueue.dispose();
    }

    private void setConfig(A4XA5XWireless.InstrumentConfig config) {
        _config = config;
        int sites = config.getSiteUsage();
        if ((sites & 0x01) == 0x01) {
            _hasSensor1 = true;
        }
        if ((sites & 0x02) == 0x02) {
            _hasSensor2 = true;
        }
        if ((sites & 0x04) == 0x04) {
            _hasSensor3 = true;
        }
        if ((sites & 0x08) == 0x08) {
            _hasSensor4 = true;
        }
        if ((sites & 0x10) == 0x10) {
            _hasSensor5 = true;
        }
        if ((sites & 0x20) == 0x20) {
            _hasSensor6 = true;
        }
    }

    private synchronized void getInstrumentConfig() {
        ILinkLayerPacket request = LinkLayerPacketFactory.VariableNoCrcSeq(sequence++, IOLink.IOLinkRestType.GET, new IRestMessage[]{new EmptyRestMessage(IOLink.IOLinkMessageType.A4X_A5X_BT_INST_CFG)});
        _messageQueue.sendMessage(request);
    }

    /**
     * Asks for the lowest-numbered site still missing, one request at a time. When none is
     * missing, for example after the last reply, no site is set and nothing is sent.
     */
    private synchronized void getNextSensorConfig() {
        A4XA5XWireless.SensorConfig.Builder builder = A4XA5XWireless.SensorConfig.newBuilder();
        if (_hasSensor1 && !_gotSensor1) {
            builder.setSite(1);
        } else if (_hasSensor2 && !_gotSensor2) {
            builder.setSite(2);
        } else if (_hasSensor3 && !_gotSensor3) {
            builder.setSite(3);
        } else if (_hasSensor4 && !_gotSensor4) {
            builder.setSite(4);
        } else if (_hasSensor5 && !_gotSensor5) {
            builder.setSite(5);
        } else if (_hasSensor6 && !_gotSensor6) {
            builder.setSite(6);
        }
        if (builder.hasSite()) {
            ILinkLayerPacket request = LinkLayerPacketFactory.VariableNoCrcSeq(sequence++, IOLink.IOLinkRestType.GET, new IRestMessage[]{new ProtoRestMessage(IOLink.IOLinkMessageType.A4X_A5X_BT_SENSOR_CFG, builder.build())});
            _messageQueue.sendMessage(request);
        }
    }

    private void addSensorConfig(A4XA5XWireless.SensorConfig sensorConfig) {
        // Sites outside 1 to 6 are ignored, which leaves completion unchanged.
        switch (sensorConfig.getSite()) {
            case 1:
                _gotSensor1 = true;
                _sensor1 = sensorConfig;
                break;
            case 2:
                _gotSensor2 = true;
                _sensor2 = sensorConfig;
                break;
            case 3:
                _gotSensor3 = true;
                _sensor3 = sensorConfig;
                break;
            case 4:
                _gotSensor4 = true;
                _sensor4 = sensorConfig;
                break;
            case 5:
                _gotSensor5 = true;
                _sensor5 = sensorConfig;
                break;
            case 6:
                _gotSensor6 = true;
                _sensor6 = sensorConfig;
                break;
        }
    }

    /**
     * Drops unused sites so the listener gets only fetched configs, still in site order.
     */
    private A4XA5XWireless.SensorConfig[] removeNull(A4XA5XWireless.SensorConfig[] in) {
        ArrayList<A4XA5XWireless.SensorConfig> list = new ArrayList<>();
        for (A4XA5XWireless.SensorConfig config : in) {
            if (config != null) {
                list.add(config);
            }
        }
        return list.toArray(new A4XA5XWireless.SensorConfig[0]);
    }

    //endregion

    //region Listener Interface

    @Override
    public void messageReplied(IOLink.IOLinkMessageType messageType, ILinkLayerPacket packet) {
        try {
            // Only REPLY packets are read; other rest types fall through to the completion check.
            if (packet.getRest() == IOLink.IOLinkRestType.REPLY) {
                for (IRestMessage objMsg : packet.getMessages()) {
                    if (objMsg.type() == IOLink.IOLinkMessageType.A4X_A5X_BT_INST_CFG) {
                        LogWrapper.d(TAG, "Got Instrument Config");
                        A4XA5XWireless.InstrumentConfig instrumentConfig = (A4XA5XWireless.InstrumentConfig) A5xMessageFactory.parseFrom(objMsg);
                        setConfig(instrumentConfig);
                        getNextSensorConfig();
                    } else if (objMsg.type() == IOLink.IOLinkMessageType.A4X_A5X_BT_SENSOR_CFG) {
                        LogWrapper.d(TAG, "Got Sensor Config");
                        A4XA5XWireless.SensorConfig sensorConfig = (A4XA5XWireless.SensorConfig) A5xMessageFactory.parseFrom(objMsg);
                        addSensorConfig(sensorConfig);
                        getNextSensorConfig();
                    }
                }
            }
        } catch (InvalidProtocolBufferException ipbe) {
            LogWrapper.e(TAG, "Error decoding protocol buffer", ipbe);
            cancel();
        } catch (ClassNotFoundException e) {
            LogWrapper.e(TAG, "Error with protocol buffer", e);
            cancel();
        }

        if (_config != null) {
            if (isComplete()) {
                LogWrapper.d(TAG, "Config Complete");
                // For example, with sites 1 and 3 used the listener gets two configs, site 1 and
                // then site 3.
                A4XA5XWireless.SensorConfig[] sensorConfigs = removeNull(new A4XA5XWireless.SensorConfig[]{_sensor1, _sensor2, _sensor3, _sensor4, _sensor5, _sensor6});
                _listener.configurationFound(_config, sensorConfigs);
                // Disposes the queue once the result has been delivered.
                cleanup();
            }
        }
    }

    @Override
    public void messageFailedToReply(IOLink.IOLinkMessageType messageType, ILinkLayerPacket packet) {
        cancel();
    }

    //endregion

    public interface IConfigListener {
        /**
         * The sensor configs are only the fetched ones, ordered by site.
         */
        void configurationFound(A4XA5XWireless.InstrumentConfig config, A4XA5XWireless.SensorConfig... sensorConfig);
        void configurationFailed();
    }
}
