package com.elnerix.androidfilter.util.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Container for values persisted in shared preferences
 */
public class Preferences {

    /**
     * The same transformation is used in both directions. Changing it leaves values already stored
     * unreadable, and decryptString then hands back the stored Base64 text.
     */
    private static final String ENCRYPTION_ALGORITHM = "AES/CBC/PKCS7Padding";
    private static final int ENCRYPTION_KEY_LENGTH = 256;

    /**
     * Base64 text of the raw AES key, shared by all five preferences. Decoded, it must be 16, 24
     * or 32 bytes, or cipher.init throws InvalidKeyException and encryptString returns the plain
     * text.
     */
    private static final String CLIENTID_ENCRYPTION_KEY = "EElljo/QNBKd8pMFe8hr/lwOAYOgPLQvrKuzALTNBQ4=";

    private static final String ENCRYPTION_KEY_ALGORITHM = "AES";
    /**
     * Its bytes go straight into IvParameterSpec, and CBC needs exactly 16 bytes (the AES block
     * size). This string must stay 16 single-byte characters, and it must match between encrypt
     * and decrypt.
     */
    private static final String INIT_VECTOR = "qfuoWlx1FRNAK3YF";


    /**
     * Integer.MIN_VALUE means "not held in memory". A real site ID of MIN_VALUE still works,
     * because the checks then fall through to storage, which parses it back.
     */
    private static int siteID = Integer.MIN_VALUE;
    /**
     * Only the setters fill these. Getters that read from storage don't keep the result, so every
     * such call decrypts again.
     */
    private static String deviceID, clientID, siteKey, hostname;

    /**
     * Reports if the device ID preference is set
     * @param context context
     * @return true if the preference is set, false if not
     */
    public static boolean isDeviceIDSet(Context context) {

        if (deviceID != null) {
            // Set in memory
            return true;
        }

        // Look in SharedPreferences
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // This checks existence only; a stored value that fails to decrypt still counts as set.
        return sp.contains(PreferenceKeys.DEVICE_ID.toString());
    }

    /**
     * Gets the device ID from memory or storage as a fall back
     * @param context context to be used if unable to find in memory
     * @return device ID
     */
    public static String getDeviceID(Context context) {

        if (deviceID != null) {
            // Set in memory
            return deviceID;
        }

        // Look in SharedPreferences
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        if (sp.contains(PreferenceKeys.DEVICE_ID.toString())) {
            // Read from preferences
            return decryptString(sp.getString(PreferenceKeys.DEVICE_ID.toString(), null));
        } else {
            // Absence is treated as a caller error, so callers should check isDeviceIDSet first.
            throw new IllegalStateException("Device ID isn't set");
        }
    }

    /**
     * Persists deviceID preference
     * @param context context for persistence
     * @param deviceID device ID
     */
    public static void setDeviceID(Context context, String deviceID) {
        if (deviceID == null) {
            throw new IllegalArgumentException("DeviceID to be persisted is null");
        }

        // Memory is updated before persisting, so reads in this process see the new value even
        // before apply() reaches disk.
        Preferences.deviceID = deviceID;


        // Persist
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(
                PreferenceKeys.DEVICE_ID.toString(),
                encryptString(deviceID)).apply();
    }

    /**
     * Reports if the site ID preference is set
     * @param context context
     * @return true if the preference is set, false if not
     */
    public static boolean isSiteIDSet(Context context) {

        if (siteID != Integer.MIN_VALUE) {
            // Set in memory
            return true;
        }

        // Look in SharedPreferences
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.contains(PreferenceKeys.SITE_ID.toString());
    }


    /**
     * Gets the site ID from memory or storage as a fall back
     * @param context context to be used if unable to find in memory
     * @return site ID
     */
    public static int getSiteID(Context context) {

        if (siteID != Integer.MIN_VALUE) {
            // Set in memory
            return siteID;
        }

        // Look in SharedPreferences
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        if (sp.contains(PreferenceKeys.SITE_ID.toString())) {
            // Read from preferences
            return Integer.parseInt(decryptString(sp.getString(PreferenceKeys.SITE_ID.toString(), "")));
        } else {
            throw new IllegalStateException("Site ID isn't set");
        }
    }

