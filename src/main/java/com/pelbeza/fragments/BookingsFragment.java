/*
 * Shows bookings in a searchable list and lets the user add, edit, delete and check in bookings
 * through an HTTP API. initViews, run from onViewCreated, binds the list, search box and add
 * button, then calls loadBookings; its result goes through showBookings into a new BookingAdapter
 * and the bookings field. The search box filters that field in memory by name or mobile number.
 * Adding and editing both open showBookingPopup, whose submit button runs saveBooking: it
 * validates the form, builds a BookingDto, sends it, and on success closes the popup and reloads
 * the list. Card actions are gated by strings in the stored permissions list.
 */
package com.pelbeza.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.reflect.TypeToken;
import com.pelbeza.R;
import com.pelbeza.activities.resources.managedefaults.DefaultsManager;
import com.pelbeza.core.BaseFragment;
import com.pelbeza.model.BookingModel;
import com.pelbeza.model.dto.BookingDto;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import constants.Permissions;

import app.api.ApiClient;
import app.api.ResponseCallback;

import app.support.JsonUtils;
import app.support.PrefsHelper;
import app.support.UiHelper;

import dialogs.LoadingDialog;

import adapters.BookingAdapter;

import popups.AddOptionPopup;

import dialogs.ConfirmDialog;

public class BookingsFragment extends BaseFragment {

    /**
     * Passed to each new BookingAdapter; compares bookings by id, and Comparator.comparing throws
     * if getId returns null.
     */
    private static final Comparator<BookingModel> ID_COMPARATOR = Comparator.comparing(BookingModel::getId);

    /**
     * Last full list from the server, replaced on each showBookings call and null until the first
     * load returns. The search filter always runs over this list, not over what the adapter shows;
     * a search typed before the first load throws inside filterBookings and is swallowed by the
     * watcher's catch.
     */
    private List<BookingModel> bookings;
    private RecyclerView recyclerView;
    private BookingAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private TextInputEditText searchEditText;
    private ProgressBar progressBar;

    private RelativeLayout contentLayout;
    private FloatingActionButton addButton;
    /**
     * Created in initViews and used to show the add button again after a delay.
     */
    private Handler handler;

    /**
     * Reassigned by showBookingPopup each time the popup opens; save failures show their message
     * on it so the message appears over the form.
     */
    private View popupView;
    private AddOptionPopup popupWindow;
    /**
     * These form fields are looked up again on every showBookingPopup call, so they point at the
     * newest popup; saveBooking and the validators read them and so need a popup to have been
     * shown first.
     */
    private TextInputEditText nameEditText;
    private TextInputEditText mobileEditText;
    private TextInputEditText emailEditText;
    private TextInputEditText joiningDateEditText;
    private TextInputEditText amountEditText;
    private TextInputEditText commentsEditText;
    private TextInputLayout nameLayout;
    private TextInputLayout mobileLayout;
    private TextInputLayout emailLayout;
    private TextInputLayout joiningDateLayout;
    private TextInputLayout amountLayout;

    /**
     * Kept in a field so the positive listener set in confirmDelete can dismiss it before
     * deleting.
     */
    private ConfirmDialog dialog;
    /**
     * Permission names read from preferences in initViews; the button and card actions compare
     * against exact strings such as "Add bookings".
     */
    private List permissions;

