/*
 * Acts as the DNS server inside the VPN. run reads packets from the interface on the caller's
 * thread and hands each IPv4/UDP one to a cached pool. There handleQuery parses the DNS payload,
 * passes it through every modifier and tries the upstream servers in list order, waiting two
 * seconds for each. writeToDevice wraps the first reply in an IPv4/UDP packet back to the device.
 * Loggers sit in a static list shared by all proxies and hear of each question and answer; stop
 * sets the flag that both loops check.
 */
package com.elnerix.androidfilter.util.proxy;

import android.os.ParcelFileDescriptor;

import com.elnerix.androidfilter.service.VPNService;
import com.elnerix.androidfilter.util.IPPortPair;
import com.elnerix.androidfilter.util.LogFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.minidns.dnsmessage.DnsMessage;

/**
 * Reads IPv4/UDP DNS queries from the VPN interface, forwards each, modified, to the upstream
 * servers in turn and writes the first answer back to the device as an IPv4/UDP packet.
 */
public class DNSUDPProxy extends DNSProxy {
    private static final String LOG_TAG = "[DNSUDPProxy]";
    private static final int UPSTREAM_TIMEOUT_MS = 2000;
    private static final int IPV4_HEADER_LENGTH = 20;
    private static final int UDP_HEADER_LENGTH = 8;
    private static final int PROTOCOL_UDP = 17;

    /**
     * The list is static and copy-on-write, so loggers can be added or removed from other threads
     * while query threads iterate over it, and they stay registered across proxy instances.
     */
    private static final List<QueryLogger> queryLoggers = new CopyOnWriteArrayList<>();

    private final VPNService parent;
    private final ParcelFileDescriptor vpnInterface;
    private final List<IPPortPair> upstreamServers;
    private final Set<DNSProxyModifier> modifiers;
    // Each query is answered on its own thread, so a slow upstream holds up no other query.
    private final ExecutorService queries = Executors.newCachedThreadPool();
    private FileOutputStream toDevice;
    private volatile boolean stopped = false;

    DNSUDPProxy(VPNService parent, ParcelFileDescriptor vpnInterface, Set<IPPortPair> upstreamServers, Set<DNSProxyModifier> modifiers) {
        this.parent = parent;
        this.vpnInterface = vpnInterface;
        this.upstreamServers = new ArrayList<>(upstreamServers);
        this.modifiers = modifiers;
    }

    public static void addQueryLogger(QueryLogger logger) {
        queryLoggers.add(logger);
    }

    public static void removeQueryLogger(QueryLogger logger) {
        queryLoggers.remove(logger);
    }

    @Override
    public void run() throws IOException {
        FileInputStream fromDevice = new FileInputStream(vpnInterface.getFileDescriptor());
        toDevice = new FileOutputStream(vpnInterface.getFileDescriptor());
        byte[] buffer = new byte[32767];
        try {
            while (!stopped) {
                int length = fromDevice.read(buffer);
                // The interface was closed.
                if (length < 0 || stopped)
                    break;

                // The next read reuses the buffer, so each packet is copied before a pool thread
                // gets it.
                final byte[] packet = Arrays.copyOf(buffer, length);
                if (isIPv4UDP(packet))
                    queries.execute(() -> handleQuery(packet));
            }
        } finally {
            queries.shutdownNow();
        }
    }

    @Override
    public void stop() {
        stopped = true;
        for (QueryLogger logger : queryLoggers) {
            if (!logger.onProxyStopped())
                queryLoggers.remove(logger);
        }
    }

    private static boolean isIPv4UDP(byte[] packet) {
        // The version nibble must be 4 and the protocol byte 17. The packet must also hold the
        // header length that the IHL field claims plus a UDP header, so handleQuery's fixed
        // offsets stay inside it.
        return packet.length >= IPV4_HEADER_LENGTH + UDP_HEADER_LENGTH
                && (packet[0] >> 4) == 4
                && (packet[9] & 0xFF) == PROTOCOL_UDP
                && packet.length >= headerLength(packet) + UDP_HEADER_LENGTH;
    }

    private static int headerLength(byte[] packet) {
        // IHL counts 32-bit words, so a first byte of 0x45 gives 5 * 4 = 20 bytes.
        return (packet[0] & 0x0F) * 4;
    }

