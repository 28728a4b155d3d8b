/*
 * Shows payment records fetched from the server, filtered by status (paid, unpaid or all) and a
 * date range, either for the whole property or for one inmate, depending on the "requester"
 * argument. initViews turns the arguments into selection flags, wires the views and makes the
 * first load. Each later change of status, date range or collect mode goes back through
 * loadPayments, whose success path rebuilds the adapter in setPayments. The arguments Bundle is
 * shared mutable state: its "type" key carries the current status into each request, and the whole
 * Bundle is passed on to the collect screen. Row clicks branch on the clicked view's id, and a
 * floating menu starts rent reminders, credit purchases and batch collection through a foreground
 * service.
 */
package com.pelbeza.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.PaymentAdapter;

import app.api.ApiClient;
import app.api.ResponseCallback;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.pelbeza.R;
import com.pelbeza.activities.payments.CollectPaymentActivity;
import com.pelbeza.activities.payments.PaymentsActivity;
import com.pelbeza.core.BaseFragment;
import com.pelbeza.model.CollectionModel;
import com.pelbeza.model.ErrorModel;
import com.pelbeza.model.InmateListModel;
import com.pelbeza.model.PaymentStatus;
import com.pelbeza.model.dto.PaymentDto;
import com.pelbeza.model.dto.PaymentListDto;
import com.pelbeza.services.payments.MultiplePaymentsService;
import com.razorpay.PaymentResultListener;

import errors.ErrorCode;
import constants.Permissions;

import cz.msebera.android.httpclient.Header;

import dialogs.ConfirmDialog;

import responses.PaymentErrorModel;

import app.calc.DateUtils;
import app.calc.DocumentUtils;

import dialogs.LoadingDialog;

import app.payment.PaymentHandler;
import app.payment.PurchaseType;

import app.dialogs.MobileNumberPopup;
import app.dialogs.SmsCreditsPopup;
import app.dialogs.WhatsAppCreditsPopup;

import app.support.FormatUtils;
import app.support.JsonUtils;
import app.support.UiHelper;
import app.support.PrefsHelper;

import popups.AddOptionPopup;

