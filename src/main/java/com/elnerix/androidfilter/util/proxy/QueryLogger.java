package com.elnerix.androidfilter.util.proxy;

import org.a.d.a_2;
import org.a.d.b_2;

/**
 * Told of every question a device sends through a DNSUDPProxy and of every answer it gets back.
 */
public interface QueryLogger {
    void handleDeviceQuestion(b_2 question);

    void handleServerResponse(a_2 response);

    /**
     * Called when a proxy stops.
     * @return true to stay registered, false to be removed
     */
    boolean onProxyStopped();
}
