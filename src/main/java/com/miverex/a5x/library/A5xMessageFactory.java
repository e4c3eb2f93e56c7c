/*
 * Turns a received message into the matching protocol buffer object, picking the parser by the
 * message's type and feeding it the serialized payload. The result comes back as a plain Object,
 * so callers must cast it to the type they expect.
 */
package com.miverex.a5x.library;

import MSA.A4X_A5X_Wireless.A4XA5XWireless.InstrumentConfig;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.InstrumentEvent;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.InstrumentStatus;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.SensorConfig;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.SensorEvent;
import MSA.A4X_A5X_Wireless.A4XA5XWireless.SensorStatus;
import MSA.ResultProto.Result;

import com.google.protobuf.InvalidProtocolBufferException;
import com.miverex.interop.networking.linklayer.IRestMessage;

class A5xMessageFactory {
    public static Object parseFrom(IRestMessage message) throws InvalidProtocolBufferException, ClassNotFoundException {
        // A payload that does not parse throws InvalidProtocolBufferException out to the caller.
        switch(message.type()){
            case SIMPLE_RESULT:
                return Result.parseFrom(message.serializedPayload());
            case A4X_A5X_BT_INST_STATUS:
                return InstrumentStatus.parseFrom(message.serializedPayload());
            case A4X_A5X_BT_SENSOR_STATUS:
                return SensorStatus.parseFrom(message.serializedPayload());
            case A4X_A5X_BT_INST_CFG:
                return InstrumentConfig.parseFrom(message.serializedPayload());
            case A4X_A5X_BT_SENSOR_CFG:
                return SensorConfig.parseFrom(message.serializedPayload());
            case A4X_A5X_BT_INST_EVENT:
                return InstrumentEvent.parseFrom(message.serializedPayload());
            case A4X_A5X_BT_SENSOR_EVENT:
                return SensorEvent.parseFrom(message.serializedPayload());
            // Types with no case here throw ClassNotFoundException naming the type, rather than
            // returning null.
            default:
                throw new ClassNotFoundException("unable to deserialize message type '" + message.type() + "'");
        }
    }

}
