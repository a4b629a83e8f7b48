/*
 * Checks, under Robolectric, the screen-saver dream that shows the wallpaper scene. start writes
 * the interactive preference, attaches the dream to a host activity's window through the dream's
 * internal methods, and returns the GL view the dream placed as its content. The test then checks
 * that a battery broadcast and a swipe both reach the renderer.
 */
package org.nortavo.livewallpaperjellybean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DreamTest {
    private WallpaperDreamService dream;

    /** Starts the dream as the system does, in a window of a host activity as the dream's activity. */
    private WallpaperGLSurfaceView start(boolean interactive) {
        // Each call builds a fresh dream, so a second start in the same test sees the new setting.
        dream = Robolectric.setupService(WallpaperDreamService.class);
        dream.getSharedPreferences(Prefs.PREFERENCES, 0).edit().putBoolean(Prefs.OPT_INTERACTIVE, interactive).commit();
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).create();
        // Sets the dream's field to a runnable that does nothing, so attaching the window runs no
        // further dispatch.
        ReflectionHelpers.setField(dream, "mDispatchAfterOnAttachedToWindow", (Runnable) () -> { });
        // Calls the dream's onWindowCreated with the host's window, as the system would.
        ReflectionHelpers.callInstanceMethod(dream, "onWindowCreated", from(Window.class, host.get().getWindow()));
        host.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        // The interactive preference must become the dream's interactive flag, and the window must
        // be full screen.
        assertEquals(interactive, dream.isInteractive());
        assertTrue((dream.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        return (WallpaperGLSurfaceView) ((ViewGroup) dream.getWindow().findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void dreamShowsTheSceneFullScreenInteractiveAsSet() {
        // Starting first non-interactive and then interactive checks that the flag follows the
        // setting both ways.
        start(false);
        WallpaperGLSurfaceView view = start(true);
        JellyBeanRenderer renderer = ReflectionHelpers.getField(view, "renderer");

        // Level 30 on a scale of 100 should give a battery level of 0.3.
        dream.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.3f, renderer.batteryLevel, 1e-6);

        // The expected speed counts only the 200 pixels across: 1 + 200 * 0.02 = 5.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 120, 0));
        assertEquals(JellyBeanRenderer.NORMAL_SPEED + 200 * JellyBeanRenderer.SWIPE_SPEED, renderer.speed, 1e-4);
    }
}
