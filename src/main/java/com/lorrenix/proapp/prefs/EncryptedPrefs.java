/*
 * Stores app settings in a private SharedPreferences file and encrypts every non-empty key, and
 * every non-empty String value or set element, with CryptoManager under one fixed alias. Numbers
 * and booleans are stored in plain form under an encrypted key. init must run once before any
 * other call; until then every get or put throws. Reads encrypt the requested key the same way and
 * decrypt what they find, so a stored entry can only be found again if encryptText gives the same
 * output each time for the same alias and text.
 */
package com.lorrenix.proapp.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import com.lorrenix.proapp.encryptions.CryptoManager;
import com.lorrenix.proapp.utils.Util;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class EncryptedPrefs {

    /**
     * Name of the preferences file opened with MODE_PRIVATE; every read and write goes through
     * this one file.
     */
    private static final String SHARED_PREFERENCES_FILE = "com.lorrenix.proapp_preferences";
    private static final String ENCRYPTION_ALIAS = "QeQXu+LlO0z"; // must always stay the same, or stored values can't be read back
    /**
     * Shared by all static methods; null until init runs, and a later init call replaces it.
     */
    private static SharedPreferences sharedPreferences;

    // -------------------------------------------------------------------------------------------
    // utils methods
    // -------------------------------------------------------------------------------------------

    public static void init(Context context) {
        // Call this from the Application's onCreate before any other method here; getPreferences
        // throws until it has run.
        sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Every put and get goes through here, so a missing init fails at once with a clear message
     * instead of a NullPointerException.
     */
    private static SharedPreferences getPreferences() {
        if (sharedPreferences == null)
            throw new RuntimeException("SharedPreferences class not correctly instantiated. Please call " +
                    "init() in the Application class onCreate() method.");
        return sharedPreferences;
    }

    private static String getEncryptedValue(String clearText) {
        // Null or empty text is passed through unencrypted, so an empty key is stored as is and a
        // null String value reaches the editor as null.
        if (TextUtils.isEmpty(clearText))
            return clearText;
        return CryptoManager.getInstance().encryptText(ENCRYPTION_ALIAS, clearText);
    }

    private static Set<String> getEncryptedStringSet(Set<String> set) {
        // Null or empty sets are returned unchanged, so a null set still reaches the editor as
        // null; the LinkedHashSet keeps the callers' order for the encrypted elements.
        if (Util.isSetEmpty(set))
            return set;
        Set<String> encryptedSet = new LinkedHashSet<>();
        for (String clearText : set) {
            encryptedSet.add(getEncryptedValue(clearText));
        }
        return encryptedSet;
    }

    private static String getDecryptedValue(String encryptedText) {
        // Null or empty text is returned as is; this is how a missing string read with the default
        // "" comes back as "".
        if (TextUtils.isEmpty(encryptedText))
            return encryptedText;
        return CryptoManager.getInstance().decryptText(ENCRYPTION_ALIAS, encryptedText);
    }

    // -------------------------------------------------------------------------------------------
    // store methods
    // -------------------------------------------------------------------------------------------

    public static void putBoolean(String key, boolean value) {
        final SharedPreferences.Editor editor = getPreferences().edit();
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a get right after a put already sees the new value.
        editor.putBoolean(getEncryptedValue(key), value);
        editor.apply();
    }

    public static void putInt(String key, int value) {
        final SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(getEncryptedValue(key), value);
        editor.apply();
    }

    public static void putLong(String key, long value) {
        final SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong(getEncryptedValue(key), value);
        editor.apply();
    }

    public static void putFloat(String key, float value) {
        final SharedPreferences.Editor editor = getPreferences().edit();
        editor.putFloat(getEncryptedValue(key), value);
        editor.apply();
    }

    public static void putDouble(String key, double value) {
        final SharedPreferences.Editor editor = getPreferences().edit();
        // SharedPreferences has no double type, so the value's IEEE 754 bits are stored as a long;
        // for example 1.0 is stored as 0x3FF0000000000000, and getDouble turns it back.
        editor.putLong(getEncryptedValue(key), Double.doubleToRawLongBits(value));
        editor.apply();
    }

    public static void putString(String key, String value) {
        final SharedPreferences.Editor editor = getPreferences().edit();
        // Both key and value are encrypted; a null value stays null, and for SharedPreferences
        // putString with null acts like remove, which logout relies on.
        editor.putString(getEncryptedValue(key), getEncryptedValue(value));
        editor.apply();
    }

    public static void putStringSet(String key, Set<String> values) {
        final SharedPreferences.Editor editor = getPreferences().edit();
        editor.putStringSet(getEncryptedValue(key), getEncryptedStringSet(values));
        editor.apply();
    }

    // put multiple values with a single apply
    public static void put(List<Pair<String, Object>> values) {
        // A null or empty list writes nothing and does not open an editor.
        if (Util.isEmpty(values))
            return;
        final SharedPreferences.Editor editor = getPreferences().edit();
        // All pairs go into one editor and one apply; a pair whose value is null or of any other
        // type matches no branch and is skipped silently.
        for (Pair<String, Object> value : values) {
            if (value.second instanceof Boolean) {
                editor.putBoolean(getEncryptedValue(value.first), (boolean) value.second);
            } else if (value.second instanceof Integer) {
                editor.putInt(getEncryptedValue(value.first), (int) value.second);
            } else if (value.second instanceof Long) {
                editor.putLong(getEncryptedValue(value.first), (long) value.second);
            } else if (value.second instanceof Float) {
                editor.putFloat(getEncryptedValue(value.first), (float) value.second);
            } else if (value.second instanceof Double) {
                // Same raw-bits encoding as putDouble, so getDouble can read values written here.
                editor.putLong(getEncryptedValue(value.first), Double.doubleToRawLongBits((Double) value.second));
            } else if (value.second instanceof String) {
                editor.putString(getEncryptedValue(value.first), getEncryptedValue((String) value.second));
            } else if (value.second instanceof Set) {
                try {
                    // The set is raw, so a non-String element fails only when
                    // getEncryptedStringSet iterates it; the ClassCastException is caught and
                    // logged, and that pair is dropped while the others are still applied.
                    Set stringSet = (Set) value.second;
                    editor.putStringSet(getEncryptedValue(value.first), getEncryptedStringSet(stringSet));
                } catch (Exception e) {
                    Timber.d(e);
                }
            }
        }
        editor.apply();
    }

    // -------------------------------------------------------------------------------------------
    // get methods
    // -------------------------------------------------------------------------------------------

    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(getEncryptedValue(key), defValue);
    }

    public static int getInt(String key) {
        return getInt(key, 0);
    }

    public static int getInt(String key, int defValue) {
        return getPreferences().getInt(getEncryptedValue(key), defValue);
    }

    public static long getLong(String key) {
        return getLong(key, 0);
    }

    public static long getLong(String key, long defValue) {
        return getPreferences().getLong(getEncryptedValue(key), defValue);
    }

    public static float getFloat(String key) {
        return getFloat(key, 0);
    }

    public static float getFloat(String key, float defValue) {
        return getPreferences().getFloat(getEncryptedValue(key), defValue);
    }

    public static double getDouble(String key) {
        return getDouble(key, 0);
    }

    public static double getDouble(String key, double defValue) {
        // The default is turned into long bits so a missing key gives back defValue itself; for
        // example, the default 0 becomes bits 0 and returns as 0.0.
        return Double.longBitsToDouble(getPreferences()
                .getLong(getEncryptedValue(key), Double.doubleToLongBits(defValue)));
    }

    public static String getString(String key) {
        return getString(key, "");
    }

    public static String getString(String key, String defValue) {
        // The default is handed to getString before decryption, so it also goes through
        // getDecryptedValue.
        String encryptedText = getPreferences().getString(getEncryptedValue(key), defValue);
        return getDecryptedValue(encryptedText);
    }

    public static Set<String> getStringSet(String key) {
        return getStringSet(key, new HashSet<>());
    }

    public static Set<String> getStringSet(String key, Set<String> defValues) {
        Set<String> stringSet = getPreferences().getStringSet(getEncryptedValue(key), defValues);
        // An empty or missing set is returned as is, which may be the caller's own defValues
        // object.
        if (Util.isEmpty(stringSet))
            return stringSet;
        // The decrypted copy is a new HashSet, so callers may change it without touching the set
        // SharedPreferences holds; element order is not kept.
        Set<String> decryptedSet = new HashSet<>();
        for (String encryptedText : stringSet) {
            decryptedSet.add(getDecryptedValue(encryptedText));
        }
        return decryptedSet;
    }
}
