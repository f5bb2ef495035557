/*
 * Sends SDK log lines to logcat and, once openLogFile has succeeded, appends each one with a
 * timestamp to a file. MYLOG_SWITCH gates both outputs, and the class lock keeps opening the file
 * and writing to it from interleaving.
 */
package com.velrolor.api;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK log: with MYLOG_SWITCH on, lines go to logcat and, once openLogFile ran, to
 * olym_sdk.log in that folder.
 */
public class OlymLog {
    /**
     * While false, i returns at once, so nothing reaches logcat or the file.
     */
    public static boolean MYLOG_SWITCH = false;
    private static Writer writer;

    public static synchronized void openLogFile(String dir) {
        try {
            // A second call closes the previous writer first, so logging moves to the new folder.
            if (writer != null) {
                writer.close();
            }
            // The true flag appends, so lines from earlier runs stay in the file.
            writer = new FileWriter(new File(dir, "olym_sdk.log"), true);
        } catch (IOException e) {
            // When opening fails, the writer is cleared, so later lines go to logcat only.
            writer = null;
            Log.e("OlymLog", "cannot open log file in " + dir, e);
        }
    }

    public static void i(String tag, Object msg) {
        if (!MYLOG_SWITCH) {
            return;
        }
        Log.i(tag, String.valueOf(msg));
        synchronized (OlymLog.class) {
            if (writer != null) {
                try {
                    String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
                    writer.write(time + " " + tag + ": " + msg + "\n");
                    // Each line is flushed at once, so the file is up to date even if the process
                    // ends abruptly.
                    writer.flush();
                } catch (IOException e) {
                    Log.e("OlymLog", "log write failed", e);
                }
            }
        }
    }
}
