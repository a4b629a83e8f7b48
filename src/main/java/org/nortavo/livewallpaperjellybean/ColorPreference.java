package org.nortavo.livewallpaperjellybean;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list of colours whose values are ints written as text; the choice is saved as an int, as
 * Prefs.getBgColor reads it.
 */
public class ColorPreference extends ListPreference {
    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean persistString(String value) {
        return persistInt(Integer.parseInt(value));
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        return String.valueOf(Prefs.getBgColor(getSharedPreferences()));
    }
}
