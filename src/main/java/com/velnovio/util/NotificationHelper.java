/*
 * Builds every notification the app shows and removes them again by fixed id. Each builder reads
 * resource strings and picks icons: white small icons from API 11 (Honeycomb) up, grey or black
 * ones below. It passes them, with a PendingIntent, through a chain of calls on NotificationCompat.Builder whose build()
 * yields the Notification returned. Sound, vibration and light defaults come from
 * notificationFlags, which reads the AppPreferences singleton on every call, so a changed
 * preference applies to the next notification built.
 */
package com.velnovio.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.velnovio.R;
import com.velnovio.activity.ActivityIncomingDownload;
import com.velnovio.activity.ActivityMain;
import com.velnovio.model.Transfer;
import com.velnovio.service.ServiceCommand;
import com.velnovio.service.ServiceVelnoVio;

public class NotificationHelper {
    /**
     * Decodes the launcher bitmap on every call and wires in both mainActivityPendingIntent and
     * stopServicePendingIntent, the latter paired with the stop_service label.
     */
    public static Notification buildForegroundNotification(Context context) {
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

        NotificationCompat.Builder n = new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.notification_foreground_text))
                .setSmallIcon(R.drawable.ic_stat)
                .setLargeIcon(largeIcon)
                .setContentIntent(mainActivityPendingIntent(context))
                .addAction(0, context.getString(R.string.stop_service), stopServicePendingIntent(context));

        return n.build();
    }

    public static PendingIntent stopServicePendingIntent(Context context) {
        // The command travels as the ordinal of ServiceCommand.STOP under
        // intent_service_command_id, so the receiving side must map ordinals back in the same enum
        // order; reordering ServiceCommand changes what this intent means.
        Intent intent = new Intent(context, ServiceVelnoVio.class);
        intent.putExtra("intent_service_command_id", ServiceCommand.STOP.ordinal());
        // FLAG_UPDATE_CURRENT keeps an existing PendingIntent with this request code but replaces
        // its extras, so repeated calls return one token carrying the current command.
        return PendingIntent.getService(context, 171*256+205, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent mainActivityPendingIntent(Context context) {
        Intent openIntent = new Intent(context, ActivityMain.class);
        // NEW_TASK lets the intent start an activity from outside an activity context; SINGLE_TOP
        // reuses ActivityMain when it is already on top instead of stacking another copy.
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Flags 0 returns any matching existing PendingIntent unchanged; the request codes used in
        // this class differ, so the system keeps these PendingIntents apart.
        return PendingIntent.getActivity(context, 171, openIntent, 0);
    }

    /**
     * @param title can be filename or multiple files download
     */
    public static Notification downloadProgressNotification(Context context, String title, String progressText, int progress, PendingIntent pendingIntent, Transfer downloadTransfer) {
        // A null title falls back to the app name, so the title always reads like "42% - name".
        if (title == null)
            title = context.getString(R.string.app_name);

        String notifTitle = progress + "%" + " - " + title;

        int smallIconId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                R.drawable.download_white : R.drawable.download_grey;

        // Below 100 the notification gets a determinate progress bar with max 100. At 100 or above
        // it switches to the finished layout, which dereferences downloadTransfer, so that
        // argument must be non-null once progress reaches 100.
        if (progress < 100) {
            NotificationCompat.Builder n = new NotificationCompat.Builder(context)
                    .setContentTitle(notifTitle)
                    .setContentText(progressText)
                    .setSmallIcon(smallIconId)
                    .setProgress(100, progress, false)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true);

            return n.build();
        } else {
            // A single-file transfer gets an icon chosen from its lowercase file extension; type
            // 11 uses the shared multi drawable.
            int largeIconId;
            // type 11 is a transfer of multiple files
            if (downloadTransfer.getType() != 11)
                largeIconId = FileUtils.getFileIconResId(context, FileUtils.getFileExtensionLowerCase(downloadTransfer.getFile()));
            else
                largeIconId = R.drawable.multi;

            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), largeIconId);

            NotificationCompat.Builder n = new NotificationCompat.Builder(context)
                    .setContentTitle(notifTitle)
                    .setContentText(context.getString(R.string.download_finished))
                    .setSmallIcon(smallIconId)
                    .setLargeIcon(largeIcon)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setDefaults(notificationFlags(context));

            return n.build();
        }
    }

    /**
     * @param title can be filename or multiple files download
     */
    public static Notification uploadProgressNotification(Context context, String title, String progressText, int progress, PendingIntent pendingIntent) {
        if (title == null)
            title = context.getString(R.string.app_name);

        String notifTitle = progress + "%" + " - " + title;

        int smallIconId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                R.drawable.upload_white : R.drawable.upload_grey;

        // Negative progress values act as status codes, not percentages. -2 replaces the text with
        // the waiting_authorization string, -1 keeps the caller's progressText, and -3 shows the
        // upload error string under the bare title with no percent prefix and no preference
        // defaults. Any other value falls through to the percentage handling below.
        switch(progress) {
            case -2:
                progressText = context.getString(R.string.waiting_authorization);
                return new NotificationCompat.Builder(context)
                        .setContentTitle(notifTitle)
                        .setContentText(progressText)
                        .setSmallIcon(smallIconId)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setDefaults(notificationFlags(context))
                        .build();
            case -1:
                return new NotificationCompat.Builder(context)
                        .setContentTitle(notifTitle)
                        .setContentText(progressText)
                        .setSmallIcon(smallIconId)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setDefaults(notificationFlags(context))
                        .build();
            case -3:
                progressText = context.getString(R.string.notification_error_during_upload);
                return new NotificationCompat.Builder(context)
                        .setContentTitle(title)
                        .setContentText(progressText)
                        .setSmallIcon(smallIconId)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .build();
        }


        // Every value other than exactly 100 gets the progress-bar layout. Only 100 gets the
        // finished layout, whose text is always the upload_finished string whatever progressText
        // was passed.
        if (progress != 100) {
            NotificationCompat.Builder n = new NotificationCompat.Builder(context)
                    .setContentTitle(notifTitle)
                    .setContentText(progressText)
                    .setSmallIcon(smallIconId)
                    .setProgress(100, progress, false)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true);

            return n.build();
        } else { //upload finished
            progressText = context.getString(R.string.upload_finished);

            NotificationCompat.Builder n = new NotificationCompat.Builder(context)
                    .setContentTitle(notifTitle)
                    .setContentText(progressText)
                    .setSmallIcon(smallIconId)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setDefaults(notificationFlags(context));

            return n.build();
        }
    }

    /**
     * Returns a Notification.DEFAULT_* bitmask built from three user preferences. For example,
     * sound on, vibrate off and LED on gives DEFAULT_SOUND | DEFAULT_LIGHTS, and all three off
     * gives 0.
     */
    private static int notificationFlags(Context context) {
        int defaults = 0;

        if(AppPreferences.getInstance(context).isNotifSound())
            defaults |= Notification.DEFAULT_SOUND;
        if(AppPreferences.getInstance(context).isNotifVibrate())
            defaults |= Notification.DEFAULT_VIBRATE;
        if(AppPreferences.getInstance(context).isNotifLed())
            defaults |= Notification.DEFAULT_LIGHTS;

        return defaults;
    }

    public static Notification errorNotification(Context context, String errorText) {
        String title = context.getString(R.string.download_error);

        int smallIconId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                R.drawable.download_white : R.drawable.download_black;

        // Shares request code 171 with the foreground notification through
        // mainActivityPendingIntent, so both hold the same PendingIntent.
        NotificationCompat.Builder n = new NotificationCompat.Builder(context)
                .setContentTitle(errorText)
                .setContentText(title)
                .setSmallIcon(smallIconId)
                .setDefaults(notificationFlags(context))
                .setContentIntent(mainActivityPendingIntent(context));

        return n.build();
    }

    public static Notification unknownServerNotification(Context context) {
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

        Intent downloadIntent = new Intent(context, ActivityIncomingDownload.class);
        downloadIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_CANCEL_CURRENT discards any earlier PendingIntent with this request code and
        // creates a fresh one, so a copy held by an older notification stops working.
        PendingIntent pendingIntentOpenDownload = PendingIntent.getActivity(context, (170*256+171),
                downloadIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder n = new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.unknown_server_title))
                .setContentText(context.getString(R.string.unknown_server_desc))
                .setTicker(context.getString(R.string.unknown_server_desc))
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_stat)
                .setLargeIcon(largeIcon)
                .setContentIntent(pendingIntentOpenDownload)
                .setDefaults(notificationFlags(context));

        return n.build();
    }

    public static void cancelDownloadNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancel only removes a notification this app posted under id 43690; if none is showing,
        // the call does nothing.
        notificationManager.cancel(43690);
    }

    public static void cancelUploadNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Same rule as the download cancel, for id 43706.
        notificationManager.cancel(43706);
    }

    public static void cancelErrorNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Same rule, for id 43693.
        notificationManager.cancel(43693);
    }
}
