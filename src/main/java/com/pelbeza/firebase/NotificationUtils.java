/*
 * Builds and posts the app's notifications, and keeps a queue of NotificationMessage objects
 * stored as one JSON list in SharedPreferences. showNotification is the entry point. It wraps the
 * intent in a PendingIntent and makes sure the channel exists. It then either downloads an image
 * and posts a big-picture notification, or posts a big-text one. The queue methods read the whole
 * list with Gson, change it and write it back, while initNotificationQueue seeds an empty list
 * once behind a separate flag. Posting uses the Context given to the constructor, while the
 * channel, queue and static helpers use the Context passed to each call.
 */
package com.pelbeza.firebase;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelbeza.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import model.NotificationMessage;

public class NotificationUtils {

    /**
     * Used by the posting methods for resources, the PendingIntent and the NotificationManager.
     */
    private Context context;
    public NotificationUtils(Context context)
    {
        this.context = context;
    }


    /**
     * Channels only exist from Android O (API 26), so on older versions this does nothing and the
     * builder's channel id is ignored. The id must match the one given to
     * NotificationCompat.Builder and setChannelId, or posts target a channel that was never
     * created. Creating a channel whose id already exists leaves its importance and user settings
     * unchanged, so this can run before every post.
     */
    public void createNotificationChannel2(Context context)
    {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            String id = "MY_CHANNEL_01";
            // Create a NotificationChannel
            NotificationChannel notificationChannel = new NotificationChannel(id, "PG Manager Notifications", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("pg_manager_notification_channel");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            // The pattern alternates wait and vibrate times in milliseconds: wait 0, vibrate 1000,
            // pause 500, vibrate 1000.
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            assert notificationManager != null;

            notificationManager.createNotificationChannel(notificationChannel);
        }

    }


