/*
 * Static helpers that decode, scale, tint and combine Android bitmaps, plus a Runnable that
 * fetches an image through Storage and hands it to a callback. The decoding methods close the
 * stream they are given once decoding ends, whether or not a bitmap came out, so callers must not
 * reuse that stream. Scaling and reflection build new bitmaps and recycle the intermediate ones
 * they made, while createBlackedOutBitmap changes the bitmap passed in. DownloadImage keeps its
 * Context and callback only through soft references, so it does nothing once the Context has been
 * collected.
 */
package com.velrotor.reader.view.images;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.storage.OnlineStorage;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.List;

public final class BitmapHelper {

	private static final String TAG = BitmapHelper.class.toString();
	/**
	 * Gradient colour shared by the reflection fade and the blackout; both draw it with DST_IN, so
	 * only its alpha channel affects the result.
	 */
	private static final int START = 1879048192;
	/**
	 * Serves both as a fully transparent colour (gradient end) and as an alpha value of zero for a
	 * Paint.
	 */
	private static final int TRANSPARENT = 0;
	private static final String ERROR_CLOSING_STREAM = "Exception caught while closing input stream";

	/**
	 * Private constructor, so the class is used only through its static members.
	 */
	private BitmapHelper() {
	}

	/**
	 * The same as {@link #loadBitmap(InputStream, byte[], int)} with the exception that the temporary byte[] buffer and sample size is defaulted.
	 * 
	 * @param inputStream
	 *            - See {@link #loadBitmap(InputStream, byte[], int)}
	 * @see #loadBitmap(InputStream, byte[], int)
	 */
	public static SoftReference<Bitmap> loadBitmap(final InputStream inputStream) {
		// A null buffer leaves inTempStorage at the decoder default, and a sample size of 1
		// decodes at full resolution.
		return loadBitmap(inputStream, null, 1);
	}

