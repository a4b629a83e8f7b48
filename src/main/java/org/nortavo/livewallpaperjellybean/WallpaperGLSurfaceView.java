/*
 * Draws the jelly bean scene in a plain GLSurfaceView, used as the daydream content. The
 * constructor sets up EGL, creates a JellyBeanRenderer, applies the stored options once and
 * registers a battery receiver that feeds the renderer; surfaceDestroyed removes that receiver.
 * Surface size is tracked for the IWallpaper getters, and horizontal swipes change the renderer's
 * speed with the same thresholds as the wallpaper engine.
 */
package org.nortavo.livewallpaperjellybean;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.BatteryManager;
import android.os.Build;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.example.objLoader.TDModel;

import org.nortavo.livewallpapertulips.common.BaseWallpaper;
import org.nortavo.livewallpapertulips.common.IWallpaper;

public class WallpaperGLSurfaceView extends GLSurfaceView implements IWallpaper {
    protected SharedPreferences mPreferences;

    private JellyBeanRenderer renderer;

    protected int surfaceWidth;
    protected int surfaceHeight;
    private BroadcastReceiver batteryReceiver;
    private IntentFilter filterBattery;
    private Context mContext;

    public WallpaperGLSurfaceView(Context context) {
        super(context);

        // Low-profile system UI exists from Honeycomb on, so older versions skip it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setSystemUiVisibility(SYSTEM_UI_FLAG_LOW_PROFILE);
        }

        mContext = context;

        // GLSurfaceView accepts the context factory and config chooser only before setRenderer,
        // which is why setRenderer comes last.
        setEGLContextFactory(new BaseWallpaper.ContextFactory());
        setEGLConfigChooser(new BaseWallpaper.ConfigChooser(5, 6, 5, 0, 16, 0, true));

        renderer = new JellyBeanRenderer(context, this);

        mPreferences = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);

        // Options are read only here; later preference changes do not reach this renderer.
        renderer.setIndicate(Prefs.getBattery(mPreferences));
        renderer.setTilt(Prefs.getTilt(mPreferences));
        renderer.setBgColor(Prefs.getBgColor(mPreferences));
        renderer.setAccelerometer(Prefs.getAccelerometer(mPreferences));

        batteryReceiver = new BroadcastReceiver() {
            int scale = -1;
            int level = -1;
            @Override
            public void onReceive(Context context, Intent intent) {
                level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // level over scale, clamped to 0..1: 80 of 100 gives 0.8.
                float batteryLevel = level / (float)scale;

                if(batteryLevel < 0)    {
                    batteryLevel = 0;
                }
                if(batteryLevel > 1) {
                    batteryLevel = 1;
                }

                renderer.setBatteryLevel(batteryLevel);
            }
        };

        filterBattery = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registered on the passed context, so surfaceDestroyed unregisters through the same
        // context, kept in mContext.
        context.registerReceiver(batteryReceiver, filterBattery);

        setRenderer(renderer);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        super.surfaceDestroyed(surfaceHolder);

        if(filterBattery!= null) {
            mContext.unregisterReceiver(batteryReceiver);
            // the receiver is registered once, so unregister it only once
            filterBattery = null;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        super.surfaceChanged(holder, format, width, height);
        // Stored for getSurfaceWidth and getSurfaceHeight; both stay 0 until the first
        // surfaceChanged.
        surfaceHeight = height;
        surfaceWidth = width;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSurfaceWidth() {
        return surfaceWidth;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSurfaceHeight() {
        return surfaceHeight;
    }

    private float prevX;
    private float prevY;
    private long  lastTouchTime;
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Same swipe test as the wallpaper engine: over 30 px across, |dx/dy| above 0.5, under 700
        // ms, with the signed dx passed to changeSpeed.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            prevX = event.getX();
            prevY = event.getY();
            lastTouchTime = System.currentTimeMillis();
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float touchDeltaX = event.getX() - prevX;
            float touchDeltaY = event.getY() - prevY;
            if (Math.abs(touchDeltaX) > 30) {
                float coeff = touchDeltaX / touchDeltaY;

                if(Math.abs(coeff) > 0.5f && System.currentTimeMillis() - lastTouchTime < 700) {
                    renderer.changeSpeed(touchDeltaX);
                }
            }
        }

        // Consuming every event, ACTION_DOWN included, is what makes the view receive the later
        // ACTION_UP.
        return true;
    }

    @Override
    public TDModel getModelTest() {
        // No TDModel is provided here; callers get null.
        return null;
    }
}
