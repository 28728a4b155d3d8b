/*
 * Lets the user buy extra beds for one PG under its current licence plan. bindViews reads the
 * caller and pgId from the intent extras and starts the licence-details request. On success, the
 * per-bed cost comes from the plan whose id matches the licence id, and the price breakdown is
 * rendered for the slider's bed count; releasing the slider re-renders it. Proceed hands the bed
 * count to a PaymentHandler. Results come back through the Razorpay PaymentResultListener
 * callbacks and onActivityResult. Both back navigation and the trial-user notice leave through
 * returnToCaller.
 */
package com.pelbeza.activities.profile.licensemanagement;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelbeza.R;
import com.pelbeza.activities.resources.ManagePgActivity;
import com.pelbeza.activities.resources.managebeds.ManageBedsActivity;
import com.pelbeza.activities.resources.manageblocks.ManageBlocksActivity;
import com.pelbeza.activities.resources.manageflats.ManageFlatsActivity;
import com.pelbeza.activities.resources.managerooms.ManageRoomsActivity;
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

public class BuyAdditionalBedsActivity extends BaseActivity implements PaymentResultListener {

	private ProgressBar progressBar;
	/**
	 * Kept INVISIBLE by bindViews and only made visible once a non-trial details response has been
	 * fully priced.
	 */
	private LinearLayout dataContainer;

	/**
	 * Intent extras holding pgId, requester, requestFor and pgType; loadLicenceDetails,
	 * submitAdditionalBeds, onActivityResult and returnToCaller all read from it, and
	 * returnToCaller also reuses it as the bundle for the next screen.
	 */
	private Bundle extras;

	private TextView pgName;
	private TextView currentBedCount;
	private TextView licenseExpiresOn;
	private BubbleSeekBar additionalBedsSlider;
	private TextView additionalBedsPriceLabel;
	private TextView additionalBedsPrice;
	private TextView gstLabel;
	private TextView gstAmount;
	private TextView totalAmount;
	private Button proceedButton;

	/**
	 * Set from the requester extra by case-insensitive comparison with distinct strings, so at
	 * most one flag is true.
	 */
	private boolean fromManageBlocks;
	private boolean fromManageFlats;
	private boolean fromManageRooms;
	private boolean fromManageBeds;
	private boolean fromManagePg;

	/**
	 * Created anew on each proceed and null until the first one, which is why onActivityResult
	 * checks it.
	 */
	private PaymentHandler payment;

	/**
	 * Both stay 0 until the details response arrives, so a slider release before then shows zero
	 * amounts.
	 */
	private double bedCost;
	private double taxPercent;

	/**
	 * Fetches licence details for the PG in extras and fills the header texts before branching on
	 * trial status.
	 */
	private void loadLicenceDetails() {
		hideStatusMessage();
		String url = applyPgId(extras.getString("pgId"), "https://service.example/rest/{pgId}/licence/details");
		ApiClient request = new ApiClient(this, url, progressBar);
		request.sendGet(null, new ResponseCallback() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] rawResponse) {
				LicenceDetailsWrapper response = JsonUtils.fromJson(rawResponse, LicenceDetailsWrapper.class);
				pgName.setText(response.getPgName());
				licenseExpiresOn.setText(response.getLicenceRenewalDate());

				int additionalBeds = response.getAdditionalBeds();
				int totalBeds = response.getBedCount();
				currentBedCount.setText(String.valueOf(totalBeds));
				setTaxPercent(response.getTaxPercent());

				// Trial users cannot buy additional beds
				if ("TU".equalsIgnoreCase(response.getLicenceId())) {
					// Closing the dialog goes back to the caller; the early return leaves bedCost
					// at 0 and the data container hidden.
					showDialogWithListener(BuyAdditionalBedsActivity.this, getString(R.string.trial_users_cannot_buy_additional_beds), v -> onTrialMessageClosed(v));
					return;
				}

				LicencePlanDto licencePlan = null;
				// Picks the plan whose numeric id equals the licence id string parsed as a long,
				// e.g. licence id "3" matches the plan with id 3L.
				for (LicencePlanDto p : response.getLicencePlans()) {
					if (p.getId().equals(Long.parseLong(response.getLicenceId()))) {
						licencePlan = p;
						break;
					}
				}

				// Cost must be stored before rendering, because updatePriceBreakdown is given it
				// through the getter and the slider listener reads it later the same way.
				setBedCost(licencePlan.getAdditionalBedCost());
				updatePriceBreakdown(getBedCost(), getTaxPercent());
				dataContainer.setVisibility(View.VISIBLE);
			}

