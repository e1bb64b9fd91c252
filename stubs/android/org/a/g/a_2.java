package org.a.g;

import org.a.i.u;
import org.minidns.edns.Edns;
import org.minidns.record.OPT;
import org.minidns.record.Record;

/**
 * Stand-in for EDNS under its generated name, handing on to minidns' Edns.
 */
public class a_2 {
    private final Edns edns;

    @SuppressWarnings("unchecked")
    public a_2(u optRecord) {
        edns = new Edns((Record<OPT>) optRecord.record);
    }

    /** The OPT record, owned by the root name. */
    public u a() {
        return new u<>(edns.asRecord());
    }
}