    /**
     * Persists siteID preference
     * @param context context for persistence
     * @param siteID site ID
     */
    public static void setSiteID(Context context, int siteID) {

        // Any int is accepted, including MIN_VALUE; see the note on the field.
        Preferences.siteID = siteID;

        // persist
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(
                PreferenceKeys.SITE_ID.toString(),
                encryptString(String.valueOf(siteID))).apply();
    }

    /**
     * Reports if the client ID preference is set
     * @param context context
     * @return true if the preference is set, false if not
     */
    public static boolean isClientIDSet(Context context) {
        // Unlike getClientID, this ignores the in-memory field and asks storage only.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.contains(PreferenceKeys.CLIENT_ID.toString());
    }

    /**
     * Gets the client ID from memory or storage as a fall back
     * @param context context to be used if unable to find in memory
     * @return client ID
     */
    public static String getClientID(Context context) {

        if (clientID != null) {
            // Set in memory
            return clientID;
        }

        // Look in SharedPreferences
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        if (sp.contains(PreferenceKeys.CLIENT_ID.toString())) {
            // Read from preferences
            return decryptString(sp.getString(PreferenceKeys.CLIENT_ID.toString(), null));
        } else {
            throw new IllegalStateException("Client ID isn't set");
        }
    }
    /**
     * Gets the client ID from memory or storage as a fall back
     * @param context context to be used if unable to find in memory
     * @return client ID, or null if it isn't set
     */
    public static String getClientIDOrNull(Context context) {

        if (clientID != null) {
            // Set in memory
            return clientID;
        }

        // Look in SharedPreferences
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        if (sp.contains(PreferenceKeys.CLIENT_ID.toString())) {
            // Read from preferences
            return decryptString(sp.getString(PreferenceKeys.CLIENT_ID.toString(), null));
        } else {
            // This is the only difference from getClientID: absence gives null instead of an
            // exception.
            return null;
        }
    }

    /**
     * Resets the clientID  preference
     * @param context context to access storage
     */
    public static void resetClientID(Context context) {
        // Remove from storage
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().remove(PreferenceKeys.CLIENT_ID.getKey()).commit();
        // commit() blocks until the removal is written, unlike the apply() in the setters. After
        // the field is cleared, getClientID falls through to storage.
        clientID = null;
    }

    /**
     * Persists clientID preference
     * @param context context for persistence
     * @param clientID client ID
     */
    public static void setClientID(Context context, String clientID) {
        if (clientID == null) {
            throw new IllegalArgumentException("ClientID to be persisted is null");
        }

        Preferences.clientID = clientID;


        // Persist
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(
                PreferenceKeys.CLIENT_ID.toString(),
                encryptString(clientID)).apply();
    }

    /**
     * Reports if the site key preference is set
     * @param context context
     * @return true if the preference is set, false if not
     */
    public static boolean isSiteKeySet(Context context) {

        // Look in SharedPreferences
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Storage only; the in-memory field is not consulted.
        return sp.contains(PreferenceKeys.SITE_KEY.toString());
    }

    /**
     * Gets the site key from memory or storage as a fall back
     * @param context context to be used if unable to find in memory
     * @return site key
     */
    public static String getSiteKey(Context context) {

        if (siteKey != null) {
            // Set in memory
            return siteKey;
        }

        // Look in SharedPreferences
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        if (sp.contains(PreferenceKeys.SITE_KEY.toString())) {
            // Read from preferences
            return decryptString(sp.getString(PreferenceKeys.SITE_KEY.toString(), null));
        } else {
            throw new IllegalStateException("Site Key isn't set");
        }
    }

    /**
     * Persists siteKey preference
     * @param context context for persistence
     * @param siteKey site key
     */
    public static void setSiteKey(Context context, String siteKey) {
        if (siteKey == null) {
            throw new IllegalArgumentException("SiteKey to be persisted is null");
        }

        Preferences.siteKey = siteKey;


        // Persist
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(
                PreferenceKeys.SITE_KEY.toString(),
                encryptString(siteKey)).apply();
    }

