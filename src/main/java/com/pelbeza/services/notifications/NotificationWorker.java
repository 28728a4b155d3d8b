/*
 * Does the first-of-month rent-feed work as a WorkManager job, used on Android 12 and later in
 * place of NotificationIntentService. doWork returns success at once on any day but the first of
 * the month. Otherwise it creates the channel and reads the broadcast action that
 * NotificationEventReceiver passed as input data. Only the start action produces output: a queued
 * NotificationMessage and a notification opening NotificationsActivity. Every path returns
 * success, so WorkManager has no failure to retry.
 */
package com.pelbeza.services.notifications;

import android.content.Context;
import android.content.Intent;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.pelbeza.activities.notifications.NotificationsActivity;
import com.pelbeza.firebase.NotificationUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import model.NotificationMessage;

public class NotificationWorker extends Worker {

    public NotificationWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    private boolean isFirstDayOfMonth() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.DAY_OF_MONTH) == 1;
    }

    private String getMonthLabel() {
        Calendar calendar = Calendar.getInstance();
        // Full month name, an apostrophe, then the last two digits of a four-digit year.
        return calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + "'" + (calendar.get(Calendar.YEAR) + "").substring(2);
    }

    public static String getCurrentTimestamp() {
        // Get the current date
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();

        // Define the format of the date
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        return sdf.format(date);
    }

    @Override
    public ListenableWorker.Result doWork() {
        // Checked before any setup, so on most days the job finishes without touching
        // notifications.
        if (!isFirstDayOfMonth()) {
            return ListenableWorker.Result.success();
        }

        NotificationUtils notificationUtils = new NotificationUtils(getApplicationContext());
        notificationUtils.createNotificationChannel2(getApplicationContext());

        // Compared with the broadcast action name, because NotificationEventReceiver puts its own
        // action string under the "action" key.
        String action = getInputData().getString("action");
        if ("ACTION_START_NOTIFICATION_SERVICE".equals(action)) {
            Intent myIntent = new Intent(getApplicationContext(), NotificationsActivity.class);
            myIntent.putExtra("message", "New Message");

            String title = "Rent feed has been generated for your PG/s for the month of " + getMonthLabel() + ". Please check Payments module to see unpaid rent data and to collect rent payments.";
            String timestamp = getCurrentTimestamp();

            // add notification to the queue
            try {
                // Queue errors are only printed, so the notification below is posted even if the
                // message is not stored.
                NotificationMessage notificationMessage = new NotificationMessage("", title, timestamp);
                notificationUtils.initNotificationQueue(getApplicationContext());
                notificationUtils.addToNotificationQueue(getApplicationContext(), notificationMessage);

            } catch (Exception e) {
                e.printStackTrace();
            }

            notificationUtils.showSimpleNotification("Rent feed", title, timestamp, myIntent);
        }

        return ListenableWorker.Result.success();
    }
}
