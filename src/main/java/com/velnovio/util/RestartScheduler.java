/*
 * Sets up an hourly repeating broadcast of com.velnovio.ACTION_RESTART and registers a
 * RestartReceiver, built with that same PendingIntent, for the action. The receiver is kept in a
 * static field, beside its PendingIntent, so cancelRestart can cancel the alarm and unregister it later.
 */
package com.velnovio.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.velnovio.receiver.RestartReceiver;

public class RestartScheduler {

    private static RestartReceiver restartReceiver = null;
    private static PendingIntent pendingIntent = null;

    public static void scheduleRestart(Context context) {
        cancelRestart(context); // an earlier schedule is replaced, not left registered
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.velnovio.ACTION_RESTART");

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        pendingIntent = PendingIntent.getBroadcast(context, 170,
                new Intent("com.velnovio.ACTION_RESTART"), PendingIntent.FLAG_CANCEL_CURRENT);

        restartReceiver = new RestartReceiver(pendingIntent);
        context.registerReceiver(restartReceiver, intentFilter);

        long interval = 1000 * 60 * 60; //1 hour
        // RTC_WAKEUP can wake the device. The first delivery comes about 3,600,000 ms after now,
        // and the inexact repeat lets the system shift each delivery to batch it with other
        // alarms.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, pendingIntent);
    }

    public static void cancelRestart(Context context) {
        // unregisterReceiver throws IllegalArgumentException when the receiver isn't registered
        // with this context; the exception is printed and the field is cleared either way.
        if (restartReceiver != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent); // nothing would hear it any more
            try {
                context.unregisterReceiver(restartReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            restartReceiver = null;
        }
    }
}
