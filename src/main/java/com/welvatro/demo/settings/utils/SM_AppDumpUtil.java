/*
 * Builds one zip archive of diagnostic material on a background AsyncTask, holding the app data
 * directory, some folders and a file under external storage, JSON snapshots from SettingsMetrics
 * and SettingsConfig, and a logcat dump. createZipDumpAsync stores the application context in a
 * static field and passes the data directory and output path to the task. The task writes every
 * source through one ZipOutputStream in a fixed order, then reports the result to the callback on
 * the main thread. Folder walks ask a FileTypeFilterArray whether to skip each file or directory.
 * Each helper logs and swallows its own IOException, so one unreadable source does not stop the
 * others.
 */
package com.welvatro.demo.settings.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.welvatro.util.IOUtils;
import com.welvatro.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Utility to capture dump diagnostic files.
 *
 */

public class SM_AppDumpUtil {
    /**
     * The application context, set on every createZipDumpAsync call and read later on the
     * background thread by zipMetrics and zipConfig; it holds no activity.
     */
    private static Context sContext;

    /**
     * Receives the task's result on the main thread: true when the zip stream was closed without
     * an exception escaping, false otherwise.
     */
    public interface ZipCompletionCallback {
        void onPostExecute(Boolean res);
    }

    /**
     * One exclusion rule: when type_allowed is false, any file whose canonical path fully matches
     * the regex canonical_path_match is left out of the dump.
     */
    public static class FileTypeFilter {
        /**
         * Label only: getNames returns it, but it plays no part in matching.
         */
        public String name;
        public String canonical_path_match;
        public boolean type_allowed;

        public FileTypeFilter(String name, String canonical_path_match, boolean type_allowed) {
            this.name = name;
            this.canonical_path_match = canonical_path_match;
            this.type_allowed = type_allowed;
        }
    }

    /**
     * getNames and getIsAllowedArray return arrays indexed the same way as get(idx), one slot per
     * rule in the order given to the constructor.
     */
    public static class FileTypeFilterArray {
        FileTypeFilter[] fileTypeFilters;

        public FileTypeFilterArray(FileTypeFilter[] fileTypeFilters){
            this.fileTypeFilters = fileTypeFilters;
        }

        public String[] getNames() {
            String[] names = new String[fileTypeFilters.length];
            int i = 0;
            for (FileTypeFilter filter : fileTypeFilters) {
                names[i] = filter.name;
                i++;
            }
            return names;
        }

        public boolean[] getIsAllowedArray() {
            boolean[] allowed_array = new boolean[fileTypeFilters.length];
            int i = 0;
            for (FileTypeFilter filter : fileTypeFilters) {
                allowed_array[i] = filter.type_allowed;
                i++;
            }
            return allowed_array;
        }

        public FileTypeFilter get(int idx) {
            // Returns null for a negative or too-large index, or when no array was supplied.
            if (fileTypeFilters != null && (idx>=0) && (idx<fileTypeFilters.length))
                return fileTypeFilters[idx];
            return null;
        }

        /**
         * A path is excluded as soon as one disallowed rule matches it; rules with type_allowed
         * true are skipped, so they never add anything back. If the canonical path cannot be
         * resolved, the file is kept.
         */
        public boolean isTypeAllowed(File f) {
            try {
                String canonical_path = f.getCanonicalPath();
                for (FileTypeFilter filter : fileTypeFilters) {
                    try {
                        // String.matches needs the whole path to match, so ".*\\.tmp" excludes
                        // "/x/a.tmp" but "\\.tmp" alone excludes nothing; an invalid regex is
                        // logged and only that rule is skipped.
                        if (!filter.type_allowed && canonical_path.matches(filter.canonical_path_match))
                            return false;
                    } catch (Exception e) {
                        Log.e("", "Exception matching '" + filter.canonical_path_match +
                                "' in '" + canonical_path + "' " + e.getMessage());
                    }
                }
            } catch (IOException e) {
                Log.e("", "Exception in  isTypeAllowed " + e.getMessage());
            }
            return true;
        }
    }

