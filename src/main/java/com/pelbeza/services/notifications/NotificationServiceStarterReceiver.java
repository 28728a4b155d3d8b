/*
 * Re-arms the daily rent-feed alarm through NotificationEventReceiver.scheduleDailyAlarm whenever
 * any broadcast arrives, without reading the intent.
 */
package com.pelbeza.services.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class NotificationServiceStarterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        //Service Starter
        NotificationEventReceiver.scheduleDailyAlarm(context);
    }
}
