/*
 * Holds a fixed table of public DNS resolver addresses and adds each one to a VpnService.Builder
 * as a single-host route, so traffic to these resolvers enters the VPN. The static initializer
 * fills the table once, and after that it is only read.
 */
package com.elnerix.androidfilter.util;

import android.net.VpnService;

import java.util.HashMap;
import java.util.Map;

public class PublicDNSServers
{
    /**
     * Maps an address literal to whether it is IPv6, and the flag picks the route prefix length.
     * Every entry maps to false, so every route is /32. A repeated key would overwrite its entry,
     * so each address gives exactly one route. HashMap iteration order is unspecified, so routes
     * are added in no fixed order.
     */
    private static final Map<String, Boolean> knownPublicDNSServers = new HashMap<>();

    static {
        // Google
        knownPublicDNSServers.put("8.8.8.8", false);
        knownPublicDNSServers.put("8.8.4.4", false);

        // CloudFlare
        knownPublicDNSServers.put("1.1.1.1", false);
        knownPublicDNSServers.put("1.0.0.1", false);

        // Quad9
        knownPublicDNSServers.put("9.9.9.9", false);
        knownPublicDNSServers.put("149.112.112.112", false);

        knownPublicDNSServers.put("198.101.242.72", false);
        knownPublicDNSServers.put("23.253.163.53", false);

        // Level-3
        knownPublicDNSServers.put("209.244.0.3", false);
        knownPublicDNSServers.put("209.244.0.4", false);

        // Verisign
        knownPublicDNSServers.put("64.6.64.6", false);
        knownPublicDNSServers.put("64.6.65.6", false);

        // OpenDNS
        knownPublicDNSServers.put("208.67.222.222", false);
        knownPublicDNSServers.put("208.67.220.220", false);

        // FreeDNS
        knownPublicDNSServers.put("37.235.1.174", false);
        knownPublicDNSServers.put("37.235.1.177", false);

        // CleanBrowsing
        knownPublicDNSServers.put("185.228.168.9", false);
        knownPublicDNSServers.put("185.228.169.9", false);

        knownPublicDNSServers.put("195.46.39.39", false);
        knownPublicDNSServers.put("195.46.39.40", false);

        knownPublicDNSServers.put("84.200.69.80", false);
        knownPublicDNSServers.put("84.200.70.40", false);

        knownPublicDNSServers.put("8.26.56.26", false);
        knownPublicDNSServers.put("8.20.247.20", false);
    }

    /**
     * Routes every known public DNS server through the VPN as a single-host route.
     */
    public static void configureRoutesForVPN(VpnService.Builder builder)
    {
        // addRoute throws IllegalArgumentException for a malformed address or a prefix outside the
        // address family's range, so an IPv6 literal has to be stored with true to get /128.
        for (Map.Entry<String, Boolean> entry: knownPublicDNSServers.entrySet()) {
            // The value marks an IPv6 address (/128), otherwise IPv4 (/32)
            builder.addRoute(entry.getKey(), entry.getValue() ? 128 : 32);
        }
    }
}
