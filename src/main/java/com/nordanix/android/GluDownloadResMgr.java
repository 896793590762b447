package com.nordanix.android;

import android.content.DialogInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class provides file downloading for several modules 
 * of the engine. It contains a thread that 
 * asynchronously downloads the file from a server. This class
 * supports resume.
 */
public class GluDownloadResMgr {

	
	
	// variables related to the main resource file
	/** True if the main resource file was interrupted. False otherwise */
	public boolean m_mainResFileInterrupted = false;
	/** True once the secondary resource files have been passed. */
	public boolean m_secondaryFilesPassedOnce = false;
	
	
	
	// constants related to optional resource files
	/** This file has never been downloaded */
	public static final byte DOWNLOAD_STATUS_MISSING = 0;
	/** The user refused the download of this file. */ 
	public static final byte DOWNLOAD_STATUS_REFUSED = 1;
	/** This file was interrupted in the middle of the download process. */
	public static final byte DOWNLOAD_STATUS_PARTIAL = 2;
	/** This file has been downloaded completely. */
	public static final byte DOWNLOAD_STATUS_COMPLETE = 3;
	
	
	
	// constants related to the special resource file
	/** Stat specifying how many bytes of the special files are already on disk */
	public static final int SPECIAL_STAT_BYTE_START = 0;
	/** Stat specifying which file we are currently downloading */
	public static final int SPECIAL_STAT_NTH_FILE_START = 1;
	/** Stat specifying a byte-by-byte offset for the particular file we are constructing */
	public static final int SPECIAL_STAT_SINGLE_FILE_BYTE_START = 2;
	/** Size of array that contains the stats (begin position) of the special files */
	public static final int SPECIAL_STAT_ARRAY_SIZE = 3;
	
	
	
	
	// constants related to the different resource files
	public static final byte FILE_TYPE_MAIN_RESOURCE = 0;
	public static final byte FILE_TYPE_SPECIAL_RESOURCE = 1;
	public static final byte FILE_TYPE_DLC_RESOURCE = 2;
	public static final byte FILE_TYPE_OPTIONAL_RESOURCE = 3;
	
	
	/** An array of bytes reserved for future use. */
	public byte[] m_reserved = new byte[255];
	
	/** An array of bytes representing the download statuses for optional resource files. */
	public byte[] m_optionalDownloadStatuses = null;
	
	/** The thread of the current download. */
	public Thread m_downloadThread = null;

	/** The static instance of this manager. */
	public static GluDownloadResMgr instance = null;
	
	
	/**
	 * Constructor. Loads the download status file, or initializes it if it doesn't exist.
	 */
	public GluDownloadResMgr() {
		
		// The most recently constructed manager becomes the shared instance, set before the data
		// file is read.
		instance = this;
		
		// A missing data file gets default statuses, which are written at once.
		if (dataFileExists()) {
			loadFile();
		} else {
			initialize();
		}
		
	}
	

	/**
	 * Checks to see if the download status file exists in the data directory.
	 * @return True if the data file exists, false otherwise. 
	 */
	public boolean dataFileExists() {
		File file = getDataFile();
		return file.exists();
	}
	
	
	
	public long m_totalComplete = 0;
	public int m_currentIncompleteIdx = 0;
	public int m_totalEstimatedSize = 0;
	public int m_totalOptionalCount = 0;
	
	/**
	 * Returns the number of optional files that were downloaded.
	 * @return The number of optional files that were downloaded.
	 */
	public int getOptionalDownloadedFileCount() {
		
		// Stops at the first status that is not complete, so only the leading run of complete
		// files is counted.
		for (int i = 0; i < m_optionalDownloadStatuses.length; i++) {
			if (m_optionalDownloadStatuses[i] != DOWNLOAD_STATUS_COMPLETE) {
				return i;
			}
		}
		
		return m_optionalDownloadStatuses.length;
	}
	
	
	/**
	 * Returns the number of optional files.
	 * @return The number of optional files.
	 */
	public int getOptionalFileCount() {
		return m_optionalDownloadStatuses.length;
	}
	
	/**
	 * Resets the cached optional file size statistics.
	 */
	public void resetOptionalFileStatistics() {
		// Call this after optional files are removed or replaced, or the cached total keeps
		// counting them.
		m_totalComplete = 0;
		m_currentIncompleteIdx = 0;
	}
	
	/**
	 * Gets the size, in bytes, of all (downloaded) optional resource files.
	 * @return The size, in bytes, of all (downloaded) optional resource files.
	 */
	public int getOptionalDownloadedFileSize() {
		
		
		
		// Starts from the cached total of earlier files rather than zero. With files of 10, 20 and
		// 30 bytes on disk and the fourth missing, the first call returns 60 and caches 30 bytes
		// at index 2. The next call starts there and measures only the last file again, which may
		// still be growing.
		long size = m_totalComplete;
		final Hashtable<String, String> nativeProperties = GameLet.instance.m_nativeProperties;
		int optionalFileIdx = m_currentIncompleteIdx;
		
		while (true) {
			
			// check for another optional file 
			String file = nativeProperties.get("Glu-Optional-Res-File-" + optionalFileIdx);
			if (file == null) {
				break;
			}
			Debug.log("size for " + optionalFileIdx);
			
			// get file from disk
			File f = getOptionalFile(file);
			
			// make sure it exists
			if (f == null || !f.exists()) {
				break;
			}
			
			
			
			// The cache moves only after a file has been added in this call, so the last existing
			// file is never folded into it.
			if (size != m_totalComplete) {
				// cache the size of the files before this one so later calls can start here
				m_totalComplete = size;
				m_currentIncompleteIdx = optionalFileIdx;
			}
			
			size += f.length();
			++optionalFileIdx;
		}
		
		// Truncates to int, so totals above Integer.MAX_VALUE wrap.
		return (int) size;
	}
	
	
	/**
	 * Deletes the optional files stored on disk. 
	 */
	public void deleteOptionalFiles() {
	
		final Hashtable<String, String> nativeProperties = GameLet.instance.m_nativeProperties;
		int optionalFileIdx = 0;
		
		while (true) {
			
			// check for another optional file 
			String file = nativeProperties.get("Glu-Optional-Res-File-" + optionalFileIdx);
			if (file == null) {
				break;
			}
			
			// get file from disk
			File f = getOptionalFile(file);
			
			// make sure it exists
			if (f != null && f.exists()) {
			
			
				// delete this file from disk
				f.delete();
				
				
				// Only files found on disk are reset. Statuses of absent files, including refused
				// ones, are left as they are.
				m_optionalDownloadStatuses[optionalFileIdx] = DOWNLOAD_STATUS_MISSING;
			
			}
		
			++optionalFileIdx;

		}
		
		// Saved once, after the whole pass; the cached size no longer counts the deleted files.
		saveFile();
		resetOptionalFileStatistics();
		
	}
	


	
	
