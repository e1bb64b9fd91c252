package androidx.core.app;

import android.content.Context;

/**
 * Stand-in for the support ActivityCompat: the permission check handed on to the framework.
 */
public class ActivityCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
