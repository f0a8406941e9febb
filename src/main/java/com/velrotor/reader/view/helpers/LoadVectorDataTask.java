package com.velrotor.reader.view.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.model.spread.SpreadLoader;
import com.velrotor.reader.model.spread.SpreadModel;
import com.velrotor.reader.parsers.Glyph;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the full version of the shown spread for the page view: first each page's vector layer,
 * then the backdrop the vectors are drawn on (an archive catalog has only its page image).
 * <p/>
 * A vector file is UTF-8 text; each non-empty line is one filled polygon
 * "#RRGGBB x1,y1 x2,y2 ..." in the page's pixel space, and lines starting with "# " are comments.
 * The glyphs are handed on in sixteenths of a pixel of the full-size spread, the unit the page view
 * draws them in.
 */
public class LoadVectorDataTask extends AsyncTask<Void, Void, Bitmap> {

    private static final String TAG = LoadVectorDataTask.class.toString();
    /**
     * Glyph units per page pixel.
     */
    private static final int UNITS_PER_PIXEL = 16;

    /**
     * Receives what the task loads.
     */
    public interface LoadVectorDataTaskCallback {

        /**
         * Called on the task's thread with the glyphs of one page.
         */
        void addGlyphs(List<Glyph> glyphs);

        /**
         * Called on the main thread with the backdrop, or null if it could not be loaded.
         */
        void setBackdrop(Bitmap result, BitmapFactory.Options options);
    }

    private final LoadVectorDataTaskCallback callback;
    private final SpreadLoader spreadLoader;
    private final SpreadModel spreadModel;
    private final boolean debug;
    private final String addedGlyphsMessage;
    private final BitmapFactory.Options options = new BitmapFactory.Options();

    /**
     * @param spreadActivity the reader; its spread view receives the result.
     */
    public LoadVectorDataTask(SpreadActivity spreadActivity) {
        callback = (LoadVectorDataTaskCallback) spreadActivity.getSpreadView();
        spreadLoader = spreadActivity.getSpreadLoader();
        spreadModel = spreadActivity.getSpreadModel();
        debug = spreadActivity.getResources().getBoolean(R.bool.debug);
        addedGlyphsMessage = spreadActivity.getString(R.string.log_debug_added_glyphs);
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        int firstPage = spreadModel.getCurrentPageNumber();
        int width = spreadLoader.getWidth();
        options.outWidth = width;
        options.outHeight = spreadLoader.getHeight();
        if (spreadLoader.getCatalogID().isArchive()) {
            return spreadLoader.getArchiveBitmap(0, options, 0);
        }
        for (int i = 0; !isCancelled() && i < spreadLoader.getNumberOfPagesToShow(); i++) {
            try {
                List<Glyph> glyphs = readGlyphs(spreadLoader.getVectorDataReader(firstPage + i), i * width);
                callback.addGlyphs(glyphs);
                if (debug) {
                    Log.d(TAG, String.format(addedGlyphsMessage, glyphs.size(), firstPage + i));
                }
            } catch (IOException e) {
                // The page is shown without its vector layer.
                Log.w(TAG, e.getMessage() == null ? TAG : e.getMessage(), e);
            }
        }
        return isCancelled() ? null : spreadLoader.getBackgroundBitmap(options);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        callback.setBackdrop(result, options);
    }

    /**
     * Reads one page's vector file; the page's polygons are moved right by xOffset page pixels.
     */
    static List<Glyph> readGlyphs(Reader reader, int xOffset) throws IOException {
        List<Glyph> glyphs = new ArrayList<Glyph>();
        BufferedReader lines = new BufferedReader(reader);
        try {
            String line;
            while ((line = lines.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("# ")) {
                    continue;
                }
                String[] parts = line.split("\\s+");
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.FILL);
                Path path = new Path();
                try {
                    paint.setColor(Color.parseColor(parts[0]));
                    for (int i = 1; i < parts.length; i++) {
                        String[] xy = parts[i].split(",");
                        float x = (Float.parseFloat(xy[0]) + xOffset) * UNITS_PER_PIXEL;
                        float y = Float.parseFloat(xy[1]) * UNITS_PER_PIXEL;
                        if (i == 1) {
                            path.moveTo(x, y);
                        } else {
                            path.lineTo(x, y);
                        }
                    }
                } catch (RuntimeException e) {
                    throw new IOException("Bad vector line: " + line, e);
                }
                path.close();
                glyphs.add(new Glyph(path, paint));
            }
        } finally {
            lines.close();
        }
        return glyphs;
    }
}
