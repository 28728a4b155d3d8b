/*
 * Fetches a list of inmates from the server, shows it in a RecyclerView, filters it as the user
 * types, and turns taps on each card into actions: form downloads, payments, a checkout notice,
 * checkout, editing or deletion. onCreate registers the permission launcher, and onViewCreated
 * then runs setupViews, which calls loadInmates; a successful load goes to showInmates, which
 * builds a fresh adapter and routes its clicks to onInmateAction. The search watcher reads the
 * shared inmates and adapter fields. The formName and inmateUuid fields carry the chosen form and
 * inmate across a storage permission request. The notice popup stores its views in fields that
 * submitNotice and the validators read later. Most card actions are gated by permission names
 * loaded from preferences in setupViews.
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
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.pelbeza.R;
import com.pelbeza.activities.checkin.UploadActivity;
import com.pelbeza.activities.inmates.InmateAdapter;
import com.pelbeza.activities.inmates.InmateDetailsActivity;
import com.pelbeza.activities.notices.CheckoutActivity;
import com.pelbeza.activities.payments.PaymentsActivity;
import com.pelbeza.core.BaseFragment;
import com.pelbeza.model.CheckoutDetailsModel;
import com.pelbeza.model.InmateListModel;
import com.pelbeza.model.dto.CheckoutNoticeDto;
import com.pelbeza.model.dto.InmateDto;
import com.pelbeza.model.wrapper.CheckInDetailsWrapper;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import app.api.ApiClient;
import app.api.ResponseCallback;
import dialogs.ConfirmDialog;
import app.calc.DocumentUtils;
import app.dialogs.MobileNumberPopup;
import popups.AddOptionPopup;
import app.support.FormatUtils;
import app.support.JsonUtils;
import app.support.PermissionHelper;
import app.support.PrefsHelper;
import app.support.UiHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import constants.Permissions;

import dialogs.LoadingDialog;

public class InmatesFragment extends BaseFragment {
    /**
     * Orders inmates by bed info using String.compareTo, so it is lexicographic: "A10" sorts
     * before "A2". It is static and shared by every adapter that showInmates creates.
     */
    private static final Comparator<InmateListModel> inmateBedComparator
            = Comparator.comparing(InmateListModel::getBedInfo);
    /**
     * The full, unfiltered result of the last load. Search filtering always starts from this list
     * rather than from what the adapter currently shows, so deleting characters from the search
     * brings rows back.
     */
    private List<InmateListModel> inmates;
    private RecyclerView recyclerView;
    private InmateAdapter adapter;
    private ConfirmDialog confirmDialog;
    private PermissionHelper networkUtil;
    private ActivityResultLauncher<String[]> permissionLauncher;
    /**
     * Set only on the path that asks for storage permissions, and read by onPermissionsResult to
     * choose which form to download.
     */
    private String formName;
    private String inmateUuid;
    private TextInputEditText searchText;
    private TextInputEditText dateText;
    private TextInputEditText reasonText;
    private TextInputLayout dateLayout;
    private TextInputLayout reasonLayout;
    private PopupWindow noticePopup;
    private View popupView;
    /**
     * Filled with fixed names in setupViews; no other shown code reads it.
     */
    private List<String> states;
    /**
     * Permission names for the user, read from preferences once per view creation. onInmateAction
     * gates actions by exact string matches such as "Checkout" or "Edit inmates".
     */
    private List<String> permissions;
    private RelativeLayout inmatesLayout;
    private ProgressBar progressBar;
    private RecyclerView.LayoutManager layoutManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.inmates, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launcher is registered here because AndroidX throws IllegalStateException if
        // registerForActivityResult is called after the fragment has started.
        registerPermissionLauncher();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViews(view);
    }

    /**
     * Offered when an inmate without a check-in date is tapped. Confirming opens the upload screen
     * with the InmateDto that fetchCheckInDetails received.
     */
    public void showIncompleteInmatePrompt(String inmateId, InmateDto inmate) {
        String promptText = getString(R.string.incomplete_inmate_prompt_text);

        // The dialog is kept in a field because the positive handler dismisses it through that
        // field. Opening a second prompt before this one is confirmed would make the handler
        // dismiss the newer dialog.
        confirmDialog = ConfirmDialog.create(getActivity())
                .setCancelable(true)
                .setMessage(promptText)
                .setPositiveText(getString(R.string.yes))
                .setPositiveListener(v -> onIncompleteConfirmed(inmateId, inmate, v));
        confirmDialog.show();
    }

    public void showDeletePrompt(String inmateId) {
        String promptText = getString(R.string.delete_inmate_prompt_text);

        confirmDialog = ConfirmDialog.create(getActivity())
                .setCancelable(true)
                .setMessage(promptText)
                .setPositiveText(getString(R.string.yes))
                .setPositiveListener(v -> onDeleteConfirmed(inmateId, v));
        confirmDialog.show();
    }

    private void setupViews(View view) {
        networkUtil = new PermissionHelper();
        states = new ArrayList<>();
        states.add("Delhi");
        states.add("Haryana");
        states.add("Punjab");
        states.add("Rajasthan");
        states.add("Gujarat");

        inmatesLayout = view.findViewById(R.id.inmates);
        progressBar = view.findViewById(R.id.progressBar);
        recyclerView = view.findViewById(R.id.inmates_recycler_view);
        // Tells RecyclerView that item changes do not resize the list view itself, so it can skip
        // relayout of the container on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        searchText = view.findViewById(R.id.searchText);
        // Loaded before the first click can occur. onInmateAction calls contains on this list, so
        // it is expected to be non-null.
        permissions = PrefsHelper.getUserStringList(getActivity(), Permissions.PERMISSIONS.get());
        searchText.addTextChangedListener(new SearchTextWatcher(searchText));

        // The load is started only after the recycler view and search box exist, because both
        // callbacks and showInmates use them.
        loadInmates();
    }

    /**
     * Does a case-insensitive substring match against name, mobile, bed info and check-in date.
     * The else-if chain adds each inmate at most once even if several fields match. Example:
     * filter "B2" is lowercased to "b2" and keeps an inmate whose bed info is "B2-1", while "Ravi"
     * matches by name. Only checkInDate is null-checked; a null name, mobile or bed info throws,
     * and both callers catch that.
     */
    private static List<InmateListModel> filterInmates(List<InmateListModel> inmates, String filterText) {
        final String filter = filterText.toLowerCase();
        List<InmateListModel> filteredList = new ArrayList<>();

        for (InmateListModel inmate : inmates) {
            final String name = inmate.getName().toLowerCase();
            final String mobile = inmate.getMobile().toLowerCase();
            final String bedInfo = inmate.getBedInfo().toLowerCase();
            final String checkInDate = inmate.getCheckInDate();

            if (name.contains(filter)) {
                filteredList.add(inmate);
            } else if (mobile.contains(filter)) {
                filteredList.add(inmate);
            } else if (bedInfo.contains(filter)) {
                filteredList.add(inmate);
            } else if (checkInDate != null && checkInDate.toLowerCase().contains(filter)) {
                filteredList.add(inmate);
            }
        }
        return filteredList;
    }

    /**
     * Clears any earlier status message, then issues a GET with no parameters and the progress bar
     * handed to ApiClient.
     */
    private void loadInmates() {
        hideStatusMessage(getView());

        String url = resolveString(getActivity(), "https://app.example/rest/{pgId}/inmate");
        ApiClient api = new ApiClient(getActivity(), url, progressBar);

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String body) {
                // On failure the cached list, the adapter contents and the recycler's child views
                // are all cleared, so stale rows are not shown next to the error body.
                inmates = new ArrayList<>();
                if (adapter != null) {
                    adapter.setInmates(new ArrayList<>());
                }
                recyclerView.removeAllViews();
                showStatusMessage(getView(), body);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                // A TypeToken is needed to keep the generic ArrayList<InmateListModel> type for
                // JSON parsing, which a plain class literal would erase.
                Type listType = new TypeToken<ArrayList<InmateListModel>>(){}.getType();
                List<InmateListModel> inmates = (List<InmateListModel>) JsonUtils.fromJson(body, listType);

                showInmates(inmates);
            }
        };
        api.sendGet(null, callback);
    }

    /**
     * Each successful load creates a new adapter rather than updating the old one, so the click
     * listener must be set again on it, as the last line does.
     */
    private void showInmates(List<InmateListModel> inmates) {
        this.inmates = inmates;
        adapter = new InmateAdapter(getActivity(), inmateBedComparator, true);
        recyclerView.setAdapter(adapter);

        // The full list is added first. If the search box already holds text, the adapter's
        // contents are then replaced with the filtered subset. Any exception from filtering is
        // swallowed, leaving the unfiltered list shown.
        adapter.addInmates(this.inmates);
        // The current search text is applied to the new adapter again.
        final String query = searchText.getText().toString();
        if (!query.isEmpty()) {
            try {
                adapter.setInmates(filterInmates(this.inmates, query));
            } catch (Exception ignore) {
            }
        }
        adapter.setClickListener((position, view) -> onInmateAction(position, view));
    }

    // Dispatches a click inside an inmate card by the id of the clicked view.
    private void onInmateAction(int position, View view) {
        // The clicked view is expected to carry its InmateListModel as its tag, which the adapter
        // sets; the position argument is not used.
        final InmateListModel inmate = (InmateListModel) view.getTag();
        final String uuid = inmate.getUuid();
        final String checkInDate = inmate.getCheckInDate();
        final String mobile = inmate.getMobile();
        // A missing check-in date is what marks an inmate as not yet checked in. That blocks
        // forms, payments, notices and checkout, but not delete or the default tap.
        final boolean newInmate = checkInDate == null;
        final String errorMessage = getString(R.string.inmate_not_checked_in);
        final int id = view.getId();

        if (id == R.id.inmate_card_inmate_numberText) {
            new MobileNumberPopup(getActivity(), mobile)
                    .show(getRootLayout(), view, null);
        } else if (id == R.id.inmate_card_joining_form_button) {
            if (newInmate) {
                showMessage(getActivity(), inmatesLayout, errorMessage);
            } else if (!networkUtil.hasStoragePermissions(getActivity())) {
                // The form name and the uuid are remembered so that onPermissionsResult knows
                // which form to download, and whose, once the launcher returns.
                setFormName(getString(R.string.joining_form));
                setInmateUuid(uuid);
                permissionLauncher.launch(PermissionHelper.getStoragePermissions());
            } else {
                setInmateUuid(uuid);
                downloadJoiningForm();
            }
        } else if (id == R.id.inmate_card_police_verification_form_button) {
            if (newInmate) {
                showMessage(getActivity(), inmatesLayout, errorMessage);
            } else if (!networkUtil.hasStoragePermissions(getActivity())) {
                setFormName(getString(R.string.police_verification_form));
                setInmateUuid(uuid);
                permissionLauncher.launch(PermissionHelper.getStoragePermissions());
            } else {
                setInmateUuid(uuid);
                downloadPoliceVerificationForm();
            }
        } else if (id == R.id.inmate_card_payments_button) {
            if (newInmate) {
                showMessage(getActivity(), inmatesLayout, errorMessage);
            } else if (!permissions.contains("View payments")) {
                showMessage(getActivity(), inmatesLayout, getString(R.string.permission_error));
            } else {
                openPayments(inmate);
            }
        } else if (id == R.id.inmate_card_notice_button) {
            if (newInmate) {
                showMessage(getActivity(), inmatesLayout, errorMessage);
            } else if (!permissions.contains("Add notice")) {
                showMessage(getActivity(), inmatesLayout, getString(R.string.permission_error));
            } else {
                showCheckoutNoticePopup(uuid);
            }
        } else if (id == R.id.inmate_card_checkout_button) {
            if (newInmate) {
                showMessage(getActivity(), inmatesLayout, errorMessage);
            } else if (!permissions.contains("Checkout")) {
                showMessage(getActivity(), inmatesLayout, getString(R.string.permission_error));
            } else {
                // Checkout details are always requested for today's date, formatted by
                // FormatUtils.
                String dateString = FormatUtils.getTodayDate();
                fetchCheckoutDetails(uuid, dateString);
            }
        } else if (id == R.id.inmate_card_delete_button) {
            if (!permissions.contains("Edit inmates")) {
                showMessage(getActivity(), inmatesLayout, getString(R.string.permission_error));
            } else {
                showDeletePrompt(uuid);
            }
        } else {
            if (!permissions.contains("Edit inmates")) {
                showMessage(getActivity(), inmatesLayout, getString(R.string.permission_error));
            } else {
                fetchCheckInDetails(uuid, newInmate);
            }
        }
    }

    private void onIncompleteConfirmed(String inmateId, InmateDto inmate, View v) {
        // The dialog is dismissed before navigating so it does not stay attached to the activity
        // that is being left.
        confirmDialog.dismiss();
        openUpload(inmateId, inmate);
    }

    private void onDeleteConfirmed(String inmateId, View view) {
        confirmDialog.dismiss();
        deleteInmate(inmateId);
    }

    /**
     * Builds the URL from the inmate uuid stored in the field, not from a parameter, so
     * setInmateUuid must have been called before this runs.
     */
    private void downloadJoiningForm() {
        final String pathTemplate = "https://app.example/rest/{pgId}/inmate/" + getInmateUuid() + "/joiningForm";
        final String url = resolveString(getActivity(), pathTemplate);
        final String fileName = "Joining Form.pdf";
        final String formName = getString(R.string.joining_form);

        // The wildcard MIME type is passed even though the file name ends in .pdf.
        DocumentUtils.downloadFile(getActivity(), url, fileName, formName, null, "*/*");
    }

    private void downloadPoliceVerificationForm() {
        final String pathTemplate = "https://app.example/rest/{pgId}/inmate/" + getInmateUuid() + "/policeVerificationForm";
        final String url = resolveString(getActivity(), pathTemplate);
        final String fileName = "Police Verification Form.pdf";
        final String formName = getString(R.string.police_verification_form);

        DocumentUtils.downloadFile(getActivity(), url, fileName, formName, null, "*/*");
    }

    /**
     * Uses a progress dialog labelled with the saving text while the DELETE runs. A successful
     * delete triggers a full reload rather than removing the row locally.
     */
    private void deleteInmate(String inmateId) {
        String url = resolveString(getActivity(), "https://app.example/rest/{pgId}/inmate/" + inmateId);
        LoadingDialog dialog = showProgressDialog(getActivity(), getString(R.string.saving));
        ApiClient api = new ApiClient(getActivity(), url, dialog);
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                String message = getString(R.string.inmate_deleted_successfully);
                showSuccessMessage(getActivity(), inmatesLayout, message);

                loadInmates();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String body) {
                showMessage(getActivity(), inmatesLayout, body);
            }
        };
        api.sendDelete(null, callback);
    }

    private void fetchCheckoutDetails(String uuid, String dateString) {
        String url = resolveString(getActivity(), "https://app.example/rest/{pgId}/checkout/details");

        // The inmate uuid and the date are sent as query parameters of a GET instead of in the
        // path.
        RequestParams params
                = new RequestParams();
        params.add("inmateUuid", uuid);
        params.add("checkoutDate", dateString);

        LoadingDialog dialog = showLoadingDialog(getActivity());
        ApiClient api = new ApiClient(getActivity(), url, dialog);
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                // The parsed details are passed straight to CheckoutActivity as a Serializable
                // extra.
                CheckoutDetailsModel details = (CheckoutDetailsModel) JsonUtils.fromJson(body, CheckoutDetailsModel.class);
                openCheckout(details);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String body) {
                showMessage(getActivity(), inmatesLayout, body);
            }
        };
        api.sendGet(params, callback);
    }

    private void fetchCheckInDetails(String inmateId, boolean newInmate) {
        String url = resolveString(getActivity(), "https://app.example/rest/{pgId}/inmate/" + inmateId + "/checkInDetails");
        LoadingDialog dialog = showLoadingDialog(getActivity());
        ApiClient api = new ApiClient(getActivity(), url, dialog);
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                CheckInDetailsWrapper details = (CheckInDetailsWrapper) JsonUtils.fromJson(body, CheckInDetailsWrapper.class);

                // newInmate was captured when the request was made. An inmate checked in meanwhile
                // by someone else still gets the incomplete prompt for this tap.
                if (newInmate) {
                    showIncompleteInmatePrompt(inmateId, details.getInmate());
                } else {
                    openInmateDetails(inmateId, details);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String body) {
                showMessage(getActivity(), inmatesLayout, body);
            }
        };
        api.sendGet(null, callback);
    }

    /**
     * ANDs every entry of the result map. For example, {read: true, write: false} gives false and
     * shows the error. An empty map leaves the flag true and proceeds to download.
     */
    private void onPermissionsResult(Map<String, Boolean> result) {
        // AtomicBoolean is used only as a mutable holder that the forEach lambda can update,
        // because lambdas cannot reassign a local variable.
        AtomicBoolean isGranted = new AtomicBoolean(true);
        result.forEach((permission, granted) -> mergePermissionResult(isGranted, permission, granted));

        if (!isGranted.get()) {
            showMessage(getActivity(), inmatesLayout, getString(R.string.storage_permission_error));
        } else {
            // Only an exact match with the police verification form name selects that form. Any
            // other value, including null, falls back to the joining form.
            if (getString(R.string.police_verification_form).equals(getFormName())) {
                downloadPoliceVerificationForm();
            } else {
                downloadJoiningForm();
            }
        }
    }

    private void registerPermissionLauncher() {
        permissionLauncher
                = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionsResult);
    }

    /**
     * Each call inflates a new popup and overwrites the date, reason, layout, popupView and
     * noticePopup fields, so submit, validation and close act on the most recent popup.
     */
    private void showCheckoutNoticePopup(String uuid) {
        LayoutInflater layoutInflaterAndroid = getActivity().getLayoutInflater();
        View dialogView = layoutInflaterAndroid.inflate(R.layout.checkout_notice_popup, getRootLayout(), false);
        this.popupView = dialogView;
        noticePopup = new AddOptionPopup(getRootLayout(), dialogView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        noticePopup.setAnimationStyle(R.style.SlideUpAnimation);
        // Outside touches do not dismiss the popup; it closes through the close button or after a
        // successful submit.
        noticePopup.setOutsideTouchable(false);
        noticePopup.setBackgroundDrawable(null);
        noticePopup.showAtLocation(dialogView, Gravity.BOTTOM, 0, 0);

        TextView popupTitle = dialogView.findViewById(R.id.popupTitle);
        ImageView closeButton = dialogView.findViewById(R.id.popupCloseButton);
        dateLayout = dialogView.findViewById(R.id.dateInput);
        reasonLayout = dialogView.findViewById(R.id.reasonInput);
        dateText = dialogView.findViewById(R.id.dateText);
        reasonText = dialogView.findViewById(R.id.reasonText);
        TextView submitButton = dialogView.findViewById(R.id.submitButton);

        popupTitle.setText(getString(R.string.notice_details));
        closeButton.setOnClickListener(v -> dismissPopup(v));
        // The search watcher class is reused here. Its id dispatch makes these two fields
        // re-validate on every edit instead of filtering the list.
        dateText.addTextChangedListener(new SearchTextWatcher(dateText));
        reasonText.addTextChangedListener(new SearchTextWatcher(reasonText));
        dateText.setOnClickListener(v -> showDatePicker(v));
        submitButton.setOnClickListener(v -> onSubmitClicked(uuid, v));
    }

    /**
     * The date is checked first and returns early, so a missing reason is flagged only once a date
     * is present. The reason is trimmed before sending, but the date is sent as typed.
     */
    private void submitNotice(String uuid) {
        if (!validateDate()) {
            return;
        }
        if (!validateReason()) {
            return;
        }
        String dateString = dateText.getText().toString();
        String reason = reasonText.getText().toString().trim();

        try {
            CheckoutNoticeDto dto = new CheckoutNoticeDto();
            dto.setInmateUuid(uuid);
            dto.setCheckoutDate(dateString);
            dto.setReason(reason);

            String json = JsonUtils.toJson(dto);
            // Encodes the JSON as UTF-8 and labels it application/json so the server parses it as
            // a JSON body.
            StringEntity entity = new StringEntity(json, "UTF-8");
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));

            String url = resolveString(getActivity(), "https://app.example/rest/{pgId}/inmate/notice");
            LoadingDialog dialog = showProgressDialog(getActivity(), getString(R.string.saving));
            ApiClient api = new ApiClient(getActivity(), url, dialog);
            ResponseCallback callback = new ResponseCallback() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                    noticePopup.dismiss();
                    final String message = getString(R.string.notice_saved_successfully);
                    showSuccessMessage(getActivity(), inmatesLayout, message);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String body) {
                    // Errors are shown on the popup view so they appear above the popup rather
                    // than behind it on the list layout.
                    showMessage(getActivity(), popupView, body);
                }
            };
            api.sendPostJson(entity, callback);
        } catch (Exception e) {
            showMessage(getActivity(), popupView, getString(R.string.exception_message));
        }
    }

    private void dismissPopup(View v) {
        noticePopup.dismiss();
    }

    private void onSubmitClicked(String uuid, View v) {
        submitNotice(uuid);
    }

    private void showDatePicker(View v) {
        // The picker writes the chosen date into dateText, which fires the watcher and
        // re-validates the field.
        UiHelper.showDatePicker(getActivity().getSupportFragmentManager(), dateText, getString(R.string.vacating_date), true);
    }

    /**
     * Shows the missing-date error on the layout, or clears it, and returns whether submission may
     * continue. Whitespace-only input counts as missing.
     */
    private boolean validateDate() {
        String date = dateText.getText().toString().trim();

        if (date.isEmpty()) {
            showInputError(dateLayout, getString(R.string.date_missing));
            return false;
        }
        clearInputError(dateLayout);
        return true;
    }

    private boolean validateReason() {
        String reason = reasonText.getText().toString().trim();

        if (reason.isEmpty()) {
            showInputError(reasonLayout, getString(R.string.reason_missing));
            return false;
        }
        clearInputError(reasonLayout);
        return true;
    }

    /**
     * Every screen opened from here gets "requester" set to "inmates" and its payload under
     * "data", so the target activity can tell where it was opened from.
     */
    private void openCheckout(CheckoutDetailsModel details) {
        Bundle extras = new Bundle();
        extras.putString("requester", "inmates");
        extras.putSerializable("data", details);

        UiHelper.switchActivityWithExtras(getActivity(), CheckoutActivity.class, extras);
    }

    private void openInmateDetails(String inmateId, CheckInDetailsWrapper details) {
        Bundle extras = new Bundle();
        extras.putString("requester", "inmates");
        extras.putString("inmateId", inmateId);
        extras.putSerializable("data", details);

        UiHelper.switchActivityWithExtras(getActivity(), InmateDetailsActivity.class, extras);
    }

    /**
     * The whole list model is passed as the payload, so the payments screen does not need to fetch
     * the inmate again.
     */
    private void openPayments(InmateListModel inmate) {
        Bundle extras = new Bundle();
        extras.putString("requester", "inmates");
        extras.putString("inmateId", inmate.getUuid());
        extras.putSerializable("data", inmate);

        UiHelper.switchActivityWithExtras(getActivity(), PaymentsActivity.class, extras);
    }

    private void openUpload(String inmateId, InmateDto inmate) {
        Bundle extras = new Bundle();
        extras.putString("requester", "inmates");
        extras.putString("inmateId", inmateId);
        extras.putSerializable("data", inmate);

        UiHelper.switchActivityWithExtras(getActivity(), UploadActivity.class, extras);
    }

    /**
     * One watcher class serves three fields and chooses its behaviour by the id of the view it was
     * built with. A view with any other id gets no action.
     */
    private class SearchTextWatcher implements TextWatcher {
        private final View v;

        SearchTextWatcher(View v) {
            this.v = v;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            int viewId = v.getId();

            if (viewId == R.id.searchText) {
                try {
                    // Filters from the cached full list. Before the first load finishes, inmates
                    // or adapter is still null; the exception is caught and nothing changes.
                    List<InmateListModel> filteredInmates = filterInmates(inmates, searchText.getText().toString());
                    adapter.setInmates(filteredInmates);
                    // Scrolls back to the top so the first match is visible after the list
                    // shrinks.
                    recyclerView.scrollToPosition(0);
                } catch (Exception e) {
                }
            } else if (viewId == R.id.dateText) {
                validateDate();
            } else if (viewId == R.id.reasonText) {
                validateReason();
            }
        }
    }

    private static void mergePermissionResult(AtomicBoolean combined, String permission, Boolean granted) {
        // Unboxes the Boolean; a null value in the result map would throw here.
        combined.set(combined.get() && granted);
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public void setInmateUuid(String inmateUuid) {
        this.inmateUuid = inmateUuid;
    }

    public String getFormName() {
        return formName;
    }

    public String getInmateUuid() {
        return inmateUuid;
    }
}
