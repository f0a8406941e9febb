/*
 * Keeps reader files in a package-named folder under the system data directory, treating it as
 * always readable and writable, with space figures from StatFs on that directory.
 */
package com.velrotor.reader.utilities.storage;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.velrotor.reader.R;

import java.io.File;

public class InternalStorage extends Storage {
	private static final String TAG = InternalStorage.class.toString();
	
	public InternalStorage(Context context) {
		super(context);
	}
	
	@Override
	public File getFilename(String filename) {
		//On internal the data is stored in the data directory
		if (filename == null) {
			return new File(Environment.getDataDirectory(), context.getString(R.string.url_package)+File.separator);
		} else {
			return new File(Environment.getDataDirectory(), context.getString(R.string.url_package)+File.separator+filename);
		}
	}
	
	@Override
	public boolean isStorageWritable() {
		// Because this is always true, Storage.getStorage never falls back to online storage when
		// this location is chosen.
		return true;
	}
	
	@Override
	protected boolean isStorageReadable() {
		return true;
	}
	
	@Override
	public long freeBytes() {
		// getDirectory(null) is the parent of the package folder, which is the data directory
		// itself, so it is not null here.
		StatFs stats = new StatFs(getDirectory(null).getAbsolutePath());
		
		return ((long)stats.getFreeBlocks()*(long)stats.getBlockSize());
	}
	
	@Override
	public long totalBytes() {
		StatFs stats = new StatFs(getDirectory(null).getAbsolutePath());

		return ((long)stats.getBlockCount()*(long)stats.getBlockSize());
	}
}
