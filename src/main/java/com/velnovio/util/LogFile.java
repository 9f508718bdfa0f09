/*
 * The log that the log setting turns on: one line per call, appended to log.txt in the app's
 * private files directory. ReportSender attaches the file; turning the setting off deletes it.
 */
package com.velnovio.util;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogFile {

    private LogFile() {}

    /**
     * @return the log file, which may not exist yet
     */
    public static File getLogFile(Context context) {
        return new File(context.getFilesDir(), "log.txt");
    }

    /**
     * Appends "time tag : message" to the log if the log setting is on.
     */
    public static synchronized void log(Context context, String tag, String message) {
        if (AppPreferences.getInstance(context).isLog()) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            FileWriter writer = null;
            try {
                writer = new FileWriter(getLogFile(context), true);
                writer.write(time + " " + tag + " : " + message + '\n');
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
