/*
 * Fetches the available KYC credit plans, then shows them in a bottom popup as radio options,
 * along with the current credit count and a buy-from-wallet checkbox. loadPlans issues the request
 * and, on success, calls showPlans with the parsed data. The proceed button then closes the popup
 * and reports the checked plan's id and the checkbox state to the caller's listener.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pelbeza.R;
import com.pelbeza.model.dto.KYCPlanDto;
import com.pelbeza.model.wrapper.KYCCreditsWrapper;

import cz.msebera.android.httpclient.Header;

import app.api.ApiClient;
import app.api.ResponseCallback;

import app.support.JsonUtils;
import app.support.UiHelper;

import dialogs.LoadingDialog;

import popups.AddOptionPopup;

/**
 * Handle Kyc credit purchase through UI
 */
public class KycCreditsPopup {

    private String phoneNumber;
    private Context context;

    public KycCreditsPopup(Context context, String phoneNumber) {
        this.context = context;
        this.phoneNumber = phoneNumber;
    }

    /**
     * Static, so it depends only on its arguments; the plan id is read from the tag set in
     * showPlans and must be a Long for the cast to succeed.
     */
    private static void onPurchaseClicked(View popupView,
                                          RadioGroup radioButtonGroup,
                                          AddOptionPopup popupWindow,
                                          KycPlanSelectListener listener,
                                          CheckBox buyFromWallet, View view) {
        // With nothing checked the id is -1 and the lookup finds no button. showPlans checks the
        // first option up front when there is one.
        View radioButton = popupView.findViewById(radioButtonGroup.getCheckedRadioButtonId());
        if (radioButton == null) {
            return;
        }
        // Dismisses before notifying, so the listener runs after the popup is gone; with no
        // checked button, neither step happens.
        popupWindow.dismiss();
        listener.onPlanSelected((Long) radioButton.getTag(), buyFromWallet.isChecked());
    }

    private void showPlans(@NonNull ViewGroup containerLayout, KYCCreditsWrapper data,
                           KycPlanSelectListener planSelectListener) {
        View popupView = ((Activity) context).getLayoutInflater().inflate(R.layout.kyc_credit_info_popup, containerLayout, false);
        AddOptionPopup popupWindow = new AddOptionPopup(containerLayout, popupView, -1, -2, true);
        popupWindow.setAnimationStyle(R.style.SlideUpAnimation);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setBackgroundDrawable(null);
        popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);

        TextView title = popupView.findViewById(R.id.popupTitle);
        title.setText(context.getString(R.string.kyc_info_popup_title));
        ImageView closeImage = popupView.findViewById(R.id.popupCloseButton);
        TextView creditCount = popupView.findViewById(R.id.kyc_credit_count);
        RadioGroup radioGroup = popupView.findViewById(R.id.kyc_buying_options_radio_group);
        CheckBox buyFromWallet = popupView.findViewById(R.id.buyFromWalletCheckbox);
        TextView purchaseButton = popupView.findViewById(R.id.proceedButton);

        // Shows the credit count as a plain number, e.g. 12 becomes "12".
        creditCount.setText(String.valueOf(data.getCredits()));

        // After this loop the group's first child, if any, is checked.
        for (KYCPlanDto plan : data.getPlans()) {
            Long id = plan.getId();
            String description = plan.getDescription();
            // Each option is inflated from its own layout without a parent and added to the group
            // in the order the plans arrive.
            RadioButton radioButton = (RadioButton) ((Activity) context).getLayoutInflater().inflate(R.layout.radio_button_green, null);
            radioButton.setTag(id);
            radioButton.setText(description);
            // The view id comes from the description's hash, and onPurchaseClicked looks up the
            // checked button by this id; the plan id itself travels in the tag.
            radioButton.setId(description.hashCode());
            radioGroup.addView(radioButton);
        }
        if (radioGroup.getChildCount() > 0) {
            ((RadioButton) radioGroup.getChildAt(0)).setChecked(true);
        }

        purchaseButton.setOnClickListener(v -> onPurchaseClicked(popupView, radioGroup, popupWindow, planSelectListener, buyFromWallet, v));
        closeImage.setOnClickListener((v) -> dismissPopup(popupWindow, v));
    }

    /**
     * The {pgId} placeholder is replaced from stored settings before the GET. rootView hosts the
     * error snackbar because no popup exists yet when the request fails.
     */
    public void loadPlans(@NonNull ViewGroup containerLayout, View rootView, KycPlanSelectListener planSelectListener) {
        String url = UiHelper.replacePgId(context, "https://backend.example/rest/{pgId}/kyc/plans");
        LoadingDialog loadingDialog = UiHelper.createDefaultLoader(context);
        new ApiClient(context, url, loadingDialog).sendGet(null, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                // Parses the raw response body as JSON into the wrapper that holds the credit
                // count and the plans.
                KYCCreditsWrapper data = JsonUtils.fromJson(body, KYCCreditsWrapper.class);
                showPlans(containerLayout, data, planSelectListener);
            }

            @Override
            public void onFailure(int errorCode, Header[] headers, String responseString) {
                UiHelper.showErrorSnackbar((Activity) context, rootView, responseString);
            }
        });
    }

    private static void dismissPopup(AddOptionPopup popupWindow, @NonNull View v) {
        popupWindow.dismiss();
    }
}
