package com.melrolin.v333;

/**
 * A growing list of int and Object entries, used for members, member infos, sprites and frames.
 * ints holds the ints and objects the Objects of the same slots; size counts the slots in use.
 */
final class ImList {
    int      size;
    int[]    ints = new int[48];
    Object[] objects = new Object[48];

    /** The int at slot i, or 0 past the end. */
    final int getInt(int i)     { return i < size ? ints[i] : 0; }
    /** The Object at slot i, or null past the end. */
    final Object get(int i)     { return i < size ? objects[i] : null; }
    final void set(int i, int v)    { grow(i); ints[i] = v; }
    final void set(int i, Object v) { grow(i); objects[i] = v; }

    // Makes room for slot i and counts it in use.
    private void grow(int i) {
        if (i >= ints.length) {
            ints = java.util.Arrays.copyOf(ints, i + 16);
            objects = java.util.Arrays.copyOf(objects, i + 16);
        }
        if (i >= size)
            size = i + 1;
    }

    /** A copy whose slots can change without touching this one. */
    final ImList copy() {
        ImList l = new ImList();
        l.size = size;
        l.ints = ints.clone();
        l.objects = objects.clone();
        return l;
    }
}
