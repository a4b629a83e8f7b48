/*
 * Shows the wallpaper as a fullscreen daydream: on window attach it reads the interactive option,
 * then sets a WallpaperGLSurfaceView as the content.
 */
package org.nortavo.livewallpaperjellybean;

import android.content.SharedPreferences;
import android.service.dreams.DreamService;

public class WallpaperDreamService extends DreamService {
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        SharedPreferences preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        setInteractive(Prefs.getInteractive(preferences));
        setFullscreen(true);
        setContentView(new WallpaperGLSurfaceView(this));
    }
}
