package com.elnerix.androidfilter.util.vpnservice;

/**
 * Commands sent to VPNService in the "command" extra.
 */
public enum ServiceCommand {
    STOP_SERVICE,
    RESTART_SERVICE
}
