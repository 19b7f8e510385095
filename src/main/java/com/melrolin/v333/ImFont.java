package com.melrolin.v333;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.util.Hashtable;

/**
 * A text font: name I, style bits B (1 bold, 2 italic, 4 underline), size C and line spacing D in
 * pixels. There is one object per font, so equal fonts compare equal with ==.
 */
public final class ImFont {
    public final String I;
    public final int    B;
    public final int    C;
    public final int    D;
    /** the AWT font and its metrics */
    final Font          awtFont;
    final FontMetrics   metrics;

    private static final Hashtable<String, ImFont> fonts = new Hashtable<>();

    private ImFont(Component c, String name, int style, int size, int spacing) {
        I = name;
        B = style;
        C = size;
        D = spacing;
        awtFont = new Font(name, style & 3, size);
        metrics = c.getFontMetrics(awtFont);
    }

    /** Height of one line, spacing included. */
    final int lineHeight()     { return metrics.getHeight() + D; }

    /**
     * The shared font for the given spec, made on first use and kept in the cache (ImFont's own
     * when null).
     */
    public static ImFont I(Component c, String name, int style, int size, int spacing,
            boolean underline, Hashtable cache) {
        if (underline)
            style |= 4;
        Hashtable<String, ImFont> h = cache == null ? fonts : cache;
        String key = name + "," + style + "," + size + "," + spacing;
        synchronized (h) {
            ImFont f = h.get(key);
            if (f == null)
                h.put(key, f = new ImFont(c, name, style, size, spacing));
            return f;
        }
    }
}
