/*
 * Static factories for intents, intent filters and support-library notification objects, so
 * callers create these Android types in one place.
 */
package com.miverex.a5x.library;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

public class AndroidHelpers {
    public static IntentFilter createIntentFilter() {
        return new IntentFilter();
    }

    public static Intent createIntent(String action) {
        return new Intent(action);
    }

    /**
     * Builds an explicit intent aimed at the given component class.
     */
    public static Intent createIntent(Context ctx, Class cls) {
        return new Intent(ctx, cls);
    }

    public static NotificationManagerCompat getNotificationCompatManager(Context ctx) {
        return NotificationManagerCompat.from(ctx);
    }

    public static NotificationCompat.Builder createNotificationBuilder(Context ctx) {
        return new NotificationCompat.Builder(ctx);
    }
}
