/*
 * Fetches the list of checkout notices and shows it in a RecyclerView that a search box filters. A
 * notice card lets the user delete the notice, edit its date and reason in a bottom popup, or load
 * checkout details and open the checkout screen. Each of these actions is gated by a permission
 * string read from preferences. Setup runs in the order onViewCreated, setupViews, loadNotices,
 * showNotices, and showNotices builds a fresh adapter on every load; a successful delete or save
 * calls loadNotices again. One watcher class serves both the search box and the popup fields, and
 * the validators read the popup fields, so they need a popup to have been shown first.
 */
package com.pelbeza.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.pelbeza.R;
import com.pelbeza.activities.notices.CheckoutActivity;
import com.pelbeza.core.BaseFragment;
import com.pelbeza.model.CheckoutDetailsModel;
import com.pelbeza.model.NoticeListModel;
import com.pelbeza.model.dto.CheckoutNoticeDto;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.api.ApiClient;
import app.api.ResponseCallback;
import app.support.JsonUtils;
import app.support.UiHelper;
import app.support.PrefsHelper;

import constants.Permissions;

import dialogs.LoadingDialog;

import popups.AddOptionPopup;

import dialogs.ConfirmDialog;

import adapters.NoticeAdapter;

public class NoticesFragment extends BaseFragment {

	/**
	 * Handed to every adapter that showNotices builds.
	 */
	private static final Comparator<NoticeListModel> byInmateName = Comparator.comparing(NoticeListModel::getInmateName);

