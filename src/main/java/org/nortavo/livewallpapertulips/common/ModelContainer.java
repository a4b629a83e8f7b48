package org.nortavo.livewallpapertulips.common;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * A mesh read from plain text: each "v x y z u v" line is a vertex (position and texture
 * coordinates), each "f a b c" line a triangle of 0-based vertex indices; other lines are skipped.
 */
public class ModelContainer {
    /** Floats per vertex in getVertices. */
    public static final int STRIDE = 5;

    private final FloatBuffer vertices;
    private final ShortBuffer indices;

    public ModelContainer(InputStream in) {
        List<Float> coords = new ArrayList<>();
        List<Short> faces = new ArrayList<>();
        Scanner scanner = new Scanner(in);
        while (scanner.hasNextLine()) {
            String[] parts = scanner.nextLine().trim().split("\\s+");
            for (int i = 1; i < parts.length; i++) {
                if (parts[0].equals("v")) {
                    coords.add(Float.parseFloat(parts[i]));
                } else if (parts[0].equals("f")) {
                    faces.add(Short.parseShort(parts[i]));
                }
            }
        }
        scanner.close();
        vertices = ByteBuffer.allocateDirect(coords.size() * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (float f : coords) {
            vertices.put(f);
        }
        vertices.position(0);
        indices = ByteBuffer.allocateDirect(faces.size() * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        for (short s : faces) {
            indices.put(s);
        }
        indices.position(0);
    }

    /**
     * Interleaved x, y, z, u, v of each vertex.
     */
    public FloatBuffer getVertices() {
        return vertices;
    }

    public ShortBuffer getIndices() {
        return indices;
    }
}
