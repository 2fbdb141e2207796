/*
 * Static helpers for the crash reporter: a network check through ConnectivityManager, a stream
 * copy between two paths, and deletion by path. Failures are reported as a false result with a log
 * entry instead of an exception.
 */
package de.ralnonor.supportlibrary.crashreport;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.ralnonor.supportlibrary.log.NLog;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    public static boolean isConnected(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null)
            return false;
        return netInfo.isConnected();
    }

    /**
     * Returns false on open or read/write errors. The streams are closed either way.
     */
    public static boolean copyFileFromTo(String pathFrom, String pathTo) {
        NLog.D(TAG, "Copy " + pathFrom + " to " + pathTo + " ...");

        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(new File(pathFrom));

            File destFile = new File(pathTo);
            // The return value is ignored; FileOutputStream truncates an existing file anyway.
            destFile.createNewFile();

            out = new FileOutputStream(destFile);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read returns -1, so a 2500-byte file is written as
            // 1024, 1024 and 452 bytes.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (FileNotFoundException e) {
            NLog.E(TAG, "FileNotFoundException", e);
            return false;
        } catch (IOException e) {
            NLog.E(TAG, "IOException", e);
            return false;
        } finally {
            // After an error, closes what was opened; closing again after success does nothing.
            close(in);
            close(out);
        }

        NLog.D(TAG, "File " + pathFrom + " copied to " + pathTo);

        return true;
    }

    /**
     * Accepts null and logs close errors instead of throwing, so it can run in a finally block.
     */
    private static void close(Closeable stream) {
        try {
            if (stream != null)
                stream.close();
        } catch (IOException e) {
            NLog.E(TAG, "IOException", e);
        }
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        // Returns false when the file is missing or could not be removed; callers here ignore the
        // result.
        return file.delete();
    }
}
