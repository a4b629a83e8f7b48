/*
 * Orders arrays of Comparable elements by comparing only the elements at the column given to the
 * constructor.
 */
package org.nortavo.livewallpaperjellybean;

import java.util.Comparator;

public class SpriteParamsComparator<SpriteParams extends Comparable> implements Comparator<SpriteParams[]> {
    private int column;

    public SpriteParamsComparator(int column) {
        this.column = column;
    }

    @Override
    public int compare(SpriteParams[] data1, SpriteParams[] data2) {
        // Both arrays must be longer than column.
        return data1[column].compareTo(data2[column]);
    }
}
