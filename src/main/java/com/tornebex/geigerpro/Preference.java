package com.tornebex.geigerpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in its default SharedPreferences.
 */
public class Preference {

    public static final String INIT_SETTING = "INIT_SETTING";
    public static final String INIT_CALIBRATION = "INIT_CALIBRATION";
    public static final String DO_NOT_SHOW_ALERT_CHECK_BOX = "DO_NOT_SHOW_ALERT_CHECK_BOX";
    public static final String IS_SOUND_ON = "IS_SOUND_ON";
    /**
     * Measuring time in minutes. 0 measures until stopped.
     */
    public static final String COUNTDOWN_MIN = "COUNTDOWN_MIN";

    /**
     * Set when the user asks for a calibration. The next sensor plug-in runs it.
     */
    public static boolean isClickCalibrationButton = false;

    /**
     * Null until init runs, so getInstance before init returns null.
     */
    private static Preference instance;
    private final SharedPreferences prefs;

    private Preference(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void init(Context context) {
        // The application context is kept so the static instance does not hold an activity alive.
        instance = new Preference(context.getApplicationContext());
    }

    public static Preference getInstance() {
        return instance;
    }

    public boolean getBoolean(String key) {
        // A key that was never written reads as false.
        return prefs.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        // apply writes to disk in the background; a following get sees the new value at once.
        prefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key) {
        // A key that was never written reads as 0, which for COUNTDOWN_MIN means measuring until
        // stopped.
        return prefs.getInt(key, 0);
    }
}
