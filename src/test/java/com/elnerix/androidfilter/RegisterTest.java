/*
 * Tests of registration. setUp clears the client ID so MainActivity opens on the register screen.
 * register fills in the site key and hostname and presses register, and assertRegistered waits
 * until a client ID is stored, then checks the site and the main screen. Other tests cover a
 * refused key, an answer that arrives after the screen was left or rotated, the sync alarm, the
 * start after a package update and the help links.
 */
package com.elnerix.androidfilter;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.elnerix.androidfilter.activity.BackgroundVPNRequestActivity;
import com.elnerix.androidfilter.activity.MainActivity;
import com.elnerix.androidfilter.fragment.MainFragment;
import com.elnerix.androidfilter.fragment.RegisterFragment;
import com.elnerix.androidfilter.util.IPPortPair;
import com.elnerix.androidfilter.util.preferences.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.util.UUID;

import static android.os.Looper.getMainLooper;
import static com.elnerix.androidfilter.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    /**
     * It is 24 characters long; shortKeyIsRefusedBeforeSending drops the last character to get a
     * key that is refused before any request.
     */
    private static final String SITE_KEY = "k1a2b3c4d5e6f7g8h9i0j1k2";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        Preferences.resetClientID(app());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private RegisterFragment register(String siteKey, String hostname) {
        // The fragment is looked up before the click because a successful registration replaces
        // it, and the permission test still has to call into it.
        RegisterFragment fragment = (RegisterFragment) activity.getFragmentManager().findFragmentById(R.id.content);
        ((TextView) activity.findViewById(R.id.field_site_key)).setText(siteKey);
        ((TextView) activity.findViewById(R.id.field_hostname)).setText(hostname);
        activity.findViewById(R.id.register).performClick();
        return fragment;
    }

    private void assertRegistered(int siteId) throws InterruptedException {
        Host.idleUntil(() -> Preferences.isClientIDSet(app()));
        // UUID.fromString throws on a value that is not a UUID, so this line checks the form of
        // the client ID.
        UUID.fromString(Preferences.getClientID(app()));
        assertEquals(siteId, Preferences.getSiteID(app()));
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content) instanceof MainFragment);
    }

    @Test
    public void siteKeyRegistersWithItsSite() throws Exception {
        register(SITE_KEY, "phone-1");
        assertRegistered(4021337);
        assertEquals("phone-1", Preferences.getHostname(app()));
    }

    @Test
    public void noKeyAndNoHostnameRegistersWithDefaultSiteOnceThePhoneStateIsAllowed() throws Exception {
        RegisterFragment fragment = register("", "");
        // With no key and no hostname, the app first asks for READ_PHONE_STATE. Robolectric
        // records the permission request as an activity started for result, and the hostname is
        // not stored yet.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Manifest.permission.READ_PHONE_STATE, prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        assertFalse(Preferences.isHostnameSet(app()));

        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Robolectric does not deliver the permission answer itself, so the test grants the
        // permission and calls the callback by hand with request code 2; 100001 is the site
        // expected when no key is sent.
        fragment.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertRegistered(100001);
    }

    /** Registers and waits until the answer is queued on the main thread but has not run yet. */
    private void registerUntilTheAnswerIsQueued() throws InterruptedException {
        register(SITE_KEY, "phone-1");
        // The answer is posted to the main looper from another thread, so polling every 5 ms stops
        // just after it is queued and before it runs; the loop has no time limit.
        while (shadowOf(getMainLooper()).isIdle())
            Thread.sleep(5);
    }

    @Test
    public void answerAfterTheScreenIsLeftShowsTheMainScreenOnReturn() throws Exception {
        registerUntilTheAnswerIsQueued();
        // Once the state is saved, a fragment transaction cannot be committed in the usual way, so
        // the answer runs while the screen is stopped and the main screen must appear after
        // restart and resume.
        controller.pause().stop().saveInstanceState(new Bundle());
        Host.idleUntil(() -> Preferences.isClientIDSet(app()));
        controller.restart().resume();
        assertRegistered(4021337);
    }

    @Test
    public void answerAfterRotationIsStillStored() throws Exception {
        registerUntilTheAnswerIsQueued();
        // recreate destroys the activity that sent the request, yet the answer must still reach
        // the preferences.
        controller.recreate();
        Host.idleUntil(() -> Preferences.isClientIDSet(app()));
        assertEquals(4021337, Preferences.getSiteID(app()));
    }

    @Test
    public void shortKeyIsRefusedBeforeSending() {
        register("k1a2b3c4d5e6f7g8h9i0j1k", "phone-1");
        assertEquals("The sitekey is invalid", ShadowToast.getTextOfLatestToast());
        // The hostname is stored just before a request is sent.
        assertFalse(Preferences.isHostnameSet(app()));
    }

    @Test
    public void unknownKeyShowsTheServersErrorAndTryAgain() throws Exception {
        // A key of the right length passes the local check, so the refusal comes from the server;
        // its message ends the toast, and the failure turns the button into TRY AGAIN.
        register("zzzzzzzzzzzzzzzzzzzzzzzz", "phone-1");
        Button button = activity.findViewById(R.id.register);
        Host.idleUntil(() -> button.getText().equals("TRY AGAIN"));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Code: Unknown site key"));
        assertFalse(Preferences.isClientIDSet(app()));
    }

    @Test
    public void syncAlarmReplacesTheSiteId() throws Exception {
        register(SITE_KEY, "phone-1");
        assertRegistered(4021337);
        // The site ID is overwritten so the test can see the sync restore the server's value;
        // firing the alarm's PendingIntent runs the scheduled sync at once.
        Preferences.setSiteID(app(), 7);

        shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        Host.idleUntil(() -> Preferences.getSiteID(app()) == 4021337);
    }

    @Test
    public void packageUpdateAsksVpnAccessWithBuiltInServers() throws Exception {
        Preferences.setClientID(app(), Host.CLIENT_ID);
        shadowOf(app()).clearNextStartedActivities();
        // The broadcast is aimed at the app's own package, as the system does with this action
        // after the app is updated.
        app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app().getPackageName()));
        Host.idleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);

        Intent request = shadowOf(app()).getNextStartedActivity();
        assertEquals(BackgroundVPNRequestActivity.class.getName(), request.getComponent().getClassName());
        ShadowVpnService.setPrepareResult(null);
        // With consent already given, the request activity finishes at once and starts the filter
        // with the built-in servers and the stored client ID.
        assertTrue(Robolectric.buildActivity(BackgroundVPNRequestActivity.class, request).setup().get().isFinishing());

        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(new IPPortPair("127.0.2.1", 53, false), start.getSerializableExtra("dns1"));
        assertEquals(new IPPortPair("127.0.2.2", 53, false), start.getSerializableExtra("dns2"));
        assertEquals(Host.CLIENT_ID, start.getStringExtra("clientId"));
    }

    @Test
    public void helpLinksOpenTheirPages() {
        shadowOf(app()).clearNextStartedActivities();
        activity.findViewById(R.id.howToFindKey).performClick();
        assertEquals("https://www.filter-vendor.example/learn/android-setup", shadowOf(app()).getNextStartedActivity().getDataString());

        Preferences.setClientID(app(), Host.CLIENT_ID);
        // updateContent swaps in the main screen for the now stored client ID, and idling lets
        // that fragment change run before the lock-app link is clicked.
        activity.updateContent();
        shadowOf(getMainLooper()).idle();
        activity.findViewById(R.id.clicktolockapp).performClick();
        Intent view = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.filter-vendor.example/learn/how-to-lock-android-app", view.getDataString());
    }
}
