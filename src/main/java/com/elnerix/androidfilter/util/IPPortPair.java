package com.elnerix.androidfilter.util;

import java.io.Serializable;

/**
 * The address and a port that defines an IP v4 &amp; 6.<br>
 * All addresses and tuples of address and port should be immutable. Immutability allows the use of {@link Object#hashCode()}
 * without much effort.
 */
public class IPPortPair implements Serializable
{
    /**
     * No setters exist, so a pair's hash never changes after construction.
     */
    private String ip;
    private int port;
    private boolean ipv6;

    /**
     * ip must be non-null; it is dereferenced at once.
     */
    public IPPortPair(String ip, int port, boolean ipv6)
    {
        // An empty ip skips the range check and may carry any port, including 0; otherwise the
        // port must be 1 to 65535.
        if (!ip.equals("") && (port <=0 || port > 65535)) {
            throw new IllegalArgumentException(
                    "Invalid port: " + port + " (Address: " + ip + ")",
                    new Throwable("The invalid port " + port + " was supplied")
            );
        }

        this.ip = ip;
        this.port = port;
        this.ipv6 = ipv6;
    }

    public String getIp()
    {
        return ip;
    }

    public int getPort()
    {
        return port;
    }

    public boolean isIpv6()
    {
        return ipv6;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IPPortPair that = (IPPortPair) o;
        return port == that.port &&
               ipv6 == that.ipv6 &&
               ip.equals(that.ip) ;
    }

    @Override
    public int hashCode()
    {
        int result = ip.hashCode();
        result = 31 * result + port;
        result = 31 * result + (ipv6 ? 1 : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "IPPortPair{" +
                "ip='" + ip + '\'' +
                ", port=" + port +
                ", ipv6=" + ipv6 +
                '}';
    }
}
