/*
 * Keeps one static Glyph list for the whole process; clearCached empties it while holding the
 * list's lock, and getGlyphs returns that same live list without locking.
 */
package com.velrotor.reader.parsers;

import java.util.ArrayList;
import java.util.List;

public final class CachedGlyphs {
    private static final String TAG = CachedGlyphs.class.toString();
    private static final List<Glyph> GLYPHS = new ArrayList<Glyph>();

    private CachedGlyphs() {
        // Nothing to do here.
    }

    public static void clearCached() {
        synchronized(GLYPHS) {
            GLYPHS.clear();
        }
    }

    public static List<Glyph> getGlyphs() {
        return GLYPHS;
    }
}
