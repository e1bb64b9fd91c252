/*
 * Robolectric tests of the PIN-guarded actions on the main screen of a registered client. setUp
 * stores a client ID and a site ID and opens MainActivity. enterPin clicks a control, checks that
 * the PinActivity it started carries the expected PinType, and types a PIN there. With this site
 * ID the tests expect 021337 to be accepted and 021338 to be refused. The last test checks the
 * address parser used by the custom DNS dialog directly.
 */
package com.elnerix.androidfilter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Vibrator;
import android.widget.CheckBox;
import android.widget.EditText;

import com.elnerix.androidfilter.activity.MainActivity;
import com.elnerix.androidfilter.activity.PinActivity;
import com.elnerix.androidfilter.activity.PinType;
import com.elnerix.androidfilter.fragment.RegisterFragment;
import com.elnerix.androidfilter.util.IPPortPair;
import com.elnerix.androidfilter.util.Util;
import com.elnerix.androidfilter.util.preferences.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

import static android.os.Looper.getMainLooper;
import static com.elnerix.androidfilter.Host.app;
import static com.elnerix.androidfilter.Host.runServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PinTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        Preferences.setClientID(app(), Host.CLIENT_ID);
        Preferences.setSiteID(app(), -4021337);
        activity = Robolectric.setupActivity(MainActivity.class);
        // Launching MainActivity can start other activities, such as the battery dialog on a fresh
        // install, so the queue is emptied here; otherwise getNextStartedActivity in enterPin
        // could return one of those instead of the PIN screen.
        shadowOf(app()).clearNextStartedActivities();
    }

    /** Clicks the control, then types the PIN into the PinActivity it opened. */
    private PinActivity enterPin(int control, PinType type, String pin) {
        activity.findViewById(control).performClick();
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(type, intent.getSerializableExtra("type"));
        PinActivity pinActivity = Robolectric.buildActivity(PinActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        ((EditText) pinActivity.findViewById(R.id.pin_dialog_pin)).setText(pin);
        // No button is pressed after this, so the tests rely on the typed text alone, once the
        // posted work has run, being enough for the PIN to be checked and acted on.
        shadowOf(getMainLooper()).idle();
        return pinActivity;
    }

    @Test
    public void rightPinStopsTheRunningFilter() throws Exception {
        // A start by the system while the main screen shows.
        ShadowVpnService.setPrepareResult(null);
        // A null prepare result means VPN consent is already given, so the service can come up
        // without a consent screen; SERVICE_INTERFACE is the action the system uses to start a VPN
        // service.
        app().startService(new Intent(app(), com.elnerix.androidfilter.service.VPNService.class).setAction(VpnService.SERVICE_INTERFACE));
        runServices();
        shadowOf(getMainLooper()).idle();

        // isFinishing shows the PIN screen closed itself after accepting; the second runServices
        // lets the stop reach the service, after which Host.vpn is expected to be null.
        assertTrue(enterPin(R.id.start_stop_button, PinType.STOP, "021337").isFinishing());
        runServices();
        assertNull(Host.vpn);
    }

    @Test
    public void rightPinDeregisters() {
        assertTrue(enterPin(R.id.button_deregister, PinType.DEREGISTER, "021337").isFinishing());
        // An accepted DEREGISTER PIN removes the stored client ID, and the main screen swaps its
        // content back to the register fragment.
        assertFalse(Preferences.isClientIDSet(app()));
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content) instanceof RegisterFragment);
    }

    @Test
    public void wrongPinClearsTheFieldAndSendsNothing() {
        PinActivity pinActivity = enterPin(R.id.button_deregister, PinType.DEREGISTER, "021338");
        assertFalse(pinActivity.isFinishing());
        // Only the last digit differs from the accepted PIN, yet the screen stays open, the field
        // is emptied, the phone vibrates for 200 ms and the client ID is kept.
        assertEquals("", ((EditText) pinActivity.findViewById(R.id.pin_dialog_pin)).getText().toString());
        assertEquals(200, shadowOf((Vibrator) pinActivity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(Preferences.isClientIDSet(app()));
    }

    @Test
    public void customDnsStartsFilteringWithTheChosenServersOnlyWhenValid() {
        enterPin(R.id.button_custom_dns, PinType.CUSTOM_DNS, "021337");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText dns1 = dialog.findViewById(R.id.dns1);
        // The first octet 300 is out of range, so pressing done keeps the dialog open and starts
        // no service.
        dns1.setText("300.1.1.1");
        dialog.findViewById(R.id.done).performClick();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(app()).getNextStartedService());

        ShadowVpnService.setPrepareResult(null);
        // The given port 5353 is kept, while dns2 has none and gets 53; the unchecked box must
        // arrive as reassignAddress false, and because the read below defaults to true, a missing
        // extra would fail the check.
        dns1.setText("127.0.2.2:5353");
        ((EditText) dialog.findViewById(R.id.dns2)).setText("127.0.2.1");
        ((CheckBox) dialog.findViewById(R.id.custom_dns_reassign_address)).setChecked(false);
        dialog.findViewById(R.id.done).performClick();
        assertFalse(dialog.isShowing());
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(new IPPortPair("127.0.2.2", 5353, false), start.getSerializableExtra("dns1"));
        assertEquals(new IPPortPair("127.0.2.1", 53, false), start.getSerializableExtra("dns2"));
        assertFalse(start.getBooleanExtra("reassignAddress", true));
    }

    @Test
    public void validateInputRules() {
        // As these cases show, the second argument permits a bracketed IPv6 address (the result
        // then has its flag set), and the third permits an empty input, which gives an empty host
        // with the default port given as the fourth argument. Surrounding spaces are dropped,
        // ports 0 and 65536 are refused, and so are host names.
        assertEquals(new IPPortPair("1.2.3.4", 53, false), Util.validateInput("1.2.3.4", false, false, 53));
        assertEquals(new IPPortPair("1.2.3.4", 5300, false), Util.validateInput(" 1.2.3.4:5300 ", false, false, 53));
        assertEquals(new IPPortPair("::1", 853, true), Util.validateInput("[::1]:853", true, false, 53));
        assertEquals(new IPPortPair("", 53, false), Util.validateInput("", false, true, 53));
        assertNull(Util.validateInput("", false, false, 53));
        assertNull(Util.validateInput("1.2.3.256", false, false, 53));
        assertNull(Util.validateInput("1.2.3.4:0", false, false, 53));
        assertNull(Util.validateInput("1.2.3.4:65536", false, false, 53));
        assertNull(Util.validateInput("[::1]:53", false, false, 53));
        assertNull(Util.validateInput("[::g]", true, false, 53));
        assertNull(Util.validateInput("example.com", false, false, 53));
    }
}
