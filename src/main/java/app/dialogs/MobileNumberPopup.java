/*
 * Shows a small drop-down menu under an anchor view that offers call, SMS and WhatsApp actions for
 * one phone number. Each action builds an Intent from the number, plus the message passed to show
 * for the two messaging options, and starts it through the context.
 */
package app.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.pelbeza.R;

/**
 * A popup with a list of options for a mobile number
 */
public class MobileNumberPopup {
    private final Context context;
    private final String phoneNumber;

    public MobileNumberPopup(Context context, String phoneNumber) {
        this.context = context;
        this.phoneNumber = phoneNumber;
    }

    private void dialNumber() {
        // ACTION_DIAL opens the dialer with the number filled in; the user still has to place the
        // call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(String.format("tel:%s", phoneNumber)));
        context.startActivity(intent);
    }

    private void sendSms(String message) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("sms:%s", phoneNumber)));
        // The sms_body extra prefills the message text in the messaging app opened for the sms:
        // URI.
        intent.putExtra("sms_body", message);
        context.startActivity(intent);
    }

    private void sendWhatsApp(String message) {
        // The number is prefixed with +91, so it is expected without a country code; e.g. 12345
        // with message hi gives phone=+9112345&text=hi.
        String url = "https://api.whatsapp.com/send?phone=+91%s&text=%s";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(String.format(url, phoneNumber, message)));
        context.startActivity(intent);
    }

    /**
     * Show a menu pop up
     *
     * @param container The layout containing the popup window
     * @param anchor    The view to which the menu should be displayed
     * @param message   The text message that can be sent to this mobile
     */
    @SuppressLint("ResourceType")
    public void show(@NonNull ViewGroup container, @NonNull View anchor, String message) {
        View popupView = ((Activity) context).getLayoutInflater().inflate(R.layout.mobile_number_context_menu, container, false);
        PopupWindow popupWindow = new PopupWindow(context);
        // Focusable, so the menu takes focus and the back key dismisses it.
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(context, android.R.drawable.picture_frame));
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(popupView);
        // Drops down directly below the anchor with no offset.
        popupWindow.showAsDropDown(anchor, 0, 0);

        ImageView phoneCall = popupView.findViewById(R.id.call);
        ImageView sms = popupView.findViewById(R.id.message);
        ImageView whatsApp = popupView.findViewById(R.id.whatsApp);
        phoneCall.setOnClickListener(this::onCallClicked);
        // The message is captured per show call, so each menu sends the text that was given when
        // it was opened.
        sms.setOnClickListener((v) -> onSmsClicked(message, v));
        whatsApp.setOnClickListener((v) -> onWhatsAppClicked(message, v));
    }

    private void onCallClicked(View v) {
        dialNumber();
    }

    private void onSmsClicked(String message, View v) {
        sendSms(message);
    }

    private void onWhatsAppClicked(String message, View v) {
        sendWhatsApp(message);
    }
}
