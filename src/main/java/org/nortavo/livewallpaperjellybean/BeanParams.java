/*
 * Holds one bean's translation and rotation arrays plus a colour index and a no-dots flag, and
 * orders beans by the z component of translation.
 */
package org.nortavo.livewallpaperjellybean;

public class BeanParams implements Comparable {
    private float[] rotation;
    private float[] translation;
    private int     colorIndex;
    private Boolean bNoDots;

    public float[] getTranslation() {
        return translation;
    }

    public void setTranslation(float[] translation) {
        this.translation = translation;
    }

    public float[] getRotation() {
        return rotation;
    }

    public void setRotation(float[] rotation) {
        this.rotation = rotation;
    }

    /**
     * Stores the given arrays themselves, so later changes by the caller show through; colorIndex
     * starts at 0 and the no-dots flag stays null until set.
     */
    public BeanParams(float[] translation, float[] rotation) {
        this.translation = translation;
        this.rotation = rotation;
    }

    @Override
    public int compareTo(Object another) {
        // Throws ClassCastException for an argument that is not a BeanParams; both translation
        // arrays need at least three entries.
        BeanParams that = (BeanParams) another;

        // Farther beans (lower z) first, so that sorting gives back-to-front order.
        return Float.compare(translation[2], that.translation[2]);
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public void setColorIndex(int colorIndex) {
        this.colorIndex = colorIndex;
    }

    public Boolean getNoDots() {
        return bNoDots;
    }

    public void setNoDots(Boolean bNoDots) {
        this.bNoDots = bNoDots;
    }
}
