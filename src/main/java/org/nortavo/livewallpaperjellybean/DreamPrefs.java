/*
 * Same preference screen logic as Prefs, but loading the dream settings layout.
 */
package org.nortavo.livewallpaperjellybean;

public class DreamPrefs extends Prefs {
    @Override
    protected int getSettingsResource() {
        return R.xml.dreamsettings;
    }
}
