/*
 * Reads and writes values in the app's default SharedPreferences while swallowing storage
 * exceptions. Typed getters fall back to the given default on any exception, and typed setters and
 * remove persist asynchronously with apply. save and get store arbitrary objects as Base64 text of
 * their Java serialization, so a value written by save is meant to be read back with get. Reading
 * a key through a typed getter of another type than it was stored with yields the default instead
 * of failing.
 */
package com.ralbelio.soupdate;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SharedPreferenceUtils {
    /**
     * Serializes object with ObjectOutputStream and Base64-encodes the bytes; a non-Serializable
     * object makes writeObject throw an IOException, and null is returned.
     */
    private static String Object2String(Object object) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream;

        String result;
        try {
            objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(object);
            // With DEFAULT flags the Base64 text includes line breaks, and String2Object decodes
            // with the same flags.
            result = new String(Base64.encode(byteArrayOutputStream.toByteArray(), Base64.DEFAULT));
            objectOutputStream.close();
            return result;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reverses Object2String and returns null on any failure while reading the object; the Base64
     * decode runs before the try block, so malformed text is not caught here.
     */
    private static Object String2Object(String data) {
        byte[] array = Base64.decode(data.getBytes(), Base64.DEFAULT);
        ByteArrayInputStream bais = new ByteArrayInputStream(array);
        ObjectInputStream ois;
        Object obj;
        try {
            ois = new ObjectInputStream(bais);
            obj = ois.readObject();
            ois.close();
            return obj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Returns null both for a missing key and for a stored value that cannot be deserialized.
     */
    public static Object get(Context context, String key) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String wordBase64 = settings.getString(key, null);

        if (wordBase64 != null) {
            return String2Object(wordBase64);
        }
        return null;
    }

    /**
     * When the key holds a value of another type, the preference lookup throws ClassCastException,
     * and the catch turns that into defaultValue; the other typed getters follow the same rule.
     */
    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        boolean result;
        try {
            result = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
        return result;
    }

    public static int getInt(Context context, String key, int defaultValue) {
        int result;
        try {
            result = PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
        return result;
    }

    public static long getLong(Context context, String key, long defaultValue) {
        long result;
        try {
            result = PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
        return result;
    }

    public static String getString(Context context, String key, String defaultValue) {
        String result;
        try {
            result = PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
        return result;
    }

    public static void putBoolean(Context context, String key, boolean value) {
        try {
            // apply writes in the background and returns at once, so a failure to persist is not
            // reported here.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void putInt(Context context, String key, int value) {
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void putLong(Context context, String key, long value) {
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, value).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void putString(Context context, String key, String value) {
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void remove(Context context, String key) {
        try {
            // Removing a key that is absent leaves the preferences unchanged.
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other setters, this writes synchronously with commit and ignores its boolean
     * result; if serialization fails, null is passed to putString.
     */
    public static void save(Context context, String key, Object obj) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, Object2String(obj));
        editor.commit();
    }
}
