package org.nortavo.livewallpapertulips.common;

/**
 * A strip of equally wide animation frames side by side in one texture.
 */
public class AnimationContainer {
    private final int frames;

    public AnimationContainer(int frames) {
        this.frames = frames;
    }

    /**
     * The frame at a point of the animation, 0 its first frame and 1 its end; outside that range
     * the first or last frame.
     */
    public int getFrame(float phase) {
        return Math.max(0, Math.min(frames - 1, (int) (phase * frames)));
    }

    /**
     * Width of one frame in texture coordinates.
     */
    public float getFrameWidth() {
        return 1f / frames;
    }
}
