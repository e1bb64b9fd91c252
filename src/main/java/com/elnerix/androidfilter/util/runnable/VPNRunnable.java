/*
 * Runs on its own thread. Under the object's lock, run builds the interface of the given
 * VPNService, routing the virtual DNS address and the routes PublicDNSServers adds. It then
 * creates a DNS proxy whose EDNSIdentifierModifier carries the client id, and runs that proxy
 * outside the lock until it returns or throws. stop takes the same lock from another thread, so it
 * either keeps the build from starting or finds the proxy and interface to close.
 */
package com.elnerix.androidfilter.util.runnable;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.elnerix.androidfilter.R;
import com.elnerix.androidfilter.proxymodifier.EDNSIdentifierModifier;
import com.elnerix.androidfilter.service.VPNService;
import com.elnerix.androidfilter.util.IPPortPair;
import com.elnerix.androidfilter.util.InterfaceAddress;
import com.elnerix.androidfilter.util.LogFactory;
import com.elnerix.androidfilter.util.PublicDNSServers;
import com.elnerix.androidfilter.util.proxy.DNSProxy;
import com.elnerix.androidfilter.util.proxy.DNSProxyModifier;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Builds the VPN interface of a VPNService and runs a DNS proxy on it until stopped.
 */
public class VPNRunnable implements Runnable {
    private static final String LOG_TAG = "[VPNRunnable]";
    private static final String VPN_ADDRESS = "10.111.222.1";
    private static final int VPN_ADDRESS_PREFIX = 24;
    // The DNS server the device is given; the proxy answers every query sent into the VPN.
    private static final String VIRTUAL_DNS_SERVER = "10.111.222.2";

    private final VPNService service;
    private final List<IPPortPair> upstreamServers;
    private final boolean reassignAddress;
    private ParcelFileDescriptor vpnInterface;
    private DNSProxy proxy;
    private boolean stopped = false;

    public VPNRunnable(VPNService service, List<IPPortPair> upstreamServers, boolean reassignAddress) {
        this.service = service;
        this.upstreamServers = upstreamServers;
        this.reassignAddress = reassignAddress;
    }

    @Override
    public void run() {
        DNSProxy proxy;
        try {
            synchronized (this) {
                // A stop that came before this thread reached the lock wins, and no interface is
                // made.
                if (stopped)
                    return;
                VpnService.Builder builder = service.createVPNBuilder();
                InterfaceAddress current = reassignAddress ? InterfaceAddress.getAddressOfCurrentNetwork(service) : null;
                if (current != null && current.getIpv4Address() != null) {
                    builder.addAddress(current.getIpv4Address(), current.getIpv4Prefix());
                } else {
                    builder.addAddress(VPN_ADDRESS, VPN_ADDRESS_PREFIX);
                }
                // The /32 route sends only traffic for the virtual DNS address into the VPN,
                // besides the routes added next.
                builder.addDnsServer(VIRTUAL_DNS_SERVER).addRoute(VIRTUAL_DNS_SERVER, 32);
                PublicDNSServers.configureRoutesForVPN(builder);

                // In blocking mode the proxy's read waits for packets. establish returns null when
                // the app lacks VPN consent.
                vpnInterface = builder.setSession(service.getString(R.string.app_name)).setBlocking(true).establish();
                if (vpnInterface == null) {
                    LogFactory.writeMessage(service, LOG_TAG, "The VPN could not be established");
                    return;
                }
                this.proxy = proxy = DNSProxy.createProxy(service, vpnInterface, new LinkedHashSet<>(upstreamServers),
                        Collections.<DNSProxyModifier>singleton(new EDNSIdentifierModifier(service.getClientId())));
            }
            LogFactory.writeMessage(service, LOG_TAG, "Running the DNS proxy on " + upstreamServers);
            // The proxy runs outside the lock so stop can enter while it is running, and it
            // returns once stop ends it.
            proxy.run();
        } catch (Exception e) {
            // stop closes the interface, which can make the proxy throw. That end is expected and
            // is not logged.
            if (!stopped)
                LogFactory.writeMessage(service, LOG_TAG, "The VPN ended: " + e);
        }
    }

    /**
     * Ends the proxy and closes the interface.
     */
    public synchronized void stop() {
        stopped = true;
        if (proxy != null)
            proxy.stop();
        if (vpnInterface != null) {
            try {
                vpnInterface.close();
            } catch (IOException e) {
                LogFactory.writeMessage(service, LOG_TAG, "Closing the interface failed: " + e);
            }
        }
    }

    /**
     * Stops, then ends the thread running this.
     */
    public void stop(Thread thread) {
        stop();
        if (thread != null)
            thread.interrupt();
    }
}