	/**
	 * Reads all the attributes from the download status data file. If the save file is old (i.e. an earlier
	 * template version) then this method will set all new fields to their default values and then save the file.
	 * If the file cannot be read, this method will initialize everything and save the file.
	 */
	public void loadFile() {
		try {
			
			boolean oldTemplateFile = false;
			File f = getDataFile();
			// A one-byte data file is treated as the old layout. The second read hits end of
			// stream and yields false. The reserved bytes and statuses keep their defaults, and
			// the file is then rewritten in the current layout.
			if (f.exists() && f.length() == 1) {
				// the file is really old. let's handle that.
				oldTemplateFile = true;
			}
	
			// prepare for reading! if any variables are added to the data file,
			// please initialize them with default values in the initialize() method.
			initialize(false);
			
			// The arrays were sized by initialize(false) above, so the statuses read here always
			// match the current optional file count. A shorter file leaves the remaining entries
			// missing.
			try (FileInputStream fis = new FileInputStream(getDataFile())) {
				
				m_mainResFileInterrupted = fis.read() == 1 ? true : false;
				m_secondaryFilesPassedOnce = fis.read() == 1 ? true : false;
				
				if (oldTemplateFile == false) {
					// this is our current file format.
					fis.read(m_reserved);
					fis.read(m_optionalDownloadStatuses);
					
				}
			}
			Debug.log("Read resource download data file.");

			if (oldTemplateFile) {
				Debug.log("Updating old template dlstatus.dat");
				saveFile();
			}
			
		} catch (Exception e) {
			Debug.log("Error reading resource download data file. Will initialize.", e);
			// Any read failure replaces the statuses with defaults and overwrites the data file.
			initialize();
		}
	}
	
	
	public void saveFile() {
		try {
		
			// The layout mirrored by loadFile is the interrupted flag, the secondary flag, the 255
			// reserved bytes, then one status byte per optional file. Changing the reserved length
			// moves the statuses and breaks existing files. A write failure is only logged.
			try (FileOutputStream fos = new FileOutputStream(getDataFile(), false)) {
				
				fos.write(m_mainResFileInterrupted ? 1 : 0);
				fos.write(m_secondaryFilesPassedOnce ? 1 : 0);
				
				fos.write(m_reserved);
				fos.write(m_optionalDownloadStatuses);
			}
			Debug.log("Wrote resource download data file.");
			
		} catch (Exception e) {
			Debug.log("Error writing resource download data file.", e);
		}
	}

	



	
	/**
	 * Sets all download statuses to their default values and saves the data file.
	 */
	public void initialize() {
		initialize(true);
	}

	
	/**
	 * Initializes the download status data to its default arrangement. Overwrites the old file if
	 * save is set to true.
	 * @param save True to save the data file afterwards.
	 */
	public void initialize(boolean save) {
		
		// reserved array should be cleared to 0
		for (int i = 0; i < m_reserved.length; ++i) {
			m_reserved[i] = 0;
		}
		
		// optional download statuses should be cleared to DOWNLOAD_STATUS_MISSING = 0
		m_optionalDownloadStatuses = new byte[GluUtil.getOptionalFileCount()];
		for (int i = 0; i < m_optionalDownloadStatuses.length; ++i) {
			m_optionalDownloadStatuses[i] = DOWNLOAD_STATUS_MISSING;
		}
		
		if (save) {
			saveFile();
		}
	}


	
	
	
	
	
	public void setSecondaryFilesPassed(boolean passed) {
		m_secondaryFilesPassedOnce = passed;
		saveFile();
	}

	
	
	
	
	/**
	 * Sets the status for the specified optional resource file.
	 * @param downloadStatus	One of the DOWNLOAD_STATUS_ constants in GluDownloadResMgr.
	 * @param filename			The optional resource file
	 */
	public void setFileStatus(byte downloadStatus, String filename) {
		int optionalFileIdx = 0;
		final Hashtable<String, String> nativeProperties = GameLet.instance.m_nativeProperties;
		String file;
		// The first property whose value equals the filename decides the index. An unknown name
		// only logs a warning, and nothing is saved.
		while (true) {
			
			// check for another optional file 
			file = nativeProperties.get("Glu-Optional-Res-File-" + optionalFileIdx);
			if (file == null || file.equals(filename)) {
				break;
			}
			++optionalFileIdx;
		}
		
		if (file == null) {
			Debug.log("Warning: Cannot set file status for " + filename + " (not found)");
		} else {
			m_optionalDownloadStatuses[optionalFileIdx] = downloadStatus;
			saveFile();
		}
	}

	
	

	

	/**
	 * Partly downloaded files are removed from disk, and every file not yet complete is marked
	 * refused. Complete files keep their status.
	 */
	public void refuseRemainingFiles() {
		int optionalFileIdx = 0;
		final Hashtable<String, String> nativeProperties = GameLet.instance.m_nativeProperties;
		while (true) {
			
			// check for another optional file 
			String file = nativeProperties.get("Glu-Optional-Res-File-" + optionalFileIdx);
			if (file == null) {
				break;
			}
			
			if (m_optionalDownloadStatuses[optionalFileIdx] == DOWNLOAD_STATUS_PARTIAL) {
				File f = getOptionalFile(file);
				if (f != null && f.exists()) {
					f.delete();
				}
			}
			
			if (m_optionalDownloadStatuses[optionalFileIdx] != DOWNLOAD_STATUS_COMPLETE) {
				m_optionalDownloadStatuses[optionalFileIdx] = DOWNLOAD_STATUS_REFUSED;
			}
			
			++optionalFileIdx;
		}
		saveFile();
	}
	
	
	

	/**
	 * Resets the status of every optional file that is not on disk to DOWNLOAD_STATUS_MISSING.
	 */
	public void allowRemainingFiles() {

		// Status and file are matched by index, so the Nth file property must correspond to the
		// Nth status byte. Refused files that are not on disk also go back to missing.
		for (int i = 0; ; ++i) {
			final String file = GameLet.instance.m_nativeProperties.get("Glu-Optional-Res-File-" + i);
			if (file == null) {
				break;
			}
			
			File f = getOptionalFile(file);
			if (f == null || !f.exists()) {
				m_optionalDownloadStatuses[i] = DOWNLOAD_STATUS_MISSING;
			}
			
		}

		saveFile();
	}
	
