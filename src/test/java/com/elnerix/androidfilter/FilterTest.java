/*
 * Drives the app under Robolectric. Each test starts VPNService through the UI, directly or as the
 * system would, then sends DNS query packets into the VPN interface and checks the packets written
 * back. setUp resets Host, stores the client id and records every state the service broadcasts, so
 * tests can wait for STARTED, REVOKED or DESTROYED. Robolectric only records service intents, so
 * Host.runServices must follow each start or command. Host.idleUntil drives the main looper while
 * the proxy threads work.
 */
package com.elnerix.androidfilter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnerix.androidfilter.activity.MainActivity;
import com.elnerix.androidfilter.service.VPNService;
import com.elnerix.androidfilter.util.IPPortPair;
import com.elnerix.androidfilter.util.preferences.Preferences;
import com.elnerix.androidfilter.util.vpnservice.ServiceCommand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.minidns.dnsmessage.DnsMessage;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.ShadowTun;

import static android.os.Looper.getMainLooper;
import static com.elnerix.androidfilter.Host.app;
import static com.elnerix.androidfilter.Host.runServices;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {
    /**
     * The receiver from setUp fills this list on the main looper. JUnit makes a new instance per
     * test, so each test starts with an empty list.
     */
    private final List<String> states = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        Preferences.setClientID(app(), Host.CLIENT_ID);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("state"));
            }
        }, new IntentFilter(VPNService.BROADCAST_ACTION_SERVICE_STATE_CHANGED));
    }

    /** Sends a query into the running VPN and returns the answer written back to the device. */
    private static DnsMessage ask(String name) throws Exception {
        ShadowTun.current().send(Host.query(name));
        byte[] packet = ShadowTun.current().receive(8000);
        assertNotNull("no answer", packet);
        return Host.answer(packet);
    }

    private static void startService(IPPortPair dns1, IPPortPair dns2) throws InterruptedException {
        // With a null prepare result, the service finds consent already given and can build its
        // interface.
        ShadowVpnService.setPrepareResult(null);
        VPNService.startService(app(), dns1, dns2, Host.CLIENT_ID);
        runServices();
        awaitTun();
    }

    private static void awaitTun() throws InterruptedException {
        Host.idleUntil(() -> ShadowTun.current() != null && !ShadowTun.current().isClosed());
    }

    @Test
    public void startAsksConsentThenFiltersQueriesWithTheClientIdAndListsThem() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.start_stop_button).performClick();
        // The click asks for consent first, and that request is answered below as if the user had
        // accepted.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;

        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent, android.app.Activity.RESULT_OK, null);
        Intent start = shadowOf(app()).peekNextStartedService();
        assertEquals(new IPPortPair("127.0.2.1", 5353, false), start.getSerializableExtra("dns1"));
        runServices();
        Host.idleUntil(() -> states.contains("STARTED"));
        awaitTun();
        assertEquals("Status: Filter is On", ((TextView) activity.findViewById(R.id.text_status)).getText().toString());

        DnsMessage answer = ask("example.com");
        assertEquals(DnsMessage.RESPONSE_CODE.NO_ERROR, answer.responseCode);
        // The answer keeps the id 0x1234 that Host.query set, through the modifier and the
        // upstream round trip.
        assertEquals(0x1234, answer.id);
        assertEquals("192.0.2.10", answer.answerSection.get(0).payloadData.toString());
        // The upstream received the client id as an EDNS option, in the byte order of
        // Host.CLIENT_ID_OPTION.
        assertArrayEquals(Host.CLIENT_ID_OPTION, Host.dns.lastClientId());
        assertEquals(DnsMessage.RESPONSE_CODE.NX_DOMAIN, ask("unknown.example").responseCode);

        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.query_list);
        // This waits for the two questions plus the answer for example.com.
        Host.idleUntil(() -> list.getChildCount() == 3);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 3; i++)
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        // Question rows start with "?:", and answer rows start with "!:" and add the records after
        // "-->".
        assertTrue(rows.contains("?: example.com.\tIN\tA"));
        assertTrue(rows.contains("?: unknown.example.\tIN\tA"));
        assertTrue(rows.contains("!: example.com.\tIN\tA --> example.com.\t300\tIN\tA\t192.0.2.10"));

        // A row still queued when the screen is destroyed is dropped.
        ask("example.com");
        // Destroying the screen while that row is pending must not throw when the looper runs the
        // queued work.
        controller.destroy();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void stopAndRestartCommandsEndTheService() throws Exception {
        // Each command gets its own start-and-stop cycle.
        for (ServiceCommand command : ServiceCommand.values()) {
            startService(new IPPortPair("127.0.2.1", 53, false), new IPPortPair("127.0.2.2", 53, false));
            VPNService service = Host.vpn.get();
            assertNotNull(shadowOf(service).getLastForegroundNotification());
            ShadowTun.Tun tun = ShadowTun.current();

            VPNService.sendCommand(app(), command);
            runServices();
            // runServices destroys a service that stopped itself, so both commands end the service
            // here.
            assertNull(Host.vpn);
            assertTrue(shadowOf(service).isForegroundStopped() && shadowOf(service).getNotificationShouldRemoved());
            // The interface closes on the proxy's thread, so the test waits instead of checking at
            // once.
            Host.idleUntil(() -> states.contains("DESTROYED") && tun.isClosed());
            states.clear();
        }
    }

    @Test
    public void systemStartUsesStoredClientIdAndStopsWithoutOne() throws Exception {
        // This is the action the system starts a VpnService with. It carries no DNS or client id
        // extras, so the stored client id is used.
        app().startService(new Intent(app(), VPNService.class).setAction(VpnService.SERVICE_INTERFACE));
        ShadowVpnService.setPrepareResult(null);
        runServices();
        awaitTun();
        assertEquals(DnsMessage.RESPONSE_CODE.NO_ERROR, ask("example.com").responseCode);
        // Destroyed by hand so the next start builds a new service.
        Host.vpn.destroy();
        Host.vpn = null;

        // Without a stored client id, the same start makes the service stop itself, which
        // runServices turns into a destroy.
        Preferences.resetClientID(app());
        app().startService(new Intent(app(), VPNService.class).setAction(VpnService.SERVICE_INTERFACE));
        runServices();
        assertNull(Host.vpn);
    }

    @Test
    public void revokeWhileRunningStartsTheServiceAgain() throws Exception {
        IPPortPair dns1 = new IPPortPair("127.0.2.1", 53, false);
        startService(dns1, new IPPortPair("127.0.2.2", 53, false));
        Host.vpn.get().onRevoke();
        // Lets the main looper run the revoke handling.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        assertTrue(states.contains("REVOKED"));

        // After a revoke, the service asks to be started again with the servers and client id it
        // had.
        Intent restart = shadowOf(app()).getNextStartedService();
        assertEquals(dns1, restart.getSerializableExtra("dns1"));
        assertEquals(Host.CLIENT_ID, restart.getStringExtra("clientId"));
    }

    @Test
    public void networkChangeRestartsWithTheSameServers() throws Exception {
        IPPortPair dns1 = new IPPortPair("127.0.2.1", 53, false);
        startService(dns1, new IPPortPair("127.0.2.2", 53, false));
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE));
        ConnectivityManager.NetworkCallback callback = connectivity.getNetworkCallbacks().iterator().next();
        callback.onAvailable(null);
        // The same network type again is no change.
        callback.onAvailable(null);
        assertNull(shadowOf(app()).peekNextStartedService());

        // Switching the active network to Wi-Fi makes the next callback a change.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        callback.onLost(null);
        // A change first sends RESTART_SERVICE, and within 500 ms a new start with the same dns1
        // follows.
        assertEquals(ServiceCommand.RESTART_SERVICE, shadowOf(app()).getNextStartedService().getSerializableExtra("command"));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(dns1, shadowOf(app()).getNextStartedService().getSerializableExtra("dns1"));
    }

    @Test
    public void keepAliveRoundsTripThroughTheWorkaroundService() throws Exception {
        startService(new IPPortPair("127.0.2.1", 53, false), new IPPortPair("127.0.2.2", 53, false));
        // Thirty seconds of looper time bring a keep-alive round, which starts
        // WorkaroundKeepAliveService.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        Intent keepAlive = shadowOf(app()).getNextStartedService();
        assertEquals("com.elnerix.androidfilter.service.WorkaroundKeepAliveService", keepAlive.getComponent().getClassName());

        Robolectric.buildService(com.elnerix.androidfilter.service.WorkaroundKeepAliveService.class, keepAlive).create().startCommand(0, 1);
        // That service answers by starting VPNService with START_ACTION_KEEP_ALIVE, which must not
        // make it stop itself.
        Intent back = shadowOf(app()).getNextStartedService();
        assertEquals(VPNService.START_ACTION_KEEP_ALIVE, back.getAction());
        Host.vpn.withIntent(back).startCommand(0, 2);
        assertFalse(shadowOf(Host.vpn.get()).isStoppedBySelf());
    }

    @Test
    public void silentUpstreamMovesTheQueryToTheNextServer() throws Exception {
        try (DatagramSocket silent = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
            startService(new IPPortPair("127.0.0.1", silent.getLocalPort(), false), new IPPortPair("127.0.2.2", 5353, false));
            assertEquals("192.0.2.10", ask("example.com").answerSection.get(0).payloadData.toString());
        }
    }
}
