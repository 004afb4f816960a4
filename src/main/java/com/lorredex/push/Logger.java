/*
 * Static logger that gates each message by the configured level, sends it to the Android log and
 * appends a copy to a per-package, per-process file on external storage. The file name is built
 * once from the package name and process id. The storage state is read once when the class loads,
 * so writeToFile does not see a later mount change.
 */
package com.lorredex.push;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
    /**
     * Each method logs only when this level's Android priority is at or below the message's, e.g.
     * INFO suppresses debug and verbose but allows info, warn and error.
     */
    public static LogLevel logLevel = LogLevel.INFO;
    public final static String logTag = Logger.class.getName();
    /**
     * The process id is part of the file name, so each process of the app writes to its own log
     * file.
     */
    private final static String processIdString = String.valueOf(android.os.Process.myPid());
    private static String logFilePrefix = AdpPushClient.packageName + "_" + processIdString;
    private static String storageState = Environment.getExternalStorageState();

    public static void setLogLevel(LogLevel level) {
        Logger.logLevel = level;
    }

    public static boolean isLoggable() {
        return true;
    }

    public static void debug(String tag, String message) {
        if (logLevel.androidLogLevel <= Log.DEBUG) {
            Log.d(tag, "(CHABOK): " + message);
            writeToFile(tag, "(CHABOK): " + message);
        }
    }

    public static void info(String tag, String message) {
        if (logLevel.androidLogLevel <= Log.INFO) {
            Log.i(tag, message);
            writeToFile(tag, "(CHABOK): " + message);
        }
    }

    public static void verbose(String tag, String message) {
        if (logLevel.androidLogLevel <= Log.VERBOSE) {
            Log.v(tag, message);
            writeToFile(tag, "(CHABOK): " + message);
        }
    }

    public static void warn(String tag, String message) {
        if (logLevel.androidLogLevel <= Log.WARN) {
            Log.w(tag, "(CHABOK): " + message);
            writeToFile(tag, message);
        }
    }

    public static void error(String tag, String message) {
        if (logLevel.androidLogLevel <= Log.ERROR) {
            Log.e(tag, "(CHABOK): " + message);
            writeToFile(tag, "ERROR " + message);
        }
    }

    public static void errorWithCause(String tag, String message, Throwable cause) {
        if (logLevel.androidLogLevel <= Log.ERROR) {
            Log.e(tag, "(CHABOK): " + message, cause);
            writeToFile(tag, "ERROR " + message);
        }
    }

    /**
     * Writes only when storage was mounted read-write at load time; the directory and file are
     * created on demand, and every I/O failure is ignored so logging never throws.
     */
    private static void writeToFile(String tag, String logMessage) {
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;

        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
            mExternalStorageAvailable = true;
        }

        //Check if external storage is available
        final File dir = new File(Environment.getExternalStorageDirectory()+"/.adp");
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (!dir.exists()) {
                dir.mkdirs();
            }

            //Create log file
            final File logFile = new File(Environment.getExternalStorageDirectory()+"/.adp/"+logFilePrefix+".log");
            if (!logFile.exists()) {
                try {
                    logFile.createNewFile();
                } catch (final IOException e) {
                    //Failed to create new file
                }
            }



            //BufferedWriter for performance, true to set append to file flag
            try (final BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
                final DateFormat sdf = SimpleDateFormat.getDateTimeInstance();

                // Each entry is a date-time stamp, the tag in brackets and the message, followed
                // by an extra blank line from newLine.
                buf.write(sdf.format(new Date()) + " [" + tag + "]: " + logMessage + "\r\n");
                buf.newLine();
                buf.flush();
            } catch (final Exception ex) {

            }
        }
    }
}
