package com.elnerix.androidfilter.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * Addresses and prefix lengths of one network; a null address always comes with prefix -1 for that
 * family.
 */
@ToString
public class InterfaceAddress
{
    @Getter private final String ipv6Address;
    @Getter private final String ipv4Address;

    @Getter private final int ipv4Prefix;
    @Getter private final int ipv6Prefix;

    public InterfaceAddress(String ipv6Address, String ipv4Address, int ipv4Prefix, int ipv6Prefix) {
        this.ipv6Address = ipv6Address;
        this.ipv4Address = ipv4Address;
        this.ipv4Prefix = ipv4Prefix;
        this.ipv6Prefix = ipv6Prefix;
    }

    /**
     *
     * @param context A context that will be able to obtain ConnectivityManager from
     * @return {@code InterfaceAddress}, which has the IPv4, IPv6, and prefix if appropriate for the
     * first connected network of ConnectivityManager. If there is no such network, or it has no
     * link properties, then the addresses are null and the prefixes are -1.
     */
    public static InterfaceAddress getAddressOfCurrentNetwork(@NonNull Context context) {
        ConnectivityManager connectivityManager = (
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)
        );
        String ipv4 = null;
        String ipv6 = null;
        // -1 marks no address of that family, since real prefix lengths are 0 or more.
        int ipv4Prefix = -1;
        int ipv6Prefix = -1;

        // Order is whatever getAllNetworks returns; the active or default network is not
        // preferred.
        for (Network network : connectivityManager.getAllNetworks()) {
            if (network == null) {
                continue;
            }
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
            // Skipped networks do not count as the first one.
            if (networkInfo == null || !networkInfo.isConnected()) {
                continue;
            }

            LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
            // Even with no link properties the loop stops below, so no later network is consulted
            // and the result stays empty.
            if (linkProperties != null) {
                for (
                        LinkAddress linkAddress : connectivityManager.getLinkProperties(
                                network
                        ).getLinkAddresses()
                ) {
                    if (linkAddress == null) {
                        continue;
                    }

                    InetAddress inetAddress = linkAddress.getAddress();

                    if (inetAddress instanceof Inet6Address) {
                        // Use last IPv6 available
                        ipv6 = inetAddress.getHostAddress();
                        // Set together with the address, so the prefix always belongs to the same
                        // LinkAddress.
                        ipv6Prefix = linkAddress.getPrefixLength();
                    } else if (inetAddress instanceof Inet4Address) {
                        // Use last IPv4 available
                        ipv4 = inetAddress.getHostAddress();
                        ipv4Prefix = linkAddress.getPrefixLength();
                    }
                }
            }
            // Only the first connected network is used
            break;
        }
        // The constructor takes the IPv6 address first but the IPv4 prefix first; keep this
        // argument order.
        return new InterfaceAddress(ipv6, ipv4, ipv4Prefix, ipv6Prefix);
    }
}
