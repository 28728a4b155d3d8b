/*
 * Schedules a wake-up broadcast about once a day, aimed back at this receiver, and hands each
 * delivery to background work. scheduleDailyAlarm sets an inexact repeating RTC_WAKEUP alarm. Its
 * first trigger is the next 9:00 local time, and its PendingIntent carries the start action.
 * onReceive turns the start or delete action into a NotificationIntentService intent. On Android
 * 12 and later it enqueues a one-time NotificationWorker with the action string as input instead.
 * Below that it starts the service directly, as a foreground service from Android 8.
 */
package com.pelbeza.services.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.Data;

import java.util.Calendar;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.support.PrefsHelper;
import constants.PushKeys;

public class NotificationEventReceiver extends BroadcastReceiver {

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT gives every call an equal PendingIntent, so
     * rescheduling replaces the existing alarm instead of adding another.
     */
    private static PendingIntent createAlarmPendingIntent(Context context) {
        Intent alarmIntent = new Intent(context, NotificationEventReceiver.class);
        alarmIntent.setAction("ACTION_START_NOTIFICATION_SERVICE");
        return PendingIntent.getBroadcast(context, 0, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static long getNextNotificationTime() {
        Calendar calendar = Calendar.getInstance();
        Calendar now = Calendar.getInstance();
        // Set the alarm to trigger at a specific time each day (9:00 AM)
        calendar.set(Calendar.HOUR_OF_DAY, 9);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // Example: called at 10:30, today's 9:00:00 is already past, so the first trigger moves to
        // 9:00 tomorrow; called at 8:15, it stays today.
        if (now.after(calendar)) {
            calendar.add(Calendar.DATE, 1);
        }
        return calendar.getTimeInMillis();
    }

    public static void scheduleDailyAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = createAlarmPendingIntent(context);
        // Inexact repeating lets the system shift each delivery to batch it with other alarms, so
        // the 9:00 start is approximate and later runs follow roughly a day apart.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                getNextNotificationTime(),
                AlarmManager.INTERVAL_DAY, alarmIntent);

        // true records that the daily alarm has been scheduled; UserAccountActivity reads it.
        PrefsHelper.setConfig(context, PushKeys.RENT_FEED_NOTIFICATION_STATUS.get(), true);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Handle the alarm trigger or any other event related to the daily notification
        String action = intent.getAction();
        // Stays null for any other action, in which case nothing is started or enqueued.
        Intent serviceIntent = null;
        if ("ACTION_START_NOTIFICATION_SERVICE".equals(action)) {
            serviceIntent = NotificationIntentService.createStartIntent(context);

        } else if ("ACTION_DELETE_NOTIFICATION".equals(action)) {
            serviceIntent = NotificationIntentService.createDeleteIntent(context);
        }

        if (serviceIntent != null) {
            // On this branch serviceIntent only serves as the null check; the worker gets the
            // broadcast action string, not the service's own action names.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Data inputData = new Data.Builder()
                        .putString("action", action)
                        .build();

                OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(NotificationWorker.class)
                        .setInputData(inputData) // Set the input data
                        .addTag("NOTIFICATION_WORKER_TAG")
                        .build();

                WorkManager.getInstance(context).enqueue(workRequest);

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);

            } else {
                context.startService(serviceIntent);
            }
        }
    }
}
