// Stand-in for the maker's networking library, which can't be had: see README.md.
package com.miverex.interop.networking.devicehandling;

import android.content.Intent;

/**
 * An activity, or a part of one, that is handed the intents of discovered tags.
 */
public interface INfcActivity {
    void onNewIntent(Intent intent);
}
