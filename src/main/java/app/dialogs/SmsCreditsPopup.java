/*
 * Fetches the SMS credit balance and the purchasable plans from the backend, then shows them in a
 * bottom sheet where the user picks one plan. loadPlans starts a GET request with a loading
 * dialog. On success the JSON body is parsed into SMSCreditsWrapper and handed to
 * showCreditsPopup; on failure an error snackbar is anchored to the button that started the load.
 * The chosen plan id travels from the radio button's tag back to the caller through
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

import app.api.ApiClient;
import app.api.ResponseCallback;
import app.support.JsonUtils;
import app.support.UiHelper;

import com.pelbeza.R;
import com.pelbeza.model.dto.SMSPlanDto;
import com.pelbeza.model.wrapper.SMSCreditsWrapper;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import dialogs.LoadingDialog;

import popups.AddOptionPopup;

public class SmsCreditsPopup {
    private Context context;
    private String url;

    public SmsCreditsPopup(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    /**
     * Reads the plan id from the tag of the checked radio button, which showCreditsPopup set to
     * the plan's Long id, closes the sheet and reports the id. A button must be checked when this
     * runs, because both the view lookup and the tag read assume one.
     */
    private static void confirmPurchase(View smsCreditInfoPopup, RadioGroup smsBuySelection, AddOptionPopup popup, KycPlanSelectListener listener, View v) {
        View checkedButton = smsCreditInfoPopup.findViewById(smsBuySelection.getCheckedRadioButtonId());
        popup.dismiss();
        RadioButton rb = (RadioButton) checkedButton;
        Long planId = (Long) rb.getTag();
        listener.onPlanSelected(planId, false);
    }

    private void showCreditsPopup(final ViewGroup parentView, SMSCreditsWrapper wrapper, final KycPlanSelectListener listener) {
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        // Inflate the SMS credit info layout.
        View smsCreditInfoPopup = inflater.inflate(R.layout.sms_credit_info_popup, parentView, false);
        final AddOptionPopup popup = new AddOptionPopup(parentView, smsCreditInfoPopup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setAnimationStyle(R.style.SlideUpAnimation);
        popup.setOutsideTouchable(false);
        popup.setBackgroundDrawable(null);

        popup.showAtLocation(smsCreditInfoPopup, Gravity.BOTTOM, 0, 0);
        TextView smsInfoPopupTitle = smsCreditInfoPopup.findViewById(R.id.popupTitle);
        smsInfoPopupTitle.setText(context.getString(R.string.sms_info_popup_title));
        ImageView closePopupButton = smsCreditInfoPopup.findViewById(R.id.popupCloseButton);
        TextView smsCreditCountTV = smsCreditInfoPopup.findViewById(R.id.sms_credit_count);
        RadioGroup smsBuyingOptionsRadioGroup = smsCreditInfoPopup.findViewById(R.id.sms_buying_options_radio_group);
        TextView buyBtn = smsCreditInfoPopup.findViewById(R.id.proceedButton);
        smsCreditCountTV.setText(String.valueOf(wrapper.getCredits()));
        List<SMSPlanDto> smsPlanList = wrapper.getPlans();
        // Fills the radio buttons already in the layout, matching plan index to child index: with
        // three plans, children 0, 1 and 2 get tags and labels. The group must hold at least as
        // many RadioButton children as there are plans; any extra children keep their layout text
        // and no tag.
        for (int pos = 0; pos < smsPlanList.size(); pos++) {
            SMSPlanDto smsPlan = smsPlanList.get(pos);
            Long planId = smsPlan.getId();
            String planDesc = smsPlan.getDescription();
            RadioButton rbView = (RadioButton) smsBuyingOptionsRadioGroup.getChildAt(pos);
            rbView.setTag(planId);
            rbView.setText(planDesc);
        }
        buyBtn.setOnClickListener(v -> confirmPurchase(smsCreditInfoPopup, smsBuyingOptionsRadioGroup, popup, listener, v));
        closePopupButton.setOnClickListener(v -> closePopup(popup, v));
    }

    private static void closePopup(AddOptionPopup popup, View v) {
        popup.dismiss();
    }

    public void loadPlans(final ViewGroup parentView, final View btnView, final KycPlanSelectListener listener) {
        // Fills the {pgId} placeholder in the endpoint path before the request is built.
        final String urlFetchSmsPlans = UiHelper.replacePgId(context, "https://backend.example/rest/{pgId}/sms/plans");
        LoadingDialog loader = UiHelper.createDefaultLoader(context);
        ApiClient client = new ApiClient(context, urlFetchSmsPlans, loader);
        client.sendGet(null, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] content) {
                // showCreditsPopup runs only from this callback, so the sheet appears after the
                // plans have arrived.
                SMSCreditsWrapper wrapper = (SMSCreditsWrapper) JsonUtils.fromJson(content, SMSCreditsWrapper.class);
                showCreditsPopup(parentView, wrapper, listener);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String content) {
                // The server's error text is shown as it is, anchored to btnView.
                UiHelper.showErrorSnackbar((Activity) context, btnView, content);
            }
        });
    }
}
