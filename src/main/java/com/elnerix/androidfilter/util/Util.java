package com.elnerix.androidfilter.util;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.elnerix.androidfilter.util.preferences.Preferences;

import java.net.InetAddress;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {
    private static final String NOTIFICATION_CHANNEL_ID = "filter_service";

    /**
     * ip or ip:port; IPv6 as [ip] or [ip]:port, since its address holds colons itself.
     */
    private static final Pattern IPV4_INPUT = Pattern.compile("(\\d{1,3}(?:\\.\\d{1,3}){3})(?::(\\d{1,5}))?");
    private static final Pattern IPV6_INPUT = Pattern.compile("\\[([0-9a-fA-F:.]+)](?::(\\d{1,5}))?");

    /**
     * Creates the channel the service notifications are posted in (from Android 8 on) and returns
     * its id.
     */
    public static String createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Filter service", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        return NOTIFICATION_CHANNEL_ID;
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * Parses a server typed as ip or ip:port ([ip]:port for IPv6 when ipv6 is set) into a pair.
     * Without a port the default one is used. A bad address or a port outside 1 to 65535 gives
     * null; so does empty text, unless allowEmpty, which gives a pair with an empty address.
     */
    public static IPPortPair validateInput(String text, boolean ipv6, boolean allowEmpty, int defaultPort) {
        text = text.trim();
        if (text.isEmpty())
            return allowEmpty ? new IPPortPair("", defaultPort, false) : null;

        Matcher v4 = IPV4_INPUT.matcher(text);
        if (v4.matches()) {
            for (String part : v4.group(1).split("\\."))
                if (Integer.parseInt(part) > 255)
                    return null;
            return pair(v4.group(1), v4.group(2), defaultPort, false);
        }

        Matcher v6 = ipv6 ? IPV6_INPUT.matcher(text) : null;
        if (v6 != null && v6.matches()) {
            try {
                // In brackets the text must be an IPv6 literal, so no name is looked up.
                InetAddress.getByName("[" + v6.group(1) + "]");
            } catch (Exception e) {
                return null;
            }
            return pair(v6.group(1), v6.group(2), defaultPort, true);
        }
        return null;
    }

    private static IPPortPair pair(String address, String port, int defaultPort, boolean ipv6) {
        int portNumber = port == null ? defaultPort : Integer.parseInt(port);
        if (portNumber < 1 || portNumber > 65535)
            return null;
        return new IPPortPair(address, portNumber, ipv6);
    }

    /**
     * The PIN of a site: the last six digits of the site id's absolute value, zero-padded.
     */
    public static String GetCurrentPin(int siteId) {
        return String.format("%06d", Math.abs((long) siteId) % 1000000);
    }

    public static boolean isInteger(String text) {
        return text != null && text.matches("-?\\d+");
    }

    /**
     * The UUID of this install: made once, then read from Preferences.
     */
    public static UUID getDeviceUUID(Context context) {
        if (Preferences.isDeviceIDSet(context))
            return UUID.fromString(Preferences.getDeviceID(context));

        UUID uuid = UUID.randomUUID();
        Preferences.setDeviceID(context, uuid.toString());
        return uuid;
    }
}
