/*
 * Tests the renderer's motion, easing, battery indicator and draw order, and the mesh reader,
 * under Robolectric. Each test starts after one drawn frame, so lastFrame is already set. frame
 * then sleeps on the Robolectric clock, draws again, and returns how far the first bean moved in x
 * and y.
 */
package org.nortavo.livewallpaperjellybean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nortavo.livewallpapertulips.common.ModelContainer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class JellyBeanRendererTest {
    private JellyBeanRenderer renderer;

    /** Drives the renderer as the GL thread does, on the wallpaper's surface. */
    @Before
    public void drawFirstFrame() {
        Wallpaper wallpaper = Robolectric.setupService(Wallpaper.class);
        // The wallpaper serves as both the context and the IWallpaper.
        renderer = new JellyBeanRenderer(wallpaper, wallpaper);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 480, 800);
        // This first frame moves nothing but sets lastFrame.
        renderer.onDrawFrame(null);
    }

    private float[] frame(long millis) {
        float[] t = renderer.beans.get(0).getTranslation();
        float[] before = t.clone();
        // SystemClock.sleep advances Robolectric's clock, so the next frame sees exactly millis
        // elapsed.
        SystemClock.sleep(millis);
        renderer.onDrawFrame(null);
        return new float[] {t[0] - before[0], t[1] - before[1]};
    }

    @Test
    public void framesMoveTheBeansAtTheSpeedAndWrapThemRound() {
        renderer.beans.get(0).getTranslation()[0] = 0;
        float spin = renderer.beans.get(0).getRotation()[1];
        // 50 ms at speed 1 moves x by 0.05 and y not at all, and the spin about y grows by 0.05 *
        // 40 = 2 degrees.
        assertArrayEquals(new float[] {0.05f * JellyBeanRenderer.NORMAL_SPEED, 0}, frame(50), 1e-5f);
        assertEquals(0.05f * JellyBeanRenderer.SPIN, (renderer.beans.get(0).getRotation()[1] - spin + 360) % 360, 1e-3);

        renderer.beans.get(0).getTranslation()[0] = JellyBeanRenderer.BOUND - 0.01f;
        // From 6.99 the bean reaches 7.04 and wraps to -6.96, a change of 0.05 - 14.
        assertEquals(0.05f - 2 * JellyBeanRenderer.BOUND, frame(50)[0], 1e-4);

        renderer.setAccelerometer(true);
        renderer.setOrientationCoeffY(0.5f);
        renderer.beans.get(0).getTranslation()[1] = 0;
        // A coefficient of 0.5 with DRIFT 2 moves y by -0.05 in 50 ms.
        assertEquals(-0.05f * 0.5f * JellyBeanRenderer.DRIFT, frame(50)[1], 1e-5);
    }

    @Test
    public void aSwipeSpeedsTheBeansUpAndTheSpeedEasesBack() {
        renderer.beans.get(0).getTranslation()[0] = 0;
        renderer.changeSpeed(-200);
        // A speed of 1 - 4 = -3 for 0.1 s moves x by -0.3; the speed then eases to -2.4, between
        // -3 and 1.
        assertEquals(0.1f * (1 - 200 * JellyBeanRenderer.SWIPE_SPEED), frame(100)[0], 1e-4);
        float eased = renderer.speed;
        assertTrue(eased < 1 && eased > 1 - 200 * JellyBeanRenderer.SWIPE_SPEED);
        // 50 more frames of 0.1 s each keep 0.85 of the gap, shrinking 3.4 far below 0.01.
        for (int i = 0; i < 50; i++) {
            frame(100);
        }
        assertEquals(JellyBeanRenderer.NORMAL_SPEED, renderer.speed, 0.01);
    }

    @Test
    public void withIndicateTheBatteryLevelSetsHowManyBeansAreInColour() {
        renderer.setIndicate(true);
        renderer.setBatteryLevel(0.45f);
        renderer.onDrawFrame(null);
        // 0.45 * 20 gives 9 beans in colour.
        assertEquals(9, renderer.coloured);
        renderer.setIndicate(false);
        renderer.onDrawFrame(null);
        assertEquals(JellyBeanRenderer.BEANS, renderer.coloured);
    }

    @Test
    public void beansAreDrawnBackToFront() {
        for (int i = 1; i < JellyBeanRenderer.BEANS; i++) {
            // z ascends through drawOrder, so the farthest bean, with the most negative z, comes
            // first.
            assertTrue(renderer.drawOrder[i - 1][0].getTranslation()[2] <= renderer.drawOrder[i][0].getTranslation()[2]);
        }
    }

    @Test
    public void modelContainerReadsAMesh() {
        ModelContainer mesh = new ModelContainer(new ByteArrayInputStream(
                "# a triangle\nv 0 0 0 0 0\nv 1 0 0 1 0\nv 0 1 0.5 0 1\nf 0 1 2\n".getBytes()));
        float[] vertices = new float[15];
        mesh.getVertices().get(vertices);
        assertArrayEquals(new float[] {0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0.5f, 0, 1}, vertices, 0);
        assertEquals(3, mesh.getIndices().capacity());
        // The third index reads back as 2.
        assertEquals(2, mesh.getIndices().get(2));
    }
}
