/*
 * Tests of what the launcher screen shows and starts. MainActivity picks its content from whether
 * a client ID is stored, and the battery optimisation screen shows an alert that finishes the
 * activity when OK is pressed.
 */
package com.elnerix.androidfilter;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.widget.TextView;

import com.elnerix.androidfilter.activity.MainActivity;
import com.elnerix.androidfilter.dialog.BatteryOptimizationDialog;
import com.elnerix.androidfilter.fragment.MainFragment;
import com.elnerix.androidfilter.fragment.RegisterFragment;
import com.elnerix.androidfilter.receiver.AgentSyncReceiver;
import com.elnerix.androidfilter.util.preferences.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static android.os.Looper.getMainLooper;
import static com.elnerix.androidfilter.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        Preferences.resetClientID(app());
    }

    /**
     * The content container holds the fragment for the current screen: RegisterFragment before
     * registration and MainFragment after it.
     */
    private static Fragment content(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void launcherShowsRegisterScreenThenMainScreenOnceRegistered() {
        MainActivity fresh = Robolectric.setupActivity(MainActivity.class);
        assertTrue(content(fresh) instanceof RegisterFragment);
        // The app is battery-optimised on a fresh install, and the daily sync is scheduled.
        assertEquals(BatteryOptimizationDialog.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // The alarm's PendingIntent is unwrapped through its shadow to read the intent it would
        // send.
        assertEquals(AgentSyncReceiver.class.getName(), shadowOf(shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

        Preferences.setClientID(app(), Host.CLIENT_ID);
        // A new MainActivity is built after the client ID is stored, which shows the content is
        // chosen when the activity is set up.
        assertTrue(content(Robolectric.setupActivity(MainActivity.class)) instanceof MainFragment);
    }

    @Test
    public void batteryDialogNamesTheAppAndClosesWithOk() {
        BatteryOptimizationDialog activity = Robolectric.setupActivity(BatteryOptimizationDialog.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView text = dialog.findViewById(R.id.text);
        assertTrue(text.getText().toString().contains("for AndroidFilter in the settings"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets any work the click posted run before finishing is checked.
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
