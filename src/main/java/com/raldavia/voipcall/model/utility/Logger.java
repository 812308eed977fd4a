/*
 * Writes log messages to logcat and, while file logging is enabled, appends them as timestamped
 * lines to a file on external storage. All state is static: an enabled flag, the current file name
 * and the last resolved folder. Each file write resolves the folder again, preferring the public
 * Documents directory and otherwise the storage root, and uses a Logs subfolder inside it. A file
 * name built from the current time is created on demand. initialize and setIsLoggingEnabled switch
 * file output, and getLogsLocation reports the folder last used.
 */
package com.raldavia.voipcall.model.utility;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logger class for logging into the file.
 *
 */
public class Logger {

	private static final String TAG = Logger.class.getSimpleName();
	private static final String PATH_SEPARATOR = "/";
	private static final String LOG_FILE_NAME_EXTENSION = ".log";
	private static final String LOG_FALL_BACK_NAME = "FieldLinkLog";
	private static final String LOG_FOLDER_NAME = "Logs";
	/**
	 * Starts true, so file output is on even before initialize is called, and the file name is
	 * then made on the first write.
	 */
	private static boolean sIsLoggingEnabled = true;
	private static String sFileName = null;
	private static File sLogsFolderPath = null;
	private static final DateFormat sLogTimeStampFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	private static final DateFormat sFileNameTimeFormat = new SimpleDateFormat(
			"yyyyMMdd_HHmmss");

	/**
	 * New line character.
	 */
	private static final String NEW_LINE_CHAR = "\n";

	/**
	 * The logcat line is written whatever the flag says; its tag is the caller's simple name, or
	 * this class's name when clazz is null.
	 */
	public static void log(String message, Class clazz) {
		Log.d(clazz == null ? TAG : clazz.getSimpleName(), message);

		if (Logger.isLoggingEnabled()) {

			String loggerString = Logger.getLoggerString(message, clazz);
			Logger.writeLogIntoTheFile(loggerString);
		}
	}

	/**
	 * Initialize/enable logging.
	 * 
	 * @param isLoggingEnabled
	 *            Enable/disable logging.
	 */
	public static void initialize(boolean isLoggingEnabled) {

		// Enabling starts a fresh file named from the current time; disabling clears the name
		// first, so setIsLoggingEnabled then writes no closing line.
		if (isLoggingEnabled) {
			sFileName = Logger.getNewFileName();
		} else {
			sFileName = null;
		}

		Logger.setIsLoggingEnabled(isLoggingEnabled);
	}

	public static void setIsLoggingEnabled(boolean isLoggingEnabled) {
		sIsLoggingEnabled = isLoggingEnabled;

		if (sIsLoggingEnabled) {
			Logger.log("Logging enabled", Logger.class);
		} else {
			Log.d(TAG, "Logging disabled");

			// Check is logging enabled.
			if (sFileName != null) {
				// Written directly because the flag is already false, and log would skip the file.
				Logger.writeLogIntoTheFile(Logger.getLoggerString(
						"Logging disabled", Logger.class));
			}
		}
	}

	/**
	 * Returns a display path: "Documents/Logs" when the folder last used lies there, otherwise
	 * "Logs". Before any write the folder is unknown, and "Logs" is returned.
	 */
	public static String getLogsLocation() {
		String logsLocation = Logger.LOG_FOLDER_NAME;

		if (sLogsFolderPath != null) {

			String path = sLogsFolderPath.getAbsolutePath();

			if (path.contains(Environment.DIRECTORY_DOCUMENTS
					+ Logger.PATH_SEPARATOR + Logger.LOG_FOLDER_NAME)) {
				logsLocation = Environment.DIRECTORY_DOCUMENTS
						+ Logger.PATH_SEPARATOR + Logger.LOG_FOLDER_NAME;
			}

		}

		return logsLocation;
	}

	private static boolean isLoggingEnabled() {
		return sIsLoggingEnabled;
	}

	private static String getLoggerString(String message, Class clazz) {

		String currentDateAndTime = Logger.getCurrentDataAndTime();

		String className = Logger.getClassName(clazz);

		// Produces lines such as "[yyyy-MM-dd HH:mm:ss] Logger >> Logging enabled", with an empty
		// class name when clazz is null.
		String loggerString = "[" + currentDateAndTime + "] " + className
				+ " >> " + message;

		return loggerString;
	}

	private static String getClassName(Class clazz) {

		String result = "";

		if (clazz != null) {
			try {
				result = clazz.getSimpleName();
			} catch (Exception e) {
				// Do nothing
			}
		}

		return result;
	}

