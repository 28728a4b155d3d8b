/*
 * Turns taps on report cards into CSV downloads. Inmate and availability reports go through a
 * yes/no confirm dialog and download whole; the others open a date range picker and add from/to
 * query parameters. Each path stores the name in the static reportType and, when storage
 * permission is missing, launches the request and stops; handlePermissionResult then reads
 * reportType to replay the right path.
 */
package com.pelbeza.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResultLauncher;

import com.pelbeza.R;
import com.pelbeza.core.BaseFragment;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import dialogs.ConfirmDialog;
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions;
import app.dialogs.DateRangePicker;
import app.calc.DocumentUtils;
import app.support.PermissionHelper;

public class ReportsFragment extends BaseFragment {

	private ActivityResultLauncher permissionLauncher;
	/**
	 * Created in initViews, so it stays null until the view exists.
	 */
	private PermissionHelper connectivityChecker;
	private ConfirmDialog confirmDialog;
	private RelativeLayout reportsLayout;
	// Last requested report, reused once the storage permission prompt returns
	private static String reportType;

	/**
	 * The name is stored before the permission check so that handlePermissionResult can call back
	 * here with it. The yes listener carries the URL, already passed through resolveString for its
	 * {pgId} placeholder.
	 */
	private void confirmAndDownloadReport(String reportName) {
		setReportType(reportName);
		if (!connectivityChecker.hasStoragePermissions(getActivity())) {
			permissionLauncher.launch(PermissionHelper.getStoragePermissions());
			return;
		}
		String url = resolveString(getActivity(), "https://app-server.example/rest/{pgId}/reports/" + reportType);
		String message = getString(R.string.report_download_prompt_text, reportName);
		confirmDialog = ConfirmDialog.create(getActivity()).setCancelable(true).setMessage(message)
				.setPositiveText(getString(R.string.yes))
				.setPositiveListener(clickedView -> downloadReport(reportName, url, clickedView));
		confirmDialog.show();
	}

	/**
	 * Runs from onViewCreated and wires each of the nine cards; taps and permission replays need
	 * the checker it creates.
	 */
	private void initViews(View view) {
		connectivityChecker = new PermissionHelper();
		reportsLayout = view.findViewById(R.id.reports);
		LinearLayout inmateReportCard = view.findViewById(R.id.inmate_report_card);
		LinearLayout availabilityReportCard = view.findViewById(R.id.availability_report_card);
		LinearLayout paymentsReportCard = view.findViewById(R.id.payments_report_card);
		LinearLayout checkoutReportCard = view.findViewById(R.id.checkout_report_card);
		LinearLayout expenseReportCard = view.findViewById(R.id.expense_report_card);
		LinearLayout smsReportCard = view.findViewById(R.id.sms_report_card);
		LinearLayout foodReportCard = view.findViewById(R.id.food_report_card);
		LinearLayout bookingReportCard = view.findViewById(R.id.booking_report_card);
		LinearLayout payoutReportCard = view.findViewById(R.id.payout_report_card);

		inmateReportCard.setOnClickListener(this::onInmateReportClick);
		availabilityReportCard.setOnClickListener(this::onAvailabilityReportClick);
		paymentsReportCard.setOnClickListener(this::onPaymentsReportClick);
		checkoutReportCard.setOnClickListener(this::onCheckoutReportClick);
		expenseReportCard.setOnClickListener(this::onExpenseReportClick);
		smsReportCard.setOnClickListener(this::onSmsReportClick);
		foodReportCard.setOnClickListener(this::onFoodReportClick);
		bookingReportCard.setOnClickListener(this::onBookingReportClick);
		payoutReportCard.setOnClickListener(this::onPayoutReportClick);
	}

	/**
	 * Dismisses the confirm dialog, then downloads; for "inmate" the file is inmate_report.csv.
	 * The fourth argument is the static reportType rather than reportName.
	 */
	private void downloadReport(String reportName, String url, View view) {
		confirmDialog.dismiss();
		String map = "application/octet-stream";
		String fileName = reportName + "_report.csv";
		DocumentUtils.downloadFile(getActivity(), url, fileName, reportType, null, map);
	}

