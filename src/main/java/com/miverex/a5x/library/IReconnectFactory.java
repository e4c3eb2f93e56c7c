package com.miverex.a5x.library;

import android.content.Context;
import android.os.Parcelable;

/**
 * A factory interface for IA5xReconnectHandler which is needed for parceling and
 * un-parceling of un-managed dependencies
 */
public interface IReconnectFactory extends Parcelable {
    /**
     * Creates an instance based on a given context
     *
     * @param context A Context for which network operations will leverage
     * @return The newly created IA5xReconnectHandler implementation
     */
    IReconnectHandler createHandler(Context context);
}
