/*
 * Plain holder with no behaviour: a model, a shadow animation container, an index count and five
 * integer IDs, all public fields.
 */
package org.nortavo.livewallpaperjellybean;

import org.nortavo.livewallpapertulips.common.AnimationContainer;
import org.nortavo.livewallpapertulips.common.ModelContainer;

public class FullModel {
    public ModelContainer   model;
    public AnimationContainer shadow;

    public int numIndeces;
    public int bufferCoordsID;
    public int bufferIndecesID;
    public int textureID;
    public int lightMapID;
    public int shadowID;
}
