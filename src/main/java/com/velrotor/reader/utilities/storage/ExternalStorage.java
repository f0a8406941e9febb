/*
 * Keeps reader files on shared external storage, in a folder named by the package string resource
 * under the path Compatibility gives for the application. Reading needs the medium mounted, even
 * read-only, and writing needs it mounted read-write. Space figures come from StatFs and are 0
 * when the medium or directory is unavailable.
 */
package com.velrotor.reader.utilities.storage;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.velrotor.reader.R;
import com.velrotor.reader.utilities.Compatibility;

import java.io.File;

public final class ExternalStorage extends Storage {
	private static final String TAG = ExternalStorage.class.toString();
	
	protected ExternalStorage(Context context) {
		super(context);		
	}
	
	@Override
	public File getFilename(String filename) {
		//On external the data is stored below the application storage path, according to the package
		File applicationPath = Compatibility.get().getApplicationStoragePath(context);
		if (filename == null) {
			// File drops the trailing separator, so getDirectory(null) resolves to the application
			// storage path itself.
			return new File(applicationPath, context.getString(R.string.url_package)+File.separator);	
		} else {
			return new File(applicationPath, context.getString(R.string.url_package)+File.separator+filename);
		}
	}
	
	@Override
	public boolean isStorageWritable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	@Override
	protected boolean isStorageReadable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}
	
	@Override
	public long freeBytes() {
		if (isStorageReadable()) {
			File dir = getDirectory(null);
			
			// dir can be null
			if (dir != null) {
				StatFs stats = new StatFs(dir.getAbsolutePath());
				// Casting before multiplying avoids int overflow: 1,000,000 free blocks of 4096
				// bytes gives 4,096,000,000, past the int limit.
				return ((long)stats.getFreeBlocks()*(long)stats.getBlockSize());
			}
		}
		
		return 0;
	}
	
	@Override
	public long totalBytes() {
		if (isStorageReadable()) {
			File dir = getDirectory(null);
			// dir can be null
			if (dir != null) {
				StatFs stats = new StatFs(dir.getAbsolutePath());
				return ((long)stats.getBlockCount()*(long)stats.getBlockSize());
			}
		}
		
		return 0;
	}
}
