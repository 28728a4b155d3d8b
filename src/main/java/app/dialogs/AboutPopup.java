/*
 * Shows a full-screen about screen that fills in the app version, closes itself after three
 * seconds, and then calls the caller's dismiss listener.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelbeza.R;

public class AboutPopup {
    private final Context context;

    public AboutPopup(Context context) {
        this.context = context;
    }

    /**
     * Show the about app popup
     *
     * @param dismissListener The listener to be called when the popup is dismissed
     */
    public void show(PopupWindow.OnDismissListener dismissListener) {
        View popupView = ((Activity) context).getLayoutInflater().inflate(R.layout.activity_about, null);

        // -1 is MATCH_PARENT for both sides and true makes the window focusable, so it covers the
        // screen and takes input; the context must be an Activity for the inflate above.
        PopupWindow popupWindow = new PopupWindow(popupView, -1, -1, true);
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setBackgroundDrawable(null);
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

        TextView versionTextView = popupView.findViewById(R.id.app_version);
        versionTextView.setText(context.getString(R.string.version, "7.3.1"));
        new Handler().postDelayed(popupWindow::dismiss, 3000);
        // The listener is attached after the dismiss is scheduled; this still works because the
        // posted dismiss runs on a later pass of this thread's looper.
        popupWindow.setOnDismissListener(dismissListener);
    }
}