			private void onTrialMessageClosed(View v) {
				returnToCaller();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String response) {
				showStatusMessage(response);
			}
		});
	}

	/**
	 * Views are bound and listeners attached before loadLicenceDetails runs, so its callback can
	 * write to every field.
	 */
	private void bindViews() {
		progressBar = findViewById(R.id.progressBar);
		dataContainer = findViewById(R.id.buy_beds_data_container);
		pgName = findViewById(R.id.pg_name);
		currentBedCount = findViewById(R.id.current_bed_count);
		licenseExpiresOn = findViewById(R.id.license_expires_on);
		additionalBedsSlider = findViewById(R.id.additional_beds_slider);
		additionalBedsPriceLabel = findViewById(R.id.additional_beds_price_label);
		additionalBedsPrice = findViewById(R.id.additional_beds_price);
		gstLabel = findViewById(R.id.gst_label);
		gstAmount = findViewById(R.id.gst_amount);
		totalAmount = findViewById(R.id.total_amount);
		proceedButton = findViewById(R.id.proceed_button);

		dataContainer.setVisibility(View.INVISIBLE);

		extras = getIntent().getExtras();
		if (extras != null) {
			String requester = extras.getString("requester");
			fromManageBlocks = "manageBlocks".equalsIgnoreCase(requester);
			fromManageFlats = "manageFlats".equalsIgnoreCase(requester);
			fromManageRooms = "manageRooms".equalsIgnoreCase(requester);
			fromManageBeds = "manageBeds".equalsIgnoreCase(requester);
			fromManagePg = "managePG".equalsIgnoreCase(requester);
		}

		// Without the exact "Buy additional beds" permission string, the proceed button is removed
		// from the layout.
		List<String> permissions = PrefsHelper.getUserStringList(this, Permissions.PERMISSIONS.get());
		if (!permissions.contains("Buy additional beds"))
			proceedButton.setVisibility(View.GONE);

		proceedButton.setOnClickListener(v -> this.onProceedClicked(v));
		additionalBedsSlider.setOnProgressChangedListener(new BedsSliderListener());
		loadLicenceDetails();
	}

	/**
	 * Builds the purchase URL from the slider count, e.g. 3 beds gives
	 * ".../licence/additionalBeds?additionalBeds=3", and starts the payment; cancel and retry both
	 * re-enable proceed and leave through onBackPressed, that is returnToCaller.
	 */
	private void submitAdditionalBeds() {
		int beds = additionalBedsSlider.getProgress();

		String url = applyPgId(extras.getString("pgId"), "https://service.example/rest/{pgId}/licence/additionalBeds");
		url += "?additionalBeds=" + beds;

		payment = new PaymentHandler(this, PurchaseType.ADDITIONAL_BEDS);
		payment.startPayment(url, false, new PaymentHandler.PaymentCallback() {
			@Override
			public void onCancel() {
				proceedButton.setEnabled(true);
				onBackPressed();
			}

			@Override
			public void onRetry() {
				proceedButton.setEnabled(true);
				onBackPressed();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (payment != null) {
			// Forwards the result with the PG id so the handler can finish the payment flow it
			// started.
			payment.onActivityResult(requestCode, resultCode, data, extras.getString("pgId"));
		}
	}

	private void onProceedClicked(View v) {
		// Disabled so a second tap cannot start another payment; it is re-enabled by the payment
		// callbacks or by onResume.
		proceedButton.setEnabled(false);
		submitAdditionalBeds();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_additional_beds);
		enableHomeButton();
		bindViews();
	}

	/**
	 * Sets requester to the requestFor value so the next screen sees who asked for it; pgId and
	 * pgType are written back under the same keys.
	 */
	private void returnToCaller() {
		extras.putString("requester", extras.getString("requestFor"));
		extras.putString("pgId", extras.getString("pgId"));
		extras.putString("pgType", extras.getString("pgType"));

		Class<?> targetActivity;

		// Checked in order flats, rooms, beds, PG; when none of these is set, ManageBlocksActivity
		// is the target.
		if (fromManageFlats) {
			targetActivity = ManageFlatsActivity.class;
		} else if (fromManageRooms) {
			targetActivity = ManageRoomsActivity.class;
		} else if (fromManageBeds) {
			targetActivity = ManageBedsActivity.class;
		} else if (fromManagePg) {
			// ManagePgActivity instead receives "additionalBeds" as the requester, overriding the
			// requestFor value.
			extras.putString("requester", "additionalBeds");
			targetActivity = ManagePgActivity.class;
		} else {
			targetActivity = ManageBlocksActivity.class;
		}

		UiHelper.switchActivityWithExtras(this, targetActivity, extras);
	}

	/**
	 * Tax is applied to the bed price, e.g. 3 beds at 150 with 18% gives 450, tax 81, total 531;
	 * the label casts the cost to int, truncating, while the amounts are rounded.
	 */
	private void updatePriceBreakdown(double costPerBed, double taxPercent) {
		int beds = additionalBedsSlider.getProgress();
		double price = beds * costPerBed;
		double totalTax = price * taxPercent / 100;

		additionalBedsPriceLabel.setText(getString(R.string.additional_beds_price_2, beds, (int) costPerBed));
		gstLabel.setText("GST @" + (int) taxPercent + "%");
		additionalBedsPrice.setText(String.valueOf(Math.round(price)));
		gstAmount.setText(String.valueOf(Math.round(totalTax)));
		totalAmount.setText(String.valueOf(Math.round(price + totalTax)));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-enables proceed whenever the screen returns to the foreground, such as after the
		// payment screen closes.
		if (proceedButton != null)
			proceedButton.setEnabled(true);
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
		// The error string is parsed as JSON, and its message is shown with the status code
		// appended directly, without a separator.
		PaymentErrorModel errorModel = JsonUtils.fromJson(s, PaymentErrorModel.class);
		payment.showError(errorModel.getMessage() + errorModel.getStatusCode(), false);
	}

	public double getBedCost() {
		return bedCost;
	}

	public void setBedCost(double bedCost) {
		this.bedCost = bedCost;
	}

	@Override
	public void onBackPressed() {
		// Does not call super, so back always navigates through returnToCaller instead of just
		// finishing.
		returnToCaller();
	}

	public double getTaxPercent() {
		return taxPercent;
	}

	public void setTaxPercent(double taxPercent) {
		this.taxPercent = taxPercent;
	}

	/**
	 * Only onProgressActionUp reprices, so amounts change when the finger lifts, not while
	 * dragging.
	 */
	private class BedsSliderListener implements BubbleSeekBar.OnProgressChangedListener {
		@Override
		public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int i, float v, boolean b) {
		}

		@Override
		public void onProgressFinally(BubbleSeekBar bubbleSeekBar, int i, float v, boolean b) {
		}

		@Override
		public void onProgressActionUp(BubbleSeekBar bubbleSeekBar, int i, float v) {
			updatePriceBreakdown(getBedCost(), getTaxPercent());
		}
	}
}
