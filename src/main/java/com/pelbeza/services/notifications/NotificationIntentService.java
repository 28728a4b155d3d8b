/*
 * On the first day of the month, records and shows a rent-feed reminder, running as a foreground
 * IntentService. Callers get its intents from createStartIntent or createDeleteIntent.
 * onHandleIntent runs on the service's worker thread. It creates the notification channel and
 * promotes itself to the foreground with an ongoing "Checking for updates" notification, then
 * stops there on any other day. On day one, the start action builds a message naming the month,
 * appends it to the queue kept by NotificationUtils and posts a notification that opens
 * NotificationsActivity.
 */
package com.pelbeza.services.notifications;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.pelbeza.R;
import com.pelbeza.activities.notifications.NotificationsActivity;
import com.pelbeza.firebase.NotificationUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import model.NotificationMessage;

public class NotificationIntentService extends IntentService {

    public static Intent createStartIntent(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction("ACTION_START");
        return intent;
    }

    public static Intent createDeleteIntent(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction("ACTION_DELETE");
        return intent;
    }

    /**
     * Formats the current moment as year-month-day followed by 24-hour time to the second, built
     * with the device's default locale.
     */
    public static String getCurrentTimestamp() {
        // Get the current date
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();

        // Define the format of the date
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        return sdf.format(date);
    }

    public NotificationIntentService() {
        // IntentService needs a name for its worker thread; the class's simple name is used.
        super(NotificationIntentService.class.getSimpleName());
    }

    private boolean isFirstDayOfMonth() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.DAY_OF_MONTH) == 1;
    }

    private String getMonthLabel() {
        Calendar calendar = Calendar.getInstance();
        // Joins the locale's full month name, an apostrophe and the year's last two digits;
        // substring(2) drops the first two characters of a four-digit year.
        return calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + "'" + (calendar.get(Calendar.YEAR) + "").substring(2);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        NotificationUtils notificationUtils = new NotificationUtils(getApplicationContext());
        notificationUtils.createNotificationChannel2(getApplicationContext());

        // Built before the day check because a service launched through startForegroundService has
        // to call startForeground soon after starting, even when it has nothing else to do.
        Notification notification = new NotificationCompat.Builder(this, "MY_CHANNEL_01")
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_notifications)
                .setVibrate(new long[]{0L})
                .setChannelId("MY_CHANNEL_01")
                .setContentTitle("PG Manager")
                .setContentText("Checking for updates")
                .build();

        startForeground(1, notification);

        // On every day but the 1st, both start and delete intents end here, after the foreground
        // notification is shown.
        if (!isFirstDayOfMonth()) {
            return;
        }

        final String action = intent.getAction();
        if ("ACTION_START".equals(action)) {

            Intent myIntent = new Intent(getApplicationContext(), NotificationsActivity.class);
            myIntent.putExtra("message", "New Message");

            String title = "Rent feed has been generated for your PG/s for the month of " + getMonthLabel() + ". Please check Payments module to see unpaid rent data and to collect rent payments.";
            String timestamp = getCurrentTimestamp();

            // add notification to the queue
            try {
                // Any exception while building or queueing the message is only printed, so the
                // visible notification below is still posted.
                NotificationMessage notificationMessage = new NotificationMessage("", title, timestamp);
                notificationUtils.initNotificationQueue(getApplicationContext());
                notificationUtils.addToNotificationQueue(getApplicationContext(), notificationMessage);

            } catch (Exception e) {
                e.printStackTrace();
            }

            notificationUtils.showSimpleNotification("Rent feed", title, timestamp, myIntent);
        }

        if ("ACTION_DELETE".equals(action)) {
            handleDelete(intent);
        }
    }

    private void handleDelete(Intent intent) {
    }
}
