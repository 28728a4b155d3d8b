/*
 * Fetches the WhatsApp credit balance and plans, then lets the user pick a plan in a bottom sheet.
 * loadPlans issues a GET request with a loading dialog. On success it parses
 * WhatsAppCreditsWrapper and passes it to showCreditsPopup; on failure it shows the server message
 * in a snackbar. showCreditsPopup builds one radio button per plan at run time, tags each with the
 * plan id and preselects the first. confirmPurchase later reads that tag and reports it through
 * KycPlanSelectListener.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelbeza.R;
import com.pelbeza.model.dto.WhatsAppPlanDto;
import com.pelbeza.model.wrapper.WhatsAppCreditsWrapper;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import app.api.ApiClient;
import app.api.ResponseCallback;
import app.support.JsonUtils;
import app.support.UiHelper;

import dialogs.LoadingDialog;

import popups.AddOptionPopup;

public class WhatsAppCreditsPopup {
    private Context context;
    private String label;

    public WhatsAppCreditsPopup(Context context, String label) {
        this.context = context;
        this.label = label;
    }

    /**
     * Looks up the checked button by the id the group reports, so it relies on the ids assigned in
     * showCreditsPopup; the tag holds the plan's Long id.
     */
    private static void confirmPurchase(View smsCreditInfoPopup, RadioGroup smsBuySelection, AddOptionPopup popup, KycPlanSelectListener listener, View v) {
        View checkedButton = smsCreditInfoPopup.findViewById(smsBuySelection.getCheckedRadioButtonId());
        popup.dismiss();
        RadioButton rb = (RadioButton) checkedButton;
        Long planId = (Long) rb.getTag();
        listener.onPlanSelected(planId, false);
    }

    private void showCreditsPopup(final ViewGroup parentView, WhatsAppCreditsWrapper wrapper, final KycPlanSelectListener listener) {
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        // Inflate the WhatsApp credit info layout.
        View whatsappCreditInfoPopup = inflater.inflate(R.layout.whatsapp_credit_info_popup, parentView, false);
        final AddOptionPopup popup = new AddOptionPopup(parentView, whatsappCreditInfoPopup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setAnimationStyle(R.style.SlideUpAnimation);
        popup.setOutsideTouchable(false);
        popup.setBackgroundDrawable(null);

        popup.showAtLocation(whatsappCreditInfoPopup, Gravity.BOTTOM, 0, 0);
        TextView whatsappInfoPopupTitle = whatsappCreditInfoPopup.findViewById(R.id.popupTitle);
        whatsappInfoPopupTitle.setText(context.getString(R.string.whatsapp_info_popup_title));
        ImageView closePopupButton = whatsappCreditInfoPopup.findViewById(R.id.popupCloseButton);
        TextView whatsappCreditCountTV = whatsappCreditInfoPopup.findViewById(R.id.whatsapp_credit_count);
        RadioGroup whatsappBuyingOptionsRadioGroup = whatsappCreditInfoPopup.findViewById(R.id.whatsapp_buying_options_radio_group);
        TextView buyBtn = whatsappCreditInfoPopup.findViewById(R.id.proceedButton);
        whatsappCreditCountTV.setText(String.valueOf(wrapper.getCredits()));
        List<WhatsAppPlanDto> smsPlanList = wrapper.getPlans();
        // One button is inflated per plan and appended to the group, so any number of plans fits;
        // an empty list adds none.
        for (WhatsAppPlanDto smsPlan : smsPlanList) {
            Long planId = smsPlan.getId();
            String planDesc = smsPlan.getDescription();
            // Inflated with a null parent, so the root element's layout params are not applied;
            // the group supplies its own when the view is added.
            RadioButton rbView = (RadioButton) ((Activity) context).getLayoutInflater().inflate(R.layout.radio_button_green, null);
            rbView.setTag(planId);
            rbView.setText(planDesc);
            // The view id comes from the description's hash, giving each plan an id that the
            // RadioGroup tracks for checking; descriptions need to differ for these ids to tell
            // the plans apart.
            rbView.setId(planDesc.hashCode());
            whatsappBuyingOptionsRadioGroup.addView(rbView);
        }
        // Preselecting child 0 gives confirmPurchase a checked id to look up even if the user
        // never taps. The group's first child must exist and be a RadioButton.
        RadioButton rb = (RadioButton) whatsappBuyingOptionsRadioGroup.getChildAt(0);
        rb.setChecked(true);
        buyBtn.setOnClickListener(v -> confirmPurchase(whatsappCreditInfoPopup, whatsappBuyingOptionsRadioGroup, popup, listener, v));
        closePopupButton.setOnClickListener(v -> closePopup(popup, v));
    }

    private static void closePopup(AddOptionPopup popup, View v) {
        popup.dismiss();
    }

    public void loadPlans(final ViewGroup parentView, final View btnView, final KycPlanSelectListener listener) {
        // Substitutes the {pgId} placeholder in the plans endpoint.
        final String urlFetchSmsPlans = UiHelper.replacePgId(context, "https://backend.example/rest/{pgId}/whatsapp/plans");
        LoadingDialog loader = UiHelper.createDefaultLoader(context);
        ApiClient client = new ApiClient(context, urlFetchSmsPlans, loader);
        client.sendGet(null, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] content) {
                WhatsAppCreditsWrapper wrapper = (WhatsAppCreditsWrapper) JsonUtils.fromJson(content, WhatsAppCreditsWrapper.class);
                showCreditsPopup(parentView, wrapper, listener);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String content) {
                UiHelper.showErrorSnackbar((Activity) context, btnView, content);
            }
        });
    }
}
