package com.velrotor.reader.model.spread;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.images.BitmapHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Builds page bitmaps for the current spread of the model's catalog. Each page file is read from
 * local storage, or downloaded into storage first and then read.
 */
public class SpreadLoader {
	
	private static final String TAG = SpreadLoader.class.toString();

	private final Context context;
	private final Resources resources;
	private final Storage storage;
	private final CatalogID catalogID;
	
	private SpreadModel spreadModel;

	private final boolean debug;

	public SpreadLoader(Context context, SpreadModel spreadModel, CatalogID catalogID) {
		this.context = context;
		this.spreadModel = spreadModel;
		this.catalogID = catalogID;
		resources = context.getResources();
		debug = resources.getBoolean(R.bool.debug);
		storage = Storage.getStorage(context);
	}

	public CatalogID getCatalogID() {
		return catalogID;
	}

	public int getWidth() {
		return catalogID.getWidth(context);
	}

	public int getHeight() {
		return catalogID.getHeight(context);
	}

	public int getCurrentPageNumber() {
		return spreadModel.getCurrentPageNumber();
	}

	public int getNumberOfPagesToShow() {
		return spreadModel.getNumberOfPagesToShow();
	}

	public final Bitmap getThumbnailBitmaps(BitmapFactory.Options options) {
		Bitmap bitmap = null;
		// Options without positive dimensions yield null instead of an attempt to build a
		// zero-sized spread.
		if (0 < options.outHeight && 0 < options.outWidth) {
			Bitmaps thumbnailKind = Screen.getThumbnailKind(resources);
			bitmap = loadBitmaps(options, thumbnailKind, 1);
		}
		return bitmap;
	}

	public final Bitmap getBackgroundBitmap(BitmapFactory.Options options) {
		return loadBitmaps(options, Bitmaps.BACKGROUND, 1);
	}

	public final Bitmap getArchiveBitmap(int pageOffset, BitmapFactory.Options options, int number) {
		Bitmap.Config config = setupBitmapOptions(options, false);
		boolean useRegionDecoder = Compatibility.get().supportBitmapRegionDecoder();
		return useRegionDecoder
			? loadBitmapWithRegionDecoder(pageOffset, options, number)
			: loadBitmap(options, Bitmaps.ARCHIVE_LARGE, config, pageOffset, 1 - (float) number * 0.1f);
	}

	/**
	 * Get a bitmap stream from the local filesystem if it exists there. If it does not exists we fetch it from the
	 * server and write it to the local filesystem. After that we read it from the localstorage.
	 *
	 * @param bitmaps the type of bitmap to read, or null for the screen's default.
	 * @return an InputStream or null if none was found.
	 */
	public final InputStream getBitmapStream(Bitmaps bitmaps) {
		return getBitmapStream(bitmaps, 0);
	}

	public final InputStream getBitmapStream(Bitmaps bitmaps, int pageOffset) {

		// Load the catalog the currently set page number
		CatalogID catalogID = spreadModel.getCatalogID();
		int page = spreadModel.getCurrentPageNumber();

		// Get the type of bitmap to use
		Bitmaps usedBitmap = getBitmaps(bitmaps);

		// Get the local file location
		String fileLocation = catalogID.getLocalFileLocation(context, usedBitmap, page + pageOffset);

		InputStream bitmapStream;
		// Check to see if the bitmap exist in the localstorage
		if (storage.doesFileExists(fileLocation)) {
			// The local file is used as is, without checking whether it is current.
			bitmapStream = storage.loadFile(fileLocation, debug); // Load the local image
		} else {
			// Get the http location for the image
			String onlineLocation = catalogID.getOnlineFileLocation(context, usedBitmap, page + pageOffset);
			// Write the imagestream to local storage and load it from there
			bitmapStream = storage.writeFileAndLoad(onlineLocation, fileLocation, debug);
		}
		// A missing stream is only logged. Callers receive null and must handle it.
		if (bitmapStream == null) {
			String message = context.getString(R.string.log_error_getting_inputstream_for_bitmap, fileLocation);
			Log.e(TAG, message);
		}
		return bitmapStream;
	}

