package com.velrotor.reader.parsers;

import android.graphics.Path;
import android.graphics.Paint;

/**
 * One shape of a page's vector layer: its outline and the paint it is filled with.
 */
public class Glyph {

    public Path path;
    public Paint paint;

    public Glyph(Path path, Paint paint) {
        this.path = path;
        this.paint = paint;
    }
}
