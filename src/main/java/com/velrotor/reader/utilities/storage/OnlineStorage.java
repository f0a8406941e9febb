/*
 * Stores nothing locally: writes report zero bytes, lookups report no file, and deletions report
 * success. As a result, the base class streams content straight from the network instead of
 * caching it.
 */
package com.velrotor.reader.utilities.storage;

import android.content.Context;

import java.io.File;
import java.io.InputStream;

public class OnlineStorage extends Storage {
	private static final String TAG = OnlineStorage.class.toString();
	
	public OnlineStorage(Context context) {
		super(context);
	}
	
	@Override
	public InputStream loadFile(String filename, boolean errors) {
		return null;
	}
	
	@Override
	public InputStream writeFileAndLoad(InputStream is, String filename, boolean errors) {
		// Returns the download stream unchanged, neither writing nor closing it; because
		// doesFileExists is false, the base class URL overload hands URLHelper's stream straight
		// to the caller.
		return is;
	}
	
	@Override
	public File getFilename(String filename) {
		return new File("/tmp/", filename);
	}
	
	@Override
	public boolean isStorageWritable() {
		// Returning false here keeps the base constructor from touching the null directory when it
		// tries to create the .nomedia file.
		return false;
	}
	
	@Override
	protected boolean isStorageReadable() {
		return true;
	}
	
	@Override
	public long writeFile(InputStream data, String filename) {
		return 0;
	}
	
	@Override
	protected File getDirectory(String filename) {
		return null;
	}
	
	@Override
	public boolean doesFileExists(String filename) {
		return false;
	}
	
	@Override
	public int numberOfFilesInDirectory(String directory) {
		return 0;
	}
	
	@Override
	public boolean deleteDirectory(String directory) {
		return true;
	}
	
	@Override
	public boolean deleteDirectory(File directory) {
		return true;
	}
	
	@Override
	public boolean deleteFile(String filename) {
		return true;
	}
	
	@Override
	public long freeBytes() {
		return 0;
	}
	
	@Override
	public long totalBytes() {
		return 0;
	}
}
