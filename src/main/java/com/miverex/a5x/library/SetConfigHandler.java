package com.miverex.a5x.library;

import MSA.A4X_A5X_Wireless.A4XA5XWireless;
import MSA.IOLink;

import com.google.protobuf.InvalidProtocolBufferException;
import com.miverex.interop.networking.IMsaNetworkDeviceListener;
import com.miverex.interop.networking.IMsaNetworkedDevice;
import com.miverex.interop.networking.linklayer.EmptyRestMessage;
import com.miverex.interop.networking.linklayer.ILinkLayerPacket;
import com.miverex.interop.networking.linklayer.IRestMessage;
import com.miverex.interop.networking.linklayer.LinkLayerPacketFactory;
import com.miverex.interop.networking.linklayer.ProtoRestMessage;

// Only the instrument configuration (not runtime configuration) is supported.

/**
 * A helper class for setting the configuration of an A5X instrument
 */
final class SetConfigHandler implements A5xRetryMessageQueue.IMessageQueueListener,
        IMsaNetworkDeviceListener<ILinkLayerPacket> {

    /**
     * A builder wrapper for the InstrumentConfig proto builder, to help integrate some of the business logic
     */
    private static final class InstrumentConfigBuilder {
        private final A4XA5XWireless.InstrumentConfig.Builder _builder = A4XA5XWireless.InstrumentConfig.newBuilder();

        /**
         * Used to inject any exceptions that would have occured on a build
         *
         * @return The newly built configuration
         */
        private A4XA5XWireless.InstrumentConfig build() {
            return _builder.build();
        }

        private InstrumentConfigBuilder setBtLinkLossTimeout(int linkLossTimeout) {
            // Clamp to the range 1..60
            if (linkLossTimeout < 1) {
                // For example, 0 becomes 1 and 90 becomes 60.
                linkLossTimeout = 1;
            }
            if (linkLossTimeout > 60) {
                linkLossTimeout = 60;
            }
            _builder.setLinkLossTimeout(linkLossTimeout);
            return this;
        }

        private InstrumentConfigBuilder setNoGasReadingFrequency(int freqSec) {
            // Clamp to the range 1..3600
            if (freqSec < 1) {
                freqSec = 1;
            } else if (freqSec > 3600) {
                freqSec = 3600;
            }
            _builder.setPeriodicReadingFreqNoGas(freqSec);
            return this;
        }

        private InstrumentConfigBuilder setGasReadingFrequency(int freqSec) {
            // Clamp to the range 1..300
            if (freqSec < 1) {
                freqSec = 1;
            } else if (freqSec > 300) {
                freqSec = 300;
            }
            _builder.setPeriodicReadingFreqGas(freqSec);
            return this;
        }

        private InstrumentConfigBuilder setAlarmReadingFrequency(int freqSec) {
            // Clamp to the range 1..5
            if (freqSec < 1) {
                freqSec = 1;
            } else if (freqSec > 5) {
                freqSec = 5;
            }
            _builder.setPeriodicReadingFreqAlarm(freqSec);
            return this;
        }
    }

    /**
     * A state machine listener used for notifying of changes to the success or failure of the command
     */
    interface ISetConfigListener {
        /**
         * Invoked when the configuration was successfully changed
         */
        void configurationSetPassed();

        /**
         * Invoked when the configuration was not successfully changed
         */
        void configurationSetFailed();
    }

    /**
     * Creates a new instance of a SetConfigHandler with a new random sequence number
     *
     * @param instrument The instrument to which to talk
     * @param linkLossTimeout Configuration link loss timeout in minutes
     * @param periodicReadingFrequency Configuration periodic reading frequency in seconds without gas
     * @param periodicReadingFrequencyWithGas Configuration periodic reading frequency in seconds with gas
     * @param periodicReadingFrequencyDuringAlarm Configuration periodic reading frequency in seconds during alarm
     * @param listener A listener for the handler, which will be invoked on successful parsing of the response
     * @return The new instance of the handler
     */
    static SetConfigHandler SetConfig(IInternalA5xInstrument instrument, Integer linkLossTimeout,
            Integer periodicReadingFrequency, Integer periodicReadingFrequencyWithGas,
            Integer periodicReadingFrequencyDuringAlarm, ISetConfigListener listener) {
        return new SetConfigHandler(instrument, linkLossTimeout, periodicReadingFrequency,
                periodicReadingFrequencyWithGas, periodicReadingFrequencyDuringAlarm, listener);
    }

    private final IInternalA5xInstrument _instrument;
    private final Integer _linkLossTimeout;
    private final Integer _periodicReadingFrequency;
    private final Integer _periodicReadingFrequencyWithGas;
    private final Integer _periodicReadingFrequencyDuringAlarm;
    private final ISetConfigListener _listener;
    private final A5xRetryMessageQueue _messageQueue;
    /**
     * The sequence starts at a random value from 0 to 254 stored in a byte, so it wraps. For
     * example, 200 becomes -56.
     */
    private byte sequence = (byte) (Math.random() * 255);
    private boolean _sentInstConfig;
    private boolean _waitingForConfirmation;

    /**
     * Creates a new instance of a SetConfigHandler
     *
     * @param instrument The instrument to which to talk
     * @param linkLossTimeout Configuration link loss timeout in minutes
     * @param periodicReadingFrequency Configuration periodic reading frequency in seconds without gas
     * @param periodicReadingFrequencyWithGas Configuration periodic reading frequency in seconds with gas
     * @param periodicReadingFrequencyDuringAlarm Configuration periodic reading frequency in seconds during alarm
     * @param listener A listener for the handler, which will be invoked on successful parsing of the response
     */
    SetConfigHandler(IInternalA5xInstrument instrument, Integer linkLossTimeout,
            Integer periodicReadingFrequency, Integer periodicReadingFrequencyWithGas,
            Integer periodicReadingFrequencyDuringAlarm, ISetConfigListener listener) {
        _linkLossTimeout = linkLossTimeout;
        _periodicReadingFrequency = periodicReadingFrequency;
        _periodicReadingFrequencyWithGas = periodicReadingFrequencyWithGas;
        _periodicReadingFrequencyDuringAlarm = periodicReadingFrequencyDuringAlarm;
        _instrument = instrument;
        _listener = listener;
        _messageQueue = A5xRetryMessageQueue.createMessageQueue(_instrument, this);
        _instrument.addNetworkDeviceListener(this);

        // Set before sending, so the reply to the change request and the user action event are
        // both handled in the waiting phase.
        _waitingForConfirmation = true;
        if (_linkLossTimeout != null || _periodicReadingFrequency != null ||
                _periodicReadingFrequencyWithGas != null || _periodicReadingFrequencyDuringAlarm != null) {
            // The pre-increment is kept in the field so that the later SET at sendNextConfig uses
            // the same sequence number.
            _messageQueue.sendMessage(LinkLayerPacketFactory.VariableNoCrcSeq(++sequence, IOLink.IOLinkRestType.POST, new IRestMessage[] {
                    new EmptyRestMessage(IOLink.IOLinkMessageType.A4X_A5X_BT_CFG_CHANGE_REQ)
            }));
        } else {
            // With nothing to set, this fails inside the constructor, so the listener fires before
            // the caller has the handler.
            failed();
        }
    }

    /**
     * Processes the next configuration item
     */
    private void sendNextConfig() {
        // The first call sends the configuration. The second call comes after the SET is
        // acknowledged and reports success.
        if (!_sentInstConfig) {
            final InstrumentConfigBuilder builder = new InstrumentConfigBuilder();

            if (_linkLossTimeout != null) {
                builder.setBtLinkLossTimeout(_linkLossTimeout);
            }
            if (_periodicReadingFrequency != null) {
                builder.setNoGasReadingFrequency(_periodicReadingFrequency);
            }
            if (_periodicReadingFrequencyWithGas != null) {
                builder.setGasReadingFrequency(_periodicReadingFrequencyWithGas);
            }
            if (_periodicReadingFrequencyDuringAlarm != null) {
                builder.setAlarmReadingFrequency(_periodicReadingFrequencyDuringAlarm);
            }
            final IRestMessage[] messages = new IRestMessage[] {
                    new ProtoRestMessage(IOLink.IOLinkMessageType.A4X_A5X_BT_INST_CFG,
                            builder.build())
            };
            // No increment here; the same sequence as the change request is used.
            final ILinkLayerPacket packet = LinkLayerPacketFactory.VariableNoCrcSeq(sequence,
                    IOLink.IOLinkRestType.SET, messages);

            _messageQueue.sendMessage(packet);
            _sentInstConfig = true;
        } else {
            passed();
        }
    }

    /**
     * Notifies the listener of a success and cleans up any resources
     */
    private void passed() {
        // Unregister and dispose before notifying, so no later packet or retry can call back into
        // this handler.
        _instrument.removeNetworkDeviceListener(this);
        _messageQueue.dispose();
        _listener.configurationSetPassed();
    }

    /**
     * Notifies the listenders of a failure and then cleans up any resources
     */
    private void failed() {
        _instrument.removeNetworkDeviceListener(this);
        _messageQueue.dispose();
        _listener.configurationSetFailed();
    }

    //#region IMsaNetworkDeviceListener Implementation

    public void deviceConnectionStarted(IMsaNetworkedDevice msaNetworkedDevice) {
    }

    public void deviceConnectionFailed(IMsaNetworkedDevice msaNetworkedDevice) {
        failed();
    }

    public void deviceConnected(IMsaNetworkedDevice msaNetworkedDevice) {
    }

    public void deviceDisconnected(IMsaNetworkedDevice msaNetworkedDevice) {
        failed();
    }

    @Override
    public void devicePacketWrote(IMsaNetworkedDevice msaNetworkedDevice, ILinkLayerPacket packet) {
    }

    @Override
    public void devicePacketRead(IMsaNetworkedDevice msaNetworkedDevice, ILinkLayerPacket packet) {
        // Only POST packets are considered, and only before the user confirms. Events after that
        // are ignored.
        if (packet.getRest() == IOLink.IOLinkRestType.POST && _waitingForConfirmation) {
            // This process will be looking for a BT_INST_EVENT / SER_TYPE_CFG_CHANGE_USER_ACT / SER_OP_ON
            for (IRestMessage message : packet.getMessages()) {
                if (message.type() == IOLink.IOLinkMessageType.A4X_A5X_BT_INST_EVENT) {
                    try {
                        final A4XA5XWireless.InstrumentEvent protoSerEvent = (A4XA5XWireless.InstrumentEvent) A5xMessageFactory.parseFrom(message);
                        if (protoSerEvent.hasType() && protoSerEvent.getType() == A4XA5XWireless.InstrumentEvent.InstrumentEvent_Type.IE_TYPE_CONFIG_CHANGE_USER_ACTION) {
                            // The only one option pathway here
                            if (protoSerEvent.hasAction() && protoSerEvent.getAction() == A4XA5XWireless.InstrumentEvent.InstrumentEvent_Action.IE_ACTION_ON_OR_YES) {
                                _waitingForConfirmation = false;
                                // Confirmation moves the handler to sending the configuration.
                                // Afterwards, replies are matched to A4X_A5X_BT_INST_CFG.
                                sendNextConfig();
                            } else {
                                failed();
                                // Stops scanning the rest of this packet once the handler has
                                // failed.
                                return;
                            }
                        }
                    } catch (InvalidProtocolBufferException | ClassNotFoundException e) {
                        // Any exceptions are important enough to kill the whole thing right then and there
                        failed();
                    }
                }
            }
        }
    }

    @Override
    public void devicePacketDecodeFailed(IMsaNetworkedDevice msaNetworkedDevice, ILinkLayerPacket packet) {
        // Decode failures are ignored here
    }

    //#endregion

    //#region IMessageQueueListener Implementation

    @Override
    public void messageReplied(IOLink.IOLinkMessageType correlatedMessage, ILinkLayerPacket packet) {
        if (_waitingForConfirmation) {
            // While awaiting user action, only an explicit negative result (0) fails. A result of
            // 1 or an unidentified reply (-1) keeps waiting.
            if (getSimpleResultOutcome(packet) == 0) {
                failed();
            }
        } else if (correlatedMessage == IOLink.IOLinkMessageType.A4X_A5X_BT_INST_CFG) {
            // Any result other than 1, including -1 for no SIMPLE_RESULT, is a failure.
            if (getSimpleResultOutcome(packet) == 1) {
                // The message was successfully updated, move on to the next step
                sendNextConfig();
            } else {
                failed();
            }
        }
    }

    @Override
    public void messageFailedToReply(IOLink.IOLinkMessageType correlatedMessage, ILinkLayerPacket packet) {
        // Any unanswered message ends the whole set operation.
        failed();
    }

    //#endregion

    //#region Utility Methods

    /**
     * Retrieves a value which determines the outcome of the final result read
     *
     * @param packet The returned packet
     * @return If the simple result matched a specific message which suggested a negative outcome,
     * zero is returned, if it was an affirmative, 1 is returned. If the message cannot be identified
     * for some reason, -1 is returned
     */
    private int getSimpleResultOutcome(ILinkLayerPacket packet) {
        for (IRestMessage message : packet.getMessages()) {
            if (message.type() == IOLink.IOLinkMessageType.SIMPLE_RESULT) {
                // The result value is held in the second byte of the payload
                return message.serializedPayload()[1];
            }
        }
        return -1;
    }

    //#endregion
}
