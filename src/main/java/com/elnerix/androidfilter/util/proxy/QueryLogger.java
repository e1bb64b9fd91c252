package com.elnerix.androidfilter.util.proxy;

import org.minidns.dnsmessage.DnsMessage;
import org.minidns.dnsmessage.Question;

/**
 * Told of every question a device sends through a DNSUDPProxy and of every answer it gets back.
 */
public interface QueryLogger {
    void handleDeviceQuestion(Question question);

    void handleServerResponse(DnsMessage response);

    /**
     * Called when a proxy stops.
     * @return true to stay registered, false to be removed
     */
    boolean onProxyStopped();
}
