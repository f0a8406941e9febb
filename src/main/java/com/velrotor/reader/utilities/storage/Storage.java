package com.velrotor.reader.utilities.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.StreamHandling;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class Storage {
	private static final String TAG = Storage.class.toString();
	protected final Context context;
	
	//Singleton pattern
	private static Storage storage = null;
	private static String storageString = null;

	private static final String NOMEDIA_FILE = ".nomedia";
	
	protected Storage(Context context) {
		// Assigned first because subclass getFilename implementations read context during this
		// constructor.
		this.context = context;
	
		File nomediafile = getFilename(NOMEDIA_FILE);
		File directory = getDirectory(NOMEDIA_FILE);
		
		try {
			// The writable check comes before directory is used, so OnlineStorage's null directory
			// is never dereferenced.
			if (nomediafile != null && !nomediafile.exists() && isStorageWritable()) {
				if (directory.exists() || directory.mkdirs()) {
					if (!nomediafile.createNewFile()) {
						Log.w(TAG, context.getString(R.string.log_warn_nomedia_file_not_written));
					}
				}
			}
		} catch (IOException e) {
			Log.e(TAG, context.getString(R.string.log_error_writing_data_to_file, nomediafile));
		}
	}
	
	/**
	 * Returns the storage depending on what the user has chosen
	 * @param context
	 * @return
	 */
	public static Storage getStorage(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences("reader_preferences", 0);
		// Must be EXTERNAL, INTERNAL or ONLINE. Any other value makes getStorage(context, name)
		// return null.
		String dropDownSelection = preferences.getString("storage_location", "EXTERNAL");	
		// Rebuilt only when the selection changes or nothing is cached. After a fallback the
		// cached name is ONLINE, so the next call rebuilds and retries the chosen storage.
		if (dropDownSelection.equals(storageString) == false || storage == null) {
			storage = Storage.getStorage(context, dropDownSelection);
			storageString = dropDownSelection;
			if (!storage.isStorageWritable()) {
				//Fall back to the online storage when the chosen one is not writable
				storageString = "ONLINE";
				storage = Storage.getStorage(context, storageString);
			} 
		} 	
		
		return storage;
	}
	
	public static Storage getStorage(Context context, String storage) {
		if ("EXTERNAL".equals(storage)) {
			return new ExternalStorage(context);
		} else if ("INTERNAL".equals(storage)) {
			return new InternalStorage(context);				
		} else if ("ONLINE".equals(storage)) {
			return new OnlineStorage(context);				
		} else {
			return null;
		}
	}
	
	/**
	 * Load a file from the right storage system and return an InputStream
	 * 
	 * Always make sure to close the stream again when done reading.
	 * 
	 * @param filename
	 * @param errors
	 * @return
	 */
	public InputStream loadFile(String filename, boolean errors) {
		// Stays null when storage is unreadable or the file is missing.
		InputStream is = null;
		
		if (isStorageReadable()) {
			try {
				is = new FileInputStream(getFilename(filename));
			} catch (FileNotFoundException e) {
				if (errors) Log.e(TAG, context.getString(R.string.log_error_file_not_found, filename));
			} 
		}		
		
		return is;
	}

	/**
	 * Write an inputstream to the the filesystem load the newly written file and return and InputStream
	 * @param is
	 */
	public InputStream writeFileAndLoad(InputStream is, String filename, boolean errors) {
		// Write failures are only logged. The file is loaded anyway, which may give an earlier
		// copy or null.
		try {
			if (is != null) {
				writeFile(is, filename);
			}	
		} catch (IOException e) {
			Log.e(TAG, context.getString(R.string.log_error_writing_data), e);			
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Log.w(TAG, context.getString(R.string.log_error_writing_data));
				}
			}
		}
		
		return loadFile(filename, errors);
	}
	
	/**
	 * Write an InputStream to the filesystem or load the InputStream
	 * @param filename
	 * @param errors
	 * @param catalogID
	 * @param bitmaps
	 * @param page
	 * @return
	 */
	public InputStream writeFileAndLoad(String filename, boolean errors, CatalogID catalogID, Bitmaps bitmaps, int page) {		
		InputStream inputStream = null; 
		if (doesFileExists(filename)) {
			// The file is already present, so a null stream is passed. Nothing is written and the
			// existing file is loaded.
			inputStream =  writeFileAndLoad(inputStream, filename, errors);
		} else {
			String urlPath = catalogID.getOnlineFileLocation(context, bitmaps, page);
			inputStream =  writeFileAndLoad(urlPath, filename, errors);
		}

		return inputStream;
	}
	
	public InputStream writeFileAndLoad(String urlPath, String filename, boolean errors)
	{
		try {
			if (urlPath != null && filename != null) {
				// A non-empty local copy is used without touching the network.
				if (doesFileExists(filename)) {
					return loadFile(filename, errors);
				}

				if (errors) Log.d(TAG, "Write file and load ' " + urlPath + "'");
				return writeFileAndLoad(URLHelper.getInputStream(urlPath), filename, errors);
			}
		} catch (IOException e) {
			Log.w(TAG, context.getString(R.string.log_error_writing_data));			
		}

		// Also returned when either argument is null or opening the URL fails.
		return null;

	}
	
	/**
	 * Write an inputstream to the filesystem, 
	 * @param inputStream
	 * @param filename
	 * @return The number of bytes used to store
	 * @throws IOException 
	 */
	public long writeFile(InputStream inputStream, String filename) throws IOException {
		if (isStorageWritable()) {
			File file = null;
			try {				
				file = getFilename(filename);	
				File directory = getDirectory(filename);

				if (!directory.exists()) {
					if (directory.mkdirs() == false) {
						String errorMessage = context.getString(R.string.log_error_creating_directory, directory.getAbsolutePath());
						Log.e(TAG, errorMessage);
						throw new FileNotFoundException(errorMessage);
					}
				}				
								
				// Removes a zero-length leftover first so it is replaced instead of counted as
				// present.
				deleteEmptyFile(file);
				
				//A non-empty file already exists
				if (file.exists()) {
					// Zero means nothing was written. -1 below means the storage is not writable
					// or the file could not be created.
					return 0;
				}
				
				if (file.createNewFile()) {
					FileOutputStream out = new FileOutputStream(file);
					return StreamHandling.writeData(context, out, inputStream);
				}
			} catch (IOException e) {
				// An empty file left by the failure is removed so doesFileExists does not report
				// it.
				deleteEmptyFile(file);
				Log.e(TAG, context.getString(R.string.log_error_writing_data_to_file, file));
				throw e;
			} 
		}
		
		return -1;
	}

	
	/**
	 * Get the directory for the picture to be stored in
	 * 
	 * Note this function might return null
	 * 
	 * @param filename
	 * @return
	 */
	protected File getDirectory(String filename) {
		File filepath = getFilename(filename);

		return filepath.getParentFile();
	}

	
	public boolean doesFileExists(String filename) {
		if (isStorageReadable()) {
			File file = getFilename(filename);			
			// length() is 0 for missing files too, so an empty file counts as absent.
			return file.length() != 0;
		}
		
		return false;
	}
	
	public int numberOfFilesInDirectory(String directory) {
		// -1 when unreadable, 0 for a missing or empty directory. Only regular files directly
		// inside are counted.
		int numberOfFilesInFolder = -1;
		
		if (isStorageReadable()) {
			numberOfFilesInFolder = 0;
			
			//Count the number of files in the folder 
			File dir = getFilename(directory);
			if (dir.listFiles() != null && dir.listFiles().length > 0) {
				for (File file : dir.listFiles()) {
					if (file.isFile()) {
						numberOfFilesInFolder++;
					}
				}
			}
		}
		
		return numberOfFilesInFolder;		
	}
	
	public boolean deleteDirectory(File pathToDelete) {
		return deleteDirectory(pathToDelete, null);
	}
	
	/**
	 * Delete a directory and all sub-directories. If no postfix is given all
	 * files will be deleted.
	 * 
	 * @param pathToDelete is the path to the directory that should be deleted
	 * @param postfix or null if no requirements are made for the files.
	 * @return true if everything, including the directory itself, was deleted properly;
	 *         always false when a postfix is given.
	 */
	public boolean deleteDirectory(File pathToDelete, String postfix) {
		boolean deletionSuccess = false;

		if (isStorageWritable()) {

			deletionSuccess = true;
			
			if(pathToDelete.exists()) {
				deletionSuccess = true;
				File[] files = pathToDelete.listFiles(); 
				// After the first failure the short-circuit skips every later delete, leaving the
				// rest in place. Subdirectories are removed whole, ignoring postfix.
				for (File file : files) { 
					if(file.isDirectory()) { 
						if (deletionSuccess && this.deleteDirectory(file)) {
							deletionSuccess = true;
						} else {
							deletionSuccess = false;
						}
					} else { 
						if (postfix == null || file.getName().endsWith(postfix)) {
							if (deletionSuccess && file.delete()) {
								deletionSuccess = true;
							} else {
								deletionSuccess = false;
							}
						}						
					}
				} 
			} 

			if (postfix == null && pathToDelete.delete() && deletionSuccess) {
				deletionSuccess = true;
			} else {
				deletionSuccess = false;
			}
			
		}

		return deletionSuccess;
	}


	public boolean deleteDirectory(String pathToDelete) {
		// pathToDelete must end with a separator. The dummy name makes the parent resolve to the
		// directory itself: "issue/" gives "issue/tmp", so "issue" is deleted.
		File file = getDirectory(pathToDelete+"tmp");
		return deleteDirectory(file);
	}
	
	/**
	 * Delete the file if it is empty
	 * @param file
	 * @return
	 */
	private boolean deleteEmptyFile(File file) {
		return file != null && file.length() == 0 && file.delete();
	}

	/**
	 * Deletes a file
	 * 
	 * @param filename
	 * @return
	 */
	public boolean deleteFile(String filename) {
		File file = getFilename(filename);

		if (file.exists())
		{
			return file.delete();
		}

		// A missing file counts as deleted.
		return true;
	}
	
	public boolean spaceFor(long bytes) {
		// Strictly greater, so free space equal to the request reports no room.
		return freeBytes() > bytes ? true : false;
	}
	
	public abstract boolean isStorageWritable();
	protected abstract boolean isStorageReadable();
	
	public abstract long freeBytes();
	public abstract long totalBytes();
	
	public abstract File getFilename(String filename);
}
