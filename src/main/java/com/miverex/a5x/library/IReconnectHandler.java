package com.miverex.a5x.library;

/**
 * The high level interface required by a reconnect handler used in the service.
 */
public interface IReconnectHandler {
    void onAttemptingConnection(IConnectable connectable);
    void onConnectionSucceeded(IConnectable connectable);
    /**
     * Each callback takes the connectable it concerns; failures is supplied by the caller on every
     * failed attempt.
     */
    void onConnectionFailed(IConnectable connectable, int failures);
    void cancelReconnects(IConnectable connectable);
}