    private void handleQuery(byte[] packet) {
        ByteBuffer ip = ByteBuffer.wrap(packet);
        int udpStart = headerLength(packet);
        // The UDP length field is capped by the bytes actually received after the IP header, so a
        // field claiming more cannot pad the query with zeros.
        int udpLength = Math.min(ip.getShort(udpStart + 4) & 0xFFFF, packet.length - udpStart);
        byte[] query = Arrays.copyOfRange(packet, udpStart + UDP_HEADER_LENGTH, udpStart + udpLength);

        DnsMessage message;
        try {
            message = new DnsMessage(query);
        } catch (IOException | RuntimeException e) {
            LogFactory.writeMessage(parent, LOG_TAG, "Dropping a packet that is no DNS query: " + e);
            return;
        }
        for (QueryLogger logger : queryLoggers)
            logger.handleDeviceQuestion(message.getQuestion());

        for (DNSProxyModifier modifier : modifiers)
            message = modifier.modifyDNSQuestion(message);
        byte[] upstreamQuery = message.toArray();

        for (IPPortPair server : upstreamServers) {
            if (stopped)
                return;
            // A modifier may redirect the server; a server whose address comes back empty is
            // skipped.
            for (DNSProxyModifier modifier : modifiers)
                server = modifier.rewriteServerDestination(server);
            if (server.getIp().isEmpty())
                continue;

            try (DatagramSocket socket = new DatagramSocket()) {
                // Keeps the query from being routed back into the VPN itself.
                parent.protect(socket);
                socket.setSoTimeout(UPSTREAM_TIMEOUT_MS);
                socket.send(new DatagramPacket(upstreamQuery, upstreamQuery.length, InetAddress.getByName(server.getIp()), server.getPort()));
                DatagramPacket reply = new DatagramPacket(new byte[4096], 4096);
                // This call blocks for at most UPSTREAM_TIMEOUT_MS, and a timeout moves on to the
                // next server. With two silent servers, a query waits about four seconds and then
                // gets no answer.
                socket.receive(reply);
                byte[] answer = Arrays.copyOf(reply.getData(), reply.getLength());

                writeToDevice(packet, answer);
                DnsMessage answerMessage = new DnsMessage(answer);
                for (QueryLogger logger : queryLoggers)
                    logger.handleServerResponse(answerMessage);
                return;
            } catch (SocketTimeoutException e) {
                LogFactory.writeMessage(parent, LOG_TAG, "No answer from " + server + ", trying the next server");
            } catch (IOException e) {
                LogFactory.writeMessage(parent, LOG_TAG, "Forwarding to " + server + " failed: " + e);
            }
        }
    }

    /**
     * Sends the answer to the device from the address and port its query went to.
     */
    private void writeToDevice(byte[] query, byte[] answer) throws IOException {
        int udpStart = headerLength(query);
        int udpLength = UDP_HEADER_LENGTH + answer.length;
        ByteBuffer out = ByteBuffer.allocate(IPV4_HEADER_LENGTH + udpLength);

        // The header holds version 4 with IHL 5, the total length, identification 0, the
        // don't-fragment flag, TTL 64, UDP and a zero checksum. The query's destination then
        // becomes the source and its source the destination.
        out.put((byte) 0x45).put((byte) 0).putShort((short) (IPV4_HEADER_LENGTH + udpLength))
                .putShort((short) 0).putShort((short) 0x4000)
                .put((byte) 64).put((byte) PROTOCOL_UDP).putShort((short) 0)
                .put(query, 16, 4)   // source: where the query went
                .put(query, 12, 4);  // destination: who asked
        // The checksum is taken over the 20 header bytes while its own field is still zero, then
        // written at offset 10.
        out.putShort(10, checksum(out.array(), 0, IPV4_HEADER_LENGTH, 0));

        // The ports are swapped as well, so the answer comes from the port the query went to and
        // goes to the port it came from.
        out.put(query, udpStart + 2, 2).put(query, udpStart, 2)
                .putShort((short) udpLength).putShort((short) 0).put(answer);

        // The UDP checksum covers a pseudo header of both addresses, the protocol and the length.
        long pseudoHeader = PROTOCOL_UDP + udpLength;
        // Bytes 12 to 19 of the new header are the two addresses, added to the pseudo header's
        // protocol and length. For example, a 60-byte answer gives udpLength 68, so the sum starts
        // at 17 + 68 = 85.
        short udpChecksum = checksum(out.array(), IPV4_HEADER_LENGTH, udpLength, pseudoHeader + sum(out.array(), 12, 8));
        // A computed zero is sent as 0xFFFF, because zero in a UDP checksum field means no
        // checksum.
        out.putShort(IPV4_HEADER_LENGTH + 6, udpChecksum == 0 ? (short) 0xFFFF : udpChecksum);

        // Query threads write concurrently, and the lock keeps each packet in one write call.
        synchronized (this) {
            toDevice.write(out.array());
        }
    }

    private static long sum(byte[] data, int offset, int length) {
        long sum = 0;
        // The data is added as big-endian 16-bit words. An odd trailing byte counts as the high
        // byte of a zero-padded word, so a last byte 0xAB adds 0xAB00.
        for (int i = 0; i < length; i += 2) {
            int high = data[offset + i] & 0xFF;
            int low = i + 1 < length ? data[offset + i + 1] & 0xFF : 0;
            sum += (high << 8) | low;
        }
        return sum;
    }

    private static short checksum(byte[] data, int offset, int length, long initial) {
        long sum = initial + sum(data, offset, length);
        // Carries above 16 bits are folded back in until none remain, so 0x1FFFE becomes 0xFFFF.
        // Its complement is the ones'-complement checksum.
        while ((sum >> 16) != 0)
            sum = (sum & 0xFFFF) + (sum >> 16);
        return (short) ~sum;
    }
}
