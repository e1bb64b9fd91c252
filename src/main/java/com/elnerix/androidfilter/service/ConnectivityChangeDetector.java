/*
 * Watches connectivity and tells a ChangeListener when the active network moves between the Wi-Fi,
 * mobile and other types. On API 21+ a NetworkCallback re-reads the active NetworkInfo on each
 * available or lost event; earlier versions use a CONNECTIVITY_ACTION broadcast receiver. Both
 * paths feed three chained handleConnectivityChange overloads, which map the platform type to
 * NetworkType, drop VPN, and compare the result with currentNetwork. destroy must be called to
 * unregister whichever mechanism was set up and silence later callbacks.
 */
package com.elnerix.androidfilter.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

class ConnectivityChangeDetector {
    private Context context;
    /**
     * destroy clears this, so callbacks already queued by the system return without acting.
     */
    private boolean running = true;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    private BroadcastReceiver connectivityChange;
    private ChangeListener changeListener;
    
    /**
     * Holds the last non-VPN type seen. It is null until the first event, which only records the
     * type and notifies nobody.
     */
    private NetworkType currentNetwork;

    ConnectivityChangeDetector(Context context, ChangeListener changeListener) {
        this.context = context;
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.changeListener = changeListener;
        if (Build.VERSION.SDK_INT >= 21) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            NetworkRequest request = builder.build();
            // The Network argument of each callback is ignored; every event re-reads whatever
            // network is active now.
            connectivityManager.registerNetworkCallback(request, networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    handleChange();
                }

                @Override
                public void onLost(Network network) {
                    handleChange();
                }

                private void handleChange() {
                    if (!running) {
                        return;
                    }

                    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    handleConnectivityChange(activeNetworkInfo);
                }
            });
        } else {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            connectivityChange = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (!running) {
                        return;
                    }

                    // A missing EXTRA_NO_CONNECTIVITY extra means connected. A missing network
                    // type becomes -1, which the mapping turns into OTHER.
                    handleConnectivityChange(!intent.hasExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY), intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1));
                }
            };
            context.registerReceiver(connectivityChange, intentFilter);
        }
    }

    
    private void handleConnectivityChange(NetworkInfo info) {
        if (info != null) {
            handleConnectivityChange(info.isConnected(), info.getType());
        } else {
            // No active network counts as a disconnected OTHER, so losing Wi-Fi entirely registers
            // as a switch from WIFI.
            handleConnectivityChange(false, NetworkType.OTHER);
        }
    }

    private void handleConnectivityChange(boolean connected, int networkType) {
        // For example, TYPE_MOBILE_DUN maps to MOBILE, and any unlisted type such as TYPE_ETHERNET
        // maps to OTHER.
        handleConnectivityChange(connected,
                networkType == ConnectivityManager.TYPE_WIFI ? NetworkType.WIFI :
                    networkType == ConnectivityManager.TYPE_MOBILE ||
                            networkType == ConnectivityManager.TYPE_MOBILE_DUN ? NetworkType.MOBILE :
                                networkType == ConnectivityManager.TYPE_VPN ? NetworkType.VPN :
                                        NetworkType.OTHER);
    }

    private void handleConnectivityChange(boolean connected, NetworkType networkType) {
        // VPN events are dropped so the tunnel appearing or vanishing never counts as a switch.
        // The connected flag plays no part below; only the type decides. A Wi-Fi drop and
        // reconnect that stays WIFI therefore notifies nothing.
        if (networkType == NetworkType.VPN) {
            return;
        }
        // The listener fires only when the type differs from the last one seen, which then
        // becomes the current type.
        if (currentNetwork == null) {
            // Connectivity applied for the first time
            currentNetwork = networkType;
        } else if (changeListener != null && currentNetwork != networkType) {
            NetworkType previous = currentNetwork;
            currentNetwork = networkType;
            changeListener.networkChanged(previous, networkType);
        }
    }

    public void destroy() {
        running = false;
        // Afterwards the fields are nulled, so the object cannot be reused; build a new detector
        // instead.
        if (networkCallback != null && Build.VERSION.SDK_INT >= 21) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        } else if (connectivityChange != null) {
            context.unregisterReceiver(connectivityChange);
        }
        connectivityManager = null;
        networkCallback = null;
        context = null;
        changeListener = null;
    }

    enum NetworkType {
        WIFI, MOBILE, VPN, OTHER
    }

    public interface ChangeListener {
        void networkChanged(ConnectivityChangeDetector.NetworkType previous, ConnectivityChangeDetector.NetworkType current);
    }
}
