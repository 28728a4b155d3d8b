/*
 * Records the collection of one payment that arrives in the launching intent's extras. The user
 * can add a discount and a tax waiver, and for rent only, extra charges of other payment types.
 * initViews reads the PaymentDto, fills in the form and wires the listeners; watchers on the two
 * amount fields recompute the remaining due after each valid edit. On proceed the validators run
 * in order, then a PaymentCollectionWrapper is serialized to JSON and held in a confirmation
 * dialog; only a yes sends it by PUT through ApiClient. Extra charges live in the
 * additionalAmounts set and are mirrored by tagged rows; cancel, back and a successful save all
 * leave through navigateBack.
 */
package com.pelbeza.activities.payments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.pelbeza.R;
import com.pelbeza.activities.UserAccountActivity;
import com.pelbeza.core.BaseActivity;
import com.pelbeza.model.AdditionalAmountModel;
import com.pelbeza.model.PaymentMode;
import com.pelbeza.model.PaymentType;
import com.pelbeza.model.dto.PaymentDto;
import com.pelbeza.model.wrapper.PaymentCollectionWrapper;
import com.pelbeza.views.RadioGroupGrid;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.protocol.HTTP;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import app.api.ApiClient;
import app.api.ResponseCallback;

import app.support.JsonUtils;
import app.support.PrefsHelper;
import app.support.FormatUtils;
import app.support.UiHelper;

import app.calc.DateUtils;

import adapters.CollectClickListener;

import constants.Permissions;

import dialogs.LoadingDialog;

import dialogs.ConfirmDialog;

@SuppressWarnings("rawtypes")
public class CollectPaymentActivity extends BaseActivity {

	/**
	 * Kept as a field so onConfirmPayment can dismiss the dialog that showPaymentConfirmation
	 * built before the save starts.
	 */
	private ConfirmDialog confirmationDialog;

	/**
	 * Copied from the extras in initViews; navigateBack checks this flag first to pick the screen
	 * to return to.
	 */
	private boolean fromPayments;
	private boolean fromInmates;

	/**
	 * Raw set of AdditionalAmountModel entries, created as a TreeSet in initViews, so membership
	 * and duplicates are decided by the model's ordering. It must stay in step with the rows
	 * tagged in the data container; submitPayment copies it into the request for rent payments.
	 */
	private Set additionalAmounts;

	/**
	 * Retained from the launching intent so navigateBack can add fragmentIndex to it and pass the
	 * whole bundle on.
	 */
	private Bundle extras;

	private TextView amountToBeCollected;
	private TextInputEditText amountCollected;
	private TextView amountDue;
	private TextInputEditText additionalAmount;
	private AutoCompleteTextView additionalAmountType;
	private TextInputEditText referenceNumber;
	private RadioGroupGrid paymentsTypeRadioGroup;
	private TextInputEditText additionalAmountPaid;
	private TextInputEditText discountAmount;
	private TextInputLayout discountAmountInput;
	private TextInputLayout additionalAmountInput;
	private TextInputLayout additionalAmountTypeInput;
	private TextInputLayout additionalAmountPaidInput;
	private TextInputLayout amountCollectedInput;
	private TextInputLayout referenceNumberInput;
	private TextInputEditText paymentDate;
	private TextInputLayout paymentDateInput;
	private TextView taxAmount;
	private RadioButton cashRadio;
	private CheckBox doNotCollectTaxCheckbox;
	private RelativeLayout activityLayout;

	/**
	 * The three GST values come from the PaymentDto in initViews; only gstEnabled is read later,
	 * by validatePaymentDate.
	 */
	private boolean gstEnabled;

	private boolean gstInclusive;

	private double gstPercent;

	/**
	 * Permission names loaded from preferences; the "Add payments" entry decides whether the
	 * extra-charges checkbox is shown.
	 */
	private List userPermissions;

	private void toggleAdditionalAmount(LinearLayout additionalAmountContainer, CompoundButton buttonView,
			boolean isChecked) {
		// Focus is dropped before the section is hidden, so the edit field does not keep focus
		// inside a gone container.
		additionalAmount.clearFocus();
		if (isChecked) {
			additionalAmountContainer.setVisibility(View.VISIBLE);
		} else {
			additionalAmountContainer.setVisibility(View.GONE);
		}
	}

