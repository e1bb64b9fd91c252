/*
 * After the app is updated, it refreshes agent information. If a client ID is stored, it restarts
 * the VPN through the permission-request activity, using the two DNS servers from string resources
 * on port 53.
 */
package com.elnerix.androidfilter.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elnerix.androidfilter.R;
import com.elnerix.androidfilter.activity.BackgroundVPNRequestActivity;
import com.elnerix.androidfilter.api.API;
import com.elnerix.androidfilter.util.IPPortPair;
import com.elnerix.androidfilter.util.LogFactory;
import com.elnerix.androidfilter.util.preferences.Preferences;

public class PackageReplaceReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "[GeneralReceiver]";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        LogFactory.writeMessage(ctx, LOG_TAG, "Received a broadcast:", intent);

        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)){
            LogFactory.writeMessage(ctx, LOG_TAG, "Package was updated, trying to run VPN", intent);

            // Agent info is sent on every update, whether or not the VPN is restarted below.
            API.updateAgentInfo(ctx);

            if (Preferences.isClientIDSet(ctx)){
                LogFactory.writeMessage(ctx, LOG_TAG, "Client ID is set, trying to start VPN.");

                // These are the same server values VPNService writes into the intent when the
                // system starts it directly.
                BackgroundVPNRequestActivity.requestVPNAccess(ctx, new IPPortPair(ctx.getString(R.string.dns_server_1), 53, false),
                        new IPPortPair(ctx.getString(R.string.dns_server_2), 53, false),
                        Preferences.getClientID(ctx));
            } else {
                LogFactory.writeMessage(ctx, LOG_TAG, "The ClientID is not set. The VPN will not be started.");
            }
        }

    }
}
