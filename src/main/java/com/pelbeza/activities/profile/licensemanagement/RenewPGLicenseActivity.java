/*
 * Shows a PG's licence dates and lets the user renew it with a chosen plan and optional extra
 * beds. bindViews attaches the listeners and then loads licence details. The response fills the
 * texts, sets the slider to the current extra beds, and adds one radio button per plan; checking
 * the first button triggers the first price breakdown. Changing the plan or releasing the slider
 * reprices with the checked plan's amount and per-bed cost plus tax. Renew sends the plan id and
 * bed count to a PaymentHandler. Results arrive through the Razorpay callbacks and
 * onActivityResult, and back navigation returns to the screen named by the requester extra.
 */
package com.pelbeza.activities.profile.licensemanagement;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.github.razir.progressbutton.ButtonTextAnimatorExtensionsKt;
import com.github.razir.progressbutton.ProgressButtonHolderKt;
import com.pelbeza.R;
import com.pelbeza.activities.PgSelectionActivity;
import com.pelbeza.activities.UserAccountActivity;
import com.pelbeza.activities.resources.ManagePgActivity;
import com.pelbeza.core.BaseActivity;
import com.pelbeza.model.dto.LicencePlanDto;
import com.pelbeza.model.wrapper.LicenceDetailsWrapper;
import com.pelbeza.views.seekbar.BubbleSeekBar;
import com.razorpay.PaymentResultListener;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import app.api.ApiClient;
import app.api.ResponseCallback;

import app.payment.PaymentHandler;
import app.payment.PurchaseType;

import responses.PaymentErrorModel;

import app.support.JsonUtils;
import app.support.PrefsHelper;
import app.support.UiHelper;

import constants.Permissions;

public class RenewPGLicenseActivity extends BaseActivity implements PaymentResultListener {

	private ProgressBar progressBar;
	private LinearLayout pgLicenseDataContainer;

	/**
	 * Intent extras; getPgId reads pgId from here for the details request, the renewal URL and
	 * payment results.
	 */
	private Bundle extras;

	private TextView pgName;
	private TextView createdOn;
	private TextView licensedOn;
	private TextView licenceExpiresOn;
	private TextView remainingDays;
	private RadioGroup licenceDurationGroup;
	/**
	 * These containers are hidden when the details report a bed count of -1.
	 */
	private LinearLayout additionalBedsContainer;
	private BubbleSeekBar additionalBedsSlider;
	private LinearLayout basePriceContainer;
	private TextView basePriceLabel;
	private TextView basePrice;
	private LinearLayout additionalBedsPriceContainer;
	private TextView additionalBedsPriceLabel;
	private TextView additionalBedsPrice;
	private LinearLayout gstAmountContainer;
	private TextView gstLabel;
	private TextView gstAmount;
	private LinearLayout totalPriceContainer;
	private TextView totalPriceLabel;
	private TextView totalAmount;
	private Button renewButton;

	/**
	 * Set from the requester extra; when none is true, onBackPressed does nothing.
	 */
	private boolean fromManagePg;
	private boolean fromPgSelection;
	private boolean fromOther;

	/**
	 * Created on each renewal and null before the first, hence the check in onActivityResult.
	 */
	private PaymentHandler payment;

	/**
	 * Set from the details response and read by updatePriceBreakdown; 0 until then.
	 */
	private double taxPercent;

