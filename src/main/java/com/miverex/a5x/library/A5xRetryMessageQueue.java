package com.miverex.a5x.library;

import MSA.IOLink;

import com.miverex.interop.networking.IMsaNetworkDeviceListener;
import com.miverex.interop.networking.IMsaNetworkedDevice;
import com.miverex.interop.networking.linklayer.ILinkLayerPacket;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Queue that resends messages until they are replied to or run out of retries.
 */
class A5xRetryMessageQueue implements IMsaNetworkDeviceListener<ILinkLayerPacket>, MessagePump.IMessagePumper {

    /**
     * Up to DEFAULT_RETRIES + 1 sends in total, because send() allows a send while _retryNumber <=
     * _retriesAllowed; with 2 retries that is 3 sends.
     */
    private static final int DEFAULT_RETRIES = 2;
    /**
     * Milliseconds to wait after a send before the next send or the timeout is allowed, so the
     * defaults give up roughly 6 seconds after the first send.
     */
    private static final int DEFAULT_TIMEOUT = 2000;
    private static final long DEFAULT_MESSAGE_PUMP_DELAY = 50;
    /**
     * Static, so every queue is registered with the same pump and shares its delay.
     */
    private static final MessagePump MESSAGE_PUMP = new MessagePump(DEFAULT_MESSAGE_PUMP_DELAY);

    public interface IMessageQueueListener {

        /**
         * This message was replied to.
         *
         * @param type   The <see cref="IOLinkMessageType"/> of the message that was replied to.
         * @param packet The <see cref="ILinkLayerPacket"/> of the reply.
         */
        void messageReplied(IOLink.IOLinkMessageType type, ILinkLayerPacket packet);

        /**
         * This message failed to reply
         *
         * @param type The <see cref="IOLinkMessageType"/> of the original message that failed to reply.
         * @param packet The original <see cref="ILinkLayerPacket"/>
         */
        void messageFailedToReply(IOLink.IOLinkMessageType type, ILinkLayerPacket packet);
    }

    /**
     * Creates a new instance of <see cref="A5xRetryMessageQueue"/> with two retries, and two seconds of timeout per retry.
     */
    static A5xRetryMessageQueue createMessageQueue(IInternalA5xInstrument instrument, IMessageQueueListener listener) {
        return createMessageQueue(instrument, listener, DEFAULT_RETRIES, DEFAULT_TIMEOUT);
    }

    /**
     * Creates a new instance of <see cref="A5xRetryMessageQueue"/> with the retries and timeouts specified.
     */
    static A5xRetryMessageQueue createMessageQueue(IInternalA5xInstrument instrument, IMessageQueueListener listener, int retries, long timeout)
    {
        return new A5xRetryMessageQueue(instrument, listener, retries, timeout);
    }

    /**
     * WAITING means the timeout since the last send has not run out, SEND means the caller must
     * write the packet now, and TIMED_OUT means every send has been used up.
     */
    private enum SEND_STATUS {
        WAITING, SEND, TIMED_OUT
    }

    private static class QueuedMessage {
        private final ILinkLayerPacket _packet;
        private final IOLink.IOLinkMessageType _type;
        private final int _retriesAllowed;
        private int _retryNumber;
        private final long _timeout;
        long _timeSent;

        private QueuedMessage(ILinkLayerPacket packet, int retries, long timeout) {
            _packet = packet;
            // Only the first message in the packet sets the type, so the packet must hold at least
            // one message.
            _type = packet.getMessages().iterator().next().type();
            _retryNumber = 0;
            // A zero send time makes the first send() call return SEND right away for any
            // currentTime of at least _timeout.
            _timeSent = 0;
            _retriesAllowed = retries;
            _timeout = timeout;
        }

        /**
         * Each call that returns SEND counts as one attempt and restarts the timeout window.
         * TIMED_OUT is only returned once a full timeout has passed after the last allowed send.
         */
        SEND_STATUS send(long currentTime) {

            //see if we're currently waiting for a sending retry
            if (currentTime < _timeSent + _timeout){
                return SEND_STATUS.WAITING;
            }

            //send the message
            if (_retryNumber <= _retriesAllowed)
            {
                _timeSent = currentTime;
                _retryNumber++;
                return SEND_STATUS.SEND;
            }

            //time to timeout
            return SEND_STATUS.TIMED_OUT;
        }
    }

