/*
 * Receives Firebase Cloud Messaging events and turns them into in-app broadcasts or tray
 * notifications. onMessageReceived sends a data payload to handleDataMessage and a
 * notification-only payload to handleNotificationPayload. Both check whether the app is in the
 * foreground to choose between a local broadcast with the default ringtone and a system
 * notification. onNewToken stores a refreshed registration token in preferences and announces it
 * with a local broadcast. The login flag in PrefsHelper decides which activity a tapped
 * notification opens.
 */
package com.pelbeza;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelbeza.activities.LoginActivity;
import com.pelbeza.activities.notifications.NotificationsActivity;
import com.pelbeza.firebase.NotificationUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import constants.PushKeys;

import org.json.JSONException;
import org.json.JSONObject;

import app.support.PrefsHelper;

import model.NotificationMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMessagingService";
    /**
     * Each show method reassigns this field, so it holds the helper from the most recent tray
     * notification.
     */
    private NotificationUtils notificationUtils;

    private void showNotification(Context context, String title, String body, String timestamp, Intent resultIntent) {
        notificationUtils = new NotificationUtils(context);
        // NEW_TASK is required to start an activity from a non-activity context. CLEAR_TASK makes
        // the opened screen replace any task the app already had.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationUtils.showSimpleNotification(title, body, timestamp, resultIntent);
    }

    private void showNotificationWithImage(Context context, String title, String body, String timestamp, Intent resultIntent, String imageUrl) {
        notificationUtils = new NotificationUtils(context);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationUtils.showNotification(title, body, timestamp, resultIntent, imageUrl);
    }

    /**
     * Expects an object with a nested data object. getString throws when title, body, image or
     * timestamp is absent, so such a message is only logged and nothing is shown.
     */
    private void handleDataMessage(JSONObject json) {

        try {
            JSONObject data = json.getJSONObject("data");

            String title = data.getString("title");
            String body = data.getString("body");
            String imageUrl = data.getString("image");
            String timestamp = data.getString("timestamp");
            // a message without a payload object is rejected here
            data.getJSONObject("payload");
            NotificationUtils utils = new NotificationUtils(getApplicationContext());

            // Queueing has its own try, so a failure here is printed but the message is still
            // broadcast or shown. The queued entry has an empty title and carries only the body
            // and timestamp.
            try {
                NotificationMessage messages = new NotificationMessage("", body, timestamp);
                utils.initNotificationQueue(getApplicationContext());
                utils.addToNotificationQueue(getApplicationContext(), messages);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!NotificationUtils.isAppInBackground(getApplicationContext())) {
                // app is in foreground, broadcast the push message
                Intent pushNotification = new Intent("pushNotification");
                pushNotification.putExtra("title", title);
                pushNotification.putExtra("message", body);
                pushNotification.putExtra("imageUrl", imageUrl);
                LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);

                // play notification sound
                utils.playDefaultRingtone();
            } else {
                // A tap opens the notifications list for a logged-in user and the login screen
                // otherwise, with the body passed as the message extra.
                Intent resultIntent = isLoggedIn() ? new Intent(getApplicationContext(), NotificationsActivity.class) : new Intent(getApplicationContext(), LoginActivity.class);
                resultIntent.putExtra("message", body);

                // check for image attachment
                if (TextUtils.isEmpty(imageUrl)) {
                    showNotification(getApplicationContext(), title, body, timestamp, resultIntent);
                } else {
                    showNotificationWithImage(getApplicationContext(), title, body, timestamp, resultIntent, imageUrl);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Json Exception: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Acts only while the app is in the foreground; in the background this method does nothing
     * with the message.
     */
    private void handleNotificationPayload(RemoteMessage.Notification notification) {

        if (!NotificationUtils.isAppInBackground(getApplicationContext())) {
            // app is in foreground, broadcast the push message
            Intent pushNotification = new Intent(PushKeys.PUSH_NOTIFICATION.get());
            pushNotification.putExtra("title", notification.getTitle());
            pushNotification.putExtra("message", notification.getBody());

            // The image extra is added only when the notification has an image URI, so receivers
            // may find it absent.
            if (notification.getImageUrl() != null)
                pushNotification.putExtra("imageUrl", notification.getImageUrl().toString());

            LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);

            // play notification sound
            NotificationUtils notificationUtils = new NotificationUtils(getApplicationContext());
            notificationUtils.playDefaultRingtone();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage == null)
            return;

        // Check if data exists and process data payload
        if (remoteMessage.getData().size() > 0) {
            try {
                JSONObject json = new JSONObject(remoteMessage.getData().toString());
                handleDataMessage(json);
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        } else if (remoteMessage.getNotification() != null) {
            handleNotificationPayload(remoteMessage.getNotification());
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // An empty token triggers a fresh token request instead of being stored.
        if ("".equals(token)) {
            FirebaseMessaging.getInstance().getToken();
        } else {
            // A non-empty token is saved under the FIREBASE_TOKEN key and the token-saved flag is
            // set to false. A registrationComplete broadcast then carries the token to listeners
            // in the app.
            saveToken(token);
            setTokenSynced();

            Intent registrationComplete = new Intent("registrationComplete");
            registrationComplete.putExtra("token", token);
            LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
        }
    }

    private void saveToken(String token) {
        PrefsHelper.setConfig(this, PushKeys.FIREBASE_TOKEN.get(), token);
    }

    private boolean isLoggedIn() {
        return PrefsHelper.isLoggedIn(this);
    }

    private void setTokenSynced() {
        PrefsHelper.setTokenSaved(this, false);
    }

}