    /**
     * Posts a new booking built by saveBooking. On success the popup closes and the whole list is
     * fetched again rather than the item being inserted locally; on failure the popup stays open
     * with the server's error shown on it, so the user can correct and resubmit.
     */
    private void createBooking(String url, StringEntity body) {
        LoadingDialog loading = showProgressDialog(getActivity(), getString(R.string.saving));
        ApiClient api = new ApiClient(getActivity(), url, loading);
        api.sendPostJson(body, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                popupWindow.dismiss();
                showSuccessMessage(getActivity(), contentLayout, getString(R.string.booking_saved_successfully));
                loadBookings();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String error) {
                showMessage(getActivity(), popupView, error);
            }
        });
    }

    /**
     * Deletes one booking by id. The reload is handed to the success message as its listener
     * rather than called directly.
     */
    private void deleteBooking(Long id) {
        String url = "https://api.example/rest/{pgId}/booking/" + id;
        url = resolveString(getActivity(), url);

        LoadingDialog loading = showLoadingDialog(getActivity());
        ApiClient api = new ApiClient(getActivity(), url, loading);
        api.sendDelete(null, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                showSuccessWithListener(getActivity(), getString(R.string.booking_deleted_successfully),
                        v -> reloadBookings(v));
            }

            private void reloadBookings(View v) {
                loadBookings();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String message) {
                showMessage(getActivity(), contentLayout, message);
            }
        });
    }

    /**
     * Returns, in input order, the bookings whose name or mobile number contains the query,
     * ignoring case. Example: query "98" keeps a booking with mobile "9876543210" even when its
     * name doesn't match. A null list, name or number throws NullPointerException; both callers
     * catch it.
     */
    private static List filterBookings(List bookings, String query) {
        query = query.toLowerCase();
        List result = new ArrayList();

        for (Object object : bookings) {
            BookingModel booking = (BookingModel) object;

            final String name = booking.getName().toLowerCase();
            final String phone = booking.getMobileNumber().toLowerCase();

            // A booking is added only once even if both fields match, because the phone is checked
            // only when the name fails.
            if (name.contains(query)) {
                result.add(booking);
            } else if (phone.contains(query)) {
                result.add(booking);
            }
        }

        return result;
    }

    /**
     * Fetches the full booking from the server before opening the popup in edit mode, so the form
     * shows server values rather than those of the list row.
     */
    private void loadBookingForEdit(Long bookingId) {
        String url = "https://api.example/rest/{pgId}/booking/" + bookingId;
        url = resolveString(getActivity(), url);

        LoadingDialog loading = showLoadingDialog(getActivity());
        ApiClient api = new ApiClient(getActivity(), url, loading);
        api.sendGet(null, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                final BookingDto booking = (BookingDto) JsonUtils.fromJson(response, BookingDto.class);
                // saveBooking later mutates and sends back this same DTO, so fields the form
                // doesn't set keep the values fetched here.
                showBookingPopup(true, booking);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String error) {
                showMessage(getActivity(), contentLayout, error);
            }
        });
    }

    /**
     * Fetches the whole list again, with progressBar as the loading indicator. On failure the list
     * is emptied before the error is shown, so stale rows don't remain beside the error.
     */
    private void loadBookings() {
        hideStatusMessage(getView());

        String url = "https://api.example/rest/{pgId}/booking";
        url = resolveString(getActivity(), url);

        ApiClient api = new ApiClient(getActivity(), url, progressBar);
        api.sendGet(null, new ResponseCallback() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String error) {
                showBookings(Collections.emptyList());
                showStatusMessage(getView(), error);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // The anonymous TypeToken subclass keeps the generic type ArrayList<BookingModel>,
                // so the parser gets the element class and not just a raw list.
                Type type = new TypeToken<ArrayList<BookingModel>>() {
                }.getType();
                List bookings = (List) JsonUtils.fromJson(response, type);
                showBookings(bookings);
            }
        });
    }

    /**
     * Runs once per created view. It binds the widgets, hides the add button when the user lacks
     * "Add bookings" and attaches the scroll behaviour. The first load starts last, because
     * showBookings reads searchEditText and recyclerView.
     */
    private void initViews(View view) {
        handler = new Handler();
        contentLayout = view.findViewById(R.id.bookings);
        recyclerView = view.findViewById(R.id.bookings_recycler_view);
        // A fixed size lets RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        searchEditText = view.findViewById(R.id.searchText);
        // The watcher recognises the search box by its view id and filters instead of validating.
        searchEditText.addTextChangedListener(new FormTextWatcher(searchEditText));

        progressBar = view.findViewById(R.id.progressBar);
        addButton = view.findViewById(R.id.add_booking_button);

        permissions = PrefsHelper.getUserStringList(getActivity(), Permissions.PERMISSIONS.get());
        if (!permissions.contains("Add bookings"))
            addButton.setVisibility(View.GONE);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                addButton.hide();
                // Each scroll callback cancels any pending show and queues a new one 3000 ms
                // later, so the button comes back 3 s after the last scroll event.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(() -> restoreAddButton(), 3000);
            }

            // Checks the permission again, so the delayed task doesn't show a button that
            // initViews hid for lack of permission.
            private void restoreAddButton() {
                if (permissions.contains("Add bookings"))
                    addButton.show();
            }
        });

        addButton.setOnClickListener(v -> onAddClicked(v));

        loadBookings();
    }

    private void showBookings(List bookings) {
        this.bookings = bookings;

        // A fresh adapter is built on each load, and the current search text is applied to it
        // again.
        adapter = new BookingAdapter(getActivity(), ID_COMPARATOR);
        recyclerView.setAdapter(adapter);

        // The full list is set first and then narrowed when search text is present, so an active
        // filter survives a reload.
        adapter.setItems(this.bookings);
        final String query = searchEditText.getText().toString();
        if (!query.isEmpty()) {
            try {
                // Filter errors, such as a null name or mobile number, are swallowed and the
                // unfiltered list stays shown.
                adapter.updateItems(filterBookings(this.bookings, query));
            } catch (Exception ignore) {
            }
        }
        // Reattached on each load because the adapter is new each time.
        adapter.setOnItemActionListener((position, v) -> onItemAction(position, v));
    }

    /**
     * Closes the confirmation dialog before the delete request opens its own loading dialog.
     */
    private void onDeleteConfirmed(Long id, View v) {
        dialog.dismiss();
        deleteBooking(id);
    }

    /**
     * Dispatches on the id of the tapped view inside a card; each action button carries its
     * booking id as its tag, read as a Long. Delete and edit both need "Edit bookings" and
     * check-in needs "Check-In"; without it a permission error is shown and nothing is sent.
     */
    private void onItemAction(int pos, View v) {
        if (v.getId() == R.id.booking_card_deleteButton) {
            if (!permissions.contains("Edit bookings")) {
                showMessage(getActivity(), contentLayout, getString(R.string.permission_error));
                return;
            }
            final Long id = (Long) v.getTag();
            confirmDelete(id);

        } else if (v.getId() == R.id.booking_card_checkinButton) {
            if (!permissions.contains("Check-In")) {
                showMessage(getActivity(), contentLayout, getString(R.string.permission_error));
                return;
            }
            final Long id = (Long) v.getTag();
            onCheckIn(id);

        } else if (v.getId() == R.id.booking_card_editButton) {
            if (!permissions.contains("Edit bookings")) {
                showMessage(getActivity(), contentLayout, getString(R.string.permission_error));
                return;
            }

            final Long id = (Long) v.getTag();
            loadBookingForEdit(id);

        } else if (v.getId() == R.id.booking_card_view) {
            // Tapping the card body hides the add button for 3 s, as scrolling does; each tap
            // queues its own show task, which checks the permission again.
            addButton.hide();
            handler.postDelayed(() -> showAddButton(), 3000);
        }
    }

    /**
     * Edit mode updates the fetched DTO in place; add mode passes null so saveBooking creates a
     * new one.
     */
    private void onSubmitClicked(boolean editMode, BookingDto booking, View v) {
        if (editMode) {
            saveBooking(false, booking);
        } else {
            saveBooking(true, null);
        }
    }

    /**
     * Replaces whatever occupies content_frame with a CheckinFragment for this booking, then
     * updates the toolbar title and drawer selection to match.
     */
    private void openCheckIn(Long bookingId) {
        View layout = getActivity().findViewById(R.id.content_frame);
        Fragment fragment = new CheckinFragment();

        Bundle arguments = new Bundle();
        // CheckinFragment reads these keys to know where it was opened from and which booking to
        // load.
        arguments.putString("requester", "bookings");
        arguments.putLong("bookingId", bookingId);

        fragment.setArguments(arguments);

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        final int slideUp = R.anim.slide_in;
        final int slideDown = R.anim.slide_out;
        fragmentTransaction.setCustomAnimations(slideUp, slideDown);

        fragmentTransaction.replace(layout.getId(), fragment).commit();

        // The title and drawer updates are optional: if the activity isn't an AppCompatActivity or
        // lacks an action bar or nav_view, the exception is swallowed and only the fragment swap
        // takes effect.
        try {
            AppCompatActivity parent = (AppCompatActivity) getActivity();
            ActionBar actionBar = parent.getSupportActionBar();
            actionBar.setTitle(getString(R.string.check_in));

            NavigationView navigationView = getActivity().findViewById(R.id.nav_view);
            navigationView.setCheckedItem(R.id.nav_checkin);

        } catch (Exception e) {
            // Nothing to do..
        }
    }

    /**
     * Builds a fresh popup form on each call and points all form fields at its views. The amount
     * box is first filled with the stored default for the current pgId. In edit mode every field,
     * amount included, is then overwritten from the DTO, so a null amount clears that default.
     */
    private void showBookingPopup(boolean editMode, BookingDto booking) {
        Activity activity = getActivity();

        popupView = activity.getLayoutInflater().inflate(R.layout.add_booking_popup, getRootLayout(), false);

        popupWindow = new AddOptionPopup(getRootLayout(), popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setAnimationStyle(R.style.SlideUpAnimation);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setBackgroundDrawable(null);
        popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);

        final TextView popupTitle = popupView.findViewById(R.id.popupTitle);
        popupTitle.setText(getString(R.string.add_booking));
        final ImageView closeButton = popupView.findViewById(R.id.popupCloseButton);

        nameLayout = popupView.findViewById(R.id.input_booking_name);
        mobileLayout = popupView.findViewById(R.id.input_booking_mobile);
        emailLayout = popupView.findViewById(R.id.input_booking_email);
        joiningDateLayout = popupView.findViewById(R.id.input_booking_joining_date);
        amountLayout = popupView.findViewById(R.id.input_booking_amount);

        nameEditText = popupView.findViewById(R.id.booking_name);
        mobileEditText = popupView.findViewById(R.id.booking_mobile);
        emailEditText = popupView.findViewById(R.id.booking_email);
        joiningDateEditText = popupView.findViewById(R.id.booking_joining_date);
        amountEditText = popupView.findViewById(R.id.booking_amount);
        commentsEditText = popupView.findViewById(R.id.booking_comments);

        closeButton.setOnClickListener(v -> dismissPopup(v));

        DefaultsManager defaultsManager = new DefaultsManager(getActivity());
        final String pgId = PrefsHelper.getPgId(getActivity());
        final String bookingAmount = defaultsManager.getDefaultBookingAmount(pgId);
        amountEditText.setText(bookingAmount);

        // Only name, mobile and joining date get live validation; email, amount and comments are
        // never validated.
        nameEditText.addTextChangedListener(new FormTextWatcher(nameEditText));
        mobileEditText.addTextChangedListener(new FormTextWatcher(mobileEditText));
        joiningDateEditText.addTextChangedListener(new FormTextWatcher(joiningDateEditText));

        TextView submitButton = popupView.findViewById(R.id.submitButton);
        joiningDateEditText.setOnClickListener(v -> showDatePicker(v));

        if (editMode) {
            popupTitle.setText(getString(R.string.update_booking));

            nameEditText.setText(booking.getName());
            mobileEditText.setText(booking.getMobileNumber());
            emailEditText.setText(booking.getEmail());
            joiningDateEditText.setText(booking.getJoiningDate());

            // Example: an amount of 1500 shows as "1500.0", since Double.toString always prints a
            // decimal part.
            final Double fee = booking.getBookingAmount();
            final String fees = fee != null ? fee.toString() : null;
            amountEditText.setText(fees);

            commentsEditText.setText(booking.getComments());
        }

        // editMode and booking are captured here, so submitting always saves against the DTO this
        // popup was opened with.
        submitButton.setOnClickListener(v -> onSubmitClicked(editMode, booking, v));
    }

    /**
     * Validates name, mobile and joining date in that order and stops at the first failure, so
     * only that field's error is set. On submit the mobile is always held to the 10-digit minimum,
     * whether adding or editing.
     */
    private void saveBooking(boolean isNew, BookingDto booking) {
        if (!validateName())
            return;

        if (!validateMobile(true))
            return;

        if (!validateJoiningDate()) {
            return;
        }

        try {
            String name = nameEditText.getText().toString().trim();
            String mobile = mobileEditText.getText().toString().trim();
            String email = emailEditText.getText().toString().trim();
            String joiningDate = joiningDateEditText.getText().toString().trim();
            String airFee = amountEditText.getText().toString().trim();
            String comments = commentsEditText.getText().toString().trim();

            if (booking == null)
                booking = new BookingDto();


            booking.setName(name);
            booking.setMobileNumber(mobile);
            booking.setEmail(email);
            booking.setJoiningDate(joiningDate);

            // An empty amount is sent as null. Non-numeric text such as "12a" makes parseDouble
            // throw; the catch below then shows the generic error and the popup stays open.
            booking.setBookingAmount(airFee.isEmpty() ? null : Double.parseDouble(airFee));
            booking.setComments(comments);

            StringEntity body = new StringEntity(JsonUtils.toJson(booking), "UTF-8");
            body.setContentType(new BasicHeader("Content-Type", "application/json"));

            // Create and update use the same collection URL and differ only in HTTP method, so an
            // update is identified only by what the serialized DTO carries.
            String url = "https://api.example/rest/{pgId}/booking";
            url = resolveString(getActivity(), url);

            if (isNew) {
                createBooking(url, body);
            } else {
                updateBooking(url, body);
            }

        } catch (Exception e) {
            showMessage(getActivity(), contentLayout, getString(R.string.exception_message));
        }
    }

    /**
     * Same flow as createBooking but sends a PUT; the popup closes and the list reloads only on
     * success.
     */
    private void updateBooking(String url, StringEntity body) {
        LoadingDialog loading = showProgressDialog(getActivity(), getString(R.string.saving));
        ApiClient api = new ApiClient(getActivity(), url, loading);
        api.sendPutJson(body, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                popupWindow.dismiss();
                showSuccessMessage(getActivity(), contentLayout, getString(R.string.booking_saved_successfully));

                loadBookings();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String error) {
                showMessage(getActivity(), popupView, error);
            }
        });
    }

    /**
     * Only checks that a date is present; its format is whatever the date picker or the user put
     * in the box.
     */
    private boolean validateJoiningDate() {
        String joiningDate = joiningDateEditText.getText().toString().trim();

        if (joiningDate.isEmpty()) {
            showInputError(joiningDateLayout, getString(R.string.joining_date_missing));
            return false;
        }

        clearInputError(joiningDateLayout);
        return true;
    }

    /**
     * Rejects empty or non-digit input; the text is not trimmed. Example: "98765 43210" fails the
     * digits check because of the space, and "98765" passes only when isNew is false, since the
     * 10-digit minimum applies only then.
     */
    private boolean validateMobile(boolean isNew) {
        final String mobile = mobileEditText.getText().toString();

        if (mobile.isEmpty()) {
            showInputError(mobileLayout, getString(R.string.invalid_mobile));
            return false;
        }

        if (!TextUtils.isDigitsOnly(mobile)) {
            showInputError(mobileLayout, getString(R.string.invalid_mobile));
            return false;
        }

        if (isNew && mobile.length() < 10) {
            showInputError(mobileLayout, getString(R.string.invalid_mobile));
            return false;
        }

        clearInputError(mobileLayout);
        return true;
    }

    /**
     * A name made only of whitespace counts as missing.
     */
    private boolean validateName() {
        if (nameEditText.getText().toString().trim().isEmpty()) {
            showInputError(nameLayout, getString(R.string.name_missing));
            return false;
        }

        clearInputError(nameLayout);
        return true;
    }

    /**
     * Stores the dialog in the field so onDeleteConfirmed can close it; the lambda captures the id
     * for the delete.
     */
    public void confirmDelete(final Long id) {
        String prompt = getString(R.string.delete_booking_prompt_text);

        dialog = ConfirmDialog.create(getActivity()).setCancelable(true)
                .setMessage(prompt).setPositiveText(getString(R.string.yes))
                .setPositiveListener(v -> onDeleteConfirmed(id, v));
        dialog.show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view exists from here on, so initViews runs here rather than in onCreateView.
        initViews(view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bookings, container, false);
    }

    private void onAddClicked(View v) {
        showBookingPopup(false, null);
    }

    /**
     * Run by the card-tap delay; like the scroll path, it shows the button only when the user has
     * "Add bookings".
     */
    private void showAddButton() {
        if (permissions.contains("Add bookings"))
            addButton.show();
    }

    private void dismissPopup(View view) {
        popupWindow.dismiss();
    }

    private void showDatePicker(View view) {
        UiHelper.showDatePicker(getActivity().getSupportFragmentManager(), joiningDateEditText, getString(R.string.joining_date), true);
    }

    private void onCheckIn(final Long id) {
        // The check-in screen opens 10 ms later on a new Handler, so the fragment swap runs after
        // the current click callback has returned.
        new Handler().postDelayed(() -> openCheckIn(id), 10);
    }

    /**
     * One watcher class serves all inputs. afterTextChanged branches on the watched view's id: it
     * filters for the search box and revalidates the form fields, so an error clears as soon as
     * the input becomes valid.
     */
    private class FormTextWatcher implements TextWatcher {
        private final View view;

        public FormTextWatcher(View view) {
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
            final int id = view.getId();

            if (id == R.id.searchText) {
                try {
                    // Filters from the full bookings list on every change, so deleting characters
                    // widens the results again; scrolling to the top keeps the first match in
                    // view.
                    final List filteredList = filterBookings(bookings, searchEditText.getText().toString());
                    adapter.updateItems(filteredList);
                    recyclerView.scrollToPosition(0);
                } catch (Exception ignore) {
                }

            } else if (id == R.id.booking_name) {
                validateName();

            } else if (id == R.id.booking_mobile) {
                // false relaxes the 10-digit minimum while typing; saveBooking enforces it on
                // submit.
                validateMobile(false);

            } else if (id == R.id.booking_joining_date) {
                validateJoiningDate();
            }
        }
    }
}
