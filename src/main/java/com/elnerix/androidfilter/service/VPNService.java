/*
 * A foreground VpnService that owns the DNS tunnel thread. Intents from startService,
 * startServiceTryPrepare or sendCommand carry the two upstream servers, the client ID, the
 * reassignAddress flag or a command. onStartCommand merges these into fields and, when something
 * changed, runs a new VPNRunnable on a fresh thread with the upstream list. A
 * ConnectivityChangeDetector restarts the service on a network type change, and onRevoke restarts
 * it unless a stop was requested. A self-reposting keep-alive starts WorkaroundKeepAliveService
 * every 30 s. destroy tears all of this down once and sets stop, so later start requests are
 * refused.
 */
package com.elnerix.androidfilter.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnerix.androidfilter.R;
import com.elnerix.androidfilter.activity.BackgroundVPNRequestActivity;
import com.elnerix.androidfilter.activity.MainActivity;
import com.elnerix.androidfilter.util.IPPortPair;
import com.elnerix.androidfilter.util.LogFactory;
import com.elnerix.androidfilter.util.Util;
import com.elnerix.androidfilter.util.preferences.Preferences;
import com.elnerix.androidfilter.util.runnable.VPNRunnable;
import com.elnerix.androidfilter.util.vpnservice.ServiceCommand;

import java.util.ArrayList;
import java.util.List;

public class VPNService extends VpnService {

    private static final String LOG_TAG = "[VpnService]";

    /**
     * Kept true, so onCreate schedules the keep-alive loop.
     */
    public static final boolean USE_FOREGROUND_SERVICE = true;

    public static final String START_ACTION_KEEP_ALIVE = "com.dnsfilter.androidfilter.KEEP_ALIVE";
    private static final int KEEP_ALIVE_REPEAT_CYCLE_MS = 1000 * 30;

    public static final String BROADCAST_ACTION_SERVICE_STATE_CHANGED = "com.dnsfilter.androidfilter.SERVICE_STATE_CHANGED";

    public static final boolean DEFAULT_REASSING_CURRENT_INTERFACE_ADDRESS = true;
    /**
     * Each new VPNRunnable receives this value. An intent's reassignAddress extra overwrites it,
     * and it stays in effect for later starts.
     */
    private boolean reassignCurrentInterfaceAddress = DEFAULT_REASSING_CURRENT_INTERFACE_ADDRESS;

    private NotificationCompat.Builder notification;
    private static final int NOTIFICATION_ID = 1;
    private static final String BASE_NOTIFICATION_TEXT = "Working...";

    /**
     * stop makes onStartCommand refuse work and ends the keep-alive loop. destroyed makes destroy
     * run at most once.
     */
    private boolean stop = false;
    private boolean destroyed = false;
    /**
     * Rebuilt from the dns1 and dns2 fields, in that order, whenever a start intent reaches the
     * server branch without returning early.
     */
    private List<IPPortPair> upstreamServers;
    private VPNRunnable vpnRunnable;
    private Thread vpnThread;
    private IPPortPair dns1;
    private IPPortPair dns2;
    private String clientId;
    private ConnectivityChangeDetector connectivityChangeDetector;

    private Handler handler;

