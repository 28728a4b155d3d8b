package dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelbeza.R;

/**
 * A progress dialog: a spinner beside a message. Built with {@link #with(Context)} and chained
 * setters; the caller shows it and takes it down with hide() or dismiss().
 */
public class LoadingDialog {

    private final AlertDialog dialog;
    private final TextView messageView;

    private LoadingDialog(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
        messageView = view.findViewById(R.id.loadingMessage);
        dialog = new AlertDialog.Builder(context).setView(view).create();
    }

    public static LoadingDialog with(Context context) {
        return new LoadingDialog(context);
    }

    public LoadingDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public LoadingDialog setMessage(String message) {
        messageView.setText(message);
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void hide() {
        dialog.dismiss();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
