/*
 * Copies bundled app assets and zip contents into app storage. expandAssets lists the asset root
 * and picks a handler by extension: zip-like assets go through expandZip into private files,
 * optionally renamed by AssetHelper.mungedName, json and jar are copied as they are, and db files
 * go to the database path. expandLibs and the File-based expandZip write entries under a directory
 * and use isWithin to keep each canonical path inside it. All copying ends in
 * copyFile(InputStream, OutputStream), which closes only the output so a zip stream can move on to
 * its next entry.
 */
package com.welvatro.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExpander {
	public static final String LOG_ID = "ZipExpander";
	
	/**
	 * Assets with other extensions are skipped. For a ".pkg" asset the prefix is the name with
	 * ".pkg" removed, so "data.pkg" unpacks with prefix "data"; ".zip" entries keep their own
	 * names.
	 */
	public static void expandAssets(Context context) throws Exception {
		AssetManager assetMgr = context.getAssets();

		String[] files = assetMgr.list("");

		for (int i = 0; i < files.length; i++) {
			String filename = files[i];
			
			Log.i(LOG_ID, "file: " + filename);

			if (filename.endsWith(".zip")) {
				expandZip(assetMgr, context, filename, null);
			} else if (filename.endsWith(".pkg")) {
				expandZip(assetMgr, context, filename, filename.replace(".pkg", ""));
			} else if (filename.endsWith(".json") || filename.endsWith(".jar")) {
				copyFile(assetMgr, context, filename);
			} else if (filename.endsWith(".db")) {
				try (InputStream input = assetMgr.open(filename)) {
					copyDbFile(context, input, filename);
				}
			}
		}
	}

	/**
	 * Reads the jar from the app's private files, not from assets, and extracts only entries whose
	 * names start with "lib" and end with ".so". A missing jar or a bad entry is logged and never
	 * thrown to the caller.
	 */
	public static void expandLibs(Context context, String jar, String libDir) {
		String internalDataPath = context.getFilesDir().getAbsolutePath();
		try {
			int numExtractedLibs = 0;
			ZipInputStream zipLibs = new ZipInputStream(new BufferedInputStream(context.openFileInput(jar)));
			try {
				ZipEntry entry;
				try {
					while ((entry = zipLibs.getNextEntry()) != null) {
						String fileName = entry.getName();
						try {
							if (fileName.startsWith("lib") && fileName.endsWith(".so")) {
								// Removing "/armeabi-v7a" flattens the path, so
								// "lib/armeabi-v7a/libfoo.so" becomes "lib/libfoo.so". libDir is
								// joined to it with no separator, so it needs its own trailing
								// separator to act as a folder.
								fileName = fileName.replace("/armeabi-v7a", "");
								File simLib = new File(internalDataPath + File.separator + libDir + fileName);
								// Canonical paths resolve ".." segments, so an entry such as
								// "lib/../../x.so" lands outside libDir and is rejected here.
								if (!isWithin(new File(internalDataPath + File.separator + libDir), simLib)) {
									throw new IOException("Entry is outside of the target dir: " + fileName);
								}
								simLib.getParentFile().mkdirs();
								Log.i(LOG_ID, "expandLibs(): " + simLib.getAbsolutePath() + " <- " + fileName);
								copyFile(zipLibs, new BufferedOutputStream(new FileOutputStream(simLib)));
								numExtractedLibs++;
							}
						} catch (Exception e) {
							Log.e(LOG_ID, "Failed to extract " + fileName + " from lib.jar: ", e);
						}
					}
				} catch (IOException ioe) {
					Log.e(LOG_ID, "Failed to expand libs from lib.jar: ", ioe);
				}
			} finally {
				IOUtils.closeSilently(zipLibs);
			}
			if (numExtractedLibs > 0) {
				Log.i(LOG_ID, "Successfully extracted " + numExtractedLibs + " external libraries.");
			} else {
				Log.i(LOG_ID, "No external libraries to extract or all resulted in errors.");
			}
		} catch (FileNotFoundException fnfe) {
			Log.e(LOG_ID, "Can't find lib.jar to extract libs from: ", fnfe);
		}
	}

	public static void expandPackages(Context context) throws Exception {
		AssetManager assetMgr = context.getAssets();

		String[] files = assetMgr.list("");

		for (int i = 0; i < files.length; i++) {
			String filename = files[i];

			Log.i(LOG_ID, "file: " + filename);

			if (filename.endsWith(".cpkg")) {
				expandZip(assetMgr, context, filename, filename.replace(".cpkg", ""));
			}
		}
	}
	
	/**
	 * Counts the same ".cpkg" assets that expandPackages unpacks. If the asset listing fails, it
	 * logs the error and returns 0.
	 */
	public static int countPackages(Context context) {
		int packageCount = 0;
		try {
			String[] files = context.getAssets().list("");
			for (int i = 0; i < files.length; i++) {
				String filename = files[i];
				Log.i(LOG_ID, "file: " + filename);
				if (filename.endsWith(".cpkg")) {
					packageCount++;
				}
			}
		} catch (Exception e1) {
			Log.e(LOG_ID, "Caught exception: ", e1);
		}
		return packageCount;
	}

	/**
	 * Returns without doing anything when assetMgr is null.
	 */
	public static void expandZip(AssetManager assetMgr, Context context, String filename, String mungingPrefix)
			throws Exception {
		InputStream input = null;
		if (assetMgr != null)
			input = assetMgr.open(filename);
		if (input == null)
			return;

		expandZip(context, input, mungingPrefix);
	}

	/**
	 * Closing the ZipInputStream in the finally block also closes the stream that was passed in.
	 */
	public static void expandZip(Context context, InputStream stream, String mungingPrefix) throws Exception {
		ZipInputStream zipstream = new ZipInputStream(new BufferedInputStream(stream));

		try {
			ZipEntry entry;
			while ((entry = zipstream.getNextEntry()) != null) {

				String destFile = entry.getName();
				if (mungingPrefix != null)
					destFile = AssetHelper.mungedName(mungingPrefix, destFile);

				copyFile(context, zipstream, destFile);
			}
		} finally {
			zipstream.close();
		}
	}
	
	/**
	 * Every entry name is resolved under root and checked with isWithin. The entry and each of its
	 * ancestors, up to the filesystem root, are then made world-readable, and each ancestor is
	 * also made world-executable so the path can be traversed.
	 */
	public static void expandZip(InputStream stream, File root) throws Exception {
		ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(stream));
		try {
			ZipEntry entry;
			while ((entry = zipIn.getNextEntry()) != null) {
				String destFile = entry.getName();
				File out = new File(root.getAbsolutePath() + "/" + destFile);
				if (!isWithin(root, out)) {
					throw new IOException("Entry is outside of the target dir: " + destFile);
				}
				if (entry.isDirectory()) {
					out.mkdirs();
				} else {
					out.getParentFile().mkdirs();
					Log.i(LOG_ID, "expandZip(): " + out.getAbsolutePath() + " <- " + destFile);
					copyFile(zipIn, new BufferedOutputStream(new FileOutputStream(out)));
				}
				out.setReadable(true, false);
				File parent = out;
				while ((parent = parent.getParentFile()) != null) {
					parent.setReadable(true, false);
					parent.setExecutable(true, false);
				}
			}
		} finally {
			zipIn.close();
		}
	}

	private static boolean isWithin(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The separator is added so that base "/a/app" does not accept "/a/app2/x", which shares
		// the same characters but is a sibling folder.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	public static void copyFile(AssetManager assetMgr, Context context, String filename) throws Exception {
		try (InputStream input = assetMgr.open(filename)) {
			copyFile(context, input, filename);
		}
	}

	public static void copyFile(Context context, InputStream inputStream, String filename) throws Exception {
		// Private mode truncates any existing file. The name must not contain path separators.
		copyFile(inputStream, context.openFileOutput(filename, Context.MODE_PRIVATE));
	}

	/**
	 * If mkdirs fails, the error is only logged, and the FileOutputStream that follows then
	 * throws.
	 */
	public static void copyDbFile(Context context, InputStream inputStream, String filename) throws Exception {
		File f = context.getDatabasePath(filename);
		try {
			f.getParentFile().mkdirs();
		} catch (Exception e) {
			Log.e(LOG_ID, "Caught exception: ", e);
		}
		copyFile(inputStream, new FileOutputStream(f));
	}

	public static void copyFile(InputStream input, OutputStream output) throws Exception {
		final int BUFSIZE = 8192; // buffer size
		byte[] buff = new byte[BUFSIZE];
		int count;

		try {
			// read returns -1 only at end of stream, and for a zip stream that is the end of the
			// current entry. A read of 0 bytes writes nothing and the loop goes on.
			while ((count = input.read(buff, 0, BUFSIZE)) > -1) {
				output.write(buff, 0, count);
			}
		} finally {
			// Only the output is closed, also when a read or write throws; the input stays open so
			// callers can move on to the next zip entry. Close failures are swallowed.
			try {
				output.close();
			} catch (Exception e) {
				// errors on close are ignored
			}
		}
	}
}
