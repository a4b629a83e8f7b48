/*
 * Points the shared main activity at Wallpaper as the wallpaper service class.
 */
package org.nortavo.livewallpaperjellybean;

import org.nortavo.livewallpapertulips.common.MainActivity;

public class Main extends MainActivity {

    @Override
    protected Class<?> getWallpaperClass() {
        return Wallpaper.class;
    }
}
