/*
 * Runs a wallpaper service whose engines each draw through a GLSurfaceView pointed at the engine's
 * own surface holder. An engine's onCreate sets up that view with an ES 2.0 context factory, a
 * config chooser for RGB565 with 16-bit depth, and the subclass's renderer, then listens for
 * preference changes. Visibility changes resume or pause the view's GL thread, and onDestroy stops
 * listening and tears the view down. Surface sizes are stored in fields of the service, which
 * renderers read through IWallpaper.
 */
package org.nortavo.livewallpapertulips.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.example.objLoader.TDModel;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * A live wallpaper drawn by an OpenGL ES 2.0 renderer on its engine's surface. The service is
 * the renderer's IWallpaper: it reports the size of the engine's surface.
 */
public abstract class BaseWallpaper extends WallpaperService implements IWallpaper {
    /**
     * EGL attribute for the client API version, which EGL10 does not define; paired with 2 it asks
     * for an ES 2.0 context.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    /**
     * Renderable-type bit for OpenGL ES 2.0 configs.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    /**
     * Written by whichever engine's surface changed last, so with several engines these hold the
     * latest surface's size.
     */
    protected int surfaceWidth;
    protected int surfaceHeight;

    @Override
    public int getSurfaceWidth() {
        return surfaceWidth;
    }

    @Override
    public int getSurfaceHeight() {
        return surfaceHeight;
    }

    @Override
    public TDModel getModelTest() {
        return null;
    }

    /** Makes OpenGL ES 2.0 contexts. */
    public static class ContextFactory implements GLSurfaceView.EGLContextFactory {
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
            return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
                    new int[] {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
        }

        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            egl.eglDestroyContext(display, context);
        }
    }

    /**
     * Picks an OpenGL ES 2.0 config with at least the given sizes; multisampled when antialias is
     * asked for and the display has one, else without.
     */
    public static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
        private final int[] mSizes;
        private final boolean mAntialias;

        public ConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil, boolean antialias) {
            mSizes = new int[] {red, green, blue, alpha, depth, stencil};
            mAntialias = antialias;
        }

        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            // With antialias, 4 samples are tried first; if no config has them, a config without a
            // sample buffer is chosen instead.
            EGLConfig config = mAntialias ? choose(egl, display, 4) : null;
            return config != null ? config : choose(egl, display, 0);
        }

        private EGLConfig choose(EGL10 egl, EGLDisplay display, int samples) {
            // The sizes are minimums; EGL ranks the configs that meet them.
            int[] attribs = {EGL10.EGL_RED_SIZE, mSizes[0], EGL10.EGL_GREEN_SIZE, mSizes[1],
                    EGL10.EGL_BLUE_SIZE, mSizes[2], EGL10.EGL_ALPHA_SIZE, mSizes[3],
                    EGL10.EGL_DEPTH_SIZE, mSizes[4], EGL10.EGL_STENCIL_SIZE, mSizes[5],
                    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_SAMPLE_BUFFERS, samples > 0 ? 1 : 0, EGL10.EGL_SAMPLES, samples, EGL10.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // Asks for a single config; returns null when the call fails or nothing matches.
            return egl.eglChooseConfig(display, attribs, configs, 1, count) && count[0] > 0 ? configs[0] : null;
        }
    }

    /** An engine whose GL view draws on its own surface, and which hears its preferences' changes. */
    public abstract class WallpaperEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
        protected SharedPreferences mPreferences;
        protected Context mContext;
        protected BaseRenderer renderer;
        private EngineGLSurfaceView glSurfaceView;

        public WallpaperEngine(SharedPreferences preferences) {
            mPreferences = preferences;
            // The service itself serves as the engine's context.
            mContext = BaseWallpaper.this;
        }

        protected abstract Boolean useAA();

        protected abstract BaseRenderer getRenderer();

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Lets the engine receive touch events.
            setTouchEventsEnabled(true);
            glSurfaceView = new EngineGLSurfaceView();
            glSurfaceView.setEGLContextFactory(new ContextFactory());
            // RGB 5-6-5 with no alpha, a 16-bit depth buffer and no stencil.
            glSurfaceView.setEGLConfigChooser(new ConfigChooser(5, 6, 5, 0, 16, 0, useAA()));
            renderer = getRenderer();
            // setRenderer starts the view's GL thread, so the context factory and config chooser
            // must be set before it.
            glSurfaceView.setRenderer(renderer);
            mPreferences.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (visible) {
                // Resuming and pausing the view starts and stops drawing as the wallpaper is shown
                // and hidden.
                onResume();
            } else {
                onPause();
            }
        }

        public void onResume() {
            glSurfaceView.onResume();
        }

        public void onPause() {
            glSurfaceView.onPause();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // Stored for IWallpaper; the renderer reads these on each frame for its aspect ratio.
            surfaceWidth = width;
            surfaceHeight = height;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            mPreferences.unregisterOnSharedPreferenceChangeListener(this);
            // Tears down the view's GL thread and context along with the engine.
            glSurfaceView.onDestroy();
        }

        /**
         * Runs event on the view's GL thread, the thread the renderer draws on.
         */
        protected void queueEvent(Runnable event) {
            glSurfaceView.queueEvent(event);
        }

        /** A GL view on the engine's surface holder, which passes the surface's callbacks to it. */
        private class EngineGLSurfaceView extends GLSurfaceView {
            EngineGLSurfaceView() {
                super(BaseWallpaper.this);
            }

            @Override
            public SurfaceHolder getHolder() {
                // GLSurfaceView creates its EGL surface on the holder returned here, so frames
                // land on the wallpaper engine's surface.
                return getSurfaceHolder();
            }

            void onDestroy() {
                // Detaching is what makes GLSurfaceView stop its GL thread; the engine calls it
                // here as the view's teardown.
                onDetachedFromWindow();
            }
        }
    }
}
