/*
 * Builds a one-button message dialog through a fluent chain: with creates it, each setter writes
 * straight to the dialog or its views and returns the same instance, and show displays it. Setters
 * may come in any order before show. The constructor wires the button to onActionClicked, so a
 * listener set at any time before the click is the one that runs.
 */
package dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelbeza.R;

/**
 * A message with one button, styled by its type. The button closes the dialog, then calls the
 * action listener if one is set.
 */
public class MessageDialog {

    public enum Type {ERROR, INFO, SUCCESS}

    private final AlertDialog dialog;
    private final ImageView iconView;
    private final TextView messageView;
    private View.OnClickListener actionListener;

    private MessageDialog(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.message_dialog, null);
        iconView = view.findViewById(R.id.messageIcon);
        messageView = view.findViewById(R.id.messageText);
        Button actionButton = view.findViewById(R.id.actionButton);
        actionButton.setOnClickListener(this::onActionClicked);
        dialog = new AlertDialog.Builder(context).setView(view).create();
        // Gives every dialog the info icon by default, so a dialog shown without setType still has
        // an icon.
        setType(Type.INFO);
    }

    public static MessageDialog with(Context context) {
        return new MessageDialog(context);
    }

    public MessageDialog setType(Type type) {
        // Anything other than ERROR or SUCCESS falls through to the info icon. That includes null,
        // since the == checks do not dereference it.
        int icon = type == Type.ERROR ? R.drawable.ic_error : type == Type.SUCCESS ? R.drawable.ic_success : R.drawable.ic_info;
        iconView.setImageResource(icon);
        return this;
    }

    public MessageDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public MessageDialog setMessage(String message) {
        messageView.setText(message);
        return this;
    }

    /**
     * Only stored here and read at click time; a later call replaces the earlier listener, and
     * null leaves just the dismiss.
     */
    public MessageDialog setActionListener(View.OnClickListener listener) {
        actionListener = listener;
        return this;
    }

    private void onActionClicked(View view) {
        dialog.dismiss();
        if (actionListener != null)
            actionListener.onClick(view);
    }

    public void show() {
        dialog.show();
    }
}
