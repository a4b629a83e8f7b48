/*
 * Drives the wallpaper engine as the system would, under Robolectric, and checks the fields of the
 * renderer that the engine holds. Each test feeds the engine battery broadcasts, orientation
 * sensor events, touch events, offset changes or a preference edit. It then reads the result back
 * from the renderer. The setup runs before every test: it creates the service and engine, makes
 * the engine visible and only then takes the renderer out by reflection.
 */
package org.nortavo.livewallpaperjellybean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    private Wallpaper service;
    private Wallpaper.JellyBeanEngine engine;
    private JellyBeanRenderer renderer;

    @Before
    public void startAsTheSystemDoes() {
        service = Robolectric.setupService(Wallpaper.class);
        engine = (Wallpaper.JellyBeanEngine) service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);
        renderer = ReflectionHelpers.getField(engine, "renderer");
    }

    private void battery(int level, int scale) {
        // The broadcast is queued on the main looper, and idling that looper delivers it before
        // the caller asserts.
        service.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void batteryBroadcastGivesTheLevelClamped() {
        battery(45, 100);
        // Expected levels: 45 of 100 gives 0.45, 150 is held at 1 and -1 is held at 0. After
        // onDestroy, a further broadcast leaves the level where it was.
        assertEquals(0.45f, renderer.batteryLevel, 1e-6);
        battery(150, 100);
        assertEquals(1f, renderer.batteryLevel, 0);
        battery(-1, 100);
        assertEquals(0f, renderer.batteryLevel, 0);
        engine.onDestroy();
        battery(45, 100);
        assertEquals(0f, renderer.batteryLevel, 0);
    }

    private float orientation(int rotation, float pitch, float roll) {
        // The display rotation is set before the event is sent, so the engine sees the new
        // rotation while it handles that event.
        shadowOf(((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay())
                .setRotation(rotation);
        engine.onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION))
                .setValues(new float[] {0, pitch, roll}).build());
        return renderer.orientationCoeffY;
    }

    @Test
    public void orientationTiltsByScreenRotation() {
        // Expected tilts: pitch -45 at rotation 0 gives 0.5 and pitch 30 gives 0. With roll 22.5,
        // rotation 90 gives 0.25 and rotation 270 gives 0.
        assertEquals(0.5f, orientation(Surface.ROTATION_0, -45, 0), 1e-6);
        assertEquals(0f, orientation(Surface.ROTATION_0, 30, 0), 0);
        assertEquals(0.25f, orientation(Surface.ROTATION_90, -45, 22.5f), 1e-6);
        assertEquals(0f, orientation(Surface.ROTATION_270, -45, 22.5f), 0);
    }

    private float swipe(float dx, float dy, long millis) throws InterruptedException {
        // Speed is reset first, so the returned difference holds only the change from this swipe.
        renderer.speed = JellyBeanRenderer.NORMAL_SPEED;
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Both events carry time 0, so the delay between down and up exists only as real elapsed
        // time.
        Thread.sleep(millis);
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
        return renderer.speed - JellyBeanRenderer.NORMAL_SPEED;
    }

    @Test
    public void onlyAQuickSidewaysSwipeChangesTheSpeed() throws InterruptedException {
        // A 200 pixel sideways swipe with no delay adds 200 times SWIPE_SPEED. The same swipe
        // after 800 ms, a 20 pixel swipe and a mostly vertical swipe each leave the speed
        // unchanged.
        assertEquals(200 * JellyBeanRenderer.SWIPE_SPEED, swipe(200, 20, 0), 1e-4);
        assertEquals(0, swipe(200, 20, 800), 0);
        assertEquals(0, swipe(20, 0, 0), 0);
        assertEquals(0, swipe(100, 300, 0), 0);
    }

    /** The system's side of attaching the engine, as a home screen (preview false) or a preview. */
    private void attach(boolean preview) throws ReflectiveOperationException {
        Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        // allocateInstance creates the wrapper without running its constructor, and only its
        // preview flag is set.
        Object wrapper = ((Unsafe) unsafe.get(null)).allocateInstance(
                Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"));
        ReflectionHelpers.setField(wrapper, "mIsPreview", preview);
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", wrapper);
    }

    private float[] offsets(float x, float y) {
        engine.onOffsetsChanged(x, y, 0.25f, 0.25f, 0, 0);
        return new float[] {ReflectionHelpers.getField(renderer, "xOffset"), ReflectionHelpers.getField(renderer, "yOffset")};
    }

    @Test
    public void offsetsPanTheViewAndThePreviewStaysCentred() throws ReflectiveOperationException {
        attach(false);
        // On the home screen, offsets (0.25, 0.75) become (0.5, 0.75). In preview, the view
        // returns to (0.5, 0.5) even after the x offset was moved.
        assertArrayEquals(new float[] {0.5f, 0.75f}, offsets(0.25f, 0.75f), 0);
        assertArrayEquals(new float[] {0.5f, 0.5f}, offsets(0.25f, 0), 0);
        attach(true);
        renderer.setXOffset(0.1f);
        assertArrayEquals(new float[] {0.5f, 0.5f}, offsets(0.25f, 0.75f), 0);
    }

    @Test
    public void changedSettingReachesTheRendererOnTheGlThread() throws InterruptedException {
        service.getSharedPreferences(Prefs.PREFERENCES, 0).edit().putBoolean(Prefs.OPT_TILT, false).commit();
        // The change reaches the renderer on another thread, so the test polls up to 200 times at
        // 10 ms and stops as soon as tilt turns false.
        for (int i = 0; i < 200 && renderer.tilt; i++) {
            Thread.sleep(10);
        }
        assertFalse(renderer.tilt);
    }
}
