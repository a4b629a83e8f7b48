/*
 * Shows the settings screen and offers static getters that read each option from a
 * SharedPreferences with a fixed default. onCreate names the preference file, inflates the layout
 * from getSettingsResource, which a subclass can override, and then listens for changes; onDestroy
 * removes the listener again. The getters take the preferences as an argument, so other classes
 * read the same keys and defaults without an activity.
 */
package org.nortavo.livewallpaperjellybean;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Prefs extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String OPT_ACCELEROMETER = "accelerometer";
    public static final String OPT_BATTERY       = "battery";
    public static final String OPT_TILT          = "tilt";
    public static final String OPT_BGCOLOR       = "bgcolor";
    public static final String OPT_INTERACTIVE   = "dream_interactive";

    private static final boolean OPT_ACCELEROMETER_DEF   = false;
    private static final boolean OPT_BATTERY_DEF         = true;
    private static final boolean OPT_TILT_DEF            = true;
    private static final boolean OPT_INTERACTIVE_DEF     = false;

    public static final String PREFERENCES = "org.nortavo.livewallpaperjellybean";

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before addPreferencesFromResource so the inflated entries read and write the
        // file named PREFERENCES rather than the default one.
        getPreferenceManager().setSharedPreferencesName(PREFERENCES);
        addPreferencesFromResource(getSettingsResource());
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    public static boolean getBattery(SharedPreferences preferences) {
        return preferences.getBoolean(OPT_BATTERY, OPT_BATTERY_DEF);
    }

    public static boolean getTilt(SharedPreferences preferences) {
        return preferences.getBoolean(OPT_TILT, OPT_TILT_DEF);
    }

    /**
     * Defaults to Color.WHITE when no colour has been stored; the int is boxed to Integer.
     */
    public static Integer getBgColor(SharedPreferences preferences) {
        return preferences.getInt(OPT_BGCOLOR, Color.WHITE);
    }

    public static boolean getInteractive(SharedPreferences preferences) {
        return preferences.getBoolean(OPT_INTERACTIVE, OPT_INTERACTIVE_DEF);
    }

    public static boolean getAccelerometer(SharedPreferences preferences) {
        return preferences.getBoolean(OPT_ACCELEROMETER, OPT_ACCELEROMETER_DEF);
    }

    /**
     * Overridden by DreamPrefs to load its own layout; onCreate calls it once.
     */
    protected int getSettingsResource() {
        return R.xml.settings;
    }
}
