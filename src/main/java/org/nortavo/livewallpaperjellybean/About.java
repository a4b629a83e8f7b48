/*
 * Tells the base about screen that this build is the full version and which package name to
 * report.
 */
package org.nortavo.livewallpaperjellybean;

import org.nortavo.livewallpapertulips.common.AboutActivity;

public class About extends AboutActivity {
    @Override
    protected Boolean isFullVersion() {
        return true;
    }

    @Override
    protected String getFullVersionPackageName() {
        return "org.nortavo.livewallpaperics";
    }
}
