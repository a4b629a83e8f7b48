package org.nortavo.livewallpapertulips.common;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Launcher screen: its button opens the system's live wallpaper chooser with the subclass's
 * wallpaper preselected.
 */
public abstract class MainActivity extends Activity {
    protected abstract Class<?> getWallpaperClass();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
    }

    /**
     * The layout's button handler.
     */
    public void onSelectWallpaper(View view) {
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(this, getWallpaperClass()));
        startActivity(intent);
    }
}
