/*
 * Shows a tax dashboard with payment count, gross and net collections, and tax due for a chosen
 * date range, status and payment type, and downloads a matching invoice PDF. onCreate registers
 * the permission launcher, and initViews sets the default range and dropdown values before the
 * first loadDashboard call. Changing any filter reloads the dashboard. The fields fromDate and
 * toDate hold the current range in request format, and both the dashboard request and the download
 * URL read them. A download first checks storage permissions: if they are missing it requests
 * them, and once every one is granted downloadInvoices runs again and shows a confirm dialog whose
 * positive button saves the PDF.
 */
package com.pelbeza.fragments;

import android.animation.ValueAnimator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.util.Pair;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.textfield.TextInputLayout;
import com.loopj.android.http.RequestParams;
import com.pelbeza.R;
import com.pelbeza.core.BaseFragment;
import com.pelbeza.model.PaymentType;
import com.pelbeza.model.TaxModel;

import cz.msebera.android.httpclient.Header;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import app.api.ApiClient;
import app.api.ResponseCallback;
import app.calc.DateUtils;
import app.calc.DocumentUtils;
import app.support.FormatUtils;
import app.support.JsonUtils;
import app.support.PermissionHelper;

import dialogs.ConfirmDialog;

public class TaxReportFragment extends BaseFragment {
    private RelativeLayout reportsLayout;
    private ProgressBar progressBar;
    private LinearLayout dateFilterContainer;
    private EditText dateRangeText;
    private TextInputLayout statusInputLayout;
    private TextInputLayout paymentTypeInputLayout;
    private AutoCompleteTextView statusDropdown;
    private AutoCompleteTextView paymentTypeDropdown;
    private TextView paymentCountView;
    private TextView grossCollectionView;
    private TextView netCollectionView;
    private TextView taxCollectedView;
    private PermissionHelper networkHelper;
    /**
     * Requests storage permissions; its results arrive in onPermissionsResult.
     */
    private ActivityResultLauncher<String[]> permissionLauncher;
    private ConfirmDialog confirmDialog;
    /**
     * These fields hold the range in the format sent to the server, while the text box shows a
     * shorter display form of the same dates.
     */
    private String fromDate;
    private String toDate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tax, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // registerForActivityResult must be called before the fragment is started, which is why
        // registration happens in onCreate and not when the view is built.
        registerPermissionLauncher();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    private void registerPermissionLauncher() {
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                this::onPermissionsResult);
    }

    private void initViews(View view) {
        networkHelper = new PermissionHelper();
        reportsLayout = view.findViewById(R.id.reports);
        progressBar = view.findViewById(R.id.progressBar);
        dateFilterContainer = view.findViewById(R.id.date_filter_container);
        dateRangeText = view.findViewById(R.id.dateRangeText);
        statusInputLayout = view.findViewById(R.id.statusInput);
        paymentTypeInputLayout = view.findViewById(R.id.paymentTypeInput);
        statusDropdown = view.findViewById(R.id.statusText);
        paymentTypeDropdown = view.findViewById(R.id.paymentTypeText);
        paymentCountView = view.findViewById(R.id.paymentCount);
        grossCollectionView = view.findViewById(R.id.grossCollection);
        netCollectionView = view.findViewById(R.id.netCollection);
        taxCollectedView = view.findViewById(R.id.taxCollected);
        TextView downloadInvoicesButton = view.findViewById(R.id.downloadInvoicesButton);

        dateRangeText.setOnClickListener(this::onDateFilterClick);
        downloadInvoicesButton.setOnClickListener(this::onDownloadClick);

        // This must run before loadDashboard below, because it sets fromDate and toDate, which
        // that request reads.
        setDefaultDateRange();

        // Index 0, the paid label, is the default, and the chosen label is sent lowercased as the
        // status filter.
        List<String> statuses = Arrays.asList(getString(R.string.payments_paid), getString(R.string.payments_all));
        ArrayAdapter<String> statusAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, statuses);
        statusDropdown.setAdapter(statusAdapter);
        statusDropdown.setOnClickListener(this::onStatusClick);
        // Passing false to setText stops the dropdown from filtering its list to entries that
        // match the preset text.
        statusDropdown.setText(statusAdapter.getItem(0), false);
        statusDropdown.setOnItemClickListener(this::onStatusSelected);

        // The choices come from each PaymentType's type() string; ADVANCE is removed, and the
        // all-payments label is put first as the default.
        List<String> paymentTypes = Arrays.stream(PaymentType.values())
                .map(PaymentType::type)
                .collect(Collectors.toList());
        // remove(Object) drops the first list entry equal to ADVANCE's type string.
        paymentTypes.remove(PaymentType.ADVANCE.type());
        paymentTypes.add(0, getString(R.string.payments_all));
        ArrayAdapter<String> paymentTypeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, paymentTypes);
        paymentTypeDropdown.setAdapter(paymentTypeAdapter);
        paymentTypeDropdown.setOnClickListener(this::onPaymentTypeClick);
        paymentTypeDropdown.setText(paymentTypeAdapter.getItem(0), false);
        paymentTypeDropdown.setOnItemClickListener(this::onPaymentTypeSelected);

        loadDashboard();
    }

    private void onPaymentTypeClick(View view) {
        paymentTypeDropdown.showDropDown();
    }

    private void onPaymentTypeSelected(AdapterView<?> parent, View view, int position, long id) {
        // Each new selection reloads the dashboard with the current text of both dropdowns.
        loadDashboard();
    }

    private void onStatusClick(View view) {
        statusDropdown.showDropDown();
    }

    private void onStatusSelected(AdapterView<?> parent, View view, int position, long id) {
        loadDashboard();
    }

    private void setDefaultDateRange() {
        // The default range runs from two months ago to today, and both dates are shown in the
        // short display format.
        fromDate = DateUtils.getDateTwoMonthsAgo();
        toDate = DateUtils.getToday();
        String fromDateDisplay = FormatUtils.reformatDateShort(fromDate);
        String toDateDisplay = FormatUtils.reformatDateShort(toDate);
        String dateRangeDisplay = fromDateDisplay + " to " + toDateDisplay;
        dateRangeText.setText(dateRangeDisplay);
    }

    private void onDateFilterClick(View view) {
        showDateRangePicker(dateRangeText);
    }

    private void onDownloadClick(View view) {
        downloadInvoices();
    }

    private void showDateRangePicker(EditText dateRangeText) {
        MaterialDatePicker<Pair<Long, Long>> datePicker =
                MaterialDatePicker.Builder.dateRangePicker()
                        .setTitleText(getString(R.string.select_date_range))
                        .build();
        // The selection is a Pair of epoch-millisecond Longs: first is the start day and second is
        // the end day.
        datePicker.addOnPositiveButtonClickListener(selection -> onDateRangeSelected(dateRangeText, (Pair<Long, Long>) selection));
        datePicker.show(getActivity().getSupportFragmentManager(), "taxDateRangePicker");
    }

    private void onDateRangeSelected(EditText dateRangeText, Pair<Long, Long> range) {
        long from = range.first;
        long to = range.second;
        // The same two timestamps are formatted twice: the full format for requests and filenames,
        // the short one for the text box.
        fromDate = FormatUtils.formatDate(from);
        toDate = FormatUtils.formatDate(to);
        String fromDisplay = FormatUtils.formatDateShort(from);
        String toDisplay = FormatUtils.formatDateShort(to);
        String displayText = fromDisplay + " to " + toDisplay;
        dateRangeText.setText(displayText);
        loadDashboard();
    }

    private void loadDashboard() {
        // The status is sent as the lowercased label, so a label of "Paid" goes out as "paid".
        String status = statusDropdown.getText().toString().toLowerCase();
        String paymentType = paymentTypeDropdown.getText().toString();
        RequestParams params = new RequestParams();
        params.put("status", status);
        params.put("from", fromDate);
        params.put("to", toDate);
        params.put("paymentType", paymentType);
        String url = resolveString(getActivity(), "https://app.example/rest/{pgId}/tax/dashboard");

        new ApiClient(getActivity(), url, progressBar)
                .sendGet(params, new ResponseCallback() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        TaxModel dashboard = (TaxModel) JsonUtils.fromJson(responseBody, TaxModel.class);
                        // new Handler() binds to the calling thread's looper, so showDashboard
                        // runs on that looper about 10 ms later, not inside the callback.
                        new Handler().postDelayed(() -> showDashboard(dashboard), 10);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String message) {
                        showMessage(getActivity(), reportsLayout, message);
                    }
                });
    }

    private void showDashboard(TaxModel dashboard) {
        // Money values are narrowed to int, which truncates gross and net (for example 1234.9
        // shows as 1234), while tax is rounded up first (1234.2 shows as 1235).
        animateCount(paymentCountView, dashboard.getPayments());
        animateCount(grossCollectionView, (int) dashboard.getGrossCollected());
        animateCount(netCollectionView, (int) dashboard.getNetCollected());
        animateCount(taxCollectedView, (int) Math.ceil(dashboard.getTaxToBePaid()));
    }

    private void animateCount(final TextView textView, int endValue) {
        // Each counter counts up from 0 to its final value over 3 seconds, and every animation
        // frame writes the current integer into the text view.
        ValueAnimator animator = ValueAnimator.ofInt(0, endValue);
        animator.setDuration(3000);
        animator.addUpdateListener(animation -> updateAnimatedText(textView, animation));
        animator.start();
    }

    private static void updateAnimatedText(TextView textView, ValueAnimator animation) {
        // The animated value is shown as a plain integer, with no currency or grouping format.
        String animatedValue = animation.getAnimatedValue().toString();
        textView.setText(animatedValue);
    }

    private void downloadInvoices() {
        // Without storage permissions, nothing is downloaded; the request is made, and the retry
        // comes from onPermissionsResult.
        if (networkHelper.hasStoragePermissions(getActivity())) {
            String status = statusDropdown.getText().toString().toLowerCase();
            String paymentType = paymentTypeDropdown.getText().toString();
            // Uses the same filters as the dashboard request, so the PDF matches the totals on
            // screen. Payment types may hold spaces ("Other Charges"), so the value is encoded.
            String urlPath = resolveString(getActivity(), "https://app.example/rest/{pgId}/tax/invoices?status=" + status + "&from=" + fromDate + "&to=" + toDate + "&paymentType=" + Uri.encode(paymentType));
            String description = getString(R.string.confirm_invoice_download);
            (confirmDialog =
                    ConfirmDialog.create(getActivity())
                            .setCancelable(true)
                            .setMessage(description)
                            .setPositiveText(getString(R.string.yes))
                            .setPositiveListener(view -> saveInvoicePdf(urlPath, view)))
                            .show();
        } else {
            permissionLauncher.launch(PermissionHelper.getStoragePermissions());
        }
    }

    private void saveInvoicePdf(String urlPath, View view) {
        // The dialog is kept in a field so that this positive-button listener can dismiss it.
        confirmDialog.dismiss();
        // The filename is built from the two request-format dates, as in
        // fromDate-toDate_invoices.pdf.
        String fileName = fromDate + "-" + toDate + "_" + "invoices" + ".pdf";
        DocumentUtils.downloadFile(getActivity(), urlPath, fileName, getString(R.string.tax_invoices), null, "*/*");
    }

    private void onPermissionsResult(Map<String, Boolean> result) {
        // An AtomicBoolean is used because the lambda below cannot reassign a local variable. For
        // example, a result of {read: true, write: false} ends false, shows the error and stops;
        // an empty map stays true and goes on to retry.
        AtomicBoolean allGranted = new AtomicBoolean(true);
        result.forEach((key, value) -> mergePermissionResult(allGranted, key, value));
        if (!allGranted.get()) {
            showMessage(getActivity(), reportsLayout, getString(R.string.storage_permission_error));
            return;
        }
        // The retry checks the permissions again, and when they are granted it proceeds to the
        // confirm dialog.
        downloadInvoices();
    }

    private static void mergePermissionResult(AtomicBoolean allGranted, String key, Boolean granted) {
        // This combines the results with AND, so a single denial keeps the flag false for the rest
        // of the map.
        allGranted.set(allGranted.get() && granted);
    }
}
