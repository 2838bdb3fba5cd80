/*
 * Builds a Notification in one call by passing each argument to the matching setter of the support
 * library's NotificationCompat.Builder and returning what it builds.
 */
package net.seldatro.android.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationBuilder {

    public static Notification create(final Context context, final int smallIcon, final String tickerText, final long when,
                                      final String contentTitle, final String contentText, final PendingIntent intent) {
        // Nothing is validated here; each argument goes to the builder as given, null text or a
        // null intent included.
        return new android.support.v4.app.NotificationCompat.Builder(context)
                .setSmallIcon(smallIcon)
                .setTicker(tickerText)
                .setWhen(when)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(intent)
                .build();
    }
}
