// Stand-in for the support library's v4 NotificationCompat: the framework's Notification.Builder does the work.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public class NotificationCompat {
    private static final String CHANNEL_ID = "default";

    public static class Builder extends Notification.Builder {
        public Builder(Context context) {
            super(context, CHANNEL_ID);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public static class BigTextStyle extends Notification.BigTextStyle {
    }
}
