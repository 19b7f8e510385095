package com.melrolin.v333;

/**
 * A growing list of int and Object entries, used for members, member infos, sprites and frames.
 * Z holds the ints and C the Objects of the same slots; I counts the slots in use.
 */
final class ImList {
    int      I;
    int[]    Z = new int[48];
    Object[] C = new Object[48];

    /** The int at slot i, or 0 past the end. */
    final int C(int i)          { return i < I ? Z[i] : 0; }
    /** The Object at slot i, or null past the end. */
    final Object D(int i)       { return i < I ? C[i] : null; }
    final void Z(int i, int v)  { grow(i); Z[i] = v; }
    final void Z(int i, Object v) { grow(i); C[i] = v; }

    // Makes room for slot i and counts it in use.
    private void grow(int i) {
        if (i >= Z.length) {
            Z = java.util.Arrays.copyOf(Z, i + 16);
            C = java.util.Arrays.copyOf(C, i + 16);
        }
        if (i >= I)
            I = i + 1;
    }

    /** A copy whose slots can change without touching this one. */
    final ImList copy() {
        ImList l = new ImList();
        l.I = I;
        l.Z = Z.clone();
        l.C = C.clone();
        return l;
    }
}
