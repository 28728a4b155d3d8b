/*
 * Collects a subject and a query in a full-screen popup and posts them as JSON to the support
 * endpoint, together with the user's stored name, mobile and email. The submit button drives
 * submitQuery, which validates the input, builds the model and hands the request to ApiClient.
 * ContactUsResponseHandler then closes the popup on success, or leaves it open and shows an error.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelbeza.R;
import com.pelbeza.model.ContactUsModel;

import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import app.api.ApiClient;

import constants.Permissions;

import app.support.JsonUtils;
import app.support.PrefsHelper;
import app.support.UiHelper;

import dialogs.LoadingDialog;

/**
 * A popup to enter a support query and send it to the server
 */
public class ContactUsPopup {
    final Context context;

    public ContactUsPopup(Context context) {
        this.context = context;
    }

    /**
     * Validation errors and request failures appear as snackbars on the popup view and leave the
     * popup open; v is not read.
     */
    private void submitQuery(EditText subjectEditText, EditText queryEditText, View view, PopupWindow popupWindow, View v) {
        String subject = subjectEditText.getText().toString().trim();
        String query = queryEditText.getText().toString().trim();
        // Both fields are trimmed first, so whitespace-only input counts as empty; the subject is
        // checked before the query, so only one error shows at a time.
        if (subject.isEmpty()) {
            UiHelper.showErrorSnackbar((Activity) context, view, context.getString(R.string.subject_missing));
            return;
        }
        if (query.isEmpty()) {
            UiHelper.showErrorSnackbar((Activity) context, view, context.getString(R.string.query_missing));
            return;
        }

        ContactUsModel model = new ContactUsModel();
        model.setName(PrefsHelper.getUserString(context, Permissions.NAME.get()));
        model.setMobile(PrefsHelper.getUserString(context, Permissions.MOBILE_NUMBER.get()));
        model.setEmail(PrefsHelper.getUserString(context, Permissions.EMAIL.get()));
        model.setSubject(subject);
        model.setQuery(query);

        // Building the entity, URL or client can throw; the catch turns any such failure into a
        // generic error snackbar instead of letting it escape the click handler.
        try {
            StringEntity entity = new StringEntity(JsonUtils.toJson(model), "UTF-8");
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
            // The URL embeds the stored pgId between the base path and /support.
            String url = "https://backend.example/rest/" + PrefsHelper.getPgId(context) + "/support";
            LoadingDialog loadingDialog = UiHelper.createDefaultLoader(context);
            // The same popup and view go to the handler, so it can dismiss the window or show an
            // error against it when the response arrives.
            new ApiClient(context, url, loadingDialog).sendPostJson(entity, new ContactUsResponseHandler(this, popupWindow, view));
        } catch (Exception e) {
            UiHelper.showErrorSnackbar((Activity) context, view, context.getString(R.string.exception_message));
        }
    }

    public void show() {
        View popupView = ((Activity) context).getLayoutInflater().inflate(R.layout.contact_us, null);

        PopupWindow popupWindow = new PopupWindow(popupView, -1, -1, true);
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setBackgroundDrawable(null);
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

        EditText subjectEditText = popupView.findViewById(R.id.contact_subject);
        EditText queryEditText = popupView.findViewById(R.id.contact_query);

        TextView submitButton = popupView.findViewById(R.id.submitButton);

        submitButton.setOnClickListener((v) -> submitQuery(subjectEditText, queryEditText, popupView, popupWindow, v));
    }
}