	/**
	 * Load {@link Bitmap} from a given {@link InputStream}. The bitmapOptions are decoded with inSampleSize set to the given sample size,
	 * inPreferredConfig set to | {@link Bitmap.Config#RGB_565} |, inDither set to | true | and inScaled set to | false |. The {@link InputStream} is
	 * closed after decoding.
	 * 
	 * @param inputStream
	 *            - The {@link InputStream} used to decode the {@link Bitmap} from.
	 * @param buffer
	 *            - The temporary byte[] buffer.
	 * @param sampleSize
	 *            - Set the resize the image down to the desired resolution.
	 * @return The decoded {@link Bitmap} in a {@link SoftReference}, which holds null if decoding failed.
	 */
	public static SoftReference<Bitmap> loadBitmap(final InputStream inputStream, final byte[] buffer, final int sampleSize) {
		final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		// Only a caller-supplied buffer is installed, which lets one scratch array be reused
		// across many decodes.
		if (buffer != null) {
			bitmapOptions.inTempStorage = buffer;
		}
		// Each side is divided by the sample size; for example 4 turns a 1600x1200 image into
		// about 400x300, a sixteenth of the pixels.
		bitmapOptions.inSampleSize = sampleSize;
		// RGB_565 stores 2 bytes per pixel with no alpha, and dithering softens the colour banding
		// this causes.
		bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		bitmapOptions.inDither = true;
		// With scaling off, the sample size alone decides the decoded size, independent of screen
		// density.
		bitmapOptions.inScaled = false;
		try {
			// decodeStream returns null when it cannot decode, so the reference may hold null and
			// callers must check get(); the finally block closes the stream even if decoding
			// throws.
			return new SoftReference<Bitmap>(BitmapFactory.decodeStream(inputStream, null, bitmapOptions));
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (final IOException e) {
					Log.w(TAG, ERROR_CLOSING_STREAM);
				}
			}
		}
	}

	public static WeakReference<Bitmap> loadScaledBitmap(final InputStream is, final Context context, final int imageThumbnailWidth) {
		// Defaults to an immutable RGB_565 result.
		return loadScaledBitmap(is, context, imageThumbnailWidth, Bitmap.Config.RGB_565, false);
	}

	/**
	 * Decodes the whole image, then scales it so its width equals imageThumbnailWidth while
	 * keeping the aspect ratio; the result is an empty WeakReference when decoding or scaling runs
	 * out of memory.
	 */
	public static WeakReference<Bitmap> loadScaledBitmap(final InputStream is, final Context context, final int imageThumbnailWidth, Bitmap.Config config, boolean mutable) {
		WeakReference<Bitmap> thumbnail;      
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Density scaling is off so the width compared below is the stored pixel width.
		options.inScaled = false;
		Bitmap bitmap = null;
		options.inPreferredConfig = config;
		try {
			// Running out of memory while decoding is handled the same as a failed decode.
			bitmap = BitmapFactory.decodeStream(is, null, options);
		} catch (final OutOfMemoryError oome) {
			bitmap = null;
		}
		// All three branches close the stream before returning.
		if (bitmap == null) {
			thumbnail = new WeakReference<Bitmap>(null);
			closeStream(is);
		} else if (bitmap.getWidth() == imageThumbnailWidth) {
			thumbnail = new WeakReference<Bitmap>(bitmap);
			closeStream(is);
		} else {
			// The float cast avoids integer division; for example 800x600 with width 200 gives
			// 0.25, so the result is 200x150.
			final float scaleFactor = (float) imageThumbnailWidth / bitmap.getWidth();
			final Matrix matrix = new Matrix();
			matrix.setScale(scaleFactor, scaleFactor);
			try {
				// filter=true smooths the scaled pixels; because the factor is not 1 here, this is
				// a separate bitmap from the decoded one.
				Bitmap temp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				// A mutable copy is made in the requested config and the scaled intermediate is
				// recycled, since only the copy is returned.
				if (mutable) {
					try {
						thumbnail = new WeakReference<Bitmap>(temp.copy(config, true));
					} finally {
						temp.recycle();
						temp = null;
					}
				} else {
					thumbnail = new WeakReference<Bitmap>(temp);
				}        				
			}  catch (final OutOfMemoryError oome) {
				thumbnail = new WeakReference<Bitmap>(null);
				Log.w(TAG, "java.lang.OutOfMemoryError caught");
			} finally {
				// The full-size decode is recycled in every outcome, because only the scaled
				// bitmap leaves this method.
				bitmap.recycle();
				bitmap = null;
				closeStream(is);
			}
		}  
		return thumbnail;
	}

	/**
	 * Tolerates a null stream and logs, rather than throws, a close failure.
	 */
	private static void closeStream(final InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (final IOException e) {
				Log.w(TAG, ERROR_CLOSING_STREAM);
			}
		}
	}

	/**
	 * Decode the image {@link BitmapFactory.Options} for the given {@link InputStream}.
	 * 
	 * @param inputStream
	 *            - The {@link InputStream} to load the image from.
	 * @return The decoded BitmapFactory.Options.
	 */
	public static BitmapFactory.Options loadBitmapSize(final InputStream inputStream) {
		try {
			final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			// Only the header is read: width, height and MIME type are filled into the options,
			// which the caller then reads.
			bitmapOptions.inJustDecodeBounds = true;
			final Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
			return bitmapOptions;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (final IOException e) {
					Log.w(TAG, ERROR_CLOSING_STREAM);
				}
			}
		}
	}

	/**
	 * Builds a bitmap holding the original, a 4-pixel gap and a flipped copy of its bottom part
	 * that fades out downward; for example height 200 with 0.25 gives startReflection 150,
	 * reflectionHeight 50 and a 250-row result.
	 */
	public static BitmapDrawable createReflectedBitmap(final Resources resources, final Bitmap originalImage, final float reflectedPercentage) {
		final int width = originalImage.getWidth();
		final int height = originalImage.getHeight();
		final Matrix matrix = new Matrix();
		// A y scale of -1 flips the slice vertically, so the rows nearest the original's bottom
		// edge come first.
		matrix.preScale(1, -1);
		final int startReflection = height - (int) (height * reflectedPercentage);
		final int reflectionHeight = height - startReflection;
		final Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0, startReflection, width, reflectionHeight, matrix, false);

		// ARGB_8888 is needed because the fade works through the alpha channel, which RGB_565
		// lacks.
		final Bitmap bitmapWithReflection = Bitmap.createBitmap(width, height + reflectionHeight, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmapWithReflection);
		canvas.drawBitmap(originalImage, 0, 0, null);
		final Paint defaultPaint = new Paint();
		defaultPaint.setAlpha(TRANSPARENT);
		// Drawn with zero alpha this rectangle adds nothing, so the gap keeps the new bitmap's
		// initial transparent pixels.
		canvas.drawRect(0, height, width, height + 4, defaultPaint);
		canvas.drawBitmap(reflectionImage, 0, height + 4, null);
		// The flipped slice has been painted onto the canvas, so it is no longer needed.
		reflectionImage.recycle();

		final Paint paint = new Paint();
		// Vertical gradient from just below the gap down to the bottom, clamped at both ends.
		final LinearGradient shader = new LinearGradient(0, height + 4, 0, bitmapWithReflection.getHeight() + 4, START, TRANSPARENT, Shader.TileMode.CLAMP);
		paint.setShader(shader);
		// DST_IN keeps what is already drawn and multiplies its alpha by the gradient's alpha,
		// fading the reflection without changing its colours.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, height, width, bitmapWithReflection.getHeight() + 4, paint);
		return new BitmapDrawable(resources, bitmapWithReflection);
	}

	/**
	 * Multiplies every pixel's alpha of the given bitmap by the alpha of START in place; both
	 * gradient ends are the same colour, so the effect is uniform, and the bitmap must be mutable
	 * for a Canvas to draw on it.
	 */
	public static void createBlackedOutBitmap(final Bitmap bitmap) {
		final Paint paint = new Paint();
		final LinearGradient shader = new LinearGradient(0, 0, bitmap.getWidth(), bitmap.getHeight(), START, START, Shader.TileMode.CLAMP);
		paint.setShader(shader);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		final Canvas c = new Canvas(bitmap);
		c.drawPaint(paint);
	}

	public static Bitmap createColoredBitmap(final Context context, final int width, final int height, final int color) {
		// Defaults to RGB_565.
		return createColoredBitmap(context, width, height, color, Bitmap.Config.RGB_565);
	}

	public static Bitmap createColoredBitmap(final Context context, final int widthIn, final int heightIn, final int color, final Bitmap.Config config) {
		// Both sizes pass through Screen.calculateDensitySize, and the bitmap is created at the
		// values it returns, not at the raw arguments.
		final int width = Screen.calculateDensitySize(context, widthIn);
		final int height = Screen.calculateDensitySize(context, heightIn);
		final Bitmap bitmap = Bitmap.createBitmap(width, height, config);
		final Canvas canvas = new Canvas(bitmap);
		// drawColor fills every pixel of the new bitmap.
		canvas.drawColor(color);
		return bitmap;
	}

	// ********************************************************************************************
	// 
	// Clears a list off bitmaps using the recycle() method where possible
	//
	public static void clearBitmapList(final List<Bitmap> cachedBitmaps) {
		// Removing from the front until empty leaves the list empty even when it holds nulls or
		// already recycled bitmaps.
		while (!cachedBitmaps.isEmpty()) {
			final Bitmap bitmap = cachedBitmaps.remove(0);
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
	}
	// ********************************************************************************************
	// 
	// Downloads an image when run and uses the CallBack to deliver the bitmap.
	//
	public static interface CallBack {
		/**
		 * Takes a bitmap that comes inside a Runnable after being downloaded
		 * @param caller object to be used to identify the caller
		 * @param ref reference to the bitmap
		 */
		public void callBack(Object caller, SoftReference<Bitmap> ref);
	}

	/**
	 * Runnable that stores the file at url under filename and, when a callback is still reachable,
	 * delivers the decoded bitmap with the caller's identifying object.
	 */
	public static class DownloadImage implements Runnable {
		private final SoftReference<Context> softReference;
		private final String url;
		private final String filename;
		private final SoftReference<CallBack> callBackSoftReference;
		private final Object object;

		public DownloadImage(final Context context, final String url, final String filename) {
			// Without a callback the image is only stored; nothing is delivered.
			this(context, url, filename, null, null);
		}

		public DownloadImage(final Context context, final String url, final String filename, final CallBack callBack, final Object object) {
			this.softReference = new SoftReference<Context>(context);
			this.url = url;
			this.filename = filename;
			// A null callback is still wrapped, so get() simply returns null later.
			this.callBackSoftReference = new SoftReference<CallBack>(callBack);
			this.object = object;
		}

		@Override
		public void run() {
			// If the Context has been collected, no download happens at all.
			final Context context = this.softReference.get();
			if (context != null) {
				final Storage storage = Storage.getStorage(context);
				final InputStream inputStream = storage.writeFileAndLoad(this.url, this.filename, false);
				try {
					final CallBack callBack = this.callBackSoftReference.get();
					// The image is decoded only for OnlineStorage; for any other storage the
					// callback receives a null reference, so callbacks must handle both a null
					// reference and one holding null.
					if (callBack != null && storage instanceof OnlineStorage) {
						final SoftReference<Bitmap> bitmap = loadBitmap(inputStream);
						callBack.callBack(this.object, bitmap);
					} else if (callBack != null) {
						callBack.callBack(this.object, null);
					}
					// This close also covers the paths where nothing is decoded, including when no
					// callback is reachable.
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (final IOException e) {
					Log.w(TAG, context.getString(R.string.log_warn_closing_stream));
				}
			}
		}
	}
}
