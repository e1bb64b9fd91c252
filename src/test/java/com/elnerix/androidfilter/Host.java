package com.elnerix.androidfilter;

import android.app.Application;
import android.content.Intent;

import com.elnerix.androidfilter.service.VPNService;
import com.elnerix.androidfilter.service.WorkaroundKeepAliveService;

import org.minidns.dnsmessage.DnsMessage;
import org.minidns.dnsmessage.Question;
import org.minidns.record.Record;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.AgentApiStandIn;
import standin.DnsServerStandIn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the tests: the stand-in servers, the system's handling of the service
 * intents Robolectric records, and DNS queries as the device sends them into the VPN.
 */
public final class Host {
    public static final String CLIENT_ID = "00112233-4455-6677-8899-aabbccddeeff";
    /** CLIENT_ID as EDNSIdentifierModifier sends it: the first three groups byte-swapped. */
    public static final byte[] CLIENT_ID_OPTION = {0x33, 0x22, 0x11, 0x00, 0x55, 0x44, 0x77, 0x66,
            (byte) 0x88, (byte) 0x99, (byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff};

    public static DnsServerStandIn dns;
    public static ServiceController<VPNService> vpn;
    private static AgentApiStandIn agentApi;

    /** Starts the stand-ins once and ends a VPN service a test before left running. */
    public static void setUp() throws IOException {
        if (agentApi == null) {
            agentApi = new AgentApiStandIn(0);
            System.setProperty("agent.api.url", agentApi.url());
            dns = new DnsServerStandIn(new String[]{"127.0.2.1", "127.0.2.2"}, 53, 5353);
        }
        if (vpn != null)
            vpn.destroy();
        vpn = null;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Hands each started service intent to its service and destroys a service that stopped itself. */
    public static void runServices() {
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(VPNService.class.getName())) {
                if (vpn == null)
                    vpn = Robolectric.buildService(VPNService.class, intent).create();
                vpn.withIntent(intent).startCommand(0, 1);
                if (shadowOf(vpn.get()).isStoppedBySelf()) {
                    vpn.destroy();
                    vpn = null;
                }
            } else {
                ServiceController<WorkaroundKeepAliveService> keepAlive = Robolectric.buildService(WorkaroundKeepAliveService.class, intent).create().startCommand(0, 1);
                if (shadowOf(keepAlive.get()).isStoppedBySelf())
                    keepAlive.destroy();
            }
        }
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    /** An IPv4/UDP packet with an A query for the name, from 10.111.222.1:40000 to 10.111.222.2:53. */
    public static byte[] query(String name) {
        byte[] dns = new Question(name, Record.TYPE.A).asMessageBuilder().setId(0x1234).setRecursionDesired(true).build().toArray();
        ByteBuffer packet = ByteBuffer.allocate(28 + dns.length);
        packet.put((byte) 0x45).put((byte) 0).putShort((short) (28 + dns.length)).putInt(0)
                .put((byte) 64).put((byte) 17).putShort((short) 0)
                .put(new byte[]{10, 111, (byte) 222, 1}).put(new byte[]{10, 111, (byte) 222, 2})
                .putShort((short) 40000).putShort((short) 53).putShort((short) (8 + dns.length)).putShort((short) 0)
                .put(dns);
        return packet.array();
    }

    /**
     * The DNS answer in an IPv4/UDP packet written back to the device, after checking that it
     * comes from where the query went, to the port it came from, with right lengths and checksums.
     */
    public static DnsMessage answer(byte[] packet) throws IOException {
        ByteBuffer ip = ByteBuffer.wrap(packet);
        assertEquals(packet.length, ip.getShort(2) & 0xFFFF);
        assertEquals(packet.length - 20, ip.getShort(24) & 0xFFFF);
        assertEquals(Arrays.toString(new byte[]{10, 111, (byte) 222, 2, 10, 111, (byte) 222, 1}), Arrays.toString(Arrays.copyOfRange(packet, 12, 20)));
        assertEquals(53, ip.getShort(20) & 0xFFFF);
        assertEquals(40000, ip.getShort(22) & 0xFFFF);
        assertEquals(0xFFFF, onesComplementSum(packet, 0, 20, 0));
        assertEquals(0xFFFF, onesComplementSum(packet, 20, packet.length - 20, 17 + packet.length - 20 + onesComplementSum(packet, 12, 8, 0)));
        return new DnsMessage(Arrays.copyOfRange(packet, 28, packet.length));
    }

    private static int onesComplementSum(byte[] data, int offset, int length, long sum) {
        for (int i = 0; i < length; i += 2)
            sum += ((data[offset + i] & 0xFF) << 8) | (i + 1 < length ? data[offset + i + 1] & 0xFF : 0);
        while ((sum >> 16) != 0)
            sum = (sum & 0xFFFF) + (sum >> 16);
        return (int) sum;
    }
}
