package com.miverex.a5x.library;

import android.app.Notification;
import android.content.Context;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;

/**
 * A provider for notification messages in the monitoring service
 */
public interface INotificationProvider extends Parcelable {
    /**
     * Creates a new current reading notification to display
     *
     * @param context        The context to use
     * @param builder        The base notification builder to add additional content to
     * @param statuses       The statuses to utilized to add to the context
     * @return The newly constructed notification
     */
    Notification createNewNotification(Context context, NotificationCompat.Builder builder, A5xCurrentStatus[] statuses);

    /**
     * Creates a new update notification to display
     *
     * @param context        The context to use
     * @param builder        The base notification builder to add additional content to
     * @param statuses       The statuses to utilized to add to the context
     * @return The newly constructed notification
     */
    Notification createUpdateNotification(Context context, NotificationCompat.Builder builder, A5xCurrentStatus[] statuses);
}
