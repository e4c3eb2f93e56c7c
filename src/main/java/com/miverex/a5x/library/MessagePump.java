package com.miverex.a5x.library;

import com.miverex.a5x.library.util.ThreadHelper;
import com.miverex.a5x.library.util.TimeHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A message pump that keeps track of all pumps to be executed and schedules them in a thread based
 * on when an internal thread requests messages. The thread is created on demand and terminated when
 * there are no other pumps to execute.
 */
final class MessagePump implements Runnable {
    /**
     * The interface describing a message pump in this specialized implementation
     */
    interface IMessagePumper {
        /**
         * Pumps messages for a given pump
         * @param sysTime The system timestamp at which the call is made
         * @return True if the recepient responds with success. A success result means
         * that the recepient is still open and it is acceptable to kill the pump
         * if one knows that a re-create is allowable. False if the pump should be removed
         * from the list of pumps.
         */
        boolean pump(long sysTime);
    }

    private final long _delay;
    private Thread _thread = null;
    private final List<IMessagePumper> _pumps = new ArrayList<IMessagePumper>();

    /**
     * Creates a new MessagePump that will attempt to delay for a certain period of time from the
     * end of an execution loop
     * @param delay The delay time to use
     */
    MessagePump(long delay) {
        _delay = delay;
    }

    /**
     * Adds a new pump to be managed. Note that if this pump already exists, it may be added twice.
     * @param pumper The pumper to add.
     */
    synchronized void addPump(IMessagePumper pumper) {
        _pumps.add(pumper);

        // A thread that exited after the last pump was removed cannot be restarted, so a new one
        // is created.
        if (_thread == null || !_thread.isAlive()) {
            _thread = ThreadHelper.CreateThread(this);
            _thread.start();
        }
    }

    /**
     * Removes another pump from the list of managed pumps. The thread will attempt
     * to terminate when this function leaves no remaining pumps to manage. Note that if
     * a removal is made during the invocation of a pump, this will not prevent the
     * thread from being killed until the next invocation of the message pump. This
     * could be up to _delay ms later.
     * @param pumper The pumper to remove
     */
    synchronized void removePump(IMessagePumper pumper) {
        // This removes only one occurrence, so a pump added twice needs two removals.
        _pumps.remove(pumper);

        // Interrupting only ends the loop; a new addPump after this starts a fresh thread.
        if (_pumps.size() == 0) {
            if (_thread != null && _thread.isAlive()) {
                _thread.interrupt();
                // The interrupted thread may still be finishing its pass, so it is let go here
                // rather than counted as running.
                _thread = null;
            }
        }
    }

    /**
     * A single invocation of the message pump. This will iterate through the
     * managed pumps calling each pump's function.
     * @return True if one of the pumps returned true, false otherwise
     */
    private synchronized boolean pumpMessages() {
        final long time = TimeHelper.getTime();
        // The list is copied first because a pump may call removePump or addPump from inside
        // pump(); the lock is reentrant, so changing the live list mid-loop would break the
        // iteration.
        final IMessagePumper[] pumpers = _pumps.toArray(new IMessagePumper[0]);

        boolean success = false;

        for (IMessagePumper pumper : pumpers) {
            // Every pump gets its turn, whatever the pumps before it returned.
            if (pumper.pump(time)) {
                success = true;
            }
        }
        return success;
    }

    /**
     * Implementation of the protected run method that will only be invoked
     * by the internal thread upon creation.
     */
    @Override
    public void run() {
        // An interrupt raised while pumping only sets the flag checked here. The loop exits after
        // the current pass finishes.
        while(!Thread.currentThread().isInterrupted()) {
            pumpMessages();

            try {
                // The delay starts after the pass ends, so one cycle takes the pumping time plus
                // _delay.
                ThreadHelper.Sleep(_delay);
            } catch (InterruptedException e) {
                // An interrupt raised during the sleep is caught here instead of being seen by the
                // loop check, so the loop must be left explicitly.
                break;
            }
        }
    }
}
