package androidx.appcompat.app;

import android.app.ActionBar;
import android.app.Activity;

/**
 * Stand-in for the AppCompat activity under its generated name: the framework Activity, with the
 * support action bar calls handed on to the framework's.
 */
public class d_2 extends Activity {

    public a_2 getSupportActionBar() {
        ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new a_2(actionBar);
    }

    public boolean supportRequestWindowFeature(int featureId) {
        return requestWindowFeature(featureId);
    }
}