    public static void createZipDumpAsync(final FileTypeFilterArray filetype_filters, String dump_path,
                                          Context context, ZipCompletionCallback completion_callback) {
        sContext = context.getApplicationContext();
        // Read on the calling thread and passed as the first execute argument; doInBackground
        // reads it back by position.
        String dataDir = context.getApplicationInfo().dataDir;
        AsyncTask<String, Void, Boolean> asyncTask = new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String ... params) {
                Boolean retval = false;
                ZipOutputStream zos = null;
                try {
                    // Indexes follow asyncTask.execute(dataDir, dump_path): index 0 is the data
                    // directory and index 1 the output file.
                    String zipPath = params[1];
                    String dataDir = params[0];

                    Log.d("", "Creating dump file " + zipPath);
                    // If any later step throws, the stream is closed below and the partial zip is
                    // left on disk.
                    zos = new ZipOutputStream(new FileOutputStream(zipPath));

                    // Zip up the app data folder and the external storage folders
                    zipFolders(zos, dataDir, filetype_filters);
                    // An external folder that does not exist adds nothing; a missing single file
                    // is logged by zipFile and the dump carries on.
                    zipFolders(zos, new File(Environment.getExternalStorageDirectory(), "cm").getPath(), filetype_filters);
                    zipFile(zos, new File(Environment.getExternalStorageDirectory(), "cm_device_id").getPath());
                    zipFolders(zos, new File(Environment.getExternalStorageDirectory(), ".com.welvatro.cache").getPath(), filetype_filters);
                    // The order of these calls is the order of entries in the archive.
                    zipMetrics(zos);
                    zipConfig(zos);
                    zipLogcat(zos);

                    // Closing writes the zip's central directory, so retval is set only after it
                    // succeeds.
                    zos.close();

                    // True even when some sources were skipped, because the helpers swallow their
                    // IOExceptions.
                    retval = true;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    Log.e("", "IOException creating zip file" + ioe);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("", "Exception creating zip file" + e);
                } finally {
                    // Runs on both paths, so the file handle is released when an exception skips
                    // zos.close(); ZipOutputStream ignores a second close.
                    IOUtils.closeSilently(zos);
                }

                return retval;
            }