	private static void toggleTaxNote(TextView taxNote, CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			taxNote.setVisibility(View.VISIBLE);
		} else {
			taxNote.setVisibility(View.GONE);
		}
	}

	/**
	 * Checking shows and focuses the discount field and scrolls to it. Unchecking hides it and
	 * clears its text; that clear fires the discount watcher, which revalidates and recomputes the
	 * due with a discount of 0.
	 */
	private void toggleDiscountSection(TextView discountNote, ScrollView rentCollectionScrollView,
			CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			discountAmountInput.setVisibility(View.VISIBLE);
			discountAmount.requestFocus();
			discountNote.setVisibility(View.VISIBLE);
			// Posted so the scroll runs after the layout pass that makes the discount input
			// visible; scrolling at once would stop short of it.
			rentCollectionScrollView.post(() -> scrollToBottom(rentCollectionScrollView));
		} else {
			discountAmountInput.setVisibility(View.GONE);
			discountNote.setVisibility(View.GONE);
			discountAmount.setText(null);
			discountAmount.clearFocus();
		}
	}

	/**
	 * Validates type, amount and paid amount in that order and stops at the first failure, which
	 * shows its own field error. The parses below rely on the two amount validators having parsed
	 * the same text. A model the set already contains is rejected with a message; otherwise it is
	 * added, new rows are rendered, and the inputs are cleared for the next entry.
	 */
	private void addAdditionalAmount(LinearLayout additionalAmountContainer, View view) {
		if (!validateAdditionalAmountType()) return;
		if (!validateAdditionalAmount()) return;
		if (!validateAdditionalAmountPaid()) return;
		String additionalAmountTypeValue = additionalAmountType.getText().toString();
		String additionalAmountValue = additionalAmount.getText().toString();
		String additionalAmountPaidValue = additionalAmountPaid.getText().toString();
		double amountToBePaid = Double.parseDouble(additionalAmountValue);
		double amountPaid = Double.parseDouble(additionalAmountPaidValue);
		AdditionalAmountModel additionalAmountModel = new AdditionalAmountModel(
				PaymentType.fromString(additionalAmountTypeValue), amountToBePaid, amountPaid);
		if (additionalAmounts.contains(additionalAmountModel)) {
			showMessage(activityLayout, getString(R.string.additional_amount_type_exists, additionalAmountTypeValue));
			return;
		}
		// The set is updated before rendering, because renderAdditionalAmounts draws only the set
		// entries that have no tagged row yet.
		additionalAmounts.add(additionalAmountModel);
		renderAdditionalAmounts(additionalAmountContainer, additionalAmounts);
		additionalAmount.setText(null);
		additionalAmountPaid.setText(null);
		additionalAmountType.setText(null);
		additionalAmount.clearFocus();
		additionalAmountPaid.clearFocus();
	}

	@SuppressLint("NonConstantResourceId")
	private void onPaymentTypeChanged(View view, int checkedId) {
		switch (checkedId) {
			case R.id.cash_radio:
				referenceNumberInput.setVisibility(View.GONE);
				referenceNumber.setText(null);
				break;
			default:
				referenceNumberInput.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only the collected amount, the discount and the date are validated here. Empty amount texts
	 * fall back to 0. Extra charges are sent only when the checkbox is ticked and the payment is
	 * rent. The payment mode id is read from the tag of the checked radio button and parsed as an
	 * int. Nothing is sent yet: the UTF-8 JSON entity is handed to the confirmation dialog, and
	 * any failure while building it shows a generic message.
	 */
	private void submitPayment(CheckBox additionalAmountCheckbox, boolean isRent, PaymentDto paymentDto, View view) {
		if (!validateAmountCollected()) return;
		if (!validateDiscount()) return;
		if (!validatePaymentDate()) return;
		List additionalAmountList = new ArrayList();
		if (additionalAmountCheckbox.isChecked() && isRent) {
			additionalAmountList.addAll(additionalAmounts);
		}
		String amountCollectedValue = amountCollected.getText().toString().trim();
		String discountAmountValue = discountAmount.getText().toString().trim();
		String paymentDateValue = paymentDate.getText().toString();
		double amountCollected = amountCollectedValue.isEmpty() ? 0 : Double.parseDouble(amountCollectedValue);
		double discountAmount = discountAmountValue.isEmpty() ? 0 : Double.parseDouble(discountAmountValue);
		@SuppressLint("NonConstantResourceId") View selectedPaymentType = findViewById(paymentsTypeRadioGroup.getCheckedRadioButtonId());
		Object paymentModeId = selectedPaymentType.getTag();
		String refNo = referenceNumber.getText().toString().trim();

		PaymentDto collectedPaymentDto = new PaymentDto();
		// Only the payment id and inmate UUID are carried over from the original DTO; every other
		// field comes from the form.
		collectedPaymentDto.setPaymentId(paymentDto.getPaymentId());
		collectedPaymentDto.setInmateUuid(paymentDto.getInmateUuid());
		collectedPaymentDto.setAmountPaid(amountCollected);
		collectedPaymentDto.setDiscount(discountAmount);
		collectedPaymentDto.setPaymentDate(paymentDateValue);
		collectedPaymentDto.setPaymentMode(PaymentMode.fromId(Integer.parseInt(String.valueOf(paymentModeId))));
		collectedPaymentDto.setRefNo(refNo);
		collectedPaymentDto.setDoNotCollectTax(doNotCollectTaxCheckbox.isChecked());

		PaymentCollectionWrapper paymentCollectionWrapper = new PaymentCollectionWrapper(collectedPaymentDto,
				additionalAmountList);

		try {
			StringEntity stringEntity = new StringEntity(JsonUtils.toJson(paymentCollectionWrapper), "UTF-8");
			stringEntity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
			showPaymentConfirmation(stringEntity);
		} catch (Exception e) {
			showMessage(activityLayout, getString(R.string.exception_message));
		}
	}

	private void showPaymentDatePicker(View view) {
		UiHelper.showDatePicker(getSupportFragmentManager(), paymentDate, getString(R.string.payment_date), false);
	}

	/**
	 * Static handler for a row's edit icon: it hides the display part and the icon, shows the
	 * editable fields, and pre-fills them with the given amount due and the model's current paid
	 * amount.
	 */
	private static void cancelAdditionalAmountEdit(RelativeLayout displayFieldsContainer, ImageView edit,
			RelativeLayout editableFieldsContainer, TextInputEditText additionalAmount, double amountDueValue,
			TextInputEditText additionalAmountPaid, AdditionalAmountModel additionalAmountModel, View view) {
		displayFieldsContainer.setVisibility(View.GONE);
		edit.setVisibility(View.GONE);
		editableFieldsContainer.setVisibility(View.VISIBLE);
		additionalAmount.setText(String.valueOf(amountDueValue));
		additionalAmountPaid.setText(String.valueOf(additionalAmountModel.getAmountPaid()));
	}

	/**
	 * Saves an edited extra-charge row. The amount must be non-empty and must not parse to 0
	 * through FormatUtils.parseAmount. The paid text must be non-empty and must parse as a double.
	 * Only then are both values written into the model, which is also added to the set, and the
	 * row's labels are refreshed. The first failing check sets its field error and returns,
	 * leaving the model unchanged.
	 */
	private void saveAdditionalAmount(TextInputEditText additionalAmount, TextInputLayout additionalAmountInput,
			TextInputEditText additionalAmountPaid, TextInputLayout additionalAmountPaidInput,
			AdditionalAmountModel additionalAmountModel, RelativeLayout displayFieldsContainer, ImageView edit,
			RelativeLayout editableFieldsContainer, TextView payableAmountLabel, double amountDue,
			TextView amountPaidLabel, View view) {
		if (additionalAmount.getText().toString().isEmpty() ||
				FormatUtils.parseAmount(additionalAmount.getText().toString(), 0) == 0) {
			showInputError(additionalAmountInput, getString(R.string.invalid_amount));
			return;
		} else {
			clearInputError(additionalAmountInput);
		}

		if (additionalAmountPaid.getText().toString().isEmpty()) {
			showInputError(additionalAmountPaidInput, getString(R.string.amount_missing));
			return;
		} else {
			clearInputError(additionalAmountPaidInput);
		}
		double amountDueValue = Double.parseDouble(additionalAmount.getText().toString());
		double additionalAmountPaidValue;
		try {
			additionalAmountPaidValue = Double.parseDouble(additionalAmountPaid.getText().toString());
		} catch (NumberFormatException e) {
			showInputError(additionalAmountPaidInput, getString(R.string.invalid_amount));
			return;
		}
		additionalAmountModel.setAmountToBePaid(amountDueValue);
		additionalAmountModel.setAmountPaid(additionalAmountPaidValue);
		// The model object is already referenced by the row tag and listeners, so writing into it
		// changes what those see too.
		additionalAmounts.add(additionalAmountModel);

		displayFieldsContainer.setVisibility(View.GONE);
		edit.setVisibility(View.VISIBLE);
		editableFieldsContainer.setVisibility(View.VISIBLE);
		payableAmountLabel.setText(getString(R.string.payable_amount_label, amountDueValue));
		amountPaidLabel.setText(getString(R.string.rupees_label, additionalAmountModel.getAmountPaid()));
	}

	/**
	 * Removing from both the set and the container keeps them in step; renderAdditionalAmounts
	 * matches rows to set entries through the row tags.
	 */
	private void removeAdditionalAmount(AdditionalAmountModel additionalAmountModel,
			LinearLayout additionalAmountContainer, View row, View view) {
		additionalAmounts.remove(additionalAmountModel);
		additionalAmountContainer.removeView(row);
	}

	/**
	 * The dialog is closed before the request starts so it does not stay over the progress
	 * spinner.
	 */
	private void onConfirmPayment(StringEntity stringEntity, View view) {
		confirmationDialog.dismiss();
		savePayment(stringEntity);
	}

	private void showAdditionalAmountDropDown(View view) {
		additionalAmountType.showDropDown();
	}

	private static void scrollToBottom(ScrollView rentCollectionScrollView) {
		rentCollectionScrollView.fullScroll(ScrollView.FOCUS_DOWN);
	}

	private void onCancelClicked(View view) {
		navigateBack();
	}

	/**
	 * Public static entry that forwards to the private saveAdditionalAmount on the given activity,
	 * so a listener object outside this class can run the row save.
	 */
	public static void saveEditedAdditionalAmount(CollectPaymentActivity context, TextInputEditText additionalAmount,
			TextInputLayout additionalAmountInput, TextInputEditText additionalAmountPaid,
			TextInputLayout additionalAmountPaidInput, AdditionalAmountModel additionalAmountModel,
			RelativeLayout displayFieldsContainer, ImageView edit, RelativeLayout editableFieldsContainer,
			TextView payableAmountLabel, double amountDue, TextView amountPaidLabel, View view) {
		context.saveAdditionalAmount(additionalAmount, additionalAmountInput, additionalAmountPaid,
				additionalAmountPaidInput, additionalAmountModel, displayFieldsContainer, edit, editableFieldsContainer,
				payableAmountLabel, amountDue, amountPaidLabel, view);
	}

	public void setGstEnabled(boolean gstEnabled) {
		this.gstEnabled = gstEnabled;
	}

	public boolean isGstEnabled() {
		return gstEnabled;
	}

	public void setGstInclusive(boolean gstInclusive) {
		this.gstInclusive = gstInclusive;
	}

	public void setGstPercent(double gstPercent) {
		this.gstPercent = gstPercent;
	}

	@Override
	public void onBackPressed() {
		navigateBack();
	}

	@SuppressLint({"NonConstantResourceId", "SetTextI18n"})
	private void initViews() {
		extras = getIntent().getExtras();
		PaymentDto paymentDto = (PaymentDto) extras.getSerializable("paymentData");
		boolean isRent = PaymentType.RENT == paymentDto.getPaymentType();
		fromPayments = extras.getBoolean("isFromPayments");
		fromInmates = extras.getBoolean("isFromInmates");

		setGstEnabled(paymentDto.isGstEnabled());
		setGstInclusive(paymentDto.isGstInclusive());
		setGstPercent(paymentDto.getGstPercent());

		activityLayout = findViewById(R.id.activity_collect_payment);
		TextView paymentForLabel = findViewById(R.id.payment_for);
		TextView periodLabel = findViewById(R.id.period);
		paymentForLabel.setText(paymentDto.getPaymentType().type());
		periodLabel.setText(getString(R.string.from_to, paymentDto.getMonth(), paymentDto.getToMonth()));
		ScrollView rentCollectionScrollView = findViewById(R.id.rent_collection_popup_scrollview);
		LinearLayout additionalAmountContainer = findViewById(R.id.additional_amount_container);
		LinearLayout additionalAmountDataContainer = findViewById(R.id.additional_amount_data_container);
		LinearLayout taxContainer = findViewById(R.id.taxContainer);

		additionalAmountInput = findViewById(R.id.additional_amount_input);
		additionalAmountTypeInput = findViewById(R.id.additional_amount_type_input);
		additionalAmountPaidInput = findViewById(R.id.additional_amount_paid_input);
		amountCollectedInput = findViewById(R.id.amount_collected_input);
		referenceNumberInput = findViewById(R.id.referenceNumberInput);
		// Hidden up front to match the cash option that is preselected just below.
		referenceNumberInput.setVisibility(View.GONE);
		amountToBeCollected = findViewById(R.id.amount_to_be_collected);
		taxAmount = findViewById(R.id.tax);
		additionalAmount = findViewById(R.id.additional_amount);
		additionalAmountPaid = findViewById(R.id.additional_amount_paid);
		additionalAmountType = findViewById(R.id.additional_amount_type);
		amountCollected = findViewById(R.id.amount_collected);
		referenceNumber = findViewById(R.id.referenceNumber);
		paymentsTypeRadioGroup = findViewById(R.id.payments_type_radio_group);
		cashRadio = findViewById(R.id.cash_radio);
		// Cash is preselected here, before the group's change listener is attached at the end of
		// this method, so onPaymentTypeChanged is not the code that sets up this initial state.
		cashRadio.performClick();
		CheckBox additionalAmountCheckbox = findViewById(R.id.additional_amount_checkbox);
		CheckBox discountCheckbox = findViewById(R.id.rent_discount_checkbox);
		doNotCollectTaxCheckbox = findViewById(R.id.doNotCollectTaxCheckbox);
		discountAmountInput = findViewById(R.id.discount_amount_input);
		discountAmount = findViewById(R.id.discount_amount);
		TextView addAdditionalAmountButton = findViewById(R.id.add_additional_amount_button);
		TextView discountNote = findViewById(R.id.discount_note);
		amountDue = findViewById(R.id.amount_due);
		paymentDateInput = findViewById(R.id.payment_date_input);
		paymentDate = findViewById(R.id.payment_date);
		// Prefilled with today's date, so validatePaymentDate passes unless the user clears the
		// field.
		paymentDate.setText(DateUtils.getToday());
		TextView taxNote = findViewById(R.id.taxNote);
		TextView proceedButton = findViewById(R.id.proceed_button);
		TextView cancelButton = findViewById(R.id.cancel_button);


		// The drop-down for extra charges lists every payment type except rent, maintenance and
		// advance.
		List paymentTypes = Arrays.stream(PaymentType.values()).map(PaymentType::type).collect(Collectors.toList());
		paymentTypes.remove(PaymentType.RENT.type());
		paymentTypes.remove(PaymentType.MAINTENANCE.type());
		paymentTypes.remove(PaymentType.ADVANCE.type());
		ArrayAdapter<String> adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, paymentTypes);
		additionalAmountType.setAdapter(adapter);

		additionalAmountType.setOnClickListener(this::showAdditionalAmountDropDown);

		if (!isRent) {
			additionalAmountCheckbox.setVisibility(View.GONE);
			additionalAmountContainer.setVisibility(View.GONE);
		}

		if (PaymentType.ADVANCE == paymentDto.getPaymentType()) {
			discountCheckbox.setVisibility(View.GONE);
			discountAmountInput.setVisibility(View.GONE);
			discountNote.setVisibility(View.GONE);
		}

		additionalAmounts = new TreeSet();

		// Both the payable label and the collected field start at the full amount due, so by
		// default nothing stays outstanding.
		String payableAmountValue = String.valueOf(paymentDto.getAmountDue());
		amountToBeCollected.setText(payableAmountValue);
		amountCollected.setText(payableAmountValue);
		// The watchers are added after the initial text is set, so filling the fields here does
		// not run validation.
		amountCollected.addTextChangedListener(new AmountTextWatcher(amountCollected));
		discountAmount.addTextChangedListener(new AmountTextWatcher(discountAmount));

		userPermissions = PrefsHelper.getUserStringList(this, Permissions.PERMISSIONS.get());

		if (!userPermissions.contains("Add payments")) {
			additionalAmountCheckbox.setVisibility(View.GONE);
		}

		// Computes the initial remaining due from the prefilled fields; with collected equal to
		// payable and no discount, it shows 0.0.
		updateAmountDue();

		// The tax figure comes from FormatUtils.calculateRatio applied to amountToBePaid and the
		// GST percent, and is shown with two decimals. Advance payments never show the tax section
		// or the waiver checkbox.
		if (paymentDto.isGstEnabled() && PaymentType.ADVANCE != paymentDto.getPaymentType()) {
			double calculatedTax = FormatUtils.calculateRatio(paymentDto.getAmountToBePaid(),
					paymentDto.getGstPercent());
			doNotCollectTaxCheckbox.setVisibility(View.VISIBLE);
			taxContainer.setVisibility(View.VISIBLE);
			taxAmount.setText(String.format("%.2f", calculatedTax));
		} else {
			doNotCollectTaxCheckbox.setVisibility(View.GONE);
			taxContainer.setVisibility(View.GONE);
		}

		additionalAmountCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> toggleAdditionalAmount(
				additionalAmountContainer, buttonView, isChecked));
		doNotCollectTaxCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> toggleTaxNote(taxNote,
				buttonView, isChecked));
		discountCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> toggleDiscountSection(discountNote,
				rentCollectionScrollView, buttonView, isChecked));
		addAdditionalAmountButton.setOnClickListener(v -> addAdditionalAmount(additionalAmountDataContainer, v));
		paymentsTypeRadioGroup.setOnCheckedChangedListener(this::onPaymentTypeChanged);
		// isRent and paymentDto are captured here, so submitPayment sees the values read when the
		// screen was created.
		proceedButton.setOnClickListener(v -> submitPayment(additionalAmountCheckbox, isRent, paymentDto, v));
		paymentDate.setOnClickListener(this::showPaymentDatePicker);
		cancelButton.setOnClickListener(this::onCancelClicked);
	}

	/**
	 * Copies the set, then drops every model already held as the tag of a row in the container, so
	 * only new entries get a row. Each child of the container must therefore carry its model as
	 * its tag. Every new row starts with the edit icon shown and the delete icon hidden, and its
	 * edit, save and remove buttons act on that row's own model.
	 */
	private void renderAdditionalAmounts(LinearLayout additionalAmountContainer, Set additionalAmounts) {
		Set uniqueAdditionalAmounts = new TreeSet(additionalAmounts);
		// Skip amounts that already have a row in the container
		int childCount = additionalAmountContainer.getChildCount();
		if (childCount > 0) {
			for (int i = 0; i < childCount; i++) {
				View child = additionalAmountContainer.getChildAt(i);
				uniqueAdditionalAmounts.remove((AdditionalAmountModel) child.getTag());
			}
		}

		for (Object amountItem : uniqueAdditionalAmounts) {
			AdditionalAmountModel additionalAmountModel = (AdditionalAmountModel) amountItem;
			Double amountDue = additionalAmountModel.getAmountToBePaid();
			View row = getLayoutInflater().inflate(R.layout.additional_amount_details, null);
			TextView amountTypeLabel = row.findViewById(R.id.additional_amount_type_label);
			TextView amountTypeLabel2 = row.findViewById(R.id.additional_amount_type_label_2);
			TextView payableAmountLabel = row.findViewById(R.id.additional_amount_payable_label);
			TextView amountPaidLabel = row.findViewById(R.id.amount);
			amountTypeLabel.setText(additionalAmountModel.getPaymentType().type());
			amountTypeLabel2.setText(additionalAmountModel.getPaymentType().type());
			payableAmountLabel.setText(getString(R.string.payable_amount_label, amountDue));
			amountPaidLabel.setText(getString(R.string.rupees_label, additionalAmountModel.getAmountPaid()));
			RelativeLayout displayFieldsContainer = row.findViewById(R.id.display_fields_container);
			RelativeLayout editableFieldsContainer = row.findViewById(R.id.editable_fields_container);
			TextInputLayout additionalAmountInput = row.findViewById(R.id.additional_amount_input);
			TextInputLayout additionalAmountPaidInput = row.findViewById(R.id.additional_amount_paid_input);
			TextInputEditText additionalAmount = row.findViewById(R.id.additional_amount);
			TextInputEditText additionalAmountPaid = row.findViewById(R.id.additional_amount_paid);
			ImageView delete = row.findViewById(R.id.delete_additional_amount_button);
			ImageView edit = row.findViewById(R.id.edit_additional_amount_button);
			TextView save = row.findViewById(R.id.save_button);
			TextView remove = row.findViewById(R.id.remove_button);
			delete.setVisibility(View.GONE);
			edit.setVisibility(View.VISIBLE);
			edit.setTag(additionalAmountModel);
			row.setTag(additionalAmountModel);
			// The handler reads the model's current amount due each time it runs.
			edit.setOnClickListener(v -> cancelAdditionalAmountEdit(displayFieldsContainer, edit, editableFieldsContainer,
					additionalAmount, additionalAmountModel.getAmountToBePaid(), additionalAmountPaid, additionalAmountModel, v));
			// The listener gets this activity and the row's own views and model; amountDue is the
			// value read when the row was built.
			save.setOnClickListener(new CollectClickListener(this, additionalAmount, additionalAmountInput,
					additionalAmountPaid, additionalAmountPaidInput, additionalAmountModel, editableFieldsContainer,
					edit, displayFieldsContainer, payableAmountLabel, amountDue, amountPaidLabel));
			remove.setOnClickListener(v -> removeAdditionalAmount(additionalAmountModel, additionalAmountContainer, row, v));

			additionalAmountContainer.addView(row);
		}
	}

	/**
	 * Remaining due = payable − collected − discount, with any empty field counted as 0. For
	 * example, 1000 payable, 700 collected and 100 discount shows 300.0. The parses are not
	 * guarded here; the watchers call this only after validation has parsed the same texts.
	 */
	private void updateAmountDue() {
		String payableAmountValue = amountToBeCollected.getText().toString().trim();
		String collectedAmountValue = amountCollected.getText().toString().trim();
		String discountAmountValue = discountAmount.getText().toString().trim();
		double payableAmount = payableAmountValue.isEmpty() ? 0 : Double.parseDouble(payableAmountValue);
		double collectedAmount = collectedAmountValue.isEmpty() ? 0 : Double.parseDouble(collectedAmountValue);
		double discountAmount = discountAmountValue.isEmpty() ? 0 : Double.parseDouble(discountAmountValue);
		double amountDueValue = payableAmount - collectedAmount - discountAmount;
		amountDue.setText(String.valueOf(amountDueValue));
	}

	private boolean validateAdditionalAmount() {
		try {
			if (additionalAmount.getText().toString().trim().isEmpty()) {
				showInputError(additionalAmountInput, getString(R.string.amount_missing));
				return false;
			} else if (Double.parseDouble(additionalAmount.getText().toString().trim()) == 0) {
				showInputError(additionalAmountInput, getString(R.string.invalid_amount));
				return false;
			} else {
				clearInputError(additionalAmountInput);
				return true;
			}
		} catch (NumberFormatException e) {
			showInputError(additionalAmountInput, getString(R.string.invalid_amount));
			return false;
		}
	}

	/**
	 * The paid amount must be present and parseable, and it may not exceed the amount entered in
	 * the amount field. For example, amount 500 and paid 600 fails, while paid 0 passes. When the
	 * amount field is empty the comparison is skipped.
	 */
	private boolean validateAdditionalAmountPaid() {
		try {
			String amountValue = additionalAmount.getText().toString();
			if (additionalAmountPaid.getText().toString().trim().isEmpty()) {
				showInputError(additionalAmountPaidInput, getString(R.string.amount_missing));
				return false;
			} else if (!amountValue.isEmpty() && Double.parseDouble(additionalAmountPaid.getText().toString().trim()) > Double.parseDouble(amountValue)) {
				showInputError(additionalAmountPaidInput, getString(R.string.invalid_collected_amount, amountValue));
				return false;
			} else {
				clearInputError(additionalAmountPaidInput);
				return true;
			}
		} catch (NumberFormatException e) {
			showInputError(additionalAmountPaidInput, getString(R.string.invalid_amount));
			return false;
		}
	}

	private boolean validateAdditionalAmountType() {
		if (additionalAmountType.getText().toString().trim().isEmpty()) {
			showInputError(additionalAmountTypeInput, getString(R.string.additional_amount_type_missing));
			return false;
		} else {
			clearInputError(additionalAmountTypeInput);
			return true;
		}
	}

	/**
	 * An empty or non-positive collected amount is accepted only when the discount equals the
	 * payable amount. For example, 1000 payable with a 1000 discount passes with nothing
	 * collected. Collecting more than payable always fails, and so does any unparseable text.
	 */
	private boolean validateAmountCollected() {
		String collectedAmountValue = amountCollected.getText().toString().trim();
		String payableAmountValue = amountToBeCollected.getText().toString().trim();
		String discountAmountValue = discountAmount.getText().toString().trim();
		try {
			double collectedAmount = collectedAmountValue.isEmpty() ? 0 : Double.parseDouble(collectedAmountValue);
			double payableAmount = payableAmountValue.isEmpty() ? 0 : Double.parseDouble(payableAmountValue);
			double discountAmount = discountAmountValue.isEmpty() ? 0 : Double.parseDouble(discountAmountValue);
			if (collectedAmountValue.isEmpty() && discountAmount != payableAmount) {
				showInputError(amountCollectedInput, getString(R.string.amount_missing));
				return false;
			} else if (collectedAmount <= 0 && discountAmount != payableAmount) {
				showInputError(amountCollectedInput, getString(R.string.invalid_amount));
				return false;
			} else if (collectedAmount > payableAmount) {
				showInputError(amountCollectedInput, getString(R.string.invalid_collected_amount, payableAmountValue));
				return false;
			} else {
				clearInputError(amountCollectedInput);
				return true;
			}
		} catch (NumberFormatException e) {
			showInputError(amountCollectedInput, getString(R.string.invalid_amount));
			return false;
		}
	}

	/**
	 * The discount alone may not exceed payable, and collected plus discount may not exceed it
	 * either. For example, 800 collected plus 300 discount against 1000 payable fails the second
	 * check.
	 */
	private boolean validateDiscount() {
		String collectedAmountValue = amountCollected.getText().toString().trim();
		String payableAmountValue = amountToBeCollected.getText().toString().trim();
		String discountAmountValue = discountAmount.getText().toString().trim();
		try {
			double collectedAmount = collectedAmountValue.isEmpty() ? 0 : Double.parseDouble(collectedAmountValue);
			double payableAmount = payableAmountValue.isEmpty() ? 0 : Double.parseDouble(payableAmountValue);
			double discountAmount = discountAmountValue.isEmpty() ? 0 : Double.parseDouble(discountAmountValue);
			if (discountAmount > payableAmount) {
				showInputError(discountAmountInput, getString(R.string.invalid_discount_amount, payableAmountValue));
				return false;
			} else if ((collectedAmount + discountAmount) > payableAmount) {
				showInputError(discountAmountInput, getString(R.string.invalid_discount_amount_2, payableAmountValue));
				return false;
			} else {
				clearInputError(discountAmountInput);
				return true;
			}
		} catch (NumberFormatException e) {
			showInputError(discountAmountInput, getString(R.string.invalid_amount));
			return false;
		}
	}

	private boolean validatePaymentDate() {
		// The payment date is required only when GST is enabled for this payment.
		if (isGstEnabled() && paymentDate.getText().toString().isEmpty()) {
			showInputError(paymentDateInput, getString(R.string.payment_date_missing));
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Sends the confirmed entity by PUT to a URL that resolveString builds from a template with a
	 * {pgId} placeholder, while a saving spinner is passed to ApiClient. On success, a message
	 * dialog navigates back when acknowledged; on failure, the server's response text is shown on
	 * the layout.
	 */
	private void savePayment(StringEntity stringEntity) {
		String url = resolveString(this, "https://api.example/rest/{pgId}/payment");
		LoadingDialog spinner = showProgressDialog(this, getString(R.string.saving));
		ApiClient apiClient = new ApiClient(this, url, spinner);
		apiClient.sendPutJson(stringEntity, new ResponseCallback() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				showSuccessWithListener(CollectPaymentActivity.this,
						getString(R.string.payment_updated_successfully),
						this::onSaveConfirmed);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String response) {
				showMessage(activityLayout, response);
			}

			private void onSaveConfirmed(View view) {
				navigateBack();
			}
		});
	}

	private void showPaymentConfirmation(StringEntity stringEntity) {
		String paymentConfirmationText = getString(R.string.payment_collection_prompt_text);
		// The entity is captured by the positive listener, so only a yes sends the payload built
		// at proceed time.
		confirmationDialog = ConfirmDialog.create(this)
				.setCancelable(true)
				.setMessage(paymentConfirmationText)
				.setPositiveText(getString(R.string.yes))
				.setNegativeText(getString(R.string.no))
				.setPositiveListener(v -> onConfirmPayment(stringEntity, v));
		confirmationDialog.show();
	}

	/**
	 * The return screen depends on the entry flag, with fromPayments checked first. The
	 * fragmentIndex is added to the original extras, so everything the screen was launched with is
	 * passed back along with it.
	 */
	private void navigateBack() {
		if (fromPayments) {
			extras.putInt("fragmentIndex", 6);
			UiHelper.switchActivityWithExtras(this, UserAccountActivity.class, extras);
		} else if (fromInmates) {
			extras.putInt("fragmentIndex", 4);
			UiHelper.switchActivityWithExtras(this, PaymentsActivity.class, extras);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews, because initViews looks up every view with
		// findViewById.
		setContentView(R.layout.activity_collect_payment);
		enableHomeButton();
		initViews();
	}

	/**
	 * Watches one amount field and, on each edit, runs the validator for that field. The remaining
	 * due is recomputed only when validation passes, so an invalid entry leaves the last computed
	 * due on screen with an error on the field.
	 */
	public class AmountTextWatcher implements TextWatcher {
		private final View view;

		private AmountTextWatcher(View view) {
			this.view = view;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			switch (view.getId()) {
				case R.id.discount_amount:
					if (validateDiscount()) {
						updateAmountDue();
					}
					break;
				case R.id.amount_collected:
					if (validateAmountCollected()) {
						updateAmountDue();
					}
					break;
			}
		}
	}
}
