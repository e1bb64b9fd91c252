package com.elnerix.androidfilter.util.proxy;

import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;

import com.elnerix.androidfilter.service.VPNService;
import com.elnerix.androidfilter.util.IPPortPair;

import java.io.IOException;
import java.util.Set;

/**
 * Base class for DNS proxies
 */
public abstract class DNSProxy {

    /**
     * The methods other classes should call to create a proxy
     * @param parent        The VPNService that created this DNSProxy
     * @param vpnInterface  The parcel file descriptor of our VPN interface
     * @param dnsServerAddresses The IPPort pair for the DNS Servers which to forward non-blocked
     *                           requests
     * @param modifiers     Modifiers to alter the DNS packets
     * @return The created Proxy
     */
    public static DNSProxy createProxy(VPNService parent,
                                       ParcelFileDescriptor vpnInterface,
                                       Set<IPPortPair> dnsServerAddresses,
                                       Set<DNSProxyModifier> modifiers) {

        // This always returns the UDP implementation. Callers depend only on DNSProxy, so the
        // choice of transport stays here.
        return new DNSUDPProxy(parent, vpnInterface, dnsServerAddresses, modifiers);
    }

    /**
     * Starts running the DNS proxy
     * @throws ErrnoException If a system call fails
     * @throws IOException If an I/O error occurs
     */
    public abstract void run() throws ErrnoException, IOException;

    /**
     * Stops the DNS proxy
     */
    public abstract void stop();
}