	private static void writeLogIntoTheFile(String message) {

		try {

			StringBuffer logMessage = new StringBuffer();
			logMessage.append(message);
			logMessage.append(Logger.NEW_LINE_CHAR);

			// The boolean result is not used; any failure reaches logcat only.
			Logger.saveDataToFileInAppendMode(logMessage.toString().getBytes());

		} catch (Exception e) {
			Log.w(TAG, "writeLogIntoTheFile() Failure writing to file. "
					+ e.getLocalizedMessage());
		}
	}

	private static boolean saveDataToFileInAppendMode(byte[] data) {
		boolean result = false;

		// Resolved on every write, which also updates the folder that getLogsLocation reports.
		sLogsFolderPath = Logger.getLogsFolder();

		if (sLogsFolderPath == null) {
			Log.w(TAG,
					"saveDataToFileInAppendMode() Logs folder path is null!");
		} else {

			if (sFileName == null) {
				sFileName = Logger.getNewFileName();
			}

			// Open log file.
			File file = new File(sLogsFolderPath.getAbsolutePath()
					+ Logger.PATH_SEPARATOR + sFileName);

			// If the named file is missing, for example after being deleted while the app runs, a
			// new name from the current time is chosen instead of recreating the old file.
			if (!file.exists()) {

				// Get new file name.
				sFileName = Logger.getNewFileName();

				// Create new file.
				file = new File(sLogsFolderPath.getAbsolutePath()
						+ Logger.PATH_SEPARATOR + sFileName);

				try {
					file.createNewFile();

				} catch (IOException e) {
					Log.w(TAG,
							"saveDataToFileInAppendMode() Failure creating file '"
									+ file.getAbsolutePath() + "'.");

					return result;
				}

			}

			if (!file.exists()) {
				Log.w(TAG, "saveDataToFileInAppendMode() File '"
						+ file.getAbsolutePath() + "' does not exist.");

			} else if (!file.canWrite()) {
				Log.w(TAG, "saveDataToFileInAppendMode() File '"
						+ file.getAbsolutePath() + "' is not writable.");
			} else {
				FileOutputStream outputStream = null;
				try {

					// The true argument opens the file in append mode, so existing lines are kept.
					outputStream = new FileOutputStream(file, true);
					outputStream.write(data);

				} catch (IOException e) {
					Log.w(TAG, "saveDataToFileInAppendMode() Failure writing file '"
							+ file.getAbsolutePath() + "'.");
					return result;
				} finally {

					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (IOException e) {
							// do nothing
						}
					}
				}

				result = true;
			}
		}

		return result;
	}

	private static File getLogsFolder() {

		File file = null;

		if (Logger.isExternalStorageMounted()) {

			// The Documents directory is tried only above API 18 and only when storage is mounted.
			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
				file = Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_DOCUMENTS);
			}

		}

		// Falls back to the storage root when Documents was not chosen, is not a directory or is
		// not writable.
		if (file == null || !file.isDirectory() || !file.canWrite()) {
			file = Environment.getExternalStorageDirectory();
		}

		if (!file.isDirectory()) {
			file.mkdir();
		}

		File result = file;

		if (!file.isDirectory()) {
			Log.w(TAG, "getLogsFolder() Failure opening/creating '"
					+ file.getAbsolutePath() + "'.");

			result = null;

		} else {
			// Logs sub-folder of the storage root.
			file = new File(file.getAbsolutePath() + Logger.PATH_SEPARATOR
					+ Logger.LOG_FOLDER_NAME);

			if (!file.isDirectory()) {
				file.mkdirs();
			}

			// If the Logs subfolder cannot be created, result stays the parent directory, and
			// lines are written there instead.
			if (file.isDirectory()) {
				result = file;
			}

		}

		return result;
	}

	/**
	 * Check if external storage is mounted or not.
	 * 
	 * @return true if external storage is mounted otherwise returns false.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private static String getCurrentDataAndTime() {
		String result = "";

		try {
			Date currentDateAndTime = new Date();
			result = Logger.sLogTimeStampFormat.format(currentDateAndTime);

		} catch (Exception e) {
			// do nothing
		}

		return result;
	}

	/**
	 * Gives names of the form yyyyMMdd_HHmmss.log, so two names made within the same second are
	 * equal. The fixed fallback name is used only if formatting throws or returns null.
	 */
	private static String getNewFileName() {
		String fileName = Logger.LOG_FALL_BACK_NAME + Logger.LOG_FILE_NAME_EXTENSION;

		try {
			Date currentDateAndTime = new Date();
			String name = Logger.sFileNameTimeFormat
					.format(currentDateAndTime);

			if (name != null) {
				fileName = name + Logger.LOG_FILE_NAME_EXTENSION;
			}

		} catch (Exception e) {
			// do nothing
		}

		return fileName;
	}

}
