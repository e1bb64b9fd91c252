package com.elnerix.androidfilter.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Writes the app's messages to the Android log.
 */
public class LogFactory {

    public static void writeMessage(Context context, String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * The intent is written after the message.
     */
    public static void writeMessage(Context context, String tag, String message, Intent intent) {
        Log.d(tag, message + " " + intent);
    }
}
