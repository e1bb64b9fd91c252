package org.a.d;

import org.a.i.u;
import org.minidns.dnsmessage.DnsMessage;
import org.minidns.record.Data;
import org.minidns.record.Record;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a DNS message under its generated name: minidns parses and writes it; l holds the
 * answers and n the additional records, both open to change before toArray().
 */
public class a_2 {
    private final DnsMessage message;
    public final List<u> l;
    public final List<u> n;

    public a_2(byte[] data) throws IOException {
        message = new DnsMessage(data);
        l = wrap(message.answerSection);
        n = wrap(message.additionalSection);
    }

    public b_2 getQuestion() {
        return new b_2(message.getQuestion());
    }

    /** The message in wire format, with the current answers and additional records. */
    public byte[] toArray() {
        return message.asBuilder().setAnswers(unwrap(l)).setAdditionalResourceRecords(unwrap(n)).build().toArray();
    }

    private static List<u> wrap(List<Record<? extends Data>> records) {
        List<u> wrapped = new ArrayList<>();
        for (Record<? extends Data> record : records)
            wrapped.add(new u<>(record));
        return wrapped;
    }

    private static List<Record<? extends Data>> unwrap(List<u> records) {
        List<Record<? extends Data>> unwrapped = new ArrayList<>();
        for (u record : records)
            unwrapped.add(record.record);
        return unwrapped;
    }
}