	/**
	 * Payout, payment, checkout, expense, sms, food and booking use the date range picker; inmate
	 * and availability use the confirm dialog.
	 */
	private void onPayoutReportClick(View view) {
		downloadReportWithDateRange("payout");
	}

	private void onInmateReportClick(View view) {
		confirmAndDownloadReport("inmate");
	}

	private void onAvailabilityReportClick(View view) {
		confirmAndDownloadReport("availability");
	}

	private void onPaymentsReportClick(View view) {
		downloadReportWithDateRange("payment");
	}

	private void onCheckoutReportClick(View view) {
		downloadReportWithDateRange("checkout");
	}

	private void onExpenseReportClick(View view) {
		downloadReportWithDateRange("expense");
	}

	private void onSmsReportClick(View view) {
		downloadReportWithDateRange("sms");
	}

	private void onFoodReportClick(View view) {
		downloadReportWithDateRange("food");
	}

	private void onBookingReportClick(View view) {
		downloadReportWithDateRange("booking");
	}

	/**
	 * The flags are ANDed through an AtomicBoolean because the forEach lambda cannot reassign a
	 * local; an empty map leaves it true. Any denial shows the storage permission error on
	 * reportsLayout and drops the request.
	 */
	private void handlePermissionResult(Map<String, Boolean> grantResults) {
		AtomicBoolean allGranted = new AtomicBoolean(true);
		grantResults.forEach((k, v) -> accumulatePermission(allGranted, k, v));
		if (!allGranted.get()) {
			showMessage(getActivity(), reportsLayout, getString(R.string.storage_permission_error));
			return;
		}

		if ("inmate".equals(getReportType()) || "availability".equals(getReportType())) {
			confirmAndDownloadReport(getReportType());
		} else {
			downloadReportWithDateRange(getReportType());
		}
	}

	/**
	 * For payment with fromDate F and toDate T the URL ends in /payment?from=F&to=T and the file
	 * is payment_F_T.csv; the date strings go in unencoded.
	 */
	private void downloadReportForRange(String baseUrl, String reportName, String fromDate, String toDate) {
		String query = "?from=" + fromDate + "&to=" + toDate;
		String url = baseUrl + query;
		String map = "application/octet-stream";
		String fileName = reportName + "_" + fromDate + "_" + toDate + ".csv";
		DocumentUtils.downloadFile(getActivity(), url, fileName, reportName, null, map);
	}

	/**
	 * Here the URL is resolved before the permission check. The picker listener captures that URL
	 * and name, so a range chosen later downloads the report that opened the picker.
	 */
	private void downloadReportWithDateRange(String reportName) {
		setReportType(reportName);
		String reportUrl = "https://app-server.example/rest/{pgId}/reports/" + reportName;
		String url = resolveString(getActivity(), reportUrl);
		if (!connectivityChecker.hasStoragePermissions(getActivity())) {
			permissionLauncher.launch(PermissionHelper.getStoragePermissions());
			return;
		}
		DateRangePicker dialog = new DateRangePicker(getActivity());
		dialog.show(getRootLayout());
		dialog.setListener((fromDate, toDate) -> downloadReportForRange(url, reportName, fromDate, toDate));
	}

	/**
	 * Restores reportType so a permission result that arrives after process recreation still knows
	 * what to replay. The launcher is registered here because AndroidX requires
	 * registerForActivityResult to be called before the fragment is started.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			setReportType(savedInstanceState.getString("report_type"));
		}
		registerPermissionLauncher();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("report_type", reportType);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews(view);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.reports_new, container, false);
	}

	private String getReportType() {
		return reportType;
	}

	/**
	 * The flag k stays true only while every value seen is true; for {read: true, write: false} it
	 * goes true, true, false.
	 */
	private static void accumulatePermission(AtomicBoolean k, String s, Boolean v) {
		k.set(k.get() && v);
	};

	private void registerPermissionLauncher() {
		permissionLauncher = registerForActivityResult(new RequestMultiplePermissions(), this::handlePermissionResult);
	}

	private void setReportType(String reportName) {
		reportType = reportName;
	}
}
