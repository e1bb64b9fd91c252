package org.a.e;

import org.minidns.dnsname.DnsName;

/**
 * Stand-in for a DNS name under its generated name, handing on to minidns' DnsName; "&lt;Root&gt;"
 * names the root.
 */
public class a_2 {
    public final DnsName name;

    private a_2(DnsName name) {
        this.name = name;
    }

    public static a_2 a(String name) {
        return new a_2("<Root>".equals(name) ? DnsName.ROOT : DnsName.from(name));
    }
}
