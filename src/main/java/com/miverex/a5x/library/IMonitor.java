package com.miverex.a5x.library;

/**
 * The high level interface required by any A5x monitor. The purpose of this
 * is to provide a common interface for which the life -cycle of an arbitrary
 * Monitor can be managed using the ConnectionKeepAliveService.
 *
 * ConnectionKeepAliveService will mark the message pump as processing
 * to keep it from destroying when running as foreground.
 */
public interface IMonitor {
    /**
     * A function invoked after a handler has been constructed and added to the
     * message queue of another thread. This guarantees that all functions for the
     * interface can be invoked immediately upon this function being invoked.
     *
     * In general, this is not necessary, but is provided because it may be useful
     * in some scenarios to separate the constructor and work that marks the
     * running status of the handler.
     */
    void onRunningActive();

    /**
     * A function invoked just before a handler is destroyed. This guarantees that
     * the destroy() function will only ever be invoked after this is called.
     * This method should behave identically to a monitor being marked as being
     * in the backgrounded state.
     */
    void onMoveToBackground();

    /**
     * A function invoked after all references have been cleared in the centralized
     * message queue, but actions are not guaranteed to be complete until this method
     * is invoked. Only use this method for disposal of resources, or any other actions
     * that should be handled prior to a monitor successfully being backgrounded.
     */
    void destroy();
}
