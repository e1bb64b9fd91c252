package com.elnerix.androidfilter.proxymodifier;

import com.elnerix.androidfilter.util.proxy.DNSProxyModifier;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.minidns.dnsmessage.DnsMessage;
import org.minidns.dnsname.DnsName;
import org.minidns.edns.Edns;
import org.minidns.edns.EdnsOption;
import org.minidns.record.OPT;
import org.minidns.record.Record;

// This class is responsible for building an EDNS packet for DNS query
public class EDNSIdentifierModifier extends DNSProxyModifier {
    private final UUID clientUUID;
    private final byte[] uuidBytes;


    /**
     * clientId must be a UUID string, or UUID.fromString throws IllegalArgumentException; the 16
     * option bytes are built once and reused for every query.
     */
    public EDNSIdentifierModifier(String clientId) {
        // Save the client UUID
        clientUUID = UUID.fromString(clientId);

        // Put the bytes into a buffer as 16 bytes
        uuidBytes = new byte[16];
        // Big-endian puts the most significant bits first, so the bytes follow the UUID's text
        // order before the swaps below.
        ByteBuffer buf = ByteBuffer.wrap(uuidBytes).order(ByteOrder.BIG_ENDIAN)
                .putLong(clientUUID.getMostSignificantBits())
                .putLong(clientUUID.getLeastSignificantBits());

        // Treat everything as unsigned
        final int[] uuidBytesSigned = new int[uuidBytes.length];
        ((Buffer) buf).position(0);
        int i = 0;
        while (buf.remaining() != 0){
            uuidBytesSigned[i++] = buf.get() & 0xFF;
        }

        // Swap the byte order of the first three groups (4 + 2 + 2 bytes),
        // the remaining bytes stay as they are

        int swap = uuidBytesSigned[3];
        // Example: 00112233-4455-6677-8899-aabbccddeeff becomes 33 22 11 00 55 44 77 66 88 99 aa
        // bb cc dd ee ff.
        uuidBytesSigned[3] = uuidBytesSigned[0];
        uuidBytesSigned[0] = swap;

        swap = uuidBytesSigned[2];
        uuidBytesSigned[2] = uuidBytesSigned[1];
        uuidBytesSigned[1] = swap;

        swap = uuidBytesSigned[4];
        uuidBytesSigned[4] = uuidBytesSigned[5];
        uuidBytesSigned[5] = swap;

        swap = uuidBytesSigned[6];
        uuidBytesSigned[6] = uuidBytesSigned[7];
        uuidBytesSigned[7] = swap;

        // Writes back into uuidBytes, so the field ends up holding the reordered bytes, not the
        // big-endian ones.
        for (i = 0; i < uuidBytesSigned.length; i++){
            uuidBytes[i] = (byte) uuidBytesSigned[i];
        }
    }

    @Override
    public DnsMessage modifyDNSQuestion(DnsMessage question){
        // On every DNS question append the OPT RR to the Additional Records section
        // of the packet
        OPT data = new OPT(getEDNSData());

        // OPT rdata is option data in the form of an array of options.
        Record<OPT> optPart = new Record<>(DnsName.ROOT, Record.TYPE.OPT, 4096, 1L, data); // 4096 byte fixed payload size
        Edns EDNS0Part = new Edns(optPart);

        question.additionalSection.add(EDNS0Part.asRecord());

        return question;
    }

    private List<EdnsOption> getEDNSData(){
        List<EdnsOption> data = new ArrayList<>();

        // Only the client ID option is sent, with the 16 reordered UUID bytes as its payload.
        data.add(EdnsOption.parse(EDNSFields.ClientID.getOptionCode(), uuidBytes));

        return data;
    }
}
