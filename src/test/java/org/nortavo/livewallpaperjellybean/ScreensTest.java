/*
 * Checks the app's screens under Robolectric. The launcher's button must open the live wallpaper
 * chooser for this wallpaper. The about screen must show its text, hide the full-version button
 * and open the site. The settings screen must save values where Prefs reads them, with the
 * interactive option shown only on the dream's settings.
 */
package org.nortavo.livewallpaperjellybean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void mainOpensTheChooserWithThisWallpaper() {
        Main main = Robolectric.setupActivity(Main.class);
        // The first child of the content's layout is taken to be the select button.
        ViewGroup layout = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        layout.getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
        assertEquals(new ComponentName(main, Wallpaper.class),
                intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
    }

    @Test
    public void aboutShowsItsTextHidesTheFullVersionAndOpensTheSite() {
        About about = Robolectric.setupActivity(About.class);
        assertEquals(about.getString(R.string.about_value),
                ((TextView) about.findViewById(R.id.about_content)).getText().toString());
        // GONE follows only when About reports the full version.
        assertEquals(View.GONE, about.findViewById(R.id.btnFullVersion).getVisibility());
        about.findViewById(R.id.btnWebSite).performClick();
        Intent intent = shadowOf(about).getNextStartedActivity();
        assertEquals(Uri.parse(about.getString(R.string.site_url)), intent.getData());
    }

    @Test
    public void settingsAreSavedWherePrefsReadsThem() {
        Prefs prefs = Robolectric.setupActivity(Prefs.class);
        // A click toggles tilt, and the test expects it to end false; setting the colour goes
        // through ColorPreference, which saves the value as an int.
        prefs.findPreference(Prefs.OPT_TILT).performClick(prefs.getPreferenceScreen());
        ((ListPreference) prefs.findPreference(Prefs.OPT_BGCOLOR)).setValue(String.valueOf(Color.BLACK));
        assertNull(prefs.findPreference(Prefs.OPT_INTERACTIVE));

        SharedPreferences saved = prefs.getSharedPreferences(Prefs.PREFERENCES, 0);
        assertFalse(Prefs.getTilt(saved));
        // Prefs.getBgColor reads the colour back as an int.
        assertEquals(Color.BLACK, (int) Prefs.getBgColor(saved));
        // A freshly opened screen must show the saved int as the list's text value.
        ListPreference reopened = (ListPreference) Robolectric.setupActivity(Prefs.class).findPreference(Prefs.OPT_BGCOLOR);
        assertEquals(String.valueOf(Color.BLACK), reopened.getValue());
    }

    @Test
    public void dreamPrefsOfferTheInteractiveSetting() {
        // Only the dream's settings screen offers the interactive option.
        assertNotNull(Robolectric.setupActivity(DreamPrefs.class).findPreference(Prefs.OPT_INTERACTIVE));
    }
}