	/**
	 * Requests licence details, fills the date and remaining-days texts, configures the bed
	 * section, then builds the plan choices.
	 */
	private void loadLicenceDetails() {
		hideStatusMessage();
		String url = applyPgId(getPgId(), "https://service.example/rest/{pgId}/licence/details");
		ApiClient request = new ApiClient(this, url, progressBar);
		request.sendGet(null, new ResponseCallback() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] rawResponse) {
				LicenceDetailsWrapper response = JsonUtils.fromJson(rawResponse, LicenceDetailsWrapper.class);
				pgName.setText(response.getPgName());
				createdOn.setText(response.getCreatedOn());
				licensedOn.setText(response.getLicenceDate());
				licenceExpiresOn.setText(response.getLicenceRenewalDate());
				remainingDays.setText(String.valueOf(response.getRemainingDays()));

				int additionalBeds = response.getAdditionalBeds();
				int totalBeds = response.getBedCount();
				// E.g. 20 total beds with 5 additional gives a base of 15 in the label, and the
				// slider starts at 5.
				int baseBeds = totalBeds - additionalBeds;
				setTaxPercent(response.getTaxPercent());

				// With a bed count of -1 the slider and bed price row are hidden and the plain
				// base label is used; the slider is not set, and its current progress still feeds
				// the price.
				if (response.getBedCount() == -1) {
					additionalBedsContainer.setVisibility(View.GONE);
					additionalBedsPriceContainer.setVisibility(View.GONE);
					basePriceLabel.setText(getString(R.string.base_price));
				} else {
					additionalBedsContainer.setVisibility(View.VISIBLE);
					additionalBedsPriceContainer.setVisibility(View.VISIBLE);
					basePriceLabel.setText(getString(R.string.base_price_2, baseBeds));
					additionalBedsSlider.setProgress(additionalBeds);
				}

				// Runs after the slider is set, so the first plan check prices with the loaded bed
				// count.
				populatePlanOptions(response.getLicencePlans());
				pgLicenseDataContainer.setVisibility(View.VISIBLE);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String response) {
				// The data container stays invisible on failure, so no plan or price is shown.
				showStatusMessage(response);
			}
		});
	}

	/**
	 * The radio and slider listeners are attached before loadLicenceDetails, so the first
	 * automatic plan check reaches CheckedChangeListener.
	 */
	private void bindViews() {
		progressBar = findViewById(R.id.progressBar);
		pgLicenseDataContainer = findViewById(R.id.pg_license_data_container);
		pgName = findViewById(R.id.pg_name);
		createdOn = findViewById(R.id.created_on);
		licensedOn = findViewById(R.id.licensed_on);
		licenceExpiresOn = findViewById(R.id.license_expires_on);
		remainingDays = findViewById(R.id.license_remaining_days);
		licenceDurationGroup = findViewById(R.id.license_duration_radio_group);
		additionalBedsContainer = findViewById(R.id.additional_beds_container);
		additionalBedsSlider = findViewById(R.id.additional_beds_slider);
		basePriceContainer = findViewById(R.id.base_price_container);
		basePriceLabel = findViewById(R.id.base_price_label);
		basePrice = findViewById(R.id.base_price);
		additionalBedsPriceContainer = findViewById(R.id.additional_beds_price_container);
		additionalBedsPriceLabel = findViewById(R.id.additional_beds_price_label);
		additionalBedsPrice = findViewById(R.id.additional_beds_price);
		gstAmountContainer = findViewById(R.id.gst_amount_container);
		gstLabel = findViewById(R.id.gst_label);
		gstAmount = findViewById(R.id.gst_amount);
		totalPriceContainer = findViewById(R.id.total_price_container);
		totalPriceLabel = findViewById(R.id.total_price_label);
		totalAmount = findViewById(R.id.total_amount);
		renewButton = findViewById(R.id.renew_button);

		List<String> permissions = PrefsHelper.getUserStringList(this, Permissions.PERMISSIONS.get());
		// Without the exact "Renew licence" permission string, the renew button is removed from
		// the layout.
		if (!permissions.contains("Renew licence"))
			renewButton.setVisibility(View.GONE);

		// Registers renewButton with the progress-button library's lifecycle binding and
		// text-change animation.
		ProgressButtonHolderKt.bindProgressButton(this, renewButton);
		ButtonTextAnimatorExtensionsKt.attachTextChangeAnimator(renewButton);

		pgLicenseDataContainer.setVisibility(View.INVISIBLE);

		extras = getIntent().getExtras();
		if (extras != null) {
			String requester = extras.getString("requester");
			fromManagePg = "managePG".equalsIgnoreCase(requester);
			fromPgSelection = "pgSelection".equalsIgnoreCase(requester);
			fromOther = "other".equalsIgnoreCase(requester);
		}

		renewButton.setOnClickListener(v -> this.onRenewClicked(v));
		licenceDurationGroup.setOnCheckedChangeListener(new CheckedChangeListener());
		additionalBedsSlider.setOnProgressChangedListener(new LicenceSliderListener());

		loadLicenceDetails();
	}

	/**
	 * Each plan becomes a radio button that carries the plan as its tag; the id comes from the
	 * plan name's hash, so findViewById on the checked id finds its button only while names hash
	 * to distinct ids.
	 */
	private void populatePlanOptions(List<LicencePlanDto> plans) {
		for (LicencePlanDto p : plans) {
			RadioButton rb = (RadioButton) getLayoutInflater().inflate(R.layout.licence_plan_radio, null);
			rb.setTag(p);
			rb.setText(getString(R.string.months_label, p.getDuration()));
			rb.setId(p.getName().hashCode());
			licenceDurationGroup.addView(rb);
		}

		// Checking the first child fires the group listener and renders the first price; with no
		// plans there is no child, nothing is checked and no price is shown.
		RadioButton first = (RadioButton) licenceDurationGroup.getChildAt(0);
		if (first != null)
			first.setChecked(true);
	}

	/**
	 * Reads the checked plan from its radio tag and builds the URL, e.g. plan 4 with 2 beds gives
	 * ".../licence?licenceId=4&additionalBeds=2"; cancel and retry re-enable the button and go
	 * back.
	 */
	private void submitRenewal() {
		// Blocks repeat taps until a payment callback or onResume re-enables it.
		renewButton.setEnabled(false);

		RadioButton selected = findViewById(licenceDurationGroup.getCheckedRadioButtonId());
		LicencePlanDto plan = (LicencePlanDto) selected.getTag();

		int additionalBeds = additionalBedsSlider.getProgress();

		String url = applyPgId(getPgId(), "https://service.example/rest/{pgId}/licence");
		url += "?licenceId=" + plan.getId();
		url += "&additionalBeds=" + additionalBeds;

		payment = new PaymentHandler(this, PurchaseType.LICENCE);
		payment.startPayment(url, false, new PaymentHandler.PaymentCallback() {
			@Override
			public void onCancel() {
				renewButton.setEnabled(true);
				onBackPressed();
			}

			@Override
			public void onRetry() {
				renewButton.setEnabled(true);
				onBackPressed();
			}
		});
	}

	private String getPgId() {
		return extras.getString("pgId");
	}

	private void onRenewClicked(View v) {
		submitRenewal();
	}

	/**
	 * Starts ManagePg with a fresh bundle holding only requester "license"; the other extras are
	 * not passed on.
	 */
	private void goToManagePg() {
		Bundle bundle = new Bundle();
		bundle.putString("requester", "license");
		UiHelper.switchActivityWithExtras(this, ManagePgActivity.class, bundle);
	}

	private void goToPgSelection() {
		Bundle bundle = new Bundle();
		bundle.putString("requester", "license");
		UiHelper.switchActivityWithExtras(this, PgSelectionActivity.class, bundle);
	}

	/**
	 * Opens the account screen with no extras.
	 */
	private void goToUserAccount() {
		UiHelper.switchActivity(this, UserAccountActivity.class);
	}

	/**
	 * Tax applies to base plus beds, e.g. amount 1000, 2 beds at 100 and 18% give 1200, tax 216,
	 * total 1416; the label takes the boxed bed cost's int value and the amounts are rounded.
	 */
	private void updatePriceBreakdown(LicencePlanDto licencePlan) {
		int additionalBeds = additionalBedsSlider.getProgress();
		double basePriceTotal = licencePlan.getAmount();
		double additionalBedsPriceTotal = additionalBeds * licencePlan.getAdditionalBedCost();
		double taxPercent = getTaxPercent();
		double totalPrice = basePriceTotal + additionalBedsPriceTotal;
		double totalTax = totalPrice * taxPercent / 100;

		additionalBedsPriceLabel.setText(getString(R.string.additional_beds_price, additionalBeds, licencePlan.getAdditionalBedCost().intValue()));
		gstLabel.setText("GST @" + (int) taxPercent + "%");
		basePrice.setText(String.valueOf(Math.round(basePriceTotal)));
		additionalBedsPrice.setText(String.valueOf(Math.round(additionalBedsPriceTotal)));
		gstAmount.setText(String.valueOf(Math.round(totalTax)));
		totalAmount.setText(String.valueOf(Math.round(totalPrice + totalTax)));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (payment != null) {
			payment.onActivityResult(requestCode, resultCode, data, getPgId());
		}
	}

	@Override
	public void onBackPressed() {
		if (fromManagePg) {
			goToManagePg();
		} else if (fromPgSelection) {
			goToPgSelection();
		} else if (fromOther) {
			goToUserAccount();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_renew_pglicense);
		enableHomeButton();
		bindViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (renewButton != null)
			renewButton.setEnabled(true);
	}

	@Override
	public void onPaymentSuccess(String s) {
		// Passes success to the gateway's onRetry callback, then shows the handler's success
		// message.
		payment.getGateway().onRetry();
		payment.showError(payment.getSuccessMessage(), false);
	}

	@Override
	public void onPaymentError(int i, String s) {
		payment.getGateway().onCancel();
		// The JSON error's message is shown with the status code appended directly.
		PaymentErrorModel errorModel = JsonUtils.fromJson(s, PaymentErrorModel.class);
		payment.showError(errorModel.getMessage() + errorModel.getStatusCode(), false);
	}

	public double getTaxPercent() {
		return taxPercent;
	}

	public void setTaxPercent(double taxPercent) {
		this.taxPercent = taxPercent;
	}

	/**
	 * Reprices with the currently checked plan only when the slider is released.
	 */
	private class LicenceSliderListener implements BubbleSeekBar.OnProgressChangedListener {
		@Override
		public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int i, float v, boolean b) {
		}

		@Override
		public void onProgressFinally(BubbleSeekBar bubbleSeekBar, int i, float v, boolean b) {
		}

		@Override
		public void onProgressActionUp(BubbleSeekBar bubbleSeekBar, int i, float v) {
			RadioButton selected = findViewById(licenceDurationGroup.getCheckedRadioButtonId());
			LicencePlanDto plan = (LicencePlanDto) selected.getTag();
			updatePriceBreakdown(plan);
		}
	}

	/**
	 * Reprices whenever the checked plan changes, including the first check made by
	 * populatePlanOptions.
	 */
	private class CheckedChangeListener implements RadioGroup.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(RadioGroup radioGroup, int i) {
			RadioButton selected = findViewById(i);
			LicencePlanDto plan = (LicencePlanDto) selected.getTag();
			updatePriceBreakdown(plan);
		}
	}
}