	public final Reader getVectorDataReader(int page) throws IOException {
		CatalogID catalogID = spreadModel.getCatalogID();
		InputStream contentStream;

		String fileLocation = catalogID.getLocalFileLocation(context, Bitmaps.VECTOR_FORMAT, page);
		if (storage.doesFileExists(fileLocation)) {
			contentStream = storage.loadFile(fileLocation, debug);
		} else {
			String onlineLocation = catalogID.getOnlineFileLocation(context, Bitmaps.VECTOR_FORMAT, page);
			contentStream = storage.writeFileAndLoad(onlineLocation, fileLocation, debug);
		}
		// The local file is deleted so that the next call downloads it again instead of failing on
		// the same file.
		if (contentStream == null) {
			storage.deleteFile(fileLocation);
			String message = context.getString(R.string.log_error_getting_inputstream_for_bitmap, fileLocation);
			Log.w(TAG, message);
			throw new IOException(message);
		}

		return new BufferedReader(new InputStreamReader(contentStream), context.getResources().getInteger(
			R.integer.buffer_size_2k));
	}

	public final boolean checkBitmapExistence(Bitmaps bitmap) {

		// Load the catalog the currently set page number
		CatalogID catalogID = spreadModel.getCatalogID();
		int page = spreadModel.getCurrentPageNumber();

		// Get the type of bitmap to use
		Bitmaps usedBitmap = getBitmaps(bitmap);

		// Get the local file location
		String fileLocation = catalogID.getLocalFileLocation(context, usedBitmap, page);

		// Check to see if the bitmap exist in the localstorage
		return storage.doesFileExists(fileLocation);
	}

	public boolean shouldScaleVector() {
		boolean scale = true;
		long maxMemoryForApp = Runtime.getRuntime().maxMemory();
		int numberOfPages = spreadModel.getNumberOfPagesToShow();
		boolean phoneSized = !Screen.isBigScreen(resources);
		// On phone-sized screens this always returns true. On big screens it returns false when
		// the heap is above small_heap and at least very_small_heap, or when only one page is
		// shown.
		if (((maxMemoryForApp > context.getResources().getInteger(R.integer.small_heap) || phoneSized) && maxMemoryForApp >= context.getResources().getInteger(R.integer.very_small_heap) || numberOfPages <= 1) && !phoneSized) {
			scale = false;
		}
		return scale;
	}