    public String getClientId() {
        return clientId;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogFactory.writeMessage(this, LOG_TAG, "onCreate() called");

        // Created on the service's main thread. Keep-alive posts go through it, and destroy
        // removes them and nulls it.
        handler = new Handler();


        // The service enters the foreground at once, since starts via startForegroundService on
        // API 26+ require startForeground soon after.
        updateNotification();
        if (USE_FOREGROUND_SERVICE) {
            handler.postDelayed(keepAliveRunnable, KEEP_ALIVE_REPEAT_CYCLE_MS);
        }

        // On a type change, RESTART_SERVICE first destroys and stops this instance. After 500 ms,
        // a fresh instance is started with the servers and client ID still held in this one's
        // fields.
        connectivityChangeDetector = new ConnectivityChangeDetector(this, new ConnectivityChangeDetector.ChangeListener() {

            @Override
            public void networkChanged(ConnectivityChangeDetector.NetworkType previous, ConnectivityChangeDetector.NetworkType current) {
                LogFactory.writeMessage(VPNService.this, LOG_TAG, "Connectivity changed from '" + previous + "' to '" + current + "'. Restarting the service in 10ms.");
                VPNService.sendCommand(VPNService.this, ServiceCommand.RESTART_SERVICE); /*
                In case the restart fails, it still should already be shutdown at this point
                 */

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LogFactory.writeMessage(VPNService.this, LOG_TAG, "Restarting the service");
                        // The result of prepare is ignored; the new instance checks permission
                        // itself and falls back to the request activity.
                        prepare(VPNService.this);
                        VPNService.this.startService(VPNService.this, dns1, dns2, clientId);
                    }
                }, 500);
            }
        });

        // This is a local broadcast for in-app listeners; the state extra is STARTED here,
        // DESTROYED in onDestroy and REVOKED in onRevoke.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_ACTION_SERVICE_STATE_CHANGED)
                .putExtra("state", "STARTED"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before any early return, so every start request keeps the service in the
        // foreground.
        updateNotification();


        if(stop){ //just in case another onStartCommand call is enqueued when we are already dying
            return START_NOT_STICKY;
        }


        LogFactory.writeMessage(this, LOG_TAG, "onStartCommand() called", intent);

        // SERVICE_INTERFACE is the action the system uses when it launches the VPN itself. The
        // parameters are then loaded from preferences and written into the intent, so the normal
        // extras path below picks them up.
        if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase(SERVICE_INTERFACE)) {
            // This service was started by the system, load parameters from preferences
            String clientIdOrNull = Preferences.getClientIDOrNull(this);

            if (clientIdOrNull == null) {
                // No client ID is configured
                stopSelf();
                return START_NOT_STICKY;
            }

            intent.putExtra("dns1", new IPPortPair(getString(R.string.dns_server_1), 53, false));
            intent.putExtra("dns2", new IPPortPair(getString(R.string.dns_server_2), 53, false));
            intent.putExtra("clientId", clientIdOrNull);
        } else if (intent != null && intent.getAction() != null && intent.getAction().equals(START_ACTION_KEEP_ALIVE)) {
            LogFactory.writeMessage(this, LOG_TAG, "Periodic keep alive, returning without executing logic", intent);
            return START_STICKY;
        }

        // Only startServiceTryPrepare sets this. Without permission the service ends here instead
        // of opening the request activity, as the later check does.
        if (intent != null && intent.hasExtra("prepare") && intent.getBooleanExtra("prepare", false)) {
            if (prepare(this) != null) {
                // VPN permission has not been granted yet
                destroy();
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        boolean configurationChanged = false;
        if (intent != null) {
            Bundle data = intent.getExtras();
            if (data != null) {
                if (intent.hasExtra("reassignAddress")) {
                    reassignCurrentInterfaceAddress = intent.getBooleanExtra("reassignAddress", true);
                }

                // Both commands tear down the same way. A restart depends on the caller starting
                // the service again, as the connectivity listener does with its delayed start.
                if (intent.hasExtra("command")) {
                    ServiceCommand command = (ServiceCommand) intent.getSerializableExtra("command");
                    switch (command) {
                        case STOP_SERVICE:
                            destroy();
                            stopSelf();
                            break;
                        case RESTART_SERVICE:
                            destroy();
                            stopSelf();
                            break;
                    }
                } else {
                    IPPortPair dns1 = data.containsKey("dns1") ? (IPPortPair) data.getSerializable("dns1") : null;
                    IPPortPair dns2 = data.containsKey("dns2") ? (IPPortPair) data.getSerializable("dns2") : null;
                    String clientId = data.getString("clientId", null);

                    // For example, the same dns1 and dns2 with a new client ID sets
                    // configurationChanged. Equal or absent values leave the fields and the flag
                    // untouched.
                    if (dns1 != null && !dns1.equals(this.dns1)) {
                        configurationChanged = true;
                        this.dns1 = dns1;
                    }

                    if (dns2 != null && !dns2.equals(this.dns2)) {
                        configurationChanged = true;
                        this.dns2 = dns2;
                    }

                    if (clientId != null && !clientId.equals(this.clientId)) {
                        configurationChanged = true;
                        this.clientId = clientId;
                    }

                    // When nothing differs and a runnable exists, the running tunnel is left
                    // alone. With no runnable, the thread starts even if the values are unchanged.
                    if (!configurationChanged && vpnRunnable != null) {
                        return START_STICKY;
                    } // unless the state has changed already, no need to start the thread

                    upstreamServers = new ArrayList<>(2);
                    if (this.dns1 != null) {
                        upstreamServers.add(this.dns1);
                    }
                    if (this.dns2 != null) {
                        upstreamServers.add(this.dns2);
                    }
                }
            }
        }

        // dns1 and dns2 here are the fields. After a command, destroy has already set stop, so
        // nothing starts.
        if(!stop && dns1 != null && dns2 != null) {

            LogFactory.writeMessage(this, LOG_TAG, "Using upstream servers: " + upstreamServers);

            // The old runnable is stopped before a new tunnel is built; its field and the thread
            // field are then overwritten.
            if (vpnRunnable != null) {
                LogFactory.writeMessage(this, LOG_TAG, "VPN is already active, stopping.");
                // The VPN runnable is already active, stop it before starting a new one
                vpnRunnable.stop();
            }

            // Permission can be withdrawn between starts. In that case the current servers and
            // client ID go to the request activity, and this instance shuts down.
            if(VpnService.prepare(this) != null) {
                BackgroundVPNRequestActivity.requestVPNAccess(this,
                        this.dns1, this.dns2, clientId);
                destroy();
                stopSelf();
            }else {
                vpnRunnable = new VPNRunnable(this, upstreamServers, reassignCurrentInterfaceAddress);
                vpnThread = new Thread(vpnRunnable);
                LogFactory.writeMessage(this, LOG_TAG, "Starting VPN thread.");
                vpnThread.start();

                updateNotification();
            }
        }

        // START_STICKY lets the system recreate a running service. A stopped one returns
        // START_NOT_STICKY so it stays down.
        return stop ? START_NOT_STICKY : START_STICKY;

    }

    /**
     * Builder is an inner class of VpnService and needs this instance, so other classes obtain one
     * here.
     */
    public Builder createVPNBuilder() {
        return new Builder();
    }

    /**
     * The destroyed flag makes repeat calls return at once. stop is set first so the keep-alive
     * and onStartCommand cease acting. Then the detector is unregistered, the runnable is stopped
     * along with its thread, the pending keep-alive is removed, and the foreground notification is
     * dropped.
     */
    public void destroy() {

        if (destroyed) {
            return;
        }
        stop = true;
        connectivityChangeDetector.destroy();
        connectivityChangeDetector = null;
        if (vpnRunnable != null) {
            vpnRunnable.stop(vpnThread);
        }
        handler.removeCallbacks(keepAliveRunnable);
        vpnRunnable = null;
        vpnThread = null;
        handler = null;
        upstreamServers = null;
        keepAliveRunnable = null;

        stopForeground(true);
        destroyed = true;
    }

    @Override
    public void onDestroy() {
        LogFactory.writeMessage(this, LOG_TAG, "Destroying service");
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_ACTION_SERVICE_STATE_CHANGED)
                .putExtra("state", "DESTROYED"));
        // Runs after the broadcast, and does nothing more if a command or a permission failure
        // already ran it.
        destroy();
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        LogFactory.writeMessage(this, LOG_TAG, "The VPN was revoked (onRevoke())");
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_ACTION_SERVICE_STATE_CHANGED)
                .putExtra("state", "REVOKED"));

        // A restart follows only if no stop was requested. The new start is posted 10 ms ahead.
        // stopSelf then leads to onDestroy, which runs destroy.
        if (!stop) {
            LogFactory.writeMessage(this, LOG_TAG, "Restarting the service in 10 milliseconds");
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogFactory.writeMessage(VPNService.this, LOG_TAG, "Restarting the service");
                    prepare(VPNService.this);
                    VPNService.this.startService(VPNService.this, VPNService.this.dns1,
                            VPNService.this.dns2, VPNService.this.clientId);
                }
            }, 10);

            stopSelf();
        }
    }

    /**
     * One builder is reused, so repeated calls re-post the single NOTIFICATION_ID notification
     * instead of stacking new ones.
     */
    private void updateNotification() {
        createNotification();
        notification.setStyle(new NotificationCompat.BigTextStyle().bigText(BASE_NOTIFICATION_TEXT));

        startForeground(NOTIFICATION_ID, notification.build());
    }

    private void createNotification() {
        if (notification == null) {
            // The channel id comes from Util.createNotificationChannel, and tapping the
            // notification opens MainActivity.
            notification = new NotificationCompat.Builder(this, Util.createNotificationChannel(this))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("AndroidFilter")
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0));
        }
    }

    /**
     * Reposts itself every 30 s until stop is set or destroy nulls the handler; destroy also
     * removes any post still pending.
     */
    private Runnable keepAliveRunnable = new Runnable() {
        @Override
        public void run() {
            if (!stop) {
                keepAlive();

                if (handler != null) {
                    handler.postDelayed(this, KEEP_ALIVE_REPEAT_CYCLE_MS);
                }
            }
        }
    };


    private void keepAlive() {
        // The helper service sends START_ACTION_KEEP_ALIVE back here; on API 26+ it must be
        // launched with startForegroundService.
        Intent intent = new Intent(this, WorkaroundKeepAliveService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Api level is above Oreo
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    public static void startServiceTryPrepare(Context ctx, IPPortPair dns1, IPPortPair dns2, String clientID) {
        startServiceTryPrepare(ctx, dns1, dns2, clientID, DEFAULT_REASSING_CURRENT_INTERFACE_ADDRESS);
    }

     /**
      * prepare=true makes onStartCommand end the service when VPN permission is missing, instead
      * of falling through to the request activity.
      */
     public static void startServiceTryPrepare(Context ctx, IPPortPair dns1, IPPortPair dns2, String clientID,
                                               boolean reassignAddress) {
        Intent intent = new Intent(ctx, VPNService.class);
        intent.putExtra("dns1", dns1);
        intent.putExtra("dns2", dns2);
        intent.putExtra("clientId", clientID);
        intent.putExtra("reassignAddress", reassignAddress);
        intent.putExtra("prepare", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(intent);
        } else {
            ctx.startService(intent);
        }
    }


    public static void startService(Context ctx, IPPortPair dns1, IPPortPair dns2, String clientID) {
        startService(ctx, dns1, dns2, clientID, DEFAULT_REASSING_CURRENT_INTERFACE_ADDRESS);
    }

    /**
     * Every extra is read back in onStartCommand. reassignAddress is always included, so each
     * start also resets that setting.
     */
    public static void startService(Context ctx, IPPortPair dns1, IPPortPair dns2, String clientID,
                                    boolean reassignAddress) {
        Intent intent = new Intent(ctx, VPNService.class);
        intent.putExtra("dns1", dns1);
        intent.putExtra("dns2", dns2);
        intent.putExtra("clientId", clientID);
        intent.putExtra("reassignAddress", reassignAddress);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(intent);
        } else {
            ctx.startService(intent);
        }
    }

    /**
     * Commands go through startForegroundService as well, so the service calls updateNotification
     * before handling a stop.
     */
    public static void sendCommand(Context ctx, ServiceCommand command) {
        LogFactory.writeMessage(ctx, LOG_TAG, "Sending command '" + command + "' to the service");

        Intent intent = new Intent(ctx, VPNService.class);
        intent.putExtra("command", command);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(intent);
        } else {
            ctx.startService(intent);
        }
    }
}
