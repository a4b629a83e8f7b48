package org.nortavo.livewallpapertulips.common;

import com.example.objLoader.TDModel;

/**
 * What a renderer asks of the view or wallpaper it draws on.
 */
public interface IWallpaper {
    int getSurfaceWidth();

    int getSurfaceHeight();

    TDModel getModelTest();
}
