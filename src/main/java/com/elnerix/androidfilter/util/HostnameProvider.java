/*
 * Produces a device identifier string by walking identificationOrder from a chosen starting type
 * and returning the first non-empty value the device yields. A type flagged as needing
 * READ_PHONE_STATE, when that permission is missing, makes the given Fragment request it and
 * returns HOSTNAME_REQUESTING_PERMISSION at once; the Fragment's permission-result callback then
 * receives REQUEST_TELEPHONY_PERMISSION. A type above the running SDK level, an empty result or a
 * SecurityException moves on to the next type. DEFAULT_HOSTNAME is returned when no type yields a
 * value.
 */
package com.elnerix.androidfilter.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class HostnameProvider
{
    /**
     * Request code passed to requestPermissions, so the Fragment's permission-result callback can
     * tell this request apart from others.
     */
    public static final int REQUEST_TELEPHONY_PERMISSION = 2;
    public static final String DEFAULT_HOSTNAME = "android_device";
    /**
     * Returned in place of an ID while the READ_PHONE_STATE request is pending, so callers can
     * tell it apart from a real identifier by comparing with this constant.
     */
    public static final String HOSTNAME_REQUESTING_PERMISSION = "requesting permission for accessing this IDType.";

    /*
    If this contains more than one item, getDeviceUniqueIdentifier() will try to fall back
    through the list if a particular method fails, and finally to DEFAULT_HOSTNAME.
     */
    public static final List<IDType> identificationOrder = new ArrayList<>();
    static {
        // Order matters: on SDK O and later SERIAL needs the phone permission, so a missing grant
        // ends the walk at SERIAL before ANDROID_ID is tried. MEID is not listed, so its case
        // below is reached only if it is added here.
        identificationOrder.add(IDType.SERIAL);
        identificationOrder.add(IDType.ANDROID_ID);
        identificationOrder.add(IDType.SUBSCRIBER_ID);
        identificationOrder.add(IDType.IMEI);
        identificationOrder.add(IDType.DEVICE_ID);
    }

    public static String getDeviceUniqueIdentifier(Fragment fragment)
    {
        // With an empty list this falls back to SERIAL; indexOf in the overload then gives -1,
        // which is clamped to 0, the loop runs zero times, and DEFAULT_HOSTNAME is returned.
        IDType initialIdType = identificationOrder.size() > 0
                               ? (identificationOrder.get(0))
                               : IDType.SERIAL;
        return getDeviceUniqueIdentifier(
                fragment,
                initialIdType
        );
    }

    /**
     *
     * @return the device ID, or returns the default ID if there is no possible method for getting
     * the device's ID.
     * Returns HOSTNAME_REQUESTING_PERMISSION while the phone state permission is being requested.
     */
    @SuppressLint({"NewApi", "HardwareIds"})
    public static String getDeviceUniqueIdentifier(Fragment fragment, IDType startingId)
    {
        // A starting type missing from the list, such as MEID, restarts the walk from the first
        // entry instead of failing.
        int startingIdLoc = identificationOrder.indexOf(startingId);
        if (startingIdLoc < 0) {
            startingIdLoc = 0;
        }

        for (int i = startingIdLoc; i < identificationOrder.size(); i++) {
            try {
                IDType type = identificationOrder.get(i);
                // requireActivity throws IllegalStateException when the fragment is not attached;
                // only SecurityException is caught below, so that exception reaches the caller.
                if (type.requiresTelephonePermission
                        && ActivityCompat.checkSelfPermission(
                                    fragment.requireActivity(),
                                    Manifest.permission.READ_PHONE_STATE
                            )
                        != PackageManager.PERMISSION_GRANTED
                ) {
                    fragment.requestPermissions(
                            new String[]{Manifest.permission.READ_PHONE_STATE},
                            REQUEST_TELEPHONY_PERMISSION
                    );
                    // Later types, including ones that need no permission, are not tried in this
                    // call.
                    return HOSTNAME_REQUESTING_PERMISSION;
                }
                // A requiredAndroidVersion of 0 never exceeds SDK_INT, so those types are always
                // attempted.
                if (type.requiredAndroidVersion > Build.VERSION.SDK_INT) {
                    continue;
                }
                String theID = "";
                switch (type) {
                case SUBSCRIBER_ID:
                    theID = ((TelephonyManager) fragment.requireActivity().getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
                    break;
                case MEID:
                    theID = ((TelephonyManager) fragment.requireActivity().getSystemService(Context.TELEPHONY_SERVICE)).getMeid();
                    break;
                case IMEI:
                    theID = ((TelephonyManager) fragment.requireActivity().getSystemService(Context.TELEPHONY_SERVICE)).getImei();
                    break;
                case DEVICE_ID:
                    theID = ((TelephonyManager) fragment.requireActivity().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                    break;
                case SERIAL:
                    theID = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? Build.getSerial() : Build.SERIAL;
                    break;
                case ANDROID_ID:
                    theID = Settings.Secure.getString(fragment.requireActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
                    break;
                }
                // A null or empty value from any getter fails this check, so the walk continues to
                // the next type.
                if (!TextUtils.isEmpty(theID)) {
                    return theID;
                }
            } catch (SecurityException e) {
                // Handled like an empty ID: the stack trace is printed and the next type is tried.
                e.printStackTrace();
                continue;
            }
        }
        return DEFAULT_HOSTNAME;
    }

    /**
     * Each constant carries whether READ_PHONE_STATE must be granted before it is queried and the
     * minimum SDK level, where 0 means none; SERIAL's permission flag is computed once, at class
     * initialization, from the running SDK.
     */
    public enum IDType {
        SERIAL(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O, 0),
        ANDROID_ID(false, 0),
        IMEI(true, Build.VERSION_CODES.O),
        DEVICE_ID(true, 0),
        MEID(true, Build.VERSION_CODES.O),
        SUBSCRIBER_ID(true, 0)
        ;

        private final boolean requiresTelephonePermission;
        private final int requiredAndroidVersion;

        IDType(boolean requiresTelephonePermission, int requiredAndroidVersion) {
            this.requiresTelephonePermission = requiresTelephonePermission;
            this.requiredAndroidVersion = requiredAndroidVersion;
        }

        public boolean isRequiresTelephonePermission() {
            return requiresTelephonePermission;
        }
    }
}
