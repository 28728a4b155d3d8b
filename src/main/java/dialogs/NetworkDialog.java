package dialogs;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.pelbeza.R;

/**
 * Tells the user that the device is offline; shown while the network is lost.
 */
public class NetworkDialog {

    private final AlertDialog dialog;

    private NetworkDialog(Context context) {
        dialog = new AlertDialog.Builder(context).setMessage(R.string.no_network).create();
    }

    public static NetworkDialog with(Context context) {
        return new NetworkDialog(context);
    }

    public NetworkDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
