package com.elnerix.androidfilter.util.preferences;

/**
 * Keys of the values Preferences keeps in shared preferences.
 */
public enum PreferenceKeys {
    DEVICE_ID,
    SITE_ID,
    CLIENT_ID,
    SITE_KEY,
    HOSTNAME;

    public String getKey() {
        return toString();
    }
}