    /**
     * Keyed by packet sequence number, so a new packet with the same sequence number replaces the
     * pending one without any callback for the old one.
     */
    private final ConcurrentHashMap<Byte, QueuedMessage> _pendingMessages =
            new ConcurrentHashMap<>(255);

    private final IInternalA5xInstrument _instrument;
    private final IMessageQueueListener _listener;
    private final int _retryAmount;
    private final long _timeout;

    private A5xRetryMessageQueue(IInternalA5xInstrument instrument, IMessageQueueListener listener, int retryAmount, long timeout) {
        _instrument = instrument;
        _listener = listener;
        _retryAmount = retryAmount;
        _timeout = timeout;

        // The queue registers itself here, so dispose() must be called or the shared pump and the
        // instrument keep a reference to it.
        _instrument.addNetworkDeviceListener(this);
        MESSAGE_PUMP.addPump(this);

    }

    public void dispose(){

        // Cleared before unregistering, so no failure callbacks fire for messages still pending at
        // dispose.
        _pendingMessages.clear();

        MESSAGE_PUMP.removePump(this);
        _instrument.removeNetworkDeviceListener(this);
    }

    public void sendMessage(ILinkLayerPacket packet){

        // Replacing an entry resets its retry count and timer.
        _pendingMessages.put(packet.getSequenceNumber(), new QueuedMessage(packet, _retryAmount, _timeout));
    }

    @Override
    public boolean pump(long time) {
        // A false return means nothing was written on this call.
        if (_pendingMessages.size() == 0) return false;

        Collection<QueuedMessage> messages = _pendingMessages.values();

        // The iterator of a ConcurrentHashMap view is weakly consistent, so removing entries
        // during the loop, or replies arriving from another thread, do not throw.
        for(QueuedMessage message : messages) {
            SEND_STATUS status = message.send(time);
            if (status == SEND_STATUS.SEND) {
                // Only one write per pump call. Messages behind it wait for later calls, even if
                // their own timeout has already passed.
                _instrument.write(message._packet);

                //we'll send 1 message from the queue vs all its pending messages per pump call
                return true;
            } else if (status == SEND_STATUS.TIMED_OUT
                    // Removed first, and only if no reply took it meanwhile, so a message is
                    // reported either as replied or as failed, never both.
                    && _pendingMessages.remove(message._packet.getSequenceNumber(), message)) {
                //fire off the timeout event and drop the message from the queue.
                _listener.messageFailedToReply(message._type, message._packet);
            }
        }

        return false;
    }

    @Override
    public void devicePacketWrote(IMsaNetworkedDevice device, ILinkLayerPacket packet) {
        //don't do anything here.
    }

    @Override
    public void devicePacketRead(IMsaNetworkedDevice device, ILinkLayerPacket packet) {

        //we only care about replies
        if (packet.getRest() != IOLink.IOLinkRestType.REPLY) return;

        // A reply with an unknown sequence number, or a second reply after the first, finds no
        // entry and is ignored.
        QueuedMessage msg = _pendingMessages.get(packet.getSequenceNumber());
        // Removed before the callback, so the pump cannot time out or resend a message that
        // already has a reply. A message that the pump has just timed out is gone already, so no
        // reply is reported for it.
        if (packet.getRest() == IOLink.IOLinkRestType.REPLY && msg != null
                && _pendingMessages.remove(packet.getSequenceNumber(), msg)) {
            _listener.messageReplied(msg._type, packet);
        }
    }

    @Override
    public void devicePacketDecodeFailed(IMsaNetworkedDevice device, ILinkLayerPacket packet) {
        //do nothing
    }

    @Override
    public void deviceConnectionStarted(IMsaNetworkedDevice<ILinkLayerPacket> device) {
        //do nothing
    }

    @Override
    public void deviceConnectionFailed(IMsaNetworkedDevice<ILinkLayerPacket> device) {
        //do nothing
    }

    @Override
    public void deviceConnected(IMsaNetworkedDevice<ILinkLayerPacket> device) {
        //do nothing
    }

    @Override
    public void deviceDisconnected(IMsaNetworkedDevice<ILinkLayerPacket> device) {

        // On disconnect every pending message is reported as failed and then dropped, with no
        // further sends.
        if (_pendingMessages.size() == 0) return;

        for(QueuedMessage message : _pendingMessages.values()) {
            _listener.messageFailedToReply(message._type, message._packet);
        }
        _pendingMessages.clear();
    }
}
