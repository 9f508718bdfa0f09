/*
 * Collects a plain-text diagnostic report and hands it to an email app. buildReport gathers device
 * fields, the app's package version, a fixed protocol version, optional caller text and, when
 * logging is enabled in AppPreferences, the whole log file. sendReportWithText writes that report
 * to report.txt in the app's private files directory, attaches it through a FileProvider content URI
 * that the chosen app may read, and opens a chooser. If writing fails, the report goes into the mail body instead.
 */
package com.velnovio.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.velnovio.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

/**
 * This class allow to build or send a report.
 */

public class ReportSender {

    private final static String tag = ReportSender.class.getSimpleName();

    private ReportSender() {}
    

    /** Build a report
     * 
     * @return a string report
     */
    public static String buildReport(Context context, String addedContent) {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("D\u00e9but du rapport : ").append('\n');
        stringBuilder.append("model : " + Build.MODEL).append('\n');
        stringBuilder.append("brand : " + Build.BRAND).append('\n');
        stringBuilder.append("manu : " + Build.MANUFACTURER).append('\n');
        stringBuilder.append("sdk : " + Build.VERSION.SDK_INT).append('\n');

        PackageInfo packageInfo;
        PackageManager packageManager = context.getPackageManager();

        // A missing package only drops the two version lines; the exception is printed and the
        // report continues.
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            if (packageInfo != null) {
                stringBuilder.append("appversionName : " + packageInfo.versionName).append('\n');
                stringBuilder.append("appversion : " + packageInfo.versionCode).append('\n');
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        stringBuilder.append("protocolVersion : 2").append('\n');

        if (addedContent != null) {
            stringBuilder.append('\n').append("added content : ").append('\n');
            stringBuilder.append(addedContent);
        }

        // Log contents are appended line by line only when the log preference is on. A missing
        // file adds a single notice instead, and a read error keeps the lines read so far.
        if(AppPreferences.getInstance(context).isLog()) {
            stringBuilder.append('\n').append("--- Log ---").append('\n');

            File logFile = LogFile.getLogFile(context);
            if(logFile.exists()) {
                BufferedReader reader;
                String line;
                try {
                    reader = new BufferedReader(new FileReader(logFile));
                    while((line=reader.readLine()) != null) {
                        stringBuilder.append(line).append('\n');
                    }
                    reader.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }      
            } else {
                stringBuilder.append("File doesn't exist");
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Send report by email
     */
    public static void sendReport(Context context) {
        // With null text, buildReport adds no "added content" section.
        sendReportWithText(context, null);
    }

    /**
     * Send report by email
     */
    public static void sendReportWithText(Context context, String text) {
        String addr = "contact@mail.example";
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { addr});
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Rapport " + context.getString(R.string.app_name));

        // The report is built before the file is written, so the same string can go into the mail
        // body if writing fails.
        String reportString = buildReport(context, text);
        try {
            // private: the mail application reads it through the content URI granted below
            FileOutputStream fileOutputStream = context.openFileOutput("report.txt", Context.MODE_PRIVATE);
            fileOutputStream.write(reportString.getBytes());
            fileOutputStream.flush();
            fileOutputStream.close();

            // The FileProvider serves the file from getFilesDir() under a content URI.
            emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.velnovio.fileprovider",
                    new File(context.getFilesDir(), "report.txt")));
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            emailIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.report_explain));
        } catch (IOException e) {
            // On a write failure there is no attachment; the full report follows the explanation
            // text after a blank line.
            emailIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.report_explain) + '\n' + '\n' + reportString);
            e.printStackTrace();
        }


        context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.send_report)));
    }
}
