package com.elnerix.androidfilter.util.proxy;

import com.elnerix.androidfilter.util.IPPortPair;

import org.minidns.dnsmessage.DnsMessage;

/**
 * Base class for classes that modify requests handled by a DNSProxy
 */
public abstract class DNSProxyModifier {

    /**
     * Modifies a DNS question if applicable, or returns the question unchanged
     * @param q The question that will be modified if applicable
     * @return The modified question, or unmodified question
     */
    public abstract DnsMessage modifyDNSQuestion(DnsMessage q);

    /**
     * Overrides the destination DNS server by returning a different IP Port pair
     * @param originalDestination The original destination IP Port pair
     * @return The possibly altered destination IP Port pair
     */
    public IPPortPair rewriteServerDestination(IPPortPair originalDestination) {
        // The default keeps the destination. Subclasses override this to redirect, and they return
        // the argument itself when nothing changes.
        return originalDestination;
    }

}
