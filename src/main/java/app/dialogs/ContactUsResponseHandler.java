/*
 * Receives the support request's result: on success it closes the popup and shows a confirmation,
 * and on failure it shows the server's response text as a snackbar.
 */
package app.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;

import com.pelbeza.R;

import cz.msebera.android.httpclient.Header;

import app.api.ResponseCallback;

import app.support.UiHelper;

class ContactUsResponseHandler implements ResponseCallback {
    final ContactUsPopup contactUsPopup;
    final PopupWindow popupWindow;
    final View anchorView;

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] body) {
        popupWindow.dismiss();
        UiHelper.showSuccessMessage(contactUsPopup.context, contactUsPopup.context.getString(R.string.query_submitted));
    }

    ContactUsResponseHandler(ContactUsPopup contactUsPopup, PopupWindow popupWindow, View anchorView) {
        this.contactUsPopup = contactUsPopup;
        this.popupWindow = popupWindow;
        this.anchorView = anchorView;
    }

    @Override
    public void onFailure(int errorCode, Header[] headers, String responseString) {
        // The popup stays open on failure, so the typed subject and query remain for another
        // attempt; the context must be an Activity for this cast.
        UiHelper.showErrorSnackbar((Activity) contactUsPopup.context, anchorView, responseString);
    }
}
