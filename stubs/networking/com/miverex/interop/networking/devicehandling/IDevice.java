// Stand-in for the maker's networking library, which can't be had: see README.md.
package com.miverex.interop.networking.devicehandling;

import android.os.Parcelable;

/**
 * A device that can be handed between components.
 */
public interface IDevice extends Parcelable {
}