import java.io.File;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class PaymentsFragment extends BaseFragment implements PaymentResultListener {

	/**
	 * Fragment arguments. initViews defaults "type" to the unpaid status, and
	 * PaymentTypeChangeListener rewrites it, so loadPayments sends the status that is currently
	 * selected.
	 */
	private Bundle arguments;
	/**
	 * Set from the "requester" argument. At most one is true, and both stay false when requester
	 * is missing or unrecognised.
	 */
	private boolean fromInmates, fromPayments;
	/**
	 * The three status flags mirror the radio group. When the unpaid list is shown, collectMode
	 * puts the adapter into multi-select so several bills can be collected at once.
	 */
	private boolean paidSelected, unpaidSelected, allSelected, collectMode;

	private ProgressBar progressBar;
	private RelativeLayout rootLayout, inmateDetailsLayout;
	private LinearLayout dateFilterContainer;
	private EditText dateRangeText;
	private FloatingActionButton collectMultipleButton, savePaymentsButton;
	private TextInputLayout searchInputLayout;
	private TextInputEditText searchInput;
	private TextView inmateNameText, inmateNumberText, checkInDateText;
	private TextView checkedInToText, monthlyRentText;
	private RadioGroup typeRadioGroup;
	private PaymentAdapter adapter;
	private RecyclerView recyclerView;
	private RecyclerView.LayoutManager layoutManager;

	/**
	 * Sent as the from and to request parameters, in the format produced by DateUtils or
	 * FormatUtils.formatDate rather than the short format shown in dateRangeText.
	 */
	private String fromDate, toDate;
	/**
	 * payments holds the last loaded list before filtering, so each search filters the full set.
	 * permissions holds the user's stored permission names, which are checked with contains before
	 * collect and reminder actions.
	 */
	private List payments, permissions;
	private ConfirmDialog confirmDialog;

	/**
	 * Bound to the main looper and used for the delayed FAB menu show and the delayed save button.
	 */
	private Handler handler;
	/**
	 * Kept in one final field so that removeCallbacks in hideFabMenuTemporarily cancels the same
	 * Runnable instance that was posted earlier.
	 */
	private final Runnable showFabMenuTask = () -> showFabMenu();
	private AddOptionPopup detailsPopup;
	private FloatingActionMenu opsMenu;
	private PaymentsActivity.ResultCallback activityListener;
	/**
	 * The PaymentHandler of the latest credit purchase; onActivityResult and the gateway result
	 * callbacks forward to it.
	 */
	private PaymentHandler reminderSender;


	/**
	 * Both arguments are cast to PaymentListDto, so the adapter must hold only that type. Rows
	 * without bed info sort after rows that have it.
	 */
	private static final Comparator<Object> bedInfoComparator = (o1, o2) -> {
		PaymentListDto r1 = (PaymentListDto) o1;
		PaymentListDto r2 = (PaymentListDto) o2;
		return Comparator.nullsLast(Comparator.<String>naturalOrder()).compare(r1.getBedInfo(), r2.getBedInfo());
	};

	/**
	 * Starts buying SMS credits for the plan chosen in SmsCreditsPopup, with paymentId placed in
	 * the purchase URL template. The new handler replaces reminderSender, so later gateway results
	 * reach this purchase.
	 */
	private void sendSmsReminder(Long paymentId, boolean paidSmsExists) {
		String url = resolveString(getActivity(), "https://backend.example/rest/{pgId}/sms/" + paymentId + "/purchase");
		reminderSender = new PaymentHandler(getActivity(), PurchaseType.SMS);
		reminderSender.startPayment(url, paidSmsExists, new PaymentHandler.PaymentCallback() {
			@Override
			public void onRetry() {

			}

			@Override
			public void onCancel() {

			}
		});
	}

	/**
	 * Same flow as sendSmsReminder, for WhatsApp credits and the whatsapp purchase URL.
	 */
	private void sendWhatsAppReminder(Long paymentId, boolean paidWhatsAppExists) {
		String url = resolveString(getActivity(), "https://backend.example/rest/{pgId}/whatsapp/" + paymentId + "/purchase");
		reminderSender = new PaymentHandler(getActivity(), PurchaseType.WHATSAPP);
		reminderSender.startPayment(url, paidWhatsAppExists, new PaymentHandler.PaymentCallback() {
			@Override
			public void onRetry() {

			}

			@Override
			public void onCancel() {

			}
		});
	}

	/**
	 * Matches searchText against the inmate name, then the description, then the bed info,
	 * ignoring case, and keeps the input order. The else-if chain adds each payment at most once.
	 * Example: the query "A1" becomes "a1" and keeps a row whose bedInfo is "Room A1" even when
	 * the name and description don't match. An empty query keeps every row, since any string
	 * contains "". Each element is cast to PaymentListDto.
	 */
	private static List filterPayments(List payments, String searchText) {
		searchText = searchText.toLowerCase();
		List filteredList = new ArrayList();
		for (Object obj : payments) {
			PaymentListDto payment = (PaymentListDto) obj;
			String name = payment.getInmateName().toLowerCase();
			String description = payment.getDescription();
			String bedInfo = payment.getBedInfo();
			if (name.contains(searchText)) {
				filteredList.add(payment);
			} else if (description != null && !description.isEmpty() &&
					description.toLowerCase().contains(searchText)) {
				filteredList.add(payment);
			} else if (bedInfo != null && !bedInfo.isEmpty() &&
					bedInfo.toLowerCase().contains(searchText)) {
				filteredList.add(payment);
			}
		}
		return filteredList;
	}

	/**
	 * Receives load errors when the list is shown for an inmate, so it needs to be set before a
	 * load can fail in that mode.
	 */
	public void setActivityListener(PaymentsActivity.ResultCallback activityListener) {
		this.activityListener = activityListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_payments, container, false);
	}

	/**
	 * Forwards the result, together with the stored pgId, to the latest purchase handler. It does
	 * nothing before any purchase has started.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(reminderSender != null) {
			reminderSender.onActivityResult(requestCode, resultCode, data, PrefsHelper.getPgId(getActivity()));
		}
	}

	/**
	 * Called by the payment gateway SDK after a credit purchase. It relies on reminderSender
	 * having been set by sendSmsReminder or sendWhatsAppReminder.
	 */
	@Override
	public void onPaymentSuccess(String s) {
		reminderSender.getGateway().onRetry();
		reminderSender.showError(reminderSender.getSuccessMessage(), false);
	}

	@Override
	public void onPaymentError(int rCode, String s) {
		// A failed purchase runs the gateway's cancel path.
		reminderSender.getGateway().onCancel();
		PaymentErrorModel data = JsonUtils.fromJson(s, PaymentErrorModel.class);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews(view);
	}

	/**
	 * Keeps the order the rest of the code depends on. Flags are read from the arguments first so
	 * the radio buttons start in the right state. Views and listeners come next, then the default
	 * date range, and only then the first load, which needs fromDate and toDate.
	 */
	private void initViews(View view) {
		handler = new Handler(Looper.getMainLooper());
		arguments = getArguments();
		if (arguments != null) {
			// A missing type defaults to the unpaid status name in lower case, so the first
			// request asks for unpaid payments.
			if (arguments.getString("type") == null) {
				arguments.putString("type", PaymentStatus.UNPAID.name().toLowerCase());
			}
			String requester = arguments.getString("requester");
			// Only "payments" and "inmates" are recognised, ignoring case. Inmate mode always
			// starts on unpaid whatever the type is. Payments mode derives one flag from type; for
			// example, a type of "PAID" sets paidSelected because the match ignores case.
			if (requester!= null && !requester.isEmpty()) {
				if (requester.equalsIgnoreCase("payments")) {
					fromPayments = true;
					fromInmates = false;
					paidSelected = PaymentStatus.PAID.name().toLowerCase().equalsIgnoreCase(arguments.getString("type"));
					unpaidSelected = PaymentStatus.UNPAID.name().toLowerCase().equalsIgnoreCase(arguments.getString("type"));
					allSelected = "all".equalsIgnoreCase(arguments.getString("type"));
				} else if (requester.equalsIgnoreCase("inmates")) {
					fromPayments = false;
					fromInmates = true;
					unpaidSelected = true;
				}
			}
		}

		rootLayout = view.findViewById(R.id.activity_payments);
		progressBar = view.findViewById(R.id.progressBar);
		inmateDetailsLayout = view.findViewById(R.id.payments_inmate_details);
		dateFilterContainer = view.findViewById(R.id.date_filter_container);
		dateRangeText = view.findViewById(R.id.dateRangeText);
		searchInputLayout = view.findViewById(R.id.payments_search_input);
		searchInput = view.findViewById(R.id.payments_search);
		dateRangeText.setOnClickListener(v -> onDateRangeClicked(v));
		searchInput.addTextChangedListener(new SearchTextWatcher(searchInput));
		inmateNameText = view.findViewById(R.id.payments_inmate_nameText);
		inmateNumberText = view.findViewById(R.id.payments_inmate_numberText);
		checkInDateText = view.findViewById(R.id.payments_inmate_checkinDateText);
		checkedInToText = view.findViewById(R.id.payments_inmate_checkedInToText);
		monthlyRentText = view.findViewById(R.id.payments_inmate_monthlyRentText);
		recyclerView = view.findViewById(R.id.payments_recycler_view);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);
		RadioButton unpaid = view.findViewById(R.id.payments_unpaid);
		RadioButton paid = view.findViewById(R.id.payments_paid);
		RadioButton all = view.findViewById(R.id.payments_all);
		// These are checked before the change listener is attached, so the initial state does not
		// trigger a second load.
		unpaid.setChecked(unpaidSelected);
		paid.setChecked(paidSelected);
		all.setChecked(allSelected);
		typeRadioGroup = view.findViewById(R.id.payments_type_radio);
		typeRadioGroup.setOnCheckedChangeListener(new PaymentTypeChangeListener());
		opsMenu = view.findViewById(R.id.payment_ops_buttons_container);
		FloatingActionButton sendSmsReminder = view.findViewById(R.id.send_sms_reminder_button);
		FloatingActionButton sendWhatsAppReminder = view.findViewById(R.id.send_whatsapp_reminder_button);
		collectMultipleButton = view.findViewById(R.id.collect_multiple_payments_button);
		savePaymentsButton = view.findViewById(R.id.save_payments_button);
		// Read once per view, so changes to the stored permissions take effect only when the view
		// is built again.
		permissions = PrefsHelper.getUserStringList(getActivity(), Permissions.PERMISSIONS.get());
		sendSmsReminder.setOnClickListener(v -> onSmsReminderClicked(v));
		sendWhatsAppReminder.setOnClickListener(v -> onWhatsAppReminderClicked(v));
		collectMultipleButton.setOnClickListener(v -> onCollectMultipleClicked(v));
		savePaymentsButton.setOnClickListener(v -> onSavePaymentsClicked(v));
		// Each scroll callback hides the FAB menu and schedules its return.
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				hideFabMenuTemporarily();
			}
		});
		setDefaultDateRange();
		loadPayments();
	}

	/**
	 * Fetches the list for the current status and date range. On failure the list is replaced with
	 * an empty one before the error is shown, clearing rows from the previous filter. On success,
	 * the filter controls are shown only in payments mode and the ops menu only outside collect
	 * mode; then either the inmate header or the search box is shown.
	 */
	private void loadPayments() {
		hideStatusMessage(getView());
		RequestParams params = new RequestParams();
		params.put("status", arguments.getString("type"));
		params.put("from", fromDate);
		params.put("to", toDate);
		LoadingDialog loadingDialog = showLoadingDialog(getActivity());
		new ApiClient(getActivity(), buildPaymentsUrl(), loadingDialog).sendGet(params, new ResponseCallback() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString) {
				setPayments(Collections.emptyList());
				// In inmate mode the error goes to the activity's callback instead of being shown
				// in this fragment's layout.
				if(fromInmates) {
					activityListener.onResult(responseString, getActivity());
				} else {
					showMessage(getActivity(), rootLayout, responseString);
				}
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseData) {
				// The TypeToken keeps the generic element type, so the JSON is read as a list of
				// PaymentListDto.
				Type listType = new TypeToken<ArrayList<PaymentListDto>>() {
				}.getType();
				List<PaymentListDto> payments = (List<PaymentListDto>) JsonUtils.fromJson(responseData, listType);
				if (fromPayments) {
					typeRadioGroup.setVisibility(View.VISIBLE);
					dateFilterContainer.setVisibility(View.VISIBLE);
					// The menu stays hidden during collect mode, where showSaveButton replaces it
					// with the save button.
					if(!collectMode) {
						opsMenu.setVisibility(View.VISIBLE);
					}
				}
				if (fromInmates) {
					// Inmate mode needs an InmateListModel under "data" in the arguments to fill
					// the header.
					InmateListModel data = (InmateListModel) arguments.getSerializable("data");
					inmateNameText.setText(data.getName());
					inmateNumberText.setText(data.getMobile());
					checkInDateText.setText(data.getCheckInDate());
					checkedInToText.setText(data.getBedInfo());
					monthlyRentText.setText(getActivity().getString(R.string.rent_label, data.getRent()));
					inmateDetailsLayout.setVisibility(View.VISIBLE);
					searchInputLayout.setVisibility(View.GONE);
				} else {
					inmateDetailsLayout.setVisibility(View.GONE);
					searchInputLayout.setVisibility(View.VISIBLE);
				}
				setPayments(payments);
			}
		});
	}

	/**
	 * Uses the property-wide list by default. Inmate mode switches to that inmate's payments
	 * endpoint, using the "inmateId" argument.
	 */
	private String buildPaymentsUrl() {
		String url = resolveString(getActivity(), "https://backend.example/rest/{pgId}/payment");
		if (fromInmates) {
			String inmateId = arguments.getString("inmateId");
			url = resolveString(getActivity(), "https://backend.example/rest/{pgId}/inmate/" + inmateId + "/payments");
		}
		return url;
	}

	/**
	 * Builds a new adapter on every load so its paid and unpaid flags match the current tab; for
	 * "all", both flags are true. Selection mode is on only when collectMode and unpaidSelected
	 * are both set. Example: after onCollectMultipleClicked on the unpaid tab, both are true and
	 * rows become selectable; on the paid tab the same collectMode gives no selection.
	 */
	private void setPayments(List payments) {
		this.payments = payments;
		adapter = new PaymentAdapter(getActivity(), bedInfoComparator, fromInmates,
				paidSelected, unpaidSelected);
		if (allSelected) {
			adapter = new PaymentAdapter(getActivity(), bedInfoComparator, fromInmates,
					true, true);
		}
		adapter.setSelectionMode(false);
		if (unpaidSelected) {
			adapter.setSelectionMode(collectMode);
		}
		recyclerView.setAdapter(adapter);
		adapter.addPayments(payments);
		// The current search text is applied to the new adapter again.
		final String query = searchInput.getText().toString();
		if (!query.isEmpty()) {
			// If filtering fails, the adapter keeps showing the full list added just above.
			try {
				adapter.setPayments(filterPayments(payments, query));
			} catch (Exception ignore) {
			}
		}
		adapter.setItemClickListener((position, view) -> onPaymentItemClicked(position, view));
	}

	/**
	 * Branches on the id of the clicked child view. The tags differ by branch: PaymentListDto for
	 * the mobile number and collect views, and a Long payment id for the details and receipt
	 * views.
	 */
	private void onPaymentItemClicked(int position, View view) {
		int id = view.getId();
		if (id == R.id.payments_card_inmate_numberText) {
			String pgName = PrefsHelper.getUserString(getActivity(), Permissions.PG_NAME.get());
			PaymentListDto data = (PaymentListDto) view.getTag();
			String mobile = data.getMobile();
			// A null description becomes an empty string so the reminder message template still
			// gets a value.
			String description = data.getDescription() != null ? data.getDescription().toLowerCase() : "";
			new MobileNumberPopup(getActivity(), mobile).show(getRootLayout(), view,
					getString(R.string.rent_due_message, pgName,
							data.getAmountDue(), description));
		} else if (id == R.id.payment_card_view) {
			// Tapping the card body hides the menu the same way a scroll does.
			hideFabMenuTemporarily();
		} else if (id == R.id.payments_details) {
			Long id1 = (Long) view.getTag();
			fetchPaymentHistory(id1);
		} else if (id == R.id.payments_receipt) {
			Long id1 = (Long) view.getTag();
			downloadReceipt(id1);
		} else if (id == R.id.payments_collect) {
			// Permissions are matched by their exact display string.
			if (!permissions.contains("Collect payments")) {
				showMessage(getActivity(), rootLayout, getString(R.string.permission_error));
				return;
			}
			PaymentListDto data = (PaymentListDto) view.getTag();
			fetchPaymentForCollection(data.getPaymentId());
		}
	}

	/**
	 * Saves the receipt in the app-specific Downloads directory under a name built from the
	 * payment id, then passes the file to DocumentUtils.printFile. Downloading again for the same
	 * id targets the same path.
	 */
	private void downloadReceipt(Long paymentId) {
		String url = resolveString(getActivity(), "https://backend.example/rest/{pgId}/payment/" + paymentId + "/downloadReceipt");
		LoadingDialog dialog = showLoadingDialog(getActivity());
		String receiptPath = getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) +
				File.separator + getString(R.string.receipt_pdf, paymentId);
		File outputFile = new File(receiptPath);
		ApiClient apiClient = new ApiClient(getActivity(), url, dialog);
		apiClient.downloadFile(null, outputFile, new ResponseCallback() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString) {
				showMessage(getActivity(), rootLayout, responseString);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
				DocumentUtils.printFile(outputFile, getActivity());
			}
		});
	}

	/**
	 * Loads the full PaymentDto that the collect screen needs before opening it.
	 */
	private void fetchPaymentForCollection(Long paymentId) {
		String url = resolveString(getActivity(), "https://backend.example/rest/{pgId}/payment/" + paymentId);
		LoadingDialog dialog = showLoadingDialog(getActivity());
		new ApiClient(getActivity(), url, dialog).sendGet(null, new ResponseCallback() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
				PaymentDto data = JsonUtils.fromJson(responseBytes, PaymentDto.class);
				openCollectPayment(data);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString) {
				showMessage(getActivity(), rootLayout, responseString);
			}
		});
	}

	/**
	 * Adds the mode flags and the payment to the shared arguments and passes the whole Bundle as
	 * extras, so the collect screen also receives type, requester and the other keys this fragment
	 * holds. The Bundle is created when absent.
	 */
	private void openCollectPayment(PaymentDto paymentDto) {
		if (arguments == null) arguments = new Bundle();
		arguments.putBoolean("isFromPayments", fromPayments);
		arguments.putBoolean("isFromInmates", fromInmates);
		arguments.putSerializable("paymentData", paymentDto);
		UiHelper.switchActivityWithExtras(getActivity(), CollectPaymentActivity.class, arguments);
	}

	/**
	 * Loads the collection history of one payment and shows it in the details popup.
	 */
	private void fetchPaymentHistory(Long paymentId) {
		String url = resolveString(getActivity(), "https://backend.example/rest/{pgId}/payment/" + paymentId + "/history");
		LoadingDialog dialog = showLoadingDialog(getActivity());
		new ApiClient(getActivity(), url, dialog).sendGet(null, new ResponseCallback() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
				Type listType = new TypeToken<ArrayList<CollectionModel>>() {
				}.getType();
				List<CollectionModel> data = (List<CollectionModel>) JsonUtils.fromJson(responseBytes, listType);
				showPaymentDetailsPopup(data);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString) {
				showMessage(getActivity(), rootLayout, responseString);
			}
		});
	}

	/**
	 * Shows a slide-up popup anchored to the bottom with a title and close button. Its rows are
	 * filled afterwards through postHistoryRows.
	 */
	private void showPaymentDetailsPopup(List details) {
		final View Customview = getLayoutInflater().inflate(R.layout.payment_details_popup, getRootLayout(), false);
		detailsPopup = new AddOptionPopup(getRootLayout(), Customview, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		detailsPopup.setAnimationStyle(R.style.SlideUpAnimation);
		detailsPopup.setOutsideTouchable(false);
		detailsPopup.setBackgroundDrawable(null);
		detailsPopup.showAtLocation(Customview, Gravity.BOTTOM, 0, 0);
		TextView popupTitle = Customview.findViewById(R.id.popupTitle);
		popupTitle.setText(getString(R.string.payment_details));
		ImageView popupCloseButton = Customview.findViewById(R.id.popupCloseButton);
		LinearLayout headerContainer = Customview.findViewById(R.id.payment_history_container);
		LinearLayout dataContainer = Customview.findViewById(R.id.data_container);
		popupCloseButton.setOnClickListener(view -> dismissDetailsPopup(view));
		postHistoryRows(dataContainer, details);
	}

	private void postHistoryRows(LinearLayout dataContainer, List details) {
		// A no-argument Handler binds to the calling thread's Looper, so the rows are added in a
		// later message on that thread rather than during popup setup.
		new Handler().post(() -> addHistoryRows(details, dataContainer));
	}

	/**
	 * Turns each history entry into a horizontal row with a weight sum of 100: the amount takes 30
	 * and the date 70, and both widths are 0 so the weights decide them. Example: in a 300 px row,
	 * ignoring margins, the amount gets 90 px and the date 210 px. An entry that throws is logged
	 * and skipped, so the rest still render.
	 */
	private void addHistoryRows(List details, LinearLayout dataContainer) {
		for (Object item : details) {
			try {
				CollectionModel data = (CollectionModel) item;
				String amountPaid = String.valueOf(data.getAmountPaid());
				String paymentDate = data.getPaymentDate();
				LinearLayout rowLayout = new LinearLayout(getActivity());
				LinearLayout.LayoutParams rowLayoutParams =
						new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				rowLayout.setOrientation(LinearLayout.HORIZONTAL);
				rowLayout.setWeightSum(100);
				rowLayout.setLayoutParams(rowLayoutParams);
				TextView amountPaidText = new TextView(getActivity());
				TextView paymentDateText = new TextView(getActivity());
				amountPaidText.setText(amountPaid);
				paymentDateText.setText(paymentDate);
				LinearLayout.LayoutParams amountPaidLayoutParams =
						new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
								0, ViewGroup.LayoutParams.WRAP_CONTENT));
				// setMargins takes raw pixels, not dp.
				amountPaidLayoutParams.setMargins(5, 5, 5, 5);
				amountPaidLayoutParams.weight = 30;
				LinearLayout.LayoutParams paymentDateParams =
						new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
								0, ViewGroup.LayoutParams.WRAP_CONTENT));
				paymentDateParams.setMargins(5, 5, 5, 5);
				paymentDateParams.weight = 70;
				amountPaidText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
				paymentDateText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
				int color = ContextCompat.getColor(getActivity(), R.color.lightBlack);
				amountPaidText.setTextColor(color);
				paymentDateText.setTextColor(color);
				amountPaidText.setLayoutParams(amountPaidLayoutParams);
				paymentDateText.setLayoutParams(paymentDateParams);
				rowLayout.addView(amountPaidText);
				rowLayout.addView(paymentDateText);
				dataContainer.addView(rowLayout);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void dismissDetailsPopup(View view) {
		detailsPopup.dismiss();
	}

	/**
	 * The default window runs from two months ago to today, widened to one year in inmate mode. It
	 * reads fromInmates, so it has to run after the arguments are parsed. The label uses the short
	 * format, while fromDate and toDate keep the request format.
	 */
	private void setDefaultDateRange() {
		fromDate = DateUtils.getDateTwoMonthsAgo();
		if(fromInmates) {
			fromDate = DateUtils.getDateOneYearAgo();
		}
		toDate = DateUtils.getToday();
		String dateRange = FormatUtils.reformatDateShort(fromDate) + " to " + FormatUtils.reformatDateShort(toDate);
		dateRangeText.setText(dateRange);
	}

	/**
	 * Opens a Material range picker; confirming a range goes to onDateRangeSelected.
	 */
	private void showDateRangePicker(EditText dateRangeText) {
		final MaterialDatePicker<Pair<Long, Long>> builder = MaterialDatePicker.Builder.dateRangePicker()
				.setTitleText(getString(R.string.select_date_range)).build();
		builder.addOnPositiveButtonClickListener(selection -> onDateRangeSelected(dateRangeText, selection));
		builder.show(getActivity().getSupportFragmentManager(), "paymentDateRangePicker");
	}

	/**
	 * The picker returns UTC epoch milliseconds. Both the request dates and the label are
	 * formatted from them, and then the list reloads with the new range.
	 */
	private void onDateRangeSelected(EditText dateRangeText, Pair<Long, Long> selection) {
		Long startDate = selection.first;
		Long endDate = selection.second;
		fromDate = FormatUtils.formatDate(startDate);
		toDate = FormatUtils.formatDate(endDate);
		String dateRange = FormatUtils.formatDateShort(startDate) + " to " + FormatUtils.formatDateShort(endDate);
		dateRangeText.setText(dateRange);
		loadPayments();
	}

	/**
	 * Takes a reference to the selected set when the dialog is built, so the reload that replaces
	 * the adapter does not change what gets submitted. With nothing selected, the prompt still
	 * shows a count of 0.
	 */
	private void showMultiplePaymentsConfirm() {
		HashSet bills = adapter.getSelectedItems();
		String message = getString(R.string.multiple_payments_prompt_text, bills.size());
		confirmDialog = ConfirmDialog.create(getActivity()).setCancelable(true).setMessage(message)
				.setPositiveText(getString(R.string.yes)).setPositiveListener(v -> onMultiplePaymentsConfirmed(bills, v))
				.setNegativeListener(v -> onMultiplePaymentsCancelled(v));
		confirmDialog.show();
	}

	/**
	 * collectMode was already cleared by onSavePaymentsClicked, so the reload rebuilds the list
	 * without selection. The captured bills then go to MultiplePaymentsService.
	 */
	private void onMultiplePaymentsConfirmed(HashSet bills, View v) {
		confirmDialog.dismiss();
		showSuccessMessage(getActivity(), rootLayout, getString(R.string.multiple_payments_request_submitted));
		opsMenu.setVisibility(View.VISIBLE);
		savePaymentsButton.setVisibility(View.GONE);
		loadPayments();
		startMultiplePaymentsService(bills);
	}

	/**
	 * Cancelling discards the selection: the reload builds a new adapter, and collect mode is
	 * already off.
	 */
	private void onMultiplePaymentsCancelled(View v) {
		confirmDialog.dismiss();
		opsMenu.setVisibility(View.VISIBLE);
		savePaymentsButton.setVisibility(View.GONE);
		loadPayments();
	}

	/**
	 * type is "sms" or another value, which onBuyReminderConfirmed treats as WhatsApp.
	 */
	private void showBuyReminderPrompt(String message, String type) {
		confirmDialog = ConfirmDialog.create(getActivity()).setCancelable(true).setMessage(message)
				.setPositiveText(getString(R.string.buy)).setNegativeText(getString(R.string.cancel))
				.setPositiveListener(v -> {
					onBuyReminderConfirmed(type, v);
				});
		confirmDialog.show();
	}

	private void onBuyReminderConfirmed(String type, View v) {
		confirmDialog.dismiss();
		if ("sms".equals(type)) {
			showSmsOptions();
		} else {
			showWhatsAppOptions();
		}
	}

	/**
	 * typeTxt is the label shown to the user, either "SMS" or the localised WhatsApp string, while
	 * type stays the raw segment used in the reminder URL.
	 */
	private void showRentReminderPrompt(final String type) {
		String typeTxt;
		if ("sms".equals(type)) {
			typeTxt = "sms".toUpperCase();
		} else {
			typeTxt = getString(R.string.whatsapp);
		}
		String message = getString(R.string.rent_due_reminder_prompt_text, typeTxt);
		confirmDialog = ConfirmDialog.create(getActivity()).setCancelable(true).setMessage(message)
				.setPositiveText(getString(R.string.yes)).setNegativeText(getString(R.string.no))
				.setPositiveListener(v -> {
					onRentReminderConfirmed(type, typeTxt, v);
				});
		confirmDialog.show();
	}

	private void onRentReminderConfirmed(String type, String typeTxt, View v) {
		confirmDialog.dismiss();
		sendRentReminder(type, typeTxt);
	}

	/**
	 * type is appended to the reminder URL as given ("sms" or "whatsApp"). typeTxt only feeds the
	 * success message.
	 */
	private void sendRentReminder(String type, final String typeTxt) {
		String url = resolveString(getActivity(), "https://backend.example/rest/{pgId}/payment/reminder/" + type);
		LoadingDialog dialog = showLoadingDialog(getActivity());
		new ApiClient(getActivity(), url, dialog).sendGet(null, new ResponseCallback() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
				showSuccessMessage(getActivity(), rootLayout, getString(R.string.rent_due_reminder_initiated, typeTxt));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString) {
				// The failure body is parsed as ErrorModel. The two E2 codes lead to an SMS credit
				// offer and the two E3 codes to a WhatsApp offer. A body that fails to parse falls
				// back to showing the raw response text.
				try {
					byte[] resultBytes = responseString.getBytes(StandardCharsets.UTF_8);
					ErrorModel data = JsonUtils.fromJson(resultBytes, ErrorModel.class);
					// Out of reminder credits: offer to buy SMS or WhatsApp credits
					if (ErrorCode.E200001.name().equals(data.getCode()) || ErrorCode.E200002.name().equals(data.getCode())) {
						showBuyReminderPrompt(data.getMessage(), "sms");
					} else if (ErrorCode.E300001.name().equals(data.getCode()) ||
							ErrorCode.E300002.name().equals(data.getCode())) {
						showBuyReminderPrompt(data.getMessage(), "whatsApp");
					}
				} catch (Exception e) {
					showMessage(getActivity(), rootLayout, responseString);
				}
			}
		});
	}

	/**
	 * collectMode is cleared before the prompt, so either answer reloads the list without
	 * selection.
	 */
	private void onSavePaymentsClicked(View v) {
		collectMode = false;
		showMultiplePaymentsConfirm();
	}

	/**
	 * The menu closes before the permission check, so it closes even when the action is refused.
	 */
	private void onSmsReminderClicked(View v) {
		opsMenu.close(true);
		if (!permissions.contains("Send rent due reminders")) {
			showMessage(getActivity(), rootLayout, getString(R.string.permission_error));
			return;
		}
		showRentReminderPrompt("sms");
	}

	private void onWhatsAppReminderClicked(View v) {
		opsMenu.close(true);
		if (!permissions.contains("Send rent due reminders")) {
			showMessage(getActivity(), rootLayout, getString(R.string.permission_error));
			return;
		}
		showRentReminderPrompt("whatsApp");
	}

	/**
	 * Reloads with collectMode set so the new adapter allows selection. After a fixed 1000 ms it
	 * swaps the menu for the save button; this delay is not linked to the load finishing.
	 */
	private void onCollectMultipleClicked(View v) {
		opsMenu.close(true);
		if (!permissions.contains("Collect payments")) {
			showMessage(getActivity(), rootLayout, getString(R.string.permission_error));
			return;
		}
		collectMode = true;
		loadPayments();
		handler.postDelayed(() -> showSaveButton(), 1000);
	}

	private void showSaveButton() {
		opsMenu.setVisibility(View.GONE);
		savePaymentsButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Every scroll event replaces the pending show with one 3000 ms later, so the menu returns
	 * 3 s after scrolling stops.
	 */
	private void hideFabMenuTemporarily() {
		opsMenu.hideMenuButton(true);
		handler.removeCallbacks(showFabMenuTask);
		handler.postDelayed(showFabMenuTask, 3000);
	}
	private void showFabMenu() {
		opsMenu.showMenuButton(true);
	}

	private void onDateRangeClicked(View v) {
		showDateRangePicker(dateRangeText);
	}

	/**
	 * The credits popup calls back with a plan id and a flag, and both go to sendSmsReminder to
	 * start the purchase.
	 */
	private void showSmsOptions() {
		String type = "payments";
		SmsCreditsPopup smsCallMeBackPopup = new SmsCreditsPopup(getActivity(), type);
		smsCallMeBackPopup.loadPlans(getRootLayout(), rootLayout,
				(paymentId, paidSmsExists) -> sendSmsReminder(paymentId, paidSmsExists));
	}

	/**
	 * Same as showSmsOptions, using the WhatsApp credits popup and sendWhatsAppReminder.
	 */
	private void showWhatsAppOptions() {
		String type = "payments";
		WhatsAppCreditsPopup smsCallMeBackPopup = new WhatsAppCreditsPopup(getActivity(), type);
		smsCallMeBackPopup.loadPlans(getRootLayout(), rootLayout,
				(paymentId, paidWhatsAppExists) -> sendWhatsAppReminder(paymentId, paidWhatsAppExists));
	}

	/**
	 * Puts the payment URL and the selected bills set, as a Serializable extra, into the Intent.
	 * ContextCompat.startForegroundService uses the foreground start where the platform requires
	 * it.
	 */
	private void startMultiplePaymentsService(HashSet bills) {
		String url = resolveString(getActivity(), "https://backend.example/rest/{pgId}/payment");
		Intent intent = new Intent(getActivity(), MultiplePaymentsService.class);
		intent.putExtra("URL", url);
		intent.putExtra("data", bills);
		ContextCompat.startForegroundService(getActivity(), intent);
	}

	/**
	 * Filters the full payments list on every edit, so deleting characters widens the results
	 * again, and scrolls back to the top. Before the first load, payments and adapter are null, so
	 * filtering throws, is caught, and the list stays unchanged. The switch reacts only to the
	 * search field's id.
	 */
	public class SearchTextWatcher implements TextWatcher {

		private final View view;

		private SearchTextWatcher(View view) {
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
				case R.id.payments_search:
					try {
						List filteredList = filterPayments(payments, searchInput.getText().toString());
						adapter.setPayments(filteredList);
						recyclerView.scrollToPosition(0);
					} catch (Exception e) {

					}
					break;
			}
		}
	}
	/**
	 * Any tab change leaves collect mode. It restores the ops menu, hides the save button, and
	 * shows the collect-multiple button only on unpaid. It then stores the new type in the
	 * arguments and reloads. An unknown id sends an empty type and clears all three flags.
	 */
	private class PaymentTypeChangeListener implements RadioGroup.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			opsMenu.setVisibility(View.VISIBLE);
			savePaymentsButton.setVisibility(View.GONE);
			collectMultipleButton.setVisibility(View.GONE);
			String type = "";
			if (checkedId == R.id.payments_unpaid) {
				type = PaymentStatus.UNPAID.name().toLowerCase();
				collectMultipleButton.setVisibility(View.VISIBLE);
			} else if (checkedId == R.id.payments_paid) {
				type = PaymentStatus.PAID.name().toLowerCase();
			} else if (checkedId == R.id.payments_all) {
				type = "all";
			}
			arguments.putString("type", type);
			paidSelected = PaymentStatus.PAID.name().toLowerCase().equalsIgnoreCase(type);
			unpaidSelected = PaymentStatus.UNPAID.name().toLowerCase().equalsIgnoreCase(type);
			allSelected = "all".equalsIgnoreCase(type);
			collectMode = false;
			loadPayments();
		}
	}
}