	private ProgressBar progressBar;
	private RelativeLayout noticesLayout;
	private RecyclerView.LayoutManager layoutManager;
	private RecyclerView recyclerView;
	private TextInputEditText searchInput;
	private NoticeAdapter adapter;
	private ConfirmDialog dialog;
	private AddOptionPopup popupWindow;
	private View popupView;
	private TextInputEditText dateText;
	private TextInputEditText reasonText;
	private TextInputLayout dateLayout;
	private TextInputLayout reasonLayout;
	/**
	 * The full, unfiltered list from the last load. Filtering always starts from it, never from
	 * what the adapter shows. It stays null until the first response arrives.
	 */
	private List<NoticeListModel> notices;
	/**
	 * Plain permission names, matched by exact contains(), for example "Edit notice" or
	 * "Checkout".
	 */
	private List<String> permissions;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.notices, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupViews(view);
	}

	private void setupViews(View view) {
		noticesLayout = view.findViewById(R.id.notices);
		progressBar = view.findViewById(R.id.progressBar);
		recyclerView = view.findViewById(R.id.notices_recycler_view);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);
		searchInput = view.findViewById(R.id.searchText);
		// Read once per view creation, so a later change to stored permissions is seen only when
		// the view is recreated.
		permissions = PrefsHelper.getUserStringList(getActivity(), Permissions.PERMISSIONS.get());
		searchInput.addTextChangedListener(new FieldWatcher(searchInput));
		loadNotices();
	}

	/**
	 * Keeps each notice whose inmate name, bed info, checkout date or creation date contains the
	 * text, compared case-insensitively. The else-if chain adds a notice at most once even when
	 * several fields match, and the input order is kept. For example, "b-1" matches a bed info of
	 * "B-12". A null field would throw here.
	 */
	private static List<NoticeListModel> filterNotices(List<NoticeListModel> notices, String searchText) {
		String text = searchText.toLowerCase();
		List<NoticeListModel> filteredNotices = new ArrayList<NoticeListModel>();
		for (NoticeListModel notice : notices) {
			String inmateName = notice.getInmateName().toLowerCase();
			String bedInfo = notice.getBedInfo().toLowerCase();
			String checkoutDate = notice.getCheckoutDate().toLowerCase();
			String createdOn = notice.getCreatedOn().toLowerCase();
			if (inmateName.contains(text)) {
				filteredNotices.add(notice);
			} else if (bedInfo.contains(text)) {
				filteredNotices.add(notice);
			} else if (checkoutDate.contains(text)) {
				filteredNotices.add(notice);
			} else if (createdOn.contains(text)) {
				filteredNotices.add(notice);
			}
		}
		return filteredNotices;
	}

	/**
	 * Holds the view it was attached to and dispatches on that view's id. The same class can
	 * therefore serve the search box and the popup's date and reason fields.
	 */
	private class FieldWatcher implements TextWatcher {

		private final View view;

		public FieldWatcher(View view) {
			this.view = view;
		}

		public void afterTextChanged(Editable s) {
			int viewId = view.getId();
			if (viewId == R.id.searchText) {
				try {
					// Reads the search field directly rather than the Editable. Before the first
					// load, notices and adapter are still null, and the catch absorbs the
					// resulting exception.
					List<NoticeListModel> filteredNotices = filterNotices(notices, searchInput.getText().toString());
					adapter.replaceItems(filteredNotices);
					// Jumps to the top, since the filtered list can be shorter than the current
					// scroll position.
					recyclerView.scrollToPosition(0);
				} catch (Exception ex) {
				}
			} else if (viewId == R.id.dateText) {
				// Checking on every change shows or clears the error while the user types.
				validateDate();
			} else if (viewId == R.id.reasonText) {
				validateReason();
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
	 * The trimmed date must be non-empty. On failure the error goes on dateLayout and the method
	 * returns false; otherwise any error is cleared. dateText and dateLayout point at the popup
	 * that was opened most recently.
	 */
	private boolean validateDate() {
		String date = dateText.getText().toString().trim();
		if (date.isEmpty()) {
			showInputError(dateLayout, getString(R.string.date_missing));
			return false;
		} else {
			clearInputError(dateLayout);
		}
		return true;
	}

	private boolean validateReason() {
		String reason = reasonText.getText().toString().trim();
		if (reason.isEmpty()) {
			showInputError(reasonLayout, getString(R.string.reason_missing));
			return false;
		} else {
			clearInputError(reasonLayout);
		}
		return true;
	}

	/**
	 * Clears any earlier status message, then sends a GET while progressBar is shown. Success
	 * parses a JSON array into notices. Failure shows an empty list plus the error, so rows from a
	 * previous load don't linger.
	 */
	private void loadNotices() {
		hideStatusMessage(getView());
		String requestUri = resolveString(getActivity(), "https://service.example/rest/{pgId}/notice");
		ApiClient httpClient = new ApiClient(getActivity(), requestUri, progressBar);
		httpClient.sendGet(null, new ResponseCallback() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// The anonymous TypeToken subclass captures the full generic type
				// ArrayList<NoticeListModel>, which a class literal can't express.
				Type type = new TypeToken<ArrayList<NoticeListModel>>() {
				}.getType();
				List<NoticeListModel> notices = (List<NoticeListModel>) JsonUtils.fromJson(responseBody, type);
				showNotices(notices);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String errorMessage) {
				showNotices(Collections.emptyList());
				showStatusMessage(getView(), errorMessage);
			}
		});
	}

	/**
	 * Replaces the stored list and attaches a new adapter, so the item-click listener has to be
	 * set again on each call.
	 */
	private void showNotices(List<NoticeListModel> notices) {
		this.notices = notices;
		adapter = new NoticeAdapter(getActivity(), byInmateName);
		recyclerView.setAdapter(adapter);
		adapter.setItems(this.notices);
		// The current search text is applied to the new adapter again.
		final String query = searchInput.getText().toString();
		if (!query.isEmpty()) {
			try {
				adapter.replaceItems(filterNotices(this.notices, query));
			} catch (Exception ignore) {
			}
		}
		adapter.setOnItemClickListener((position, view) -> onNoticeItemClick(position, view));
	}

	private void onNoticeItemClick(int position, View view) {
		// Each clickable part of a card carries its NoticeListModel as the view tag.
		NoticeListModel notice = (NoticeListModel) view.getTag();
		if (view.getId() == R.id.notice_card_deleteButton) {
			// Deleting and editing both need "Edit notice"; opening the card needs "Checkout". A
			// missing permission shows a message and stops.
			if (!permissions.contains("Edit notice")) {
				showMessage(getActivity(), noticesLayout, getString(R.string.permission_error));
				return;
			}
			confirmDelete(notice.getId());
		} else if (view.getId() == R.id.notice_card_editButton) {
			if (!permissions.contains("Edit notice")) {
				showMessage(getActivity(), noticesLayout, getString(R.string.permission_error));
				return;
			}
			showNoticePopup(notice);
		} else if (view.getId() == R.id.notice_card_view) {
			if (!permissions.contains("Checkout")) {
				showMessage(getActivity(), noticesLayout, getString(R.string.permission_error));
				return;
			}
			String inmateUuid = notice.getInmateUuid();
			String checkoutDate = notice.getCheckoutDate();
			loadCheckoutDetails(inmateUuid, checkoutDate);
		}
	}

	/**
	 * Sends a GET with inmateUuid and checkoutDate as query parameters behind a loading dialog. A
	 * successful response is parsed as a single CheckoutDetailsModel, which is passed on to the
	 * checkout screen.
	 */
	private void loadCheckoutDetails(String inmateUuid, String checkoutDate) {
		String requestUri = resolveString(getActivity(), "https://service.example/rest/{pgId}/checkout/details");
		RequestParams params = new RequestParams();
		params.add("inmateUuid", inmateUuid);
		params.add("checkoutDate", checkoutDate);
		LoadingDialog progressDialog = showLoadingDialog(getActivity());
		ApiClient httpClient = new ApiClient(getActivity(), requestUri, progressDialog);
		httpClient.sendGet(params, new ResponseCallback() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				CheckoutDetailsModel details = (CheckoutDetailsModel) JsonUtils.fromJson(responseBody, CheckoutDetailsModel.class);
				openCheckoutActivity(details);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String errorMessage) {
				showMessage(getActivity(), noticesLayout, errorMessage);
			}
		});
	}

	private void openCheckoutActivity(CheckoutDetailsModel details) {
		Bundle bundle = new Bundle();
		// The bundle carries the label "notice" under "requester" and the parsed details as a
		// Serializable under "data".
		bundle.putString("requester", "notice");
		bundle.putSerializable("data", details);
		UiHelper.switchActivityWithExtras(getActivity(), CheckoutActivity.class, bundle);
	}

	/**
	 * The dialog is kept in a field so that the positive-button handler can dismiss it. The lambda
	 * captures the id of the clicked notice.
	 */
	private void confirmDelete(Long id) {
		String text = getString(R.string.delete_notice_prompt_text);
		(dialog = ConfirmDialog.create(getActivity()).setCancelable(true).setMessage(text)
				.setPositiveText(getString(R.string.yes)).setPositiveListener(view -> onDeleteConfirmed(id, view))).show();
	}

	private void onDeleteConfirmed(Long id, View view) {
		dialog.dismiss();
		deleteNotice(id);
	}

	private void deleteNotice(Long id) {
		// The notice id is appended to the path. A successful delete reloads the whole list.
		String requestUri = resolveString(getActivity(), "https://service.example/rest/{pgId}/notice/" + id);
		LoadingDialog progressDialog = showProgressDialog(getActivity(), getString(R.string.saving));
		ApiClient httpClient = new ApiClient(getActivity(), requestUri, progressDialog);
		httpClient.sendDelete(null, new ResponseCallback() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				showSuccessMessage(getActivity(), noticesLayout, getString(R.string.notice_deleted_successfully));
				loadNotices();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String errorMessage) {
				showMessage(getActivity(), noticesLayout, errorMessage);
			}
		});
	}

	/**
	 * Inflates a new popup on every call and points the date and reason fields at its inputs. From
	 * then on, the validators and saveNotice work on this latest popup.
	 */
	private void showNoticePopup(NoticeListModel notice) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		popupView = inflater.inflate(R.layout.checkout_notice_popup, getRootLayout(), false);
		popupWindow = new AddOptionPopup(getRootLayout(), popupView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setAnimationStyle(R.style.SlideUpAnimation);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setBackgroundDrawable(null);
		popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);

		TextView title = popupView.findViewById(R.id.popupTitle);
		title.setText(getString(R.string.notice_details));
		ImageView closeButton = popupView.findViewById(R.id.popupCloseButton);
		dateLayout = popupView.findViewById(R.id.dateInput);
		reasonLayout = popupView.findViewById(R.id.reasonInput);
		dateText = popupView.findViewById(R.id.dateText);
		reasonText = popupView.findViewById(R.id.reasonText);
		TextView submitButton = popupView.findViewById(R.id.submitButton);

		closeButton.setOnClickListener(view -> closePopup(view));

		// The watchers are added before the prefill. setText therefore triggers validation at
		// once, and an empty stored reason shows its error as soon as the popup opens.
		dateText.addTextChangedListener(new FieldWatcher(dateText));
		reasonText.addTextChangedListener(new FieldWatcher(reasonText));

		if (notice != null) {
			dateText.setText(notice.getCheckoutDate());
			reasonText.setText(notice.getReason());
		}

		// Hands dateText to the date-picker helper, which fills in the chosen date.
		dateText.setOnClickListener(view -> showDatePicker(view));
		// The lambda keeps the clicked notice, so the save uses that notice's id and inmate.
		submitButton.setOnClickListener(view -> onSubmitClick(notice, view));
	}

	private void closePopup(View view) {
		popupWindow.dismiss();
	}

	private void showDatePicker(View view) {
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		UiHelper.showDatePicker(fragmentManager, dateText, getString(R.string.vacating_date), true);
	}

	private void onSubmitClick(NoticeListModel notice, View view) {
		saveNotice(notice);
	}

	/**
	 * Validation stops at the first failure. If both fields are empty, only the date error shows
	 * until the date is filled in. Once both pass, the method sends a PUT with a JSON body made of
	 * the notice id, the inmate UUID, the date and the trimmed reason.
	 */
	private void saveNotice(NoticeListModel notice) {
		boolean validDate = validateDate();
		if (!validDate) {
			return;
		}
		boolean validReason = validateReason();
		if (!validReason) {
			return;
		}
		String date = dateText.getText().toString();
		String reason = reasonText.getText().toString().trim();
		try {
			CheckoutNoticeDto payload = new CheckoutNoticeDto();
			payload.setId(notice.getId());
			payload.setInmateUuid(notice.getInmateUuid());
			payload.setCheckoutDate(date);
			payload.setReason(reason);
			String json = JsonUtils.toJson(payload);
			// The JSON is encoded as UTF-8 and labelled application/json for the PUT.
			StringEntity entity = new StringEntity(json, "UTF-8");
			entity.setContentType(new BasicHeader("Content-Type", "application/json"));
			String requestUri = resolveString(getActivity(), "https://service.example/rest/{pgId}/notice");
			LoadingDialog progressDialog = showProgressDialog(getActivity(), getString(R.string.saving));
			ApiClient httpClient = new ApiClient(getActivity(), requestUri, progressDialog);
			httpClient.sendPutJson(entity, new ResponseCallback() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					// The popup closes only on success. A failure message is shown inside the
					// popup instead, so the user can fix the input and resubmit.
					popupWindow.dismiss();
					showSuccessMessage(getActivity(), noticesLayout, getString(R.string.notice_saved_successfully));
					loadNotices();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String errorMessage) {
					showMessage(getActivity(), popupView, errorMessage);
				}
			});
		} catch (Exception ex) {
			// Covers failures while building the payload or the request, not a server error.
			showMessage(getActivity(), popupView, getString(R.string.exception_message));
		}
	}
}
