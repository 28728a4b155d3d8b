/*
 * Builds an AlertDialog around the confirm layout and keeps the message view and both buttons so
 * chained setters can fill them before show(). The negative button is wired once in the
 * constructor to onNegativeClicked, while setNegativeListener only stores the listener, so it can
 * be set before or after the dialog is shown. The positive button instead takes the caller's
 * listener directly, replacing any earlier one.
 */
package dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelbeza.R;

/**
 * A question with a positive and a negative button. The positive listener receives the button and
 * closes the dialog itself; the negative button closes it, then calls its listener if one is set.
 */
public class ConfirmDialog {

    private final AlertDialog dialog;
    private final TextView messageView;
    private final Button positiveButton;
    private final Button negativeButton;
    /**
     * Null until setNegativeListener is called; read only when the negative button is clicked.
     */
    private View.OnClickListener negativeListener;

    private ConfirmDialog(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.confirm_dialog, null);
        messageView = view.findViewById(R.id.confirmMessage);
        positiveButton = view.findViewById(R.id.positiveButton);
        negativeButton = view.findViewById(R.id.negativeButton);
        dialog = new AlertDialog.Builder(context).setView(view).create();
        // Wired here rather than in setNegativeListener so the negative button dismisses the
        // dialog even when no listener is ever set.
        negativeButton.setOnClickListener(this::onNegativeClicked);
    }

    public static ConfirmDialog create(Context context) {
        return new ConfirmDialog(context);
    }

    public ConfirmDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public ConfirmDialog setMessage(String message) {
        messageView.setText(message);
        return this;
    }

    public ConfirmDialog setPositiveText(String text) {
        positiveButton.setText(text);
        return this;
    }

    public ConfirmDialog setNegativeText(String text) {
        negativeButton.setText(text);
        return this;
    }

    public ConfirmDialog setPositiveListener(View.OnClickListener listener) {
        positiveButton.setOnClickListener(listener);
        return this;
    }

    public ConfirmDialog setNegativeListener(View.OnClickListener listener) {
        negativeListener = listener;
        return this;
    }

    private void onNegativeClicked(View view) {
        // Dismisses before calling the listener, so the dialog is already closed even if the
        // listener throws.
        dialog.dismiss();
        if (negativeListener != null)
            negativeListener.onClick(view);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