    /**
     * Removes every notification this app has posted, covering both the big-picture post (id 101)
     * and the text post (id 100).
     */
    public static void cancelAllNotifications(Context context)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }


    /**
     * Parses a stamp in the form yyyy-MM-dd HH:mm:ss into epoch milliseconds, reading it in the
     * device's default time zone. On a ParseException it prints the trace and returns 0, which the
     * callers pass straight to setWhen.
     */
    public static long parseDateTime(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            java.util.Date mDate = format.parse(date);
            long timeInMilliseconds = mDate.getTime();
            return timeInMilliseconds;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Returns false only when some process with IMPORTANCE_FOREGROUND lists this app's package in
     * pkgList, and true when there is no such match. The loop keeps scanning after a match, but
     * nothing sets the flag back to true.
     */
    public static boolean isAppInBackground(Context context) {
        boolean appInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo runningProcess : runningProcesses) {
            if (runningProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String activeProcess : runningProcess.pkgList) {
                    if (activeProcess.equals(context.getPackageName())) {
                        appInBackground = false;
                    }
                }
            }
        }
        return appInBackground;
    }


    /**
     * Reads the one-time flag that says the queue file has been seeded; a missing key reads as
     * false.
     */
    private boolean isQueueCreated(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences("notificationQueueCreationState", Context.MODE_PRIVATE);
        if(sp != null) {
            return sp.getBoolean("notificationQueueCreationState", false);
        }
        return false;
    }


    /**
     * apply() writes to disk asynchronously, but the in-memory value is visible to the next read
     * at once.
     */
    private void setQueueCreated(Context context, boolean state)
    {
        SharedPreferences sp = context.getSharedPreferences("notificationQueueCreationState", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("notificationQueueCreationState", state);
        editor.apply();
    }


    /**
     * Seeds the queue with an empty JSON array only on the first call, so later calls keep
     * whatever messages are stored. The list is written before the flag is set.
     */
    public void initNotificationQueue(Context context)
    {
        if(!isQueueCreated(context)) {
            SharedPreferences sp = context.getSharedPreferences("notificationQueue", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            List<NotificationMessage> list = new ArrayList<>();
            Gson gson = new Gson();
            String json = gson.toJson(list);
            editor.putString("notificationQueue", json);
            editor.apply();
            setQueueCreated(context, true);
        }
    }


    /**
     * Deserializes the whole stored list. A missing key falls back to an empty array and so gives
     * an empty list. The list is returned raw, and its elements are NotificationMessage.
     */
    public List getNotificationQueue(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences("notificationQueue", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        List<NotificationMessage> queue = gson.fromJson(sp.getString("notificationQueue", gson.toJson(new ArrayList())), new TypeToken<List<NotificationMessage>>(){}.getType());
        return queue;
    }


    /**
     * Reads, changes and rewrites the full list, appending the message at the end so the list
     * keeps arrival order. A null context returns without storing anything.
     */
    public void addToNotificationQueue(Context context, NotificationMessage message)
    {
        if(context == null)
        {
            return;
        }

        SharedPreferences sp = context.getSharedPreferences("notificationQueue", Context.MODE_PRIVATE);
        if(sp != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<NotificationMessage>>() {}.getType();
            String json = sp.getString("notificationQueue", gson.toJson(new ArrayList()));
            SharedPreferences.Editor editor = sp.edit();

            // Gson builds an ArrayList for a List type, so add and remove both work on the result.
            List<NotificationMessage> cart = gson.fromJson(json, type);
            cart.add(message);
            String updatedJson = gson.toJson(cart);

            editor.putString("notificationQueue", updatedJson);
            editor.apply();
        }
    }


    /**
     * index counts from 0 in stored order, and an index outside 0..size-1 makes List.remove throw
     * IndexOutOfBoundsException. Removing shifts later items down: removing 0 from a list of three
     * turns the old index 2 into 1.
     */
    public void removeFromNotificationQueue(Context context, int index)
    {
        if(context == null)
        {
            return;
        }

        SharedPreferences sp = context.getSharedPreferences("notificationQueue", Context.MODE_PRIVATE);
        if(sp != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<NotificationMessage>>() {}.getType();
            String json = sp.getString("notificationQueue", gson.toJson(new ArrayList()));
            SharedPreferences.Editor editor = sp.edit();

            List<NotificationMessage> cart = gson.fromJson(json, type);
            // Because index is an int, this removes by position, not by matching an object.
            cart.remove(index);
            String updatedJson = gson.toJson(cart);

            editor.putString("notificationQueue", updatedJson);
            editor.apply();
        }
    }


    /**
     * Posts under id 101, so a new big-picture notification replaces the previous one rather than
     * stacking. The expanded summary gets the message with HTML markup stripped by Html.fromHtml,
     * while the collapsed content text keeps the raw message.
     */
    private void showBigPictureNotification(Bitmap bitmap, NotificationCompat.Builder mBuilder, int icon, String title, String message, String timeStamp, PendingIntent resultPendingIntent, Uri alarmSound)
    {
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        bigPictureStyle.setBigContentTitle( title);
        bigPictureStyle.setSummaryText(Html.fromHtml(message).toString());
        bigPictureStyle.bigPicture(bitmap);

        Notification notification;

        // The later setWhen overrides setWhen(0), so the shown time is the parsed timestamp, or 0
        // when parsing failed. setAutoCancel removes the notification once the user taps it.
        notification = mBuilder.setTicker(title)
                .setWhen(0)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentIntent(resultPendingIntent)
                .setSound(alarmSound)
                .setStyle(bigPictureStyle)
                .setWhen(parseDateTime(timeStamp))
                .setSmallIcon(R.drawable.ic_notifications)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon))
                .setContentText(message)
                .setChannelId("MY_CHANNEL_01")
                .build();


        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final int notificationId = 101;
        notificationManager.notify(notificationId /* ID of notification */, notification);

    }

    /**
     * Uses the same builder chain as the big-picture path but with BigTextStyle, so long messages
     * expand. It posts under id 100, so a new text notification replaces the previous text one and
     * leaves any big-picture post in place.
     */
    private void showDefaultImageNotification(NotificationCompat.Builder mBuilder, int icon, String title, String message, String timeStamp, PendingIntent resultPendingIntent, Uri alarmSound)
    {

        Notification notification;

        notification = mBuilder
                .setTicker(title)
                .setWhen(0)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentIntent(resultPendingIntent)
                .setSound(alarmSound)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setWhen(parseDateTime(timeStamp))
                .setSmallIcon(R.drawable.ic_notifications)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon))
                .setContentText(message)
                .setChannelId("MY_CHANNEL_01")
                .build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final int notificationId = 100;
        notificationManager.notify(notificationId /* ID of notification */, notification);
    }


    /**
     * Fetches and decodes synchronously on the calling thread, so it must run off Android's main
     * thread, where network calls are rejected. Returns null on any IOException, including a
     * malformed URL, or when BitmapFactory cannot decode the data. try-with-resources closes the
     * stream, and finally disconnects on every path.
     */
    public Bitmap downloadBitmap(String imageUrl)
    {
        HttpURLConnection connection = null;
        try{
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                return bitmap;
            }
        }catch (IOException e){
            e.printStackTrace();
        }finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }



    /**
     * Showing notification with text only
     */
    public void showSimpleNotification(String title, String message, String timeStamp, Intent intent) {
        showNotification(title, message, timeStamp, intent, null);
    }


    /**
     * Showing notification with text and image
     */
    public void showNotification(String title, String message, String timeStamp, Intent intent, String image) {
        // A null or empty message posts nothing.
        if (TextUtils.isEmpty(message))
            return;

        // SINGLE_TOP together with CLEAR_TOP reuses the target activity if it is already on the
        // stack and clears the activities above it, instead of starting a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent
        // before this one is made. FLAG_IMMUTABLE meets the rule that apps targeting Android 12 or
        // later must state mutability.
        final PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE );

        createNotificationChannel2(context);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "MY_CHANNEL_01");

        // The default notification sound is set on the builder, but from O onward the channel's
        // sound applies instead.
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        if (!TextUtils.isEmpty(image)) {
            // Needs more than four characters and a WEB_URL match before any download is tried;
            // for example, "abc" goes straight to the text post.
            if (image != null
                    && image.length() > 4
                    && Patterns.WEB_URL.matcher(image).matches()) {

                Bitmap bitmap = downloadBitmap(image);

                // A failed download or an image that cannot be decoded falls back to the text
                // notification rather than posting nothing.
                if (bitmap != null) {
                    showBigPictureNotification(bitmap, mBuilder, R.drawable.ic_launcher_large, title, message, timeStamp, resultPendingIntent, alarmSound);
                }else{
                     showDefaultImageNotification(mBuilder, R.drawable.ic_launcher_large, title, message, timeStamp, resultPendingIntent, alarmSound);
                }
            } else {
                // An image that is no web URL, such as "null", falls back to the text post.
                showDefaultImageNotification(mBuilder, R.drawable.ic_launcher_large, title, message, timeStamp, resultPendingIntent, alarmSound);
            }
        } else {
            showDefaultImageNotification(mBuilder, R.drawable.ic_launcher_large, title, message, timeStamp, resultPendingIntent, alarmSound);

        }
    }

    /**
     * Plays the default notification sound once, apart from any notification. Any failure,
     * including a null Ringtone from getRingtone, is printed and swallowed.
     */
    public void playDefaultRingtone()
    {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context, notification);
            r.play();
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
