package androidx.appcompat.app;

import android.app.ActionBar;

/**
 * Stand-in for the support action bar under its generated name, handing on to the framework's.
 */
public class a_2 {
    private final ActionBar actionBar;

    a_2(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** Hides the action bar. */
    public void b() {
        actionBar.hide();
    }
}
