package org.a.i;

import org.minidns.record.Data;
import org.minidns.record.Record;

/**
 * Stand-in for a DNS resource record under its generated name, holding minidns' Record.
 */
public class u<D> {
    public final Record<? extends Data> record;

    public u(Record<? extends Data> record) {
        this.record = record;
    }

    public u(org.a.e.a_2 name, b_2 type, int clazz, long ttl, q data) {
        this(new Record<>(name.name, type.type, clazz, ttl, data.opt));
    }

    /** The question this record answers. */
    public org.a.d.b_2 c() {
        return new org.a.d.b_2(record.getQuestion());
    }

    @Override
    public String toString() {
        return record.toString();
    }

    /** Stand-in for the record types. */
    public enum b_2 {
        OPT(Record.TYPE.OPT);

        final Record.TYPE type;

        b_2(Record.TYPE type) {
            this.type = type;
        }
    }
}
