package org.nortavo.livewallpapertulips.common;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLSurfaceView;

/**
 * Base of the wallpaper renderers: the resources, the surface it draws on and the home-screen
 * offsets (0 to 1, 0.5 the centre).
 */
public abstract class BaseRenderer implements GLSurfaceView.Renderer {
    protected IWallpaper mWallpaper;
    protected Resources  mResources;
    protected float      xOffset = 0.5f;
    protected float      yOffset = 0.5f;

    public BaseRenderer(Context context, IWallpaper wallpaper) {
        mWallpaper = wallpaper;
        mResources = context.getResources();
    }

    public void setResources(Resources resources) {
        mResources = resources;
    }

    public void setXOffset(float xOffset) {
        this.xOffset = xOffset;
    }

    public void setYOffset(float yOffset) {
        this.yOffset = yOffset;
    }
}
