package com.miverex.a5x.library;

import android.content.Context;
import android.os.Parcelable;

/**
 * A contract for monitor factories. The main role of this interface is to ensure that
 * the factory can be stored in another service and will provide means to re-create as
 * necessary.
 */
public interface IMonitorFactory extends Parcelable {
    /**
     * Creates an instance based on a given context
     *
     * @param context A Context for which network operations will leverage
     * @return The newly created IMonitor implementation
     */
    public IMonitor createMonitor(Context context);
}
