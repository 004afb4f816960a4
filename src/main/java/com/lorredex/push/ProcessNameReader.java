/*
 * Reads the current process's name from its /proc cmdline entry and keeps it in static fields, so
 * once a name has been read, later calls return it without touching the file.
 */
package com.lorredex.push;

import android.os.StrictMode;
import android.support.annotation.Nullable;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public final class ProcessNameReader {

    private static String processName = null;
    private static int processId = 0;

    @Nullable
    public static String getProcessName() {
        if (processName == null) {
            if (processId == 0) {
                processId = android.os.Process.myPid();
            }
            processName = readProcessName(processId);
        }
        return processName;
    }

    @Nullable
    private static String readProcessName(int aPid) {
        if (aPid <= 0) {
            return null;
        }

        BufferedReader reader = null;
        String name = null;

        try {
            reader = openProcFile("/proc/" + aPid + "/cmdline");
            // String.trim also strips NUL characters, so trailing NUL separators in the cmdline
            // entry are removed along with whitespace.
            name = reader.readLine().trim();
        } catch (IOException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // DISREGARD
                }
            }
        }

        return name;
    }

    private static BufferedReader openProcFile(String aFilePath) throws IOException {
        // Disk reads are briefly allowed so StrictMode does not flag opening the file on the
        // calling thread; the previous policy is restored in finally.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
        try {
            return new BufferedReader(new FileReader(aFilePath));
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }
}
