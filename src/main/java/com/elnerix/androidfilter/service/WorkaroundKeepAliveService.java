/*
 * A short-lived helper that puts itself in the foreground with its own notification. It pokes
 * VPNService with the keep-alive action, then stops itself.
 */
package com.elnerix.androidfilter.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.elnerix.androidfilter.R;
import com.elnerix.androidfilter.util.Util;

public class WorkaroundKeepAliveService extends Service {
    private static final int NOTIFICATION_ID = 2;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, Util.createNotificationChannel(this));
        notification.setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle("DNSFilter")
        .setContentText("This is a workaround ForegroundService which no one is going to see.")
        .setOngoing(true)
        .setAutoCancel(false);

        // This call is required because VPNService launches this helper with
        // startForegroundService on API 26+.
        startForeground(NOTIFICATION_ID, notification.build());
        // VPNService treats this action as a no-op that returns START_STICKY.
        startService(new Intent(this, VPNService.class).setAction(VPNService.START_ACTION_KEEP_ALIVE));
        stopSelf();

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
