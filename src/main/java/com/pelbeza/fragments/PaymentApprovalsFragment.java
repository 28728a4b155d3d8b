/*
 * Lists payments that are pending approval, filters them by name or payment date, and approves a
 * chosen payment after a confirmation dialog. Setup runs onViewCreated, then setupViews, then
 * loadPendingPayments, and showPayments builds a new adapter for each result. A successful
 * approval sends a PATCH and then reloads the pending list. Every item click is checked against
 * the "Approve payments" permission before anything else happens.
 */
package com.pelbeza.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.pelbeza.R;
import com.pelbeza.core.BaseFragment;
import com.pelbeza.model.dto.PaymentApprovalDto;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.api.ApiClient;
import app.api.ResponseCallback;
import app.support.JsonUtils;
import app.support.PrefsHelper;

import constants.Permissions;

import dialogs.LoadingDialog;

import dialogs.ConfirmDialog;

import approvals.PaymentApprovalAdapter;

public class PaymentApprovalsFragment extends BaseFragment {

	/**
	 * Handed to every adapter that showPayments builds.
	 */
	private static final Comparator<PaymentApprovalDto> byName = Comparator.comparing(PaymentApprovalDto::getName);

	private ProgressBar progressBar;
	private RelativeLayout paymentsLayout;
	private RecyclerView.LayoutManager layoutManager;
	private RecyclerView recyclerView;
	private TextInputEditText searchInput;
	private PaymentApprovalAdapter adapter;
	private ConfirmDialog dialog;
	/**
	 * The full list from the last load, which search filtering always starts from. It stays null
	 * until the first response arrives.
	 */
	private List<PaymentApprovalDto> payments;
	private List<String> permissions;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.payment_approvals, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupViews(view);
	}

	private void setupViews(View view) {
		paymentsLayout = view.findViewById(R.id.payment_approvals);
		progressBar = view.findViewById(R.id.progressBar);
		recyclerView = view.findViewById(R.id.payment_approvals_recycler_view);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);
		searchInput = view.findViewById(R.id.searchText);
		searchInput.addTextChangedListener(new SearchWatcher());
		// Read once per view creation and matched by exact string.
		permissions = PrefsHelper.getUserStringList(getActivity(), Permissions.PERMISSIONS.get());
		loadPendingPayments();
	}

	/**
	 * Keeps payments whose name or payment date contains the text, compared case-insensitively.
	 * The else-if adds a payment at most once, and the input order is kept. For example, "jan"
	 * matches the name "Janet".
	 */
	private static List<PaymentApprovalDto> filterPayments(List<PaymentApprovalDto> payments, String searchText) {
		String text = searchText.toLowerCase();
		List<PaymentApprovalDto> filteredPayments = new ArrayList<PaymentApprovalDto>();
		for (PaymentApprovalDto payment : payments) {
			String name = payment.getName().toLowerCase();
			String paymentDate = payment.getPaymentDate().toLowerCase();
			if (name.contains(text)) {
				filteredPayments.add(payment);
			} else if (paymentDate.contains(text)) {
				filteredPayments.add(payment);
			}
		}
		return filteredPayments;
	}

	private class SearchWatcher implements TextWatcher {

		public void afterTextChanged(Editable s) {
			try {
				// Before the first load, payments and adapter are still null, and the catch
				// absorbs the resulting exception.
				List<PaymentApprovalDto> filteredPayments = filterPayments(payments, searchInput.getText().toString());
				adapter.replaceItems(filteredPayments);
				recyclerView.scrollToPosition(0);
			} catch (Exception ex) {
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// unused
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// unused
		}
	}

	/**
	 * Clears any status message and sends a GET while progressBar is shown. Success parses a JSON
	 * array of PaymentApprovalDto. Failure shows an empty list plus the error.
	 */
	private void loadPendingPayments() {
		hideStatusMessage(getView());
		String requestUri = resolveString(getActivity(), "https://service.example/rest/{pgId}/payment/pendingApproval");
		ApiClient httpClient = new ApiClient(getActivity(), requestUri, progressBar);
		httpClient.sendGet(null, new ResponseCallback() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Type type = new TypeToken<ArrayList<PaymentApprovalDto>>() {
				}.getType();
				List<PaymentApprovalDto> payments = (List<PaymentApprovalDto>) JsonUtils.fromJson(responseBody, type);
				showPayments(payments);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String errorMessage) {
				showPayments(Collections.emptyList());
				showStatusMessage(getView(), errorMessage);
			}
		});
	}

	/**
	 * The current search text isn't applied to the new adapter. After a reload, the full list
	 * shows until the search text changes.
	 */
	private void showPayments(List<PaymentApprovalDto> payments) {
		this.payments = payments;
		adapter = new PaymentApprovalAdapter(getActivity(), byName);
		recyclerView.setAdapter(adapter);
		adapter.setItems(this.payments);
		adapter.setOnItemClickListener((position, view) -> onPaymentItemClick(position, view));
	}

	private void onPaymentItemClick(int position, View view) {
		// The permission is checked before the tag or the view id is looked at, so it applies to
		// any click on an item.
		if (!permissions.contains("Approve payments")) {
			showMessage(getActivity(), paymentsLayout, getString(R.string.permission_error));
			return;
		}
		// Approval views carry the payment id as a Long tag, and only the approval button acts on
		// it.
		Long id = (Long) view.getTag();
		if (view.getId() == R.id.payment_approval_button) {
			confirmApproval(id);
		}
	}

	/**
	 * The dialog is kept in a field so that onApproveConfirmed can dismiss it before the request
	 * starts.
	 */
	public void confirmApproval(Long id) {
		String text = getString(R.string.payment_approval_prompt_text);
		(dialog = ConfirmDialog.create(getActivity()).setCancelable(true).setMessage(text)
				.setPositiveText(getString(R.string.yes)).setPositiveListener(view -> onApproveConfirmed(id, view))).show();
	}

	private void onApproveConfirmed(Long id, View view) {
		dialog.dismiss();
		approvePayment(id);
	}

	private void approvePayment(Long id) {
		// The payment id is appended to the path, and the PATCH is sent with empty parameters.
		// Success reloads the pending list; failure keeps the list as it is and shows the error.
		String requestUri = resolveString(getActivity(), "https://service.example/rest/{pgId}/payment/" + id);
		LoadingDialog progressDialog = showProgressDialog(getActivity(), getString(R.string.saving));
		ApiClient httpClient = new ApiClient(getActivity(), requestUri, progressDialog);
		httpClient.sendPatch(new RequestParams(), new ResponseCallback() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				showSuccessMessage(getActivity(), paymentsLayout, getString(R.string.payment_approved));
				loadPendingPayments();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String errorMessage) {
				showMessage(getActivity(), paymentsLayout, errorMessage);
			}
		});
	}
}
