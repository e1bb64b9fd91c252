package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Stand-in for NotificationCompat under its generated name: the builder c_2 and the big-text
 * style b_2 hand on to the framework's Notification.Builder and Notification.BigTextStyle.
 */
public class g {

    public static class c_2 {
        private final Notification.Builder builder;

        public c_2(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        /** Sets the small icon. */
        public c_2 a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Sets the title. */
        public c_2 a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Sets the text. */
        public c_2 b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Sets whether the notification is ongoing. */
        public c_2 a(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        /** Sets whether a touch dismisses the notification. */
        public c_2 b(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** Sets the intent sent on a touch. */
        public c_2 a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** Sets the style. */
        public c_2 a(b_2 style) {
            builder.setStyle(style.style);
            return this;
        }

        /** Builds the notification. */
        public Notification b() {
            return builder.build();
        }
    }

    public static class b_2 {
        final Notification.BigTextStyle style = new Notification.BigTextStyle();

        /** Sets the big text. */
        public b_2 a(CharSequence text) {
            style.bigText(text);
            return this;
        }
    }
}
