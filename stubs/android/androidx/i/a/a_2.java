package androidx.i.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Stand-in for LocalBroadcastManager under its generated name: broadcasts that stay inside the
 * app, handed on to the framework with the app's own package as target and receivers that are
 * not exported.
 */
public class a_2 {
    private final Context context;

    private a_2(Context context) {
        this.context = context;
    }

    /** The manager of the app that the context belongs to. */
    public static a_2 a(Context context) {
        return new a_2(context.getApplicationContext());
    }

    /** Sends the broadcast to this app's receivers. */
    public boolean a(Intent intent) {
        context.sendBroadcast(new Intent(intent).setPackage(context.getPackageName()));
        return true;
    }

    public void a(BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public void a(BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }
}