    /**
     * Reports if the hostname preference is set
     * @param context context
     * @return true if the preference is set, false if not
     */
    public static boolean isHostnameSet(Context context) {

        // Look in SharedPreferences
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Storage only; the in-memory field is not consulted.
        return sp.contains(PreferenceKeys.HOSTNAME.toString());
    }

    /**
     * Gets the hostname from memory or storage as a fall back
     * @param context context to be used if unable to find in memory
     * @return hostname
     */
    public static String getHostname(Context context) {

        if (hostname != null) {
            // Set in memory
            return hostname;
        }

        // Look in SharedPreferences
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        if (sp.contains(PreferenceKeys.HOSTNAME.toString())) {
            // Read from preferences
            return decryptString(sp.getString(PreferenceKeys.HOSTNAME.toString(), null));
        } else {
            throw new IllegalStateException("Hostname isn't set");
        }
    }

    /**
     * Persists hostname preference
     * @param context context for persistence
     * @param hostname hostname
     */
    public static void setHostname(Context context, String hostname) {
        if (hostname == null) {
            throw new IllegalArgumentException("Hostname to be persisted is null");
        }

        Preferences.hostname = hostname;

        // Persist
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(
                PreferenceKeys.HOSTNAME.toString(),
                encryptString(hostname)).apply();
    }

    /**
     * Encrypts a string using the algorithm and key given above
     * @param plainText The string to encrypt
     * @return A base 64 encoded string of the ciphertext
     */
    private static String encryptString(String plainText) {
        // On any of the caught crypto failures the input is returned unchanged, so the unencrypted
        // text gets stored.
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(ENCRYPTION_KEY_ALGORITHM);
            IvParameterSpec iv = new IvParameterSpec(INIT_VECTOR.getBytes("UTF-8"));
            keyGenerator.init(ENCRYPTION_KEY_LENGTH);

            Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, generateKeyFromString(CLIENTID_ENCRYPTION_KEY), iv);
            // Encoded as UTF-8 here; decryptString rebuilds it with the platform default charset,
            // which is UTF-8 on Android.
            byte[] encrypted = cipher.doFinal(plainText.getBytes("UTF-8"));

            // DEFAULT adds padding and a line break every 76 characters, so decoding must accept
            // both.
            return Base64.encodeToString(encrypted, Base64.DEFAULT);

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
                BadPaddingException | UnsupportedEncodingException | IllegalBlockSizeException |
                InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            return plainText;
        }
    }

    /**
     * Decrypts a string using the ciphertext, algorithm, and key used to generate it
     * @param base64CipherText The CipherText
     * @return A decrypted string
     */
    private static String decryptString(String base64CipherText) {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(ENCRYPTION_KEY_ALGORITHM);
            IvParameterSpec iv = new IvParameterSpec(INIT_VECTOR.getBytes("UTF-8"));
            keyGenerator.init(ENCRYPTION_KEY_LENGTH);

            Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, generateKeyFromString(CLIENTID_ENCRYPTION_KEY), iv);
            // Base64.decode throws IllegalArgumentException on malformed input, which the catch
            // below does not cover, so it reaches the caller.
            byte[] decrypted = cipher.doFinal(Base64.decode(base64CipherText, Base64.DEFAULT));

            return new String(decrypted);

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
                BadPaddingException | UnsupportedEncodingException | IllegalBlockSizeException |
                InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            // A wrong key or corrupt data usually ends in BadPaddingException, and then the stored
            // text comes back unchanged as if it were the value.
            return base64CipherText;
        }
    }

    /**
     * Converts a string to a Key
     * @param key The string representation of the key
     * @return The key generated
     */
    private static Key generateKeyFromString(String key) {
        // The decoded bytes are used as the raw key, and their length decides between AES-128, 192
        // and 256.
        return new SecretKeySpec(Base64.decode(key, Base64.DEFAULT), ENCRYPTION_ALGORITHM);
    }
}
