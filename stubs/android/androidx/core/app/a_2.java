package androidx.core.app;

import android.app.Activity;

/**
 * Stand-in for ActivityCompat under its generated name: the permission request handed on to the
 * framework Activity.
 */
public class a_2 extends ActivityCompat {

    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
