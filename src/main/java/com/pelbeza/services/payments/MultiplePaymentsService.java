/*
 * Marks a set of collected payments as paid in cash, one HTTP PUT per payment, and reports how
 * many succeeded, running as a foreground service. onStartCommand reads the target URL and a
 * serialized HashSet of PaymentListDto and shows an indeterminate progress notification. It then
 * resets the counters and starts a HandlerThread whose Handler both runs the request tasks and
 * receives the result messages. Each task sends its request with a PaymentResponseHandler, which
 * posts what 0 or 1 plus the payment's index back to that Handler. When the message for the last
 * index arrives, the service stops itself and shows a summary notification.
 */
package com.pelbeza.services.payments;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import app.api.ApiClient;
import app.support.FormatUtils;
import app.support.JsonUtils;
import app.support.PrefsHelper;

import com.loopj.android.http.AsyncHttpClient;
import com.pelbeza.R;
import com.pelbeza.activities.UserAccountActivity;
import com.pelbeza.model.PaymentMode;
import com.pelbeza.model.dto.PaymentDto;
import com.pelbeza.model.dto.PaymentListDto;
import com.pelbeza.model.wrapper.PaymentCollectionWrapper;

import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class MultiplePaymentsService extends Service {

    /**
     * Updated only inside handleMessage on the worker thread and reset at each start command.
     */
    private int successCount;
    private int failureCount;

    private HandlerThread workerThread;
    /**
     * Package-visible so PaymentResponseHandler can post results; it is null until onStartCommand
     * runs, and the response handler checks for that.
     */
    Handler handler;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Each post queues a task on the worker Looper, so the requests are issued one after another
     * on that single thread in list order.
     */
    private void postRequests(final String paymentUrl, final HashSet collectedPayments) {
        List<Runnable> tasks = buildRequestTasks(paymentUrl, collectedPayments);
        for (Runnable task : tasks) {
            handler.post(task);
        }
    }

    private void createNotificationChannel3() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    "MultiplePaymentsServiceChannel",
                    "Multiple Payment Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    /**
     * Copies the set to a list so each payment gets a fixed index from 0 to size-1, carried
     * through its request into its result message; with three payments the indices are 0, 1 and 2,
     * and the message for 2 ends the service.
     */
    private List buildRequestTasks(final String paymentUrl, HashSet collectedPayments) {
        List tasks = new ArrayList();
        List paymentList = new ArrayList(collectedPayments);
        for (int i = 0; i < paymentList.size(); i++) {
            PaymentListDto dto = (PaymentListDto) paymentList.get(i);
            final MultiplePaymentsService _this = this;
            final int index = i;
            Runnable r = () -> _this.sendPaymentRequest(dto, paymentUrl, index);
            tasks.add(r);
        }
        return tasks;
    }

    private void sendPaymentRequest(PaymentListDto paymentWrapper, String paymentUrl, int index) {
        Log.i("MultiplePaymentsService", "Sending request for payment id: " + paymentWrapper.getPaymentId());
        StringEntity entity = null;
        try {
            // Pays the full amount due with no discount, dated today and in cash mode.
            PaymentDto dto = new PaymentDto();
            dto.setPaymentId(paymentWrapper.getPaymentId());
            dto.setInmateUuid(paymentWrapper.getInmateUuid());
            dto.setAmountPaid(paymentWrapper.getAmountDue());
            dto.setDiscount(0.0);
            dto.setPaymentDate(FormatUtils.getTodayDate());
            dto.setPaymentMode(PaymentMode.CASH);

            PaymentCollectionWrapper wrapper = new PaymentCollectionWrapper(dto, new ArrayList());

            String jsonRequest = JsonUtils.toJson(wrapper);
            entity = new StringEntity(jsonRequest, "UTF-8");
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Connect and response timeouts are both 30000 ms; the URL goes through
        // PrefsHelper.resolveUrl before the PUT.
        AsyncHttpClient httpClient = ApiClient.createSyncClient(this, 30000, 30000);
        httpClient.put(this, PrefsHelper.resolveUrl(this, paymentUrl), entity, "application/json", new PaymentResponseHandler(this, paymentWrapper, index));
    }

    private void showCompletionNotification() {
        String title = getString(R.string.app_name);
        String message = getString(R.string.multiple_payments_updated, this.successCount, this.failureCount);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent dashboardIntent = new Intent(MultiplePaymentsService.this, UserAccountActivity.class);
        PendingIntent pendingIntent = PendingIntent
                .getActivity(MultiplePaymentsService.this, 0, dashboardIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(MultiplePaymentsService.this, "MultiplePaymentsServiceChannel")
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_notifications)
                .setContentIntent(pendingIntent)
                .build();

        // Id 0 keeps the summary apart from the foreground notification, which uses id 1.
        notificationManager.notify(0, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the Looper drops any tasks or result messages still queued on it.
        if (workerThread != null) {
            workerThread.quit();
            Log.i("MultiplePaymentsService", "HandlerThread is stopped");
        }
        Log.i("MultiplePaymentsService", "Service destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The caller must put the endpoint under "URL" and a HashSet of PaymentListDto under
        // "data"; the set is cast without checks.
        String paymentUrl = intent.getStringExtra("URL");
        final HashSet collectedPayments = (HashSet) intent.getSerializableExtra("data");

        // On Android 8 and later the channel must exist before the notifications below can use its
        // id.
        createNotificationChannel3();

        String title = getString(R.string.app_name);
        String message = getString(R.string.saving_payments);
        Intent dashboardIntent = new Intent(MultiplePaymentsService.this, UserAccountActivity.class);
        PendingIntent pendingIntent = PendingIntent
                .getActivity(MultiplePaymentsService.this, 0, dashboardIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // setProgress with indeterminate true shows a moving bar and ignores the 100/100 values;
        // priority -1 is the low priority level for versions without channels.
        Notification notification = new NotificationCompat.Builder(MultiplePaymentsService.this, "MultiplePaymentsServiceChannel")
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_notifications)
                .setContentIntent(pendingIntent)
                .setProgress(100, 100, true)
                .setPriority(-1)
                .build();

        // Promotes the service before any work starts so it keeps running while requests are in
        // flight.
        startForeground(1, notification);

        // init counters
        successCount = 0;
        failureCount = 0;

        // Start HandlerThread
        workerThread = new HandlerThread("MultiplePaymentCollectorThread");
        workerThread.start();

        // Instantiate the Handler
        Looper looper = workerThread.getLooper();
        // Bound to the worker Looper, so handleMessage runs on the same thread as the request
        // tasks and the counters need no locking.
        handler = new Handler(looper) {

            @Override
            public void handleMessage(Message msg) {

                // what 0 means success and 1 failure, as PaymentResponseHandler sets them; any
                // other value changes neither counter but still reaches the last-index check.
                switch (msg.what) {

                    case 0:
                        Log.i("MultiplePaymentsService", "Request successful, message data: " + msg.obj);
                        successCount++;
                        break;
                    case 1:
                        Log.i("MultiplePaymentsService", "Request failed, message data: " + msg.obj);
                        failureCount++;
                        break;
                }

                // Stop the service if this is the last request
                if (msg.arg1 == collectedPayments.size() - 1) {
                    // Completion keys on the last posted index, not on the number of results: with
                    // four payments, the message with arg1 3 stops the service.
                    Log.i("MultiplePaymentsService", "Stopping service");
                    stopSelf();
                    showCompletionNotification();
                }
            }
        };

        postRequests(paymentUrl, collectedPayments);

        // The service is not restarted after being killed, so onStartCommand is not called again
        // with a null intent.
        return START_NOT_STICKY;
    }
}
