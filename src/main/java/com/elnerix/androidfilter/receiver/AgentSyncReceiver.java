/*
 * Runs an agent-info upload on a daily alarm. scheduleAgentSync registers a repeating wake-up
 * alarm whose PendingIntent targets this receiver with ACTION_SYNC_AGENT. onReceive calls
 * API.updateAgentInfo only when that action arrives.
 */
package com.elnerix.androidfilter.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elnerix.androidfilter.api.API;
import com.elnerix.androidfilter.util.LogFactory;

public class AgentSyncReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "[AgentSyncReceiver]";

    // intent action handled by this receiver
    public static final String ACTION_SYNC_AGENT = "com.dnsfilter.androidfilter.SYNC_AGENT_INFO";
    /**
     * 1000*60*60*24 = 86,400,000 ms, which fits in an int before it is widened to long.
     */
    public static final long AGENT_SYNC_REPEATING_TIME = 1000 * 60 * 60 * 24; // Every 24 hours
    public static final int REQUEST_CODE_SYNC_AGENT = 223;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        LogFactory.writeMessage(ctx, LOG_TAG, "Received a broadcast:", intent);

        // getAction is checked for null before equals, so a broadcast without an action is only
        // logged.
        if (intent.getAction() != null && intent.getAction().equals(ACTION_SYNC_AGENT)){
            LogFactory.writeMessage(ctx, LOG_TAG, "Syncing Agent Information");
            API.updateAgentInfo(ctx);
        }

    }

    public static void scheduleAgentSync(Context ctx){
        LogFactory.writeMessage(ctx, LOG_TAG, "Scheduling Agent info synchronization");
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(AgentSyncReceiver.ACTION_SYNC_AGENT).setClass(ctx, AgentSyncReceiver.class);
        // The fixed request code and FLAG_UPDATE_CURRENT yield the same PendingIntent on every
        // call, so AlarmManager replaces the earlier alarm instead of adding one. The first
        // trigger comes 23 h 59 min from now, then every 24 h after that.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, REQUEST_CODE_SYNC_AGENT, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Schedule it, the first run one minute before the interval ends
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AGENT_SYNC_REPEATING_TIME - 1000 * 60
                , AGENT_SYNC_REPEATING_TIME, pendingIntent);
    }
}
