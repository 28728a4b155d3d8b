/*
 * Shows the locally persisted queue of push notifications as a swipeable list. It reloads the
 * queue on create, on every resume, and whenever a local "pushNotification" broadcast arrives
 * while the activity is between onResume and onPause. initViews wires the views and the
 * NotificationUtils queue. loadNotifications then either shows the empty-status text or builds a
 * fresh NotificationsAdapter and reinstalls the swipe handler. A swipe in either direction deletes
 * the card from the in-memory list, the adapter and the persisted queue at the same index, so the
 * list order must match the queue order.
 */
package com.pelbeza.activities.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelbeza.R;
import com.pelbeza.activities.UserAccountActivity;
import com.pelbeza.core.BaseActivity;
import com.pelbeza.firebase.NotificationUtils;

import java.util.List;

import app.calc.SwipeTouchListener;
import app.support.UiHelper;

public class NotificationsActivity extends BaseActivity {

    // ui objects
    private RecyclerView recyclerView;
    /**
     * The same list object is passed to the adapter, so removing from it in the swipe callbacks
     * changes what the adapter shows; it is replaced only when a load finds a non-empty queue.
     */
    private List notifications;
    private RecyclerView.LayoutManager layoutManager;
    private NotificationsAdapter adapter;
    private RelativeLayout rootLayout;
    private TextView statusView;

    // push notification utilities
    private NotificationUtils notificationUtils;
    private BroadcastReceiver pushReceiver;
    /**
     * Remembers the swipe listener currently attached, so the next load can detach it before
     * adding a new one; otherwise each reload would stack another listener on the RecyclerView.
     */
    private SwipeTouchListener swipeTouchListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // standard initialization
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        enableHomeButton();

        // initialize ui et al.
        initViews();

        // reload notifications when a push message arrives
        pushReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("pushNotification".equals(intent.getAction())) {
                    loadNotifications();
                }
            }
        };
    }

    @Override
    protected void onPause() {
        // Unregistering here pairs with the registration in onResume, so each resume adds exactly
        // one registration.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // register new push message receiver
        // by doing this, the activity will be notified each time a new message arrives
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver,
                new IntentFilter("pushNotification"));

        // clear the system notifications before displaying
        NotificationUtils.cancelAllNotifications(getApplicationContext());

        // fetch latest notifications
        try {
            // initViews has already loaded the list during onCreate, so a first start loads it
            // twice; any exception from this call is swallowed.
            loadNotifications();
        } catch (Exception ex) {
            // ignored
        }
    }

	private void initViews() {
        // instantiate push notification utilities
        notificationUtils = new NotificationUtils(this);

        // get the root layout and view references
        rootLayout = (RelativeLayout) findViewById(R.id.activity_notifications);
        statusView = (TextView) findViewById(R.id.notifications_status_message);

        // initialize the persisted notification queue
        notificationUtils.initNotificationQueue(this);

        // instantiate and configure the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.notifications_recycler_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        loadNotifications();
    }

    private void loadNotifications() {
        // Hidden first and shown again only for an empty queue; in that case the previous list and
        // adapter are left as they were.
        statusView.setVisibility(View.GONE);
        List messages = notificationUtils.getNotificationQueue(this);
        if (messages.isEmpty()) {
            statusView.setText(R.string.no_notifications);
            statusView.setVisibility(View.VISIBLE);
        } else {
            notifications = messages;
            // A new adapter is built on each non-empty load, which is why the click listener and
            // swipe handler are attached again here.
            adapter = new NotificationsAdapter(notifications);
            recyclerView.setAdapter(adapter);
            // Each adapter keeps its own click listener, so it is set on every new adapter.
            adapter.setOnItemClickListener((position, view) -> showSwipeHint(position, view));

            // add support for swipe to remove
            setupSwipeToRemove();
        }
    }

    private void setupSwipeToRemove() {
        SwipeTouchListener touchListener = new SwipeTouchListener(
                recyclerView,
                new SwipeTouchListener.SwipeCallback() {
                    @Override
                    public boolean canSwipeLeft(int position) {
                        return true;
                    }

                    @Override
                    public boolean canSwipeRight(int position) {
                        return true;
                    }

                    @Override
                    public void onDismissedLeft(RecyclerView recyclerView, int[] reverseSortedPositions) {
                        // Removing by index stays correct only when positions come highest first:
                        // for [3, 1], deleting 3 first leaves index 1 on the same item. The
                        // persisted queue is trimmed at the same index.
                        for (int position : reverseSortedPositions) {
                            notifications.remove(position);
                            adapter.notifyItemRemoved(position);
                            // and also remove persisted notification
                            notificationUtils.removeFromNotificationQueue(NotificationsActivity.this, position);
                        }
                        // A full refresh after the per-item removals rebinds the remaining cards
                        // with their new positions.
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onDismissedRight(RecyclerView recyclerView, int[] reverseSortedPositions) {
                        // Same removal as a left swipe, so both directions delete.
                        for (int position : reverseSortedPositions) {
                            notifications.remove(position);
                            adapter.notifyItemRemoved(position);
                            // and also remove persisted notification
                            notificationUtils.removeFromNotificationQueue(NotificationsActivity.this, position);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
        // Detach the previous handler so only the newest one reacts to swipes.
        if (swipeTouchListener != null) {
            recyclerView.removeOnItemTouchListener(swipeTouchListener);
        }
        swipeTouchListener = touchListener;
        recyclerView.addOnItemTouchListener(touchListener);
    }

    private void showSwipeHint(int position, View sender) {
        // The same hint is shown whichever card was clicked.
        showMessage(rootLayout, getString(R.string.swipe_to_remove_notifications));
    }

    /**
     * Back has been pressed. Return to the user account screen.
     */
    @Override
    public void onBackPressed() {
        // Switches to the account screen instead of calling super, so back never simply finishes
        // this activity.
        openAccount();
    }

    private void openAccount() {
        UiHelper.switchActivity(this, UserAccountActivity.class);
    }
}