            @Override
            protected void onPostExecute(Boolean res) {
                // The callback is optional; with null the result is simply dropped.
                if (completion_callback != null)
                    completion_callback.onPostExecute(res);
            }
        };

        asyncTask.execute(dataDir, dump_path);
    }

    /**
     * Walks depth-first and adds one entry per regular file, named by its canonical path.
     * Directories get no entry of their own, so empty ones leave no trace, and a directory matched
     * by a disallowed rule is skipped together with its whole subtree.
     */
    private static void zipFolders(ZipOutputStream zos, String folderPath, FileTypeFilterArray filetype_filters) {
        try {

            File f = new File(folderPath);
            if (f.exists()){
                // Filter out any files that match the file type patterns we've set to not include
                File[] files = f.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File f) {
                        // A file that vanished after listing is accepted here; opening it later
                        // fails and is logged at the inner catch.
                        if (f.exists()) {
                            boolean is_allowed = filetype_filters.isTypeAllowed(f);
                            if (!is_allowed) {
                                try {
                                    Log.d("", "Excluding " + f.length() + " byte file from zip: " + f.getCanonicalPath());
                                } catch (IOException ioe) {
                                    // ignore
                                }
                            }
                            return is_allowed;
                        }
                        return true;
                    }
                });

                // listFiles returns null when the path is not a directory or cannot be read, and
                // then the loop adds nothing.
                for (int i = 0; ((files != null) && (i < files.length)); i++) {
                    if (files[i].isDirectory()) {
                        // getCanonicalPath here sits outside the inner try, so an IOException from
                        // it ends the loop for the rest of this folder via the outer catch.
                        Log.d("", "Adding folder to zip: " + files[i].getCanonicalPath());
                        zipFolders(zos,files[i].getCanonicalPath(), filetype_filters);
                        continue;
                    } else {
                        Log.d("", "Adding file to zip: " + files[i].getCanonicalPath());
                    }

                    try {
                        FileInputStream fis = new FileInputStream(files[i]);
                        zipStream(zos, fis, files[i].getCanonicalPath());
                        fis.close();
                    } catch (IOException ioe) {
                        Log.e("", "Error adding file to zip: " + ioe.getMessage() + " " + files[i].getCanonicalPath());
                    }
                }
            }
        } catch (IOException ioe) {
            // Reached also when getCanonicalPath fails inside the inner catch; siblings not yet
            // visited in this folder are lost, but the caller continues.
            Log.e("", "Error adding folder to zip: " + ioe.getMessage() + " " + folderPath);
        }
    }

    /**
     * The entry name is the file's canonical path, the same naming zipFolders uses.
     */
    private static void zipFile(ZipOutputStream zos, String filePath) {
        try {
            Log.d("", "Adding file to zip: " + filePath);
            File f = new File(filePath);
            FileInputStream fis = new FileInputStream(f);
            zipStream(zos, fis, f.getCanonicalPath());
            fis.close();
        } catch (IOException ioe) {
            Log.e("", "Error in zipFile" + ioe);
        }
    }

    /**
     * The whole JSON text is built in memory before copying; getBytes uses the platform default
     * charset.
     */
    private static void zipMetrics(ZipOutputStream zos) {
        try {
            Log.d("", "Adding metrics.json to zip: ");
            InputStream stream = new ByteArrayInputStream(SettingsMetrics.toJsonString(sContext).getBytes());
            zipStream(zos, stream, "metrics.json");
            stream.close();
        } catch (IOException ioe) {
            Log.d("", "Error in zipMetrics" + ioe);
        }
    }

    private static void zipConfig(ZipOutputStream zos) {
        try {
            Log.d("", "Adding configInfo.json to zip: ");
            // Written at the archive root under a fixed name, beside the path-named file entries.
            InputStream stream = new ByteArrayInputStream(SettingsConfig.toJsonString(sContext).getBytes());
            zipStream(zos, stream, "configInfo.json");
            stream.close();
        } catch (IOException ioe) {
            Log.d("", "Error in zipConfig" + ioe);
        }
    }

    private static void zipLogcat(ZipOutputStream zos) {
        try {
            // "-d" prints the current log buffer and exits, so the stream reaches its end; "-v
            // threadtime" adds date, time, and process and thread ids to each line.
            Process process = Runtime.getRuntime().exec("logcat -d -v threadtime");
            InputStream in = process.getInputStream();
            zipStream(zos, in, "logcat.log");
            // Called after zipStream has read standard output to its end; zipStream swallows its
            // own IOException, so this line is reached even after a failed copy.
            process.destroy();
        } catch (IOException ioe) {
            Log.e("", "Error in zipLogcat" + ioe);
        }
    }

    /**
     * Copies in 1 MiB chunks until read returns -1; with a non-empty buffer, read returns at least
     * one byte before the end, so the <= 0 test stops only at end of stream.
     */
    private static void zipStream(ZipOutputStream zos, InputStream fis, String destinationFileName) {
        try {
            ZipEntry zipEntry = new ZipEntry(destinationFileName);
            // A repeated entry name makes putNextEntry throw a ZipException, which is logged here
            // and the data is skipped; an entry left open by an earlier failure is closed by the
            // next putNextEntry.
            zos.putNextEntry(zipEntry);
            byte[] buffer = new byte[1024*1024];
            int bytesRead;

            while (true) {
                if ((bytesRead = fis.read(buffer)) <= 0)
                    break;
                zos.write(buffer, 0, bytesRead);
            }

            zos.closeEntry();
        } catch (IOException ioe) {
            Log.e("", "Error in zipStream" + destinationFileName + " " + ioe);
        }
    }
}
