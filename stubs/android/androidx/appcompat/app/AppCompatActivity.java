package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for the AppCompat activity: the framework Activity, with the support action bar calls
 * handed on to the framework's.
 */
public class AppCompatActivity extends Activity {

    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new ActionBar(actionBar);
    }

    public boolean supportRequestWindowFeature(int featureId) {
        return requestWindowFeature(featureId);
    }
}
