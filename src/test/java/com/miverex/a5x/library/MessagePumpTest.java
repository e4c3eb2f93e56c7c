/*
 * Runs pumpers on a MessagePump and waits on latches to see them called. Each test removes its
 * pumpers in a finally block, so they are not left registered after it ends.
 */
package com.miverex.a5x.library;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The shared pump that the retry queues resend their messages on.
 */
public class MessagePumpTest {

    @Test
    public void everyPumpGetsItsTurnInEachPass() throws Exception {
        MessagePump pump = new MessagePump(5);
        final CountDownLatch ran = new CountDownLatch(3);
        // Returns true on every call. The other pumper must still reach three calls, so a busy
        // pumper does not starve the next one.
        MessagePump.IMessagePumper busy = time -> true;
        MessagePump.IMessagePumper other = time -> {
            ran.countDown();
            return true;
        };
        pump.addPump(busy);
        pump.addPump(other);
        try {
            assertTrue(ran.await(2, TimeUnit.SECONDS));
        } finally {
            pump.removePump(busy);
            pump.removePump(other);
        }
    }

    @Test
    public void aPumpAddedJustAfterTheLastWasRemovedRuns() throws Exception {
        final MessagePump pump = new MessagePump(5);
        final CountDownLatch ran = new CountDownLatch(1);
        final MessagePump.IMessagePumper next = time -> {
            ran.countDown();
            return false;
        };
        // the last queue is disposed and a new one created while the pump thread is still running
        pump.addPump(new MessagePump.IMessagePumper() {
            @Override
            public boolean pump(long time) {
                // Removes itself and adds the next pumper from inside its own pump call, so the
                // pump must tolerate its list changing during a pass.
                pump.removePump(this);
                pump.addPump(next);
                return false;
            }
        });
        try {
            assertTrue(ran.await(2, TimeUnit.SECONDS));
        } finally {
            pump.removePump(next);
        }
    }
}