	private Bitmap loadBitmapWithRegionDecoder(int pageOffset, BitmapFactory.Options options, int sampleSizePower) {
		// Here number is a power of two, not a sample size. For example, 3 gives inSampleSize 8.
		options.inSampleSize = (int) Math.pow(2, sampleSizePower);
		BitmapRegionDecoder regionDecoder = null;
		InputStream inputStream = null;
		Bitmap bitmap;
		try {
			inputStream = loadBitmapInputStream(Bitmaps.ARCHIVE_LARGE, pageOffset);
			regionDecoder = BitmapRegionDecoder.newInstance(inputStream, true);
			// The region is the full page in the dimensions the caller already put into options,
			// not the file's own size.
			Rect rect = new Rect(0,0, options.outWidth, options.outHeight);
			bitmap = regionDecoder.decodeRegion(rect, options);
		} catch(IOException e) {
			bitmap = null;
		} finally {
			// The decoder and the stream are released on every path. An IOException gives a null
			// bitmap.
			if(null != regionDecoder) regionDecoder.recycle();
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Log.w(TAG, context.getString(R.string.log_warn_closing_stream));
				}
			}
		}
		return bitmap;
	}

	private Bitmap loadBitmaps(BitmapFactory.Options options, Bitmaps bitmap, float scale) {

		// Set up the bitmap options and get the config
		Bitmap.Config config = setupBitmapOptions(options, true);

		// Get bitmap count
		int bitmapCount = spreadModel.getNumberOfPagesToShow();

		// We show 2 pages so we have to make some space
		int currentPageNumber = spreadModel.getCurrentPageNumber();
		// All pages share one size, so the spread is that width times the page count. For example,
		// 600 px pages, 2 pages and scale 1 give a 1200 px spread.
		int bitmapWidth = (int) (options.outWidth * bitmapCount * scale);
		int bitmapHeight = (int) (options.outHeight * scale);
		Bitmap completeBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, config);

		// Create a canvas object to combine the bitmaps
		Canvas canvas = new Canvas(completeBitmap);

		// Load each bitmap and create a combined bitmap.
		for (int pageOffset = 0; pageOffset < bitmapCount; pageOffset++) {

			// Load bitmap
			Log.d(TAG, context.getString(R.string.log_debug_loading_page, currentPageNumber+pageOffset));

			Bitmap loadedBitmap = loadBitmap(options, bitmap, config, pageOffset, scale);

			// One failed page discards the whole spread. Callers never get a spread with a blank
			// half.
			if (loadedBitmap == null || loadedBitmap.isRecycled()) {
				// Clear the bitmapObjects if we couldn't load the bitmap
				completeBitmap.recycle();
				return null;
			}

			// Knowing that the pages share the same width and height we place them side by side by their width.
			canvas.drawBitmap(loadedBitmap, (options.outWidth * pageOffset * scale), 0, null);

			// Release ressources
			loadedBitmap.recycle();
		}
		return completeBitmap;
	}

	private Bitmap loadBitmap(BitmapFactory.Options options, Bitmaps bitmap, Bitmap.Config config, int pageOffset, float scale) {
		InputStream inputStream = loadBitmapInputStream(bitmap, pageOffset);
		// The page is scaled to the per-page target width. The height is left to the helper.
		return BitmapHelper.loadScaledBitmap(inputStream, context, (int)(options.outWidth * scale), config, false).get();
	}

	/**
	 * Get a bitmap stream from the local filesystem if it exists there. If it does not exists we fetch it from the
	 * server and write it to the local filesystem. After that we read it from the localstorage.
	 *
	 * @param pageOffset which page to read the bitmap from.
	 * @return an InputStream or null if none was found.
	 */
	private InputStream loadBitmapInputStream(Bitmaps bitmap, int pageOffset) {

		CatalogID catalogID = spreadModel.getCatalogID();
		int page = spreadModel.getCurrentPageNumber();
		InputStream bitmapStream;

		// Get the local file location
		String fileLocation = catalogID.getLocalFileLocation(context, bitmap, page + pageOffset);

		// Check to see if the bitmap exist in the localstorage
		if (storage.doesFileExists(fileLocation)) {
			bitmapStream = storage.loadFile(fileLocation, debug); // Load the local image
		} else {
			// Get the http location for the image
			String onlineLocation = catalogID.getOnlineFileLocation(context, bitmap, page + pageOffset);
			// Write the imagestream to local storage and load it from there
			bitmapStream = storage.writeFileAndLoad(onlineLocation, fileLocation, debug);
		}
		return bitmapStream;
	}


	/**
	 * A null type falls back to the screen's default image type.
	 */
	private Bitmaps getBitmaps(Bitmaps bitmap) {
		if (null == bitmap) {
			bitmap = Screen.getThumbnailKind(resources);
		}
		return bitmap;
	}

	private Bitmap.Config setupBitmapOptions(BitmapFactory.Options options, boolean scaleBitmap) {
		// Every path decodes to RGB_565, without alpha, which halves memory compared with
		// ARGB_8888.
		Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;
		options.inScaled = true; // We want to scale
		if (scaleBitmap && shouldScaleVector()) {
			// This halves the caller's options object in place. Passing the same object twice
			// halves it twice.
			options.outWidth /= 2;
			options.outHeight /= 2;
		}
		return bitmapConfig;
	}

}