	/**
	 * Determines whether any optional resource files were explicitly refused by the user.
	 * @return	True if any explicit refusals were detected. 
	 */
	public boolean areAnyFilesDeclined() {
		for (int i = 0; i < m_optionalDownloadStatuses.length; i++) {
			if (m_optionalDownloadStatuses[i] == DOWNLOAD_STATUS_REFUSED) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Computes the total amount of space optional resource files take up on disk.
	 * @return	The size, in bytes, of the files.
	 */
	public int optionalResourceSpaceUsed() {
		int spaceUsed = 0;
		
		for (int i = 0; ; ++i) {
			final String file = GameLet.instance.m_nativeProperties.get("Glu-Optional-Res-File-" + i);
			if (file == null) {
				break;
			}
			
			File f = getOptionalFile(file);
			if (f != null && f.exists()) {
				// The compound assignment narrows each long length into the int total.
				spaceUsed += f.length();
			}
			
		}
		
		return spaceUsed;
		
		
	}
	

	/**
	 * Gets the download status data file (for saving and loading the statuses) 
	 * @return	A reference to the data file
	 */
	public File getDataFile() {
		return new File(GluUtil.getLocalSaveDirectory() + "dlstatus.dat");
	}
	
	/**
	 * Gets whatever file the specified optional filename corresponds to.
	 * @param optionalFilename	The filename of the optional file desired
	 * @return		A reference to the actual optional file on disk
	 */
	public File getOptionalFile(String optionalFilename) {
		
		File file = GluUtil.findResourceFile();
		if (file == null) {
			return null;
		}
		String resourceFileFullPath = file.getAbsolutePath();
		
		String modifiedPath = null;
		// Optional and special files live beside the main resource file. The path is kept up to
		// and including its last '/', and the name is appended. Returns null when no resource file
		// is found or the path has no '/'.
		if (resourceFileFullPath.lastIndexOf("/") != -1) {
			modifiedPath = resourceFileFullPath.substring(0, resourceFileFullPath.lastIndexOf("/") + 1);
			return new File(modifiedPath + optionalFilename);
		}
		
		return null;
	}
	
	
	
	
	
	/**
	 * Checks to see whether all desired (non-refused, i.e. "allowed") optional files 
	 * have been downloaded.
	 * @return	True if all desired files are downloaded.
	 */
	public boolean areDesiredOptionalFilesDownloaded() {
		
		// Missing and partial files count as outstanding, refused ones do not. An empty status
		// array gives true.
		for (int i = 0; i < m_optionalDownloadStatuses.length; i++) {
			if (m_optionalDownloadStatuses[i] != DOWNLOAD_STATUS_COMPLETE 
					&& m_optionalDownloadStatuses[i] != DOWNLOAD_STATUS_REFUSED) {
				
				return false;
			}
		}
		
		return true;
	}
	
	
	
	/**
	 * Downloads all optional resource files on a separate thread.
	 */
	public void downloadOptionalFiles() {
		
		
		m_downloadThread = new Thread() {

			@Override
			public void run() {
				
				ResFileDownloadView r = ResFileDownloadView.instance;
				
				if (r == null) {
					return;
				}
				
				
				final Hashtable<String, String> nativeProperties = GameLet.instance.m_nativeProperties;
				// Used only in log and notification text.
				final int totalResourceFileCount = GluUtil.getOptionalFileCount();
				
				String downloadUrl;
				
				

				// Files are fetched in index order until the first missing URL property. The loop
				// stops at the first failure, so later files are not attempted in this run.
				for (int optionalFileIdx = 0; ; ++optionalFileIdx) {
					
					
				
					downloadUrl = nativeProperties.get("Glu-Optional-Res-URL-" + optionalFileIdx);
	
					if (downloadUrl == null) {
						break;
					}
					
					// Assumes a filename property exists for every URL index.
					String filename = nativeProperties.get("Glu-Optional-Res-File-" + optionalFileIdx);
					
					try {
						r.m_downloadError = downloadFile(FILE_TYPE_OPTIONAL_RESOURCE, downloadUrl, filename);

					} catch (Exception e) {
						// catch other bugs
						r.m_downloadError = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_GENERIC);
					}

					
					if (r.m_downloadError != null) {
						Debug.log("===============================================================\n"
								+ "= !!!!!!!!!!!!!!!!!!! DOWNLOAD " + (optionalFileIdx + 1) + "/" + totalResourceFileCount + " FAILED !!!!!!!!!!!!!!!!!!! =\n"
								+ "===============================================================");
						if (GluUtil.isAppPaused()) {
							final String notificationTextShort = String.format(GluUtil.getString(R.string.IDS_NOTIFICATION_OPTIONAL_DOWNLOAD_FAILURE_SHORT), 
									filename,
									optionalFileIdx + 1,
									totalResourceFileCount
							);
							final String notificationTextTicker = String.format(GluUtil.getString(R.string.IDS_NOTIFICATION_OPTIONAL_DOWNLOAD_FAILURE_TICKER),
									optionalFileIdx + 1,
									totalResourceFileCount
							);
							GluUtil.sendNotification(notificationTextShort, notificationTextTicker, 1);
						}
						break;
					}
					
					Debug.log("Download " + (optionalFileIdx + 1) + "/" + totalResourceFileCount + "complete.");
					if (GluUtil.isAppPaused()) {
						final String notificationTextShort = String.format(GluUtil.getString(R.string.IDS_NOTIFICATION_OPTIONAL_DOWNLOAD_SUCCESS_SHORT), 
								filename,
								optionalFileIdx + 1,
								totalResourceFileCount
						);
						final String notificationTextTicker = String.format(GluUtil.getString(R.string.IDS_NOTIFICATION_OPTIONAL_DOWNLOAD_SUCCESS_TICKER),
								optionalFileIdx + 1,
								totalResourceFileCount
						);
						GluUtil.sendNotification(notificationTextShort, notificationTextTicker, 1);
					}
					
				}


				r.m_downloadFailed = r.m_downloadError != null;
				r.m_downloadDone = true;
				
				m_downloadThread = null;
				
			}
		};
		m_downloadThread.start();
		
	}
	
	
	/**
	 * Checks to see if there are special resource files.
	 * @return True if special resource files are configured.
	 */
	public boolean areThereSpecialFiles() {
		return GameLet.SPECIAL_RES_FILENAME_ARRAY != null;
	}
	
	/**
	 * Returns the total expected size, in bytes, of the special resource files,
	 * or zero if there are no special resource files.
	 * @return The total size of the special resource files.
	 */
	public int getSpecialFileSize() {
		return areThereSpecialFiles() == false ? 0 : GluUtil.sumIntArray(GameLet.SPECIAL_RES_FILESIZE_ARRAY);
	}
	
	
	
	/**
	 * Determines where the special resource download should resume.
	 * @param stats	Receives the values indexed by the SPECIAL_STAT_ constants.
	 */
	public void getSpecialStartPosition(int[] stats) {
		// Walks the special files in order and stops at the first one that is missing or short.
		// With sizes {100, 200, 50}, a complete first file and 80 bytes of the second, the result
		// is byteStart 180, nthFile 1 and singleFileByteStart 80.
		int byteStart = 0, nthFile = 0, singleFileByteStart = 0;
		
		File file = GluUtil.findResourceFile();
		if (file != null) {
			
		
			String resourceFileFullPath = file.getAbsolutePath();
			String localSaveDirectory = GluUtil.getFileDirectoryWithEnder(resourceFileFullPath);

			// The filename array is used without a null check, so call this only when special
			// files are configured.
			int fileLimit = GameLet.SPECIAL_RES_FILENAME_ARRAY.length;
			for (int i = 0; i < fileLimit; i++) {
	
				File f = new File(localSaveDirectory + GameLet.SPECIAL_RES_FILENAME_ARRAY[i]);
				if (!f.exists()) {
					// This file does not exist, so that's where we start off.
					break;
				}

				int len = (int) f.length();
				if (len != GameLet.SPECIAL_RES_FILESIZE_ARRAY[i]) {
					// We start off in the middle of this file.
					singleFileByteStart = len;
					// This decrement cancels the increment below, leaving nthFile pointing at this
					// partly downloaded file.
					--nthFile;
				}
				
				++nthFile;						// This file exists and was completely downloaded, so start at the next one.
				byteStart += len;
				if (singleFileByteStart != 0) {
					break;
				}
				
			}
		
		}

		stats[SPECIAL_STAT_BYTE_START] = byteStart;
		stats[SPECIAL_STAT_NTH_FILE_START] = nthFile;
		stats[SPECIAL_STAT_SINGLE_FILE_BYTE_START] = singleFileByteStart;
		Debug.log("stats[SPECIAL_STAT_BYTE_START] = " + byteStart);
		Debug.log("stats[SPECIAL_STAT_NTH_FILE_START] = " + nthFile);
		Debug.log("stats[SPECIAL_STAT_SINGLE_FILE_BYTE_START] = " + singleFileByteStart);
		
		
		
	}
	
	
	/**
	 * Deletes all special downloaded files from disk.
	 */
	public void deleteSpecialFiles() {
		
		if (GameLet.SPECIAL_RES_FILENAME_ARRAY == null) {
			return;
		}
		
		File file = GluUtil.findResourceFile();
		if (file == null) {
			return;
		}
		
	
		
		String resourceFileFullPath = file.getAbsolutePath();
		
		
		Debug.log("Deleting special resource files.");
		String localSaveDirectory = GluUtil.getFileDirectoryWithEnder(resourceFileFullPath);

		int fileLimit = GameLet.SPECIAL_RES_FILENAME_ARRAY.length;
		for (int i = 0; i < fileLimit; i++) {

			File f = new File(localSaveDirectory + GameLet.SPECIAL_RES_FILENAME_ARRAY[i]);
			if (f.exists()) {

				f.delete();
			}
		}

		
		
	}
	
	/**
	 * Checks that every special resource file exists with its expected size.
	 * Files that are larger than expected are deleted.
	 * @return True if all special files are complete (or there are none).
	 */
	public boolean verifySpecialFileIntegrity() {
		

		if (GameLet.SPECIAL_RES_FILENAME_ARRAY == null) {
			return true;
		}

		File file = GluUtil.findResourceFile();
		if (file == null) {
			Debug.log("Special files integrity assumed failed. Not even the resource is file downloaded yet.");
			return false;
		}
		
		String resourceFileFullPath = file.getAbsolutePath();
		
		boolean ret = true;
		
		String localSaveDirectory = GluUtil.getFileDirectoryWithEnder(resourceFileFullPath);

		int fileLimit = GameLet.SPECIAL_RES_FILENAME_ARRAY.length;
		for (int i = 0; i < fileLimit; i++) {

			File f = new File(localSaveDirectory + GameLet.SPECIAL_RES_FILENAME_ARRAY[i]);
			if (!f.exists() || f.length() != GameLet.SPECIAL_RES_FILESIZE_ARRAY[i]) {
				
				
				// Integrity check failed. 
				Debug.log("File " + GameLet.SPECIAL_RES_FILENAME_ARRAY[i] + " failed. f.exists()=" + f.exists());
				
				if (!f.exists()) {
					// To expedite the process, stop where we are if a file doesn't exist.
					return false;
				}
				
				Debug.log("length=" + f.length() + "  expected=" + GameLet.SPECIAL_RES_FILESIZE_ARRAY[i]);
				// A short file is kept so it can be resumed; only an oversized one is removed.
				// Either way the check fails, and the remaining files are still examined.
				if (f.length() > GameLet.SPECIAL_RES_FILESIZE_ARRAY[i]) {
					
					// Delete the file since it cannot be resumed (b/c it's too large)
					f.delete();
					
				}
				
				ret = false;

			}
		}

		return ret;
	
	}
	
	
	
	public String m_specialCurrentFilename = null;
	

	public void downloadSpecialResFile() {
		
		m_downloadThread = new Thread() {

			@Override
			public void run() {
				
				ResFileDownloadView r = ResFileDownloadView.instance; 
				
				if (r == null) {
					return;
				}
				
				try {
					// URL and filename are null because the special branch of downloadFile picks
					// its own URL and target from the resume position.
					r.m_downloadError = downloadFile(FILE_TYPE_SPECIAL_RESOURCE, null, null);

				} catch (Exception e) {
					// catch other bugs
					r.m_downloadError = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_GENERIC);
				}

				r.m_downloadFailed = r.m_downloadError != null;
				r.m_downloadDone = true;
				
				if (GluUtil.isAppPaused()) {
					if (!r.m_downloadFailed) {
						Debug.log("***************************************************************\n"
								+ "********************** DOWNLOAD IS DONE ***********************\n"
								+ "***************************************************************");
						final String notificationTextShort = GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_SUCCESS_SHORT);
						final String notificationTextTicker = GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_SUCCESS_TICKER);
						GluUtil.sendNotification(notificationTextShort, notificationTextTicker, 1);
					} else {
						Debug.log("===============================================================\n"
									+ "= !!!!!!!!!!!!!!!!!!!!! DOWNLOAD FAILED !!!!!!!!!!!!!!!!!!!!! =\n"
									+ "===============================================================");
						final String notificationTextShort = GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_FAILURE_SHORT);
						final String notificationTextTicker = GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_FAILURE_TICKER);
						GluUtil.sendNotification(notificationTextShort, notificationTextTicker, 1);
					}
				}
				
				
				m_downloadThread = null;
				

				
			}
		};
		m_downloadThread.start();
		
	}
	
	
	
	/**
	 * Determines which file is currently being downloaded based on the number of bytes downloaded.
	 * @param bytesDownloaded	The total number of bytes downloaded thus far.
	 * @return					The filename of the file that couldn't be completely downloaded
	 * 							with the number of bytes given in the parameter, or the last
	 * 							file if all of them are complete. 
	 */
	public String getCurrentFileByBytesDownloaded(int bytesDownloaded) {
		
		// Finds the first file whose cumulative end lies beyond the byte count. With sizes {100,
		// 200, 50}, both 150 and exactly 100 give the second file, and 350 or more falls back to
		// the last.
		int byteTotal = 0;
		String currentFile = null;
		
		for (int i = 0; i < GameLet.SPECIAL_RES_FILENAME_ARRAY.length; i++) {
			
			byteTotal += GameLet.SPECIAL_RES_FILESIZE_ARRAY[i];
			if (byteTotal > bytesDownloaded) {
				currentFile = GameLet.SPECIAL_RES_FILENAME_ARRAY[i];
				break;
			}
		}
		
		
		if (currentFile == null) {
			// Everything is already downloaded, so the current file is the last one.
			
			currentFile = GameLet.SPECIAL_RES_FILENAME_ARRAY[GameLet.SPECIAL_RES_FILENAME_ARRAY.length - 1];
		}
		
		
		return currentFile;
	}
	
	/**
	 * Creates a one-byte placeholder file at the given path.
	 * @param absoluteFilename	The name of the newly created file on disk
	 */
	public void createDummyPrimaryResource(String absoluteFilename) {
		
		try {
			File newFile = new File(absoluteFilename);
			FileOutputStream fos = new FileOutputStream(newFile, false);
			fos.write(0);
			fos.close();
		} catch (Exception e) {
			Debug.log("Cannot create a 1 byte file. That's not good. Filename=" + absoluteFilename, e);
		}
		
	}
	
	
	
	public void downloadResFile() {
		m_downloadThread = new Thread() {

			@Override
			public void run() {
				
				// This is checked before the main download starts, so the special download is
				// chained only if the special files were incomplete at that point.
				boolean startingSpecialResFileDownload = false;
				
				if (areThereSpecialFiles()) {
					if (verifySpecialFileIntegrity() == false) {
						startingSpecialResFileDownload = true;
					}
				}
				
				
				ResFileDownloadView r = ResFileDownloadView.instance; 
				
				if (r == null) {
					return;
				}
				
				
				try {
					r.m_downloadError = downloadFile(FILE_TYPE_MAIN_RESOURCE, null, null);

				} catch (Exception e) {
					// catch other bugs
					r.m_downloadError = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_GENERIC);
				}

				r.m_downloadFailed = r.m_downloadError != null;
				r.m_downloadDone = true;
				
				// The special download does the notification upon success,
				// so this one only notifies upon failure in that case.
				if (GluUtil.isAppPaused() && (!startingSpecialResFileDownload || r.m_downloadFailed)) {
					if (r.m_downloadFailed) {
						Debug.log("===============================================================\n"
								+ "= !!!!!!!!!!!!!!!!!!!!! DOWNLOAD FAILED !!!!!!!!!!!!!!!!!!!!! =\n"
								+ "===============================================================");
						final String notificationTextShort = GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_FAILURE_SHORT);
						final String notificationTextTicker = GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_FAILURE_TICKER);
						GluUtil.sendNotification(notificationTextShort, notificationTextTicker, 1);
					} else {
						Debug.log("***************************************************************\n"
								+ "********************** DOWNLOAD IS DONE ***********************\n"
								+ "***************************************************************");
						final String notificationTextShort = GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_SUCCESS_SHORT);
						final String notificationTextTicker = GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_SUCCESS_TICKER);
						GluUtil.sendNotification(notificationTextShort, notificationTextTicker, 1);
					}
				}
				
				
				m_downloadThread = null;
				
				if (!r.m_downloadFailed) {
					// Main download is complete; continue with the special files if needed.
					if (startingSpecialResFileDownload) {
						r.newState(ResFileDownloadView.ST_DOWNLOADING_SPECIAL);
						
					} else if (GluDownloadResMgr.instance.areThereSpecialFiles()) {
						r.newState(ResFileDownloadView.ST_CHECKSUM);
						
					}
				}
				
				

				
			}
		};
		m_downloadThread.start();
		
	}
	
	
	
	private String getFileTypeAsString(byte fileType) {
		
		return fileType == FILE_TYPE_MAIN_RESOURCE ? "main" : (fileType == FILE_TYPE_SPECIAL_RESOURCE ? "special" : (
				fileType == FILE_TYPE_DLC_RESOURCE ? "DLC" : (fileType == FILE_TYPE_OPTIONAL_RESOURCE ? "optional" : "unknown")));
	}
	
	/**
	 * Downloads a resource file of the given type.
	 * @param fileType				One of the FILE_TYPE_ constants.
	 * @param optionalDownloadUrl	The URL to download from (optional resource files only).
	 * @param optionalFilename		The file to download to (optional resource files only).
	 * @return	The error message, or null if there wasn't an error.
	 */
	private String downloadFile(byte fileType, String optionalDownloadUrl, String optionalFilename) {
		
		String error = null;
		
		boolean isMainResFile = fileType == FILE_TYPE_MAIN_RESOURCE;
		InputStream is = null;
		FileOutputStream fos = null;
		HttpURLConnection huc = null;
		int responseCode = -1;
		int[] specialFileStats = null;
		
		
		ResFileDownloadView r = ResFileDownloadView.instance; 
		
		// A non-null error string is returned when the view is gone, so callers treat it as a
		// failure.
		if (r == null) {
			return "app done";
		}
		
		
		File targetFile;
		String downloadUrl;
		
		
		String targetFilename = null;
		
		
		// Get info specific to the file type.
		if (fileType == FILE_TYPE_OPTIONAL_RESOURCE) {
			
			// optional resource file
			targetFilename = optionalFilename;
			downloadUrl = optionalDownloadUrl;
			targetFile = getOptionalFile(targetFilename);
			
		} else if (fileType == FILE_TYPE_SPECIAL_RESOURCE) {
			
			// special resource file
			
			specialFileStats = new int[SPECIAL_STAT_ARRAY_SIZE];
			getSpecialStartPosition(specialFileStats);
			// For special files the range request covers all special files laid end to end, so the
			// start offset is the sum of their sizes already on disk.
			r.m_bytesDownloaded = specialFileStats[SPECIAL_STAT_BYTE_START];
			downloadUrl = GameLet.instance.m_nativeProperties.get(GameLet.KEY_SPECIAL_FILE_URL);
			
			targetFilename = getCurrentFileByBytesDownloaded(r.m_bytesDownloaded);

			m_specialCurrentFilename = targetFilename;
			
			targetFile = getOptionalFile(targetFilename);
			
		} else {
			
			// main resource file
			
			downloadUrl = GameLet.instance.m_nativeProperties.get(GameLet.RES_FILE_URL_KEY_TO_USE);
			targetFilename = r.m_downloadFilename;
			targetFile = new File(targetFilename);
			
		}
		
		File targetFileTemp = new File(r.m_tempFilename);
		
		
		Debug.log("Downloading " + getFileTypeAsString(fileType) + " file from URL: " + downloadUrl);
		
		
		boolean interrupted = false;
		// For the main file, resuming depends on the progress counter held by the view. Optional
		// and special files instead look at what is already on disk.
		boolean resume = r.m_bytesDownloaded == 0 ? false : true;
		
		// if we have a partial optional or special file then the above fields change
		int resumeAt = r.m_bytesDownloaded;
		
		if (fileType == FILE_TYPE_OPTIONAL_RESOURCE) {
			resumeAt = (int) (targetFile.exists() ? targetFile.length() : 0);
			resume = targetFile.exists() && targetFile.length() > 0;
		} else if (fileType == FILE_TYPE_SPECIAL_RESOURCE) {
			resume = targetFile.exists() && targetFile.length() > 0;
		}
		
		
		int byteLength;
		// Reused both for the storage check blocks and for network reads.
		byte[] data = new byte[4092]; // data buffer
		int total = 0;
		
		boolean insufficientStorage = false;
		
		try {
			
			
			if (fileType != FILE_TYPE_OPTIONAL_RESOURCE) {
				// check that there is enough space by filling a temp file
				// with the remaining size of the download, then delete it.
				fos = new FileOutputStream(targetFileTemp, false);
				targetFileTemp.delete();
				targetFileTemp.createNewFile();

				// The temp file is filled with the bytes still to come, in whole 4092-byte blocks,
				// so it may overshoot by up to 4091 bytes. With 10000 bytes remaining, three
				// blocks (12276 bytes) are written. A write failure sets the storage error and
				// stops the loop, and cancelling also stops it.
				long fileSizeHint = GameLet.RES_FILE_SIZE_TO_USE - resumeAt;
				
				
				if (fileType == FILE_TYPE_SPECIAL_RESOURCE) {
					fileSizeHint = getSpecialFileSize() - resumeAt;
				}
				
				
				while (total < fileSizeHint && !r.m_downloadCancelled) {

					try {
						fos.write(data, 0, data.length);
					} catch (IOException x) {
						Debug.log("Could not create temp file. Insufficient storage. bailing...");
						error = String.format(GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_INSUFFICIENT_STORAGE), 
								GluUtil.getBytesStringNice(fileType == FILE_TYPE_SPECIAL_RESOURCE ? getSpecialFileSize() : GameLet.RES_FILE_SIZE_TO_USE));
						break;
					}
					
					total += data.length;
				}
	
				try {
					fos.close();
					fos = null;
				} catch (Exception e) {
					// oh well
				}
				
				try {
					if (targetFileTemp.exists()) {
						targetFileTemp.delete();
					}
				} catch (Exception e) {
					// oh well
				}
				
				if (error != null) {
					// not enough space; abort with the error message already set
					throw new Exception();
				}
				
			}
			
			
			// Open the connection (attempts HTTP resume if resumeAt is not zero) 
			try {
				
				huc = GluUtil.createURLConnection(downloadUrl, resumeAt);
				// ProtocolException is a subclass of IOException, so the 416 throw below also
				// passes through the IOException handler and is rethrown with the same message.
				// responseCode still holds 416 for the outer check.
				responseCode = huc.getResponseCode();
				
				// 206 means the server honoured the range request. 200 means the whole file is
				// being sent from byte zero.
				if (responseCode == HttpURLConnection.HTTP_PARTIAL) {  
					
					Debug.log("Resume successful.");
					
				} else if (responseCode == HttpURLConnection.HTTP_OK) {
					
					// server does not support resume
					if (resumeAt != 0) {
						Debug.log("Resume not supported.");
						// The whole file comes again, so it replaces what is on disk; special
						// files start again with the first of them.
						resume = false;
						if (fileType == FILE_TYPE_SPECIAL_RESOURCE) {
							specialFileStats = new int[SPECIAL_STAT_ARRAY_SIZE];
							r.m_bytesDownloaded = 0;
							targetFilename = getCurrentFileByBytesDownloaded(0);
							m_specialCurrentFilename = targetFilename;
							targetFile = getOptionalFile(targetFilename);
						}
						
						// Only the main file's progress counter is reset when the server ignores
						// the range.
						if (isMainResFile) {
							ResFileDownloadView.instance.m_bytesDownloaded = 0;
						}
					}
					
				} else if (responseCode == 416) {
					
					Debug.log("416: Requested range not satisfiable. The optional resource file is probably fine.");
					throw new ProtocolException("Everything's fine.");
					
				} else {
					throw new IOException("Response code: " + responseCode);
				}
				
				is = huc.getInputStream();
				
			} catch (UnknownHostException uhe) {
				Debug.log(uhe.getMessage(), uhe);
				throw new ProtocolException(uhe.getMessage());
			} catch (IOException ioe) {
				Debug.log(ioe.getMessage(), ioe);
				throw new ProtocolException(ioe.getMessage());
			}
			
			
			// For an optional or special file with bytes already on disk, new data is appended.
			// Otherwise the file is truncated.
			fos = new FileOutputStream(targetFile, resume);
			
			
			while (true) {
				
				byteLength = is.read(data);
				// Cancellation is checked after each read, so the block just read is dropped when
				// the user cancels.
				if (byteLength == -1 || ResFileDownloadView.instance.m_downloadCancelled) {
					fos.close();
					fos = null;
					if (ResFileDownloadView.instance.m_downloadCancelled) {
						error = GluUtil.getString(R.string.IDS_DOWNLOAD_CANCELLED_BY_USER);
					}
					break;
				}


				if (fileType == FILE_TYPE_SPECIAL_RESOURCE) {
					// the stream holds all special files one after another;
					// split it into the individual files.
					int tmpStart = 0, tmp;
					
					try {
						while (byteLength > 0) {
							// tmp is how many bytes the current special file still needs. With
							// sizes {100, 200} and 90 bytes of the first file on disk, a 30-byte
							// read gives tmp 10. Ten bytes finish the first file, the next file is
							// opened, and the other 20 bytes go to it starting at tmpStart 10.
							tmp = GameLet.SPECIAL_RES_FILESIZE_ARRAY[specialFileStats[SPECIAL_STAT_NTH_FILE_START]]
						                                        - specialFileStats[SPECIAL_STAT_SINGLE_FILE_BYTE_START];
							
							if (tmp == byteLength) {
								
								// final write to END of particular file
								fos.write(data, tmpStart, byteLength);
								specialFileStats[SPECIAL_STAT_NTH_FILE_START]++;
								specialFileStats[SPECIAL_STAT_SINGLE_FILE_BYTE_START] = 0;
								specialFileStats[SPECIAL_STAT_BYTE_START] += byteLength;
								byteLength = 0;
							} else if (tmp > byteLength) {
								
								// only write to a particular file
								fos.write(data, tmpStart, byteLength);
								specialFileStats[SPECIAL_STAT_SINGLE_FILE_BYTE_START] += byteLength;
								specialFileStats[SPECIAL_STAT_BYTE_START] += byteLength;
								byteLength = 0;
							} else {
								
								// finish this file; the rest of the buffer belongs to the next one
								fos.write(data, tmpStart, tmp);
								specialFileStats[SPECIAL_STAT_NTH_FILE_START]++;
								specialFileStats[SPECIAL_STAT_SINGLE_FILE_BYTE_START] = 0;
								specialFileStats[SPECIAL_STAT_BYTE_START] += tmp;
								
								// recompute all variables to continue writing
								byteLength -= tmp;
								tmpStart += tmp;
							}
							
							// A new output file is opened only after a boundary was crossed and
							// another file remains. It is truncated rather than appended, since
							// its data starts at its own offset zero. After the last file
							// completes, any further bytes index past the size array and end up in
							// the ArrayIndexOutOfBoundsException handler.
							if (specialFileStats[SPECIAL_STAT_SINGLE_FILE_BYTE_START] == 0
									&& specialFileStats[SPECIAL_STAT_NTH_FILE_START] < GameLet.SPECIAL_RES_FILESIZE_ARRAY.length) {

								fos.close();
								targetFilename = GameLet.SPECIAL_RES_FILENAME_ARRAY[specialFileStats[SPECIAL_STAT_NTH_FILE_START]];
								m_specialCurrentFilename = targetFilename;
								targetFile = getOptionalFile(targetFilename);
								fos = new FileOutputStream(targetFile, false);
							}
						}
					} catch (IOException x) {
						insufficientStorage = true;
						break;
					}
					// Progress for special files is the running total across all special files,
					// not the size of this read alone.
					r.m_bytesDownloaded = specialFileStats[SPECIAL_STAT_BYTE_START];
					continue;
				}
				
				
				try {
					fos.write(data, 0, byteLength);
				} catch (IOException x) {
					insufficientStorage = true;
					break;
				}
				
				// update the status bar immediately
				if (isMainResFile) {
					ResFileDownloadView.instance.m_bytesDownloaded += byteLength;
				}
			}
			
			if (insufficientStorage) {
				error = String.format(GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_INSUFFICIENT_STORAGE), 
						GluUtil.getBytesStringNice(fileType == FILE_TYPE_SPECIAL_RESOURCE ? getSpecialFileSize() : GameLet.RES_FILE_SIZE_TO_USE));
				
				try {
					fos.close();
					fos = null;
					if (targetFile.exists() && isMainResFile) {
						// Progress is re-synced with what actually reached disk, so a later resume
						// starts at the right offset.
						ResFileDownloadView.instance.m_bytesDownloaded = (int) targetFile.length();
					}
				} catch (Exception e) {
					// oh well
				}
			}
			
			
		} catch (ProtocolException pe) {
			// a 416 for an optional file means it is already complete
			if (responseCode != 416 || fileType != FILE_TYPE_OPTIONAL_RESOURCE) {
				Debug.log("Connection failed, error: " + responseCode + "  " + pe, pe);
				error = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_CONNECTION_FAILED);
			}
		} catch (IOException ioe) {
			Debug.log("Filename: " + targetFile.getAbsolutePath(), ioe);
			error = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_CONNECTION_DROPPED);
		} catch (ArrayIndexOutOfBoundsException iobe) {
			// the data on the server is bigger than expected
			Debug.log("Logic error: " + iobe, iobe);
			
			if (fileType == FILE_TYPE_SPECIAL_RESOURCE) {
				throw new RuntimeException("Your special *.gpk resource pack is "
						+ "the wrong URL. (filesize larger than expected) Fix it "
						+ "in the properties file.");
			}
		} catch (Exception e) {
			// An error set before the throw, such as the storage message, is kept. Only a throw
			// with no message yet gets the generic text.
			if (error == null) {
				Debug.log("Unknown download error.", e);
				error = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_UNKNOWN_REASON) + " (" + e.toString() + ")";
			}
		} finally {
			
			
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
				// ignore
			}
			
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
				// ignore
			}
			
			try {
				if (huc != null) {
					huc.disconnect();
				}
			} catch (Exception e) {
				// ignore
			}

			
		}
		
		
		// an empty file is deleted; a non-empty one counts as interrupted
		if (targetFile.exists()) {
			if (targetFile.length() == 0) {
				targetFile.delete();
			} else {
				interrupted = true;
			}
		}
		
		// nothing was downloaded for the main or special file, so the partial file is discarded
		if (r.m_bytesDownloaded == 0 && (fileType == FILE_TYPE_MAIN_RESOURCE || fileType == FILE_TYPE_SPECIAL_RESOURCE)) {
			interrupted = false;
			if (targetFile.exists()) {
				targetFile.delete();
			}
		}
		
		// this is basically an assert
		if (!targetFile.exists() && error == null) {
			error = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_COULD_NOT_SAVE);
		}

		if (error == null) {
			// SUCCESS CONDITION
			
			if (fileType == FILE_TYPE_MAIN_RESOURCE) {
				
				m_mainResFileInterrupted = false;
				saveFile();
				
			} else if (fileType == FILE_TYPE_SPECIAL_RESOURCE) {
				// nothing to record for special files
				
			} else if (fileType == FILE_TYPE_OPTIONAL_RESOURCE) {
				setFileStatus(DOWNLOAD_STATUS_COMPLETE, optionalFilename);
			} else if (fileType == FILE_TYPE_DLC_RESOURCE) {
				throw new RuntimeException("implement me!!!");
			}
		} else {
			
			if (fileType == FILE_TYPE_MAIN_RESOURCE) {
				// The interrupted flag is sticky. A failure that leaves no file on disk does not
				// clear an earlier interruption.
				m_mainResFileInterrupted = m_mainResFileInterrupted || interrupted;
				saveFile();
			} else if (fileType == FILE_TYPE_OPTIONAL_RESOURCE) {
				// A failed optional file with bytes on disk is marked partial so the next attempt
				// resumes it. Otherwise it goes back to missing.
				if (interrupted) {
					
					setFileStatus(DOWNLOAD_STATUS_PARTIAL, optionalFilename);
					
				} else {
					
					setFileStatus(DOWNLOAD_STATUS_MISSING, optionalFilename);
					
				}
				
			}
		}
		
		return error;
		
	}
	
	
	
	
	
	
	
	
	public void promptDeleteMediaDialog() {
		
		handleMediaDialog(false);
		
	}
	
	public void promptEnableMediaDialog() {
		handleMediaDialog(true);
	}
	
	private void handleMediaDialog(boolean enable) {
		
		// Does nothing while another modal dialog is open.
		if (GluUtil.isModalDialogOpen()) {
			return;
		}
		
		
		final int resSize = getOptionalDownloadedFileSize();
		
		
		final String userMsg = enable
				? GluUtil.getString(R.string.IDS_ENABLE_OPTIONAL_MEDIA_PROMPT)
				: (resSize == 0
					? GluUtil.getString(R.string.IDS_DELETE_OPTIONAL_MEDIA_PROMPT_WITH_NOTHING)
					: String.format(GluUtil.getString(R.string.IDS_DELETE_OPTIONAL_MEDIA_PROMPT),
							GluUtil.getKilobyteString(resSize)));
		
		// The callbacks are looked up by name, so renaming deleteMediaDialogCallback or
		// enableMediaDialogCallback breaks the dialog.
		GluUtil.openModalDialog(
				GluUtil.getString(R.string.app_name),
			userMsg,
			GluUtil.getString(R.string.IDS_YES),
			GluUtil.getString(R.string.IDS_NO),
			GluUtil.getMethod("GluDownloadResMgr", enable ? "enableMediaDialogCallback" : "deleteMediaDialogCallback")
		);
	}
	
	public static void deleteMediaDialogCallback(int which) {
		processMediaDialogCallback(which, false);
	}
	
	public static void enableMediaDialogCallback(int which) {
		processMediaDialogCallback(which, true);
	}
	
	private static void processMediaDialogCallback(int which, boolean enable) {
		Debug.log("deleteMediaDialogCallback: " + which);

		// Only BUTTON_POSITIVE acts: delete removes the files, enable keeps them and offers the
		// refused ones again. BUTTON_NEGATIVE and BUTTON_NEUTRAL just close the dialog.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			
			boolean anyDeleteSuccess = false;
			boolean anyDeleteFailure = false;
			final Hashtable<String, String> nativeProperties = GameLet.instance.m_nativeProperties;
			Vector<String> failureFilenames = new Vector<String>();
			int fileIdx = 0;
			while (!enable) {
				final String file = nativeProperties.get("Glu-Optional-Res-File-" + fileIdx);
				if (file == null) {
					break;
				}
				
				File f = instance.getOptionalFile(file);
				if (f != null && f.exists()) {
					try {
						// File.delete reports failure by returning false, so both that and an
						// exception record the filename.
						if (f.delete()) {
							anyDeleteSuccess = true;
						} else {
							failureFilenames.add(file);
							anyDeleteFailure = true;
						}
					} catch (Exception e) {
						Debug.log("Error deleting optional res file: " + file, e);
						failureFilenames.add(file);
						anyDeleteFailure = true;
					}
					
				}
				
				++fileIdx;
			}
			
			
			
			// Now reset the statuses of the files that are no longer on disk, and the cached size.
			instance.allowRemainingFiles();
			instance.resetOptionalFileStatistics();
			
			
			
			// The message tells apart mixed, all-success, all-failure and nothing-found outcomes,
			// and lists the filenames that could not be deleted.
			final String resultMsg = enable
					? GluUtil.getString(R.string.IDS_ENABLE_OPTIONAL_MEDIA_CONFIRM)
					: (
							(anyDeleteSuccess && anyDeleteFailure
								? String.format(GluUtil.getString(R.string.IDS_DELETE_OPTIONAL_MEDIA_PARTIAL_FAILURE),
										GluUtil.stringVectorToPrintableList(failureFilenames))

							: (anyDeleteSuccess
									? GluUtil.getString(R.string.IDS_DELETE_OPTIONAL_MEDIA_CONFIRM)
									: (anyDeleteFailure
											? String.format(GluUtil.getString(R.string.IDS_DELETE_OPTIONAL_MEDIA_UTTER_FAILURE),
													GluUtil.stringVectorToPrintableList(failureFilenames))
											: GluUtil.getString(R.string.IDS_DELETE_OPTIONAL_MEDIA_NOTHING_TO_DO)))));
			
			
			GameLet.instance.handlerCloseModalDialog();
			
			GluUtil.openAlertFromDialogCallback(resultMsg);
		} 
		
		else if (which == DialogInterface.BUTTON_NEGATIVE)
		{
			GameLet.instance.handlerCloseModalDialog();
		} else if (which == DialogInterface.BUTTON_NEUTRAL) {
			GameLet.instance.handlerCloseModalDialog();
		}
		
		else
		{
			Debug.log("Magical button pressed! wtf");
		}
	}
	
	
}
