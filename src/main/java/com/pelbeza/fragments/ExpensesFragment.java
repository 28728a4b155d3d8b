/*
 * Shows the expenses for a chosen date range and lets the user add, edit and delete them and
 * attach or remove a receipt photo. The list is fetched from a REST endpoint using the from and to
 * dates held in fields, and each successful save, receipt delete or upload reloads it through
 * loadExpenses. Adding and editing share one popup filled from server-supplied expense types and
 * recurrences; the ExpenseDto carried through decides whether submitting creates or updates.
 * Receipt images from the camera or gallery come back through the lifecycle observer into
 * handlePickerResult. They are halved in size and written to one shared file on a single
 * background thread, then uploaded from the main thread for the expense id stored when the card
 * was tapped.
 */
package com.pelbeza.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.pelbeza.R;
import com.pelbeza.core.ActivityLifecycleObserver;
import com.pelbeza.core.BaseFragment;
import com.pelbeza.model.ExpenseTypesAndRecurrences;
import com.pelbeza.model.dto.ExpenseDto;
import com.pelbeza.views.TouchImageView;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.api.ApiClient;
import app.api.ResponseCallback;
import dialogs.BottomSheetBuilder;
import dialogs.ConfirmDialog;
import app.expense.ExpenseAdapter;
import enums.ActivityRequest;
import constants.Permissions;
import app.support.JsonUtils;
import app.support.PermissionHelper;
import app.support.PrefsHelper;
import app.support.FormatUtils;
import app.support.UiHelper;
import popups.AddOptionPopup;
import dialogs.LoadingDialog;

/**
 * Screen fragment whose view state, popup fields and image pipeline all live in instance fields,
 * except photoUri, which is static.
 */
public class ExpensesFragment extends BaseFragment {

    /**
     * Created and registered in onCreate; its callback sends every camera, gallery, crop and
     * permission result back to handlePickerResult.
     */
    private ActivityLifecycleObserver lifecycleObserver;
    /**
     * Static, so it is shared by every instance of this fragment. It holds the file URI of the
     * image file last created by createImageUri or saveBitmapToFile, and the later load and upload
     * steps read the image back from it.
     */
    private static Uri photoUri;

    private PermissionHelper permissionHelper;
    private EditText dateRangeText;
    private View popupView;

    private RecyclerView expensesRecyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private FloatingActionButton addExpenseButton;
    private RelativeLayout rootLayout;
    /**
     * Single-thread executor created in initViews and shut down in onDestroyView, so receipt tasks
     * run one at a time in the order they were submitted.
     */
    private ExecutorService executor;
    /**
     * Remembers whether the user last picked the gallery or the camera, so that after a permission
     * request handlePickerResult continues with the matching source.
     */
    private boolean galleryRequested;
    /**
     * Main-looper handler used both to delay the add button's return and to post the upload back
     * from the background task.
     */
    private Handler mainHandler;
    private ExpenseAdapter expensesAdapter;
    private BottomSheetBuilder actionSheet;
    private AddOptionPopup addExpensePopup;
    private TextInputLayout expenseTypeLayout;
    private TextInputLayout dateLayout;
    private TextInputLayout recurrenceLayout;
    private TextInputLayout amountLayout;
    private TextInputEditText commentsText;
    private AutoCompleteTextView expenseTypeText;
    private AutoCompleteTextView recurrenceText;
    private TextInputEditText amountText;
    private TextInputEditText dateText;
    /**
     * Date strings sent as the from and to query parameters. They start as today's date and are
     * replaced when a range is picked.
     */
    private String fromDate;
    private String toDate;
    private ProgressBar progressBar;
    /**
     * Permission strings read from preferences; the code checks them for "Add expense" and "Edit
     * expense".
     */
    private List allowedActions;
    /**
     * Shared by both delete prompts. Each prompt replaces it, and the confirm handlers dismiss
     * whichever dialog is current.
     */
    private ConfirmDialog deleteDialog;
    /**
     * Set when a card's expense type view is tapped, just before the action sheet opens. The
     * background upload reads it later to know which expense the receipt belongs to.
     */
    private Long selectedExpenseId;

    /**
     * Only the positive button leads to deleteExpense. The id is captured by the lambda, so the
     * later request uses the id given here.
     */
    public void promptDeleteExpense(Long expenseId){
        String promptText = getString(R.string.delete_expense_prompt_text);

        this.deleteDialog = ConfirmDialog.create(getActivity())
                .setCancelable(true)
                .setMessage(promptText)
                .setPositiveText(getString(R.string.yes))
                .setPositiveListener(v -> confirmDeleteExpense(expenseId, v));

        deleteDialog.show();
    }

    /**
     * Dismisses the prompt before the request starts, so the loading dialog is not shown
     * underneath it.
     */
    private void confirmDeleteExpense(Long expenseId, View v) {
        this.deleteDialog.dismiss();
        this.deleteExpense(expenseId);
    }

    /**
     * Same confirmation flow as promptDeleteExpense, but it removes only the receipt document and
     * leaves the expense.
     */
    public void promptDeleteReceipt(Long expenseId){
        String promptText = getString(R.string.delete_expense_receipt_prompt_text);
        this.deleteDialog = ConfirmDialog.create(getActivity())
                .setCancelable(true)
                .setMessage(promptText)
                .setPositiveText(getString(R.string.yes))
                .setPositiveListener(v -> confirmDeleteReceipt(expenseId, v));

        deleteDialog.show();
    }

    private void confirmDeleteReceipt(Long expenseId, View v) {
        this.deleteDialog.dismiss();
        this.deleteReceipt(expenseId);
    }

    /**
     * requireContext and requireActivity throw if the fragment is not attached, so this may only
     * run once it is attached, as it does from onCreate.
     */
    private void initLifecycleObserver() {
        lifecycleObserver = new ActivityLifecycleObserver(requireContext(),
                requireActivity().getActivityResultRegistry(),
                (request, result) -> handlePickerResult(request, result));
    }

    /**
     * The observer must be built before it is added to the lifecycle, so the order of these two
     * calls matters.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLifecycleObserver();
        getLifecycle().addObserver(lifecycleObserver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.pelbeza.R.layout.expenses, container, false);
    }

    /**
     * shutdown stops new tasks from being accepted but lets a running one finish; initViews
     * creates a fresh executor when the view is built again.
     */
    @Override
    public void onDestroyView() {
        if (executor != null) {
            executor.shutdown();
        }
        super.onDestroyView();
    }

    /**
     * Builds the list, the action sheet and the add button rules, then sets the initial date range
     * and loads the first page of expenses.
     */
    @SuppressWarnings("unchecked")
    private void initViews(View view) {
        // A new executor is made for each view because onDestroyView shuts down the previous one.
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
        permissionHelper = new PermissionHelper();
        rootLayout = view.findViewById(R.id.expenses);
        expensesRecyclerView = view.findViewById(R.id.expenses_recycler_view);
        expensesRecyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        expensesRecyclerView.setLayoutManager(layoutManager);
        dateRangeText = view.findViewById(R.id.dateRangeText);
        progressBar = view.findViewById(R.id.progressBar);
        addExpenseButton = view.findViewById(R.id.add_expense_button);
        dateRangeText.setOnClickListener(v -> onDateRangeClicked(v));

        actionSheet = BottomSheetBuilder.create(getActivity())
                .setCancelable(true)
                .setCameraClickListener(v -> onCameraOptionClicked(v))
                .setGalleryClickListener(v -> onGalleryOptionClicked(v));

        // Read once per view creation, so the button and click checks use the permissions stored
        // at that moment.
        allowedActions = PrefsHelper.getUserStringList(getActivity(), Permissions.PERMISSIONS.get());

        // The button is hidden up front for users without "Add expense"; the later show calls
        // repeat the same check, so it never reappears for them.
        if(!allowedActions.contains("Add expense")){
            addExpenseButton.setVisibility(View.GONE);
        }

        // Kept in one variable so the scroll listener can cancel the pending copy before posting
        // it again.
        Runnable showAddButtonTask = new Runnable() {
            @Override
            public void run() {
                if(allowedActions.contains("Add expense")){
                    addExpenseButton.show();
                }
            }
        };

        // Hide the add button while scrolling and bring it back after a delay
        expensesRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                addExpenseButton.hide();
                // Cancelling before posting restarts the countdown on every scroll event, so the
                // button returns 3000 ms after the last movement rather than after the first.
                mainHandler.removeCallbacks(showAddButtonTask);
                mainHandler.postDelayed(showAddButtonTask, 3000);
            }
        });

        addExpenseButton.setOnClickListener(v -> onAddExpenseClicked(v));
        // initDateRange must run before loadExpenses, because the request reads fromDate and
        // toDate.
        initDateRange();
        loadExpenses();
    }

    /**
     * A null drawable, such as an empty receipt view, returns before the status bar is changed.
     * Otherwise the bar turns black for the preview and onPopupDismissed restores it.
     */
    private void openFullscreenShowDialog(Drawable b) {
        if(b == null){
            return;
        }
        applyStatusBarColor(Color.BLACK);
        View view = getLayoutInflater().inflate(R.layout.image_fullscreen_preview, null);
        // The popup is focusable, so it takes key input, including the back key, while it is open.
        PopupWindow popupWindow = new PopupWindow(
                view,
                RelativeLayout.LayoutParams.MATCH_PARENT, // Full width
                RelativeLayout.LayoutParams.MATCH_PARENT, // Full height
                true // Focusable
        );
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setBackgroundDrawable(null);
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        TouchImageView imageView = view.findViewById(R.id.image_preview);
        imageView.setImageDrawable(b);
        popupWindow.setOnDismissListener(() -> onPopupDismissed());
    }

    /**
     * Both ends start at today, so the field first shows the same short date twice around " to ".
     */
    private void initDateRange() {
        fromDate = FormatUtils.getTodayDate();
        toDate = FormatUtils.getTodayDate();
        String dateString = FormatUtils.reformatDateShort(fromDate) + " to " + FormatUtils.reformatDateShort(toDate);
        dateRangeText.setText(dateString);
    }

    /**
     * galleryRequested is cleared before the permission check, so a permission result continues
     * with the camera.
     */
    private void onCameraOptionClicked(View view) {
        actionSheet.dismiss();
        galleryRequested = false;

        if(permissionHelper.hasCameraPermissions(getActivity())){
            // createImageUri prepares the target file and sets photoUri before the camera writes
            // into it; the TAKE_PICTURE branch then reads the image from photoUri.
            lifecycleObserver.takePicture(createImageUri(), true);
        } else {
            lifecycleObserver.requestCameraAccess();
        }
    }

    /**
     * Mirrors the camera option, but marks the gallery as requested so the permission result
     * continues with the picker.
     */
    private void onGalleryOptionClicked(View view) {
        actionSheet.dismiss();
        galleryRequested = true;

        if(permissionHelper.hasStoragePermissions(getActivity())){
            lifecycleObserver.pickImage();
        } else {
            lifecycleObserver.requestStorageAccess();
        }
    }

    private void onDateRangeClicked(View view){
        showDateRangePicker(dateRangeText);
    }

    /**
     * A null dto makes the popup work as "add"; editing passes the card's ExpenseDto instead.
     */
    private void onAddExpenseClicked(View view) {
        loadTypesAndRecurrences(null);
    }

    /**
     * Repeats the permission check, so the delayed restore after a card tap never shows the button
     * to users without "Add expense".
     */
    private void restoreAddButton() {
        if(allowedActions.contains("Add expense")){
            addExpenseButton.show();
        }
    }

    /**
     * Fetches the type and recurrence lists first, so the popup opens only after a successful
     * response. The dto is passed through unchanged to choose between add and edit. The {pgId}
     * placeholder in the URL is filled by resolveString.
     */
    private void loadTypesAndRecurrences(ExpenseDto dto) {
        String url = resolveString(getActivity(), "https://app-host.example/rest/{pgId}/expense/typesAndRecurrences");
        LoadingDialog progressDialog = showLoadingDialog(getActivity());
        ApiClient apiClient = new ApiClient(getActivity(), url, progressDialog);

        apiClient.sendGet(null, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                ExpenseTypesAndRecurrences expenseTypesAndRecurrences = JsonUtils.fromJson(response, ExpenseTypesAndRecurrences.class);
                showExpensePopup(expenseTypesAndRecurrences, dto);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString) {
                showMessage(getActivity(), rootLayout, responseString);
            }
        });
    }

    /**
     * The popup's inputs are kept in fields because the validators, the watchers and submitExpense
     * read them later. Each opening replaces them with the new popup's views.
     */
    private void showExpensePopup(ExpenseTypesAndRecurrences expenseTypesAndRecurrences, ExpenseDto dto) {
        popupView = getActivity().getLayoutInflater().inflate(R.layout.add_expense_popup, getRootLayout(), false);
        addExpensePopup = new AddOptionPopup(getRootLayout(), popupView, -1, -2, true);
        addExpensePopup.setAnimationStyle(R.style.SlideUpAnimation);
        addExpensePopup.setOutsideTouchable(false);
        addExpensePopup.setBackgroundDrawable(null);
        addExpensePopup.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
        TextView popupTitle = popupView.findViewById(R.id.popupTitle);
        popupTitle.setText(getString(com.pelbeza.R.string.add_expense));
        ImageView closeButton = popupView.findViewById(R.id.popupCloseButton);
        expenseTypeLayout = popupView.findViewById(R.id.expenseTypeInput);
        dateLayout = popupView.findViewById(R.id.dateInput);
        recurrenceLayout = popupView.findViewById(R.id.recurrenceInput);
        amountLayout = popupView.findViewById(R.id.amountInput);
        expenseTypeText = popupView.findViewById(R.id.expenseTypeText);
        dateText = popupView.findViewById(R.id.dateText);
        recurrenceText = popupView.findViewById(R.id.recurrenceText);
        amountText = popupView.findViewById(R.id.amountText);
        commentsText = popupView.findViewById(R.id.commentsText);
        TextView submitButton = popupView.findViewById(R.id.submitButton);
        closeButton.setOnClickListener(v -> dismissPopup(v));
        // Watchers are attached before the edit values below are set, so filling an existing
        // expense runs each field's validator once, which shows or clears that field's error.
        expenseTypeText.addTextChangedListener(new ExpenseFieldWatcher(expenseTypeText));
        amountText.addTextChangedListener(new ExpenseFieldWatcher(amountText));
        dateText.addTextChangedListener(new ExpenseFieldWatcher(dateText));
        recurrenceText.addTextChangedListener(new ExpenseFieldWatcher(recurrenceText));

        // In edit mode the title and all five fields are filled from the dto; in add mode they
        // stay as inflated.
        if(dto != null){
            popupTitle.setText(R.string.edit_expense);
            expenseTypeText.setText(dto.getExpenseType());
            amountText.setText(dto.getAmount().toString());
            dateText.setText(dto.getDate());
            recurrenceText.setText(dto.getRecurrence());
            commentsText.setText(dto.getComments());
        }

        // The adapters only feed the dropdown suggestions. Typed text is still accepted, since
        // validation only checks that a field is not empty.
        ArrayAdapter expenseTypeAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1,
                expenseTypesAndRecurrences.getExpenseTypes());
        expenseTypeText.setAdapter(expenseTypeAdapter);
        expenseTypeText.setOnClickListener(v -> showTypeDropDown(v));
        ArrayAdapter recurrenceAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1,
                expenseTypesAndRecurrences.getRecurrences());
        recurrenceText.setAdapter(recurrenceAdapter);
        recurrenceText.setOnClickListener(v -> showRecurrenceDropDown(v));
        dateText.setOnClickListener(v -> showDatePicker(v));
        // The lambda captures dto, so submitting an edit updates that same object rather than a
        // new one.
        submitButton.setOnClickListener(v -> onSubmitClicked(dto, v));
    }

    private void onSubmitClicked(ExpenseDto dto, View v) {
        submitExpense(dto);
    }

    private void dismissPopup(View v) {
        addExpensePopup.dismiss();
    }

    private void showTypeDropDown(View v) {
        expenseTypeText.showDropDown();
    }

    private void showRecurrenceDropDown(View v) {
        recurrenceText.showDropDown();
    }

    /**
     * Passes dateText as the picker's target.
     */
    private void showDatePicker(View v) {
        UiHelper.showDatePicker(getActivity().getSupportFragmentManager(), dateText, getString(R.string.expense_date), false);
    }

    /**
     * Runs when the fullscreen receipt preview closes and puts back the primary dark status bar
     * colour.
     */
    private void onPopupDismissed() {
        applyStatusBarColor(getActivity().getColor(R.color.colorPrimaryDark));
    }


    /**
     * The "Edit expense" check comes first and so guards every click target on a card, including
     * delete and receipt actions. The target is chosen by view id; the tag holds an ExpenseDto for
     * the card itself and a Long id for the buttons.
     */
    private void onItemClick(int position, View view) {
        if(!allowedActions.contains("Edit expense")){
            showMessage(getActivity(), rootLayout, getString(R.string.permission_error));
            return;
        }

        if (view.getId() == R.id.expense_card_view) {
            addExpenseButton.hide();
            // This restore is a separate runnable, so the scroll listener's removeCallbacks does
            // not cancel it.
            mainHandler.postDelayed(() -> restoreAddButton(), 3000);
            loadTypesAndRecurrences((ExpenseDto) view.getTag());
        }

        if(view.getId() == R.id.expense_card_deleteButton){
            promptDeleteExpense((Long) view.getTag());
        }

        if (view.getId() == R.id.expense_type) {
            // The id is stored now because the camera or gallery result arrives later, and the
            // upload reads it at that point.
            setSelectedExpenseId((Long) view.getTag());
            actionSheet.show();
        }

        if(view.getId() == R.id.receiptImageView){
            openFullscreenShowDialog(((ImageView)view).getDrawable());
        }

        if(view.getId() == R.id.deletePhotoButton){
            promptDeleteReceipt((Long) view.getTag());
        }

    }

    /**
     * Each load builds a new adapter, which replaces the whole list, and then attaches the click
     * listener to it.
     */
    private void showExpenses(List expenses) {
        expensesAdapter = new ExpenseAdapter(getActivity(), expenses);
        expensesRecyclerView.setAdapter(expensesAdapter);
        expensesAdapter.setOnExpenseClickListener((position, v) -> onItemClick(position, v));
    }

    /**
     * MaterialDatePicker's range selection is a Pair of Long UTC epoch milliseconds. Each end is
     * formatted once for the request fields and once in short form for the display, and then the
     * list is reloaded.
     */
    private void applyDateRange(EditText dateRangeText, Pair dateRange){
        long fromDate = (long)dateRange.first;
        long toDate = (long)dateRange.second;

        this.fromDate = FormatUtils.formatDate(fromDate);
        this.toDate = FormatUtils.formatDate(toDate);

        dateRangeText.setText(FormatUtils.formatDateShort(fromDate) + " to " + FormatUtils.formatDateShort(toDate));
        loadExpenses();
    }

    /**
     * Only a positive click applies the range; cancelling the picker leaves the current dates and
     * list as they are.
     */
    private void showDateRangePicker(EditText dateRangeText) {
        String title = getString(R.string.select_date_range);

        MaterialDatePicker dateRangePicker = MaterialDatePicker.Builder.dateRangePicker()
                .setTitleText(title)
                .build();

        dateRangePicker.addOnPositiveButtonClickListener(selection -> applyDateRange(dateRangeText, (Pair) selection));
        String tag = "expenseDateRangePicker";
        dateRangePicker.show(getActivity().getSupportFragmentManager(), tag);
    }

    /**
     * Sends the current from and to dates as query parameters and clears any earlier status
     * message first.
     */
    private void loadExpenses() {
        String url = resolveString(getActivity(), "https://app-host.example/rest/{pgId}/expense");
        RequestParams params = new RequestParams();
        params.put("from", fromDate);
        params.put("to", toDate);
        hideStatusMessage(getView());
        ApiClient apiClient = new ApiClient(this.getActivity(), url, progressBar);

        apiClient.sendGet(params, new ResponseCallback() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse) {
                // On failure the list is replaced with an empty one, so items from the previous
                // range do not stay on screen next to the error.
                showExpenses(Collections.emptyList());
                showStatusMessage(getView(), errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // The TypeToken carries the generic ArrayList<ExpenseDto> type for parsing, which
                // a plain class literal cannot express.
                List expenses = JsonUtils.fromJson(response, new TypeToken<ArrayList<ExpenseDto>>() {}.getType());
                showExpenses(expenses);
            }
        });
    }

    /**
     * The validators run in order and stop at the first failure. For example, with the type filled
     * and the amount empty, only the amount error appears, and date and recurrence are not checked
     * on this click.
     */
    private void submitExpense(ExpenseDto expenseDto) {
        if(!validateExpenseType()){
            return;
        }

        if(!validateAmount()){
            return;
        }

        if(!validateDate()){
            return;
        }

        if(!validateRecurrence()){
            return;
        }

        String expenseTypeString = expenseTypeText.getText().toString().trim();
        String amountString = amountText.getText().toString().trim();
        String dateString = dateText.getText().toString().trim();
        String recurrenceString = recurrenceText.getText().toString().trim();
        String commentsString = commentsText.getText().toString().trim();
        double amount;

        // The amount has only been checked for being non-empty. Text such as "12,5" fails
        // Double.parseDouble here, shows the generic message and leaves the popup open.
        try {
            amount = Double.parseDouble(amountString);
        } catch (NumberFormatException e) {
            showMessage(getActivity(), rootLayout, getString(R.string.exception_message));
            return;
        }

        boolean isNew = false;

        // With no dto a new one is created and marked new; otherwise the passed object itself is
        // overwritten with the form values.
        if(expenseDto == null){
            isNew = true;
            expenseDto = new ExpenseDto();
        }

        expenseDto.setExpenseType(expenseTypeString);
        expenseDto.setAmount(amount);
        expenseDto.setDate(dateString);
        expenseDto.setRecurrence(recurrenceString);
        expenseDto.setComments(commentsString);

        try {
            StringEntity dtoEntity = new StringEntity(JsonUtils.toJson(expenseDto), "UTF-8");
            dtoEntity.setContentType(new BasicHeader("Content-Type", "application/json"));
            String url = resolveString(getActivity(), "https://app-host.example/rest/{pgId}/expense");

            // A new expense goes through putExpense, which sends a JSON POST; an existing one goes
            // through postExpense, which sends a JSON PUT. Both use the same URL.
            if (isNew) {
                putExpense(url, dtoEntity);
            } else {
                postExpense(url, dtoEntity);
            }
        } catch (Exception e) {
            // Any failure while building the JSON entity or resolving the URL shows the generic
            // message and sends nothing.
            showMessage(getActivity(), rootLayout, getString(R.string.exception_message));
        }
    }

    /**
     * Only checks that the field is not empty; the number format is checked later in
     * submitExpense.
     */
    private boolean validateAmount() {
        String amount = amountText.getText().toString().trim();

        if(amount.isEmpty()){
            showInputError(amountLayout, getString(R.string.amount_missing));
            return false;
        } else {
            clearInputError(amountLayout);
            return true;
        }
    }

    /**
     * Sets or clears the date field's error; the date text is not parsed here.
     */
    private boolean validateDate() {
        String date = dateText.getText().toString().trim();

        if(date.isEmpty()){
            showInputError(dateLayout, getString(R.string.date_missing));
            return false;
        } else {
            clearInputError(dateLayout);
            return true;
        }
    }

    /**
     * Sets or clears the type error; text that is not in the dropdown list still passes.
     */
    private boolean validateExpenseType() {
        String expenseType = expenseTypeText.getText().toString().trim();

        if(expenseType.isEmpty()){
            showInputError(expenseTypeLayout, getString(R.string.expense_type_missing));
            return false;
        } else {
            clearInputError(expenseTypeLayout);
            return true;
        }
    }

    /**
     * Same empty check as the other validators, for the recurrence field.
     */
    private boolean validateRecurrence() {
        String recurrence = recurrenceText.getText().toString().trim();

        if(recurrence.isEmpty()){
            showInputError(recurrenceLayout, getString(R.string.recurrence_missing));
            return false;
        } else {
            clearInputError(recurrenceLayout);
            return true;
        }
    }

    /**
     * Sends the body as a JSON POST. On success the popup closes and the list reloads. On failure
     * the message is attached to popupView, so it shows over the open popup and the input stays
     * for correction.
     */
    private void putExpense(String url, StringEntity entity) {
        LoadingDialog progressDialog = showLoadingDialog(getActivity());
        ApiClient apiClient = new ApiClient(getActivity(), url, progressDialog);

        apiClient.sendPostJson(entity, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                addExpensePopup.dismiss();
                showSuccessMessage(getActivity(), rootLayout, getString(R.string.expense_saved_successfully));
                loadExpenses();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString) {
                showMessage(getActivity(), popupView, responseString);
            }
        });
    }

    /**
     * Sends the body as a JSON PUT and handles the response exactly as putExpense does.
     */
    private void postExpense(String url, StringEntity entity) {
        LoadingDialog progressDialog = showLoadingDialog(getActivity());
        ApiClient apiClient = new ApiClient(getActivity(), url, progressDialog);

        apiClient.sendPutJson(entity, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                addExpensePopup.dismiss();
                showSuccessMessage(getActivity(), rootLayout, getString(R.string.expense_saved_successfully));
                loadExpenses();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString) {
                showMessage(getActivity(), popupView, responseString);
            }
        });
    }

    /**
     * The id is appended to the expense path. The list reloads only when the user acknowledges the
     * success message, not as soon as the request returns.
     */
    private void deleteExpense(Long expenseId){
        String url = resolveString(getActivity(), "https://app-host.example/rest/{pgId}/expense/" + expenseId);
        LoadingDialog progressDialog = showLoadingDialog(getActivity());
        ApiClient apiClient = new ApiClient(getActivity(), url, progressDialog);

        apiClient.sendDelete(null, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                showSuccessWithListener(getActivity(), getString(R.string.expense_deleted_successfully), v -> onDeleteAcknowledged(v));
            }

            private void onDeleteAcknowledged(View v) {
                loadExpenses();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString) {
                showMessage(getActivity(), rootLayout, responseString);
            }
        });
    }

    /**
     * Targets the expense's /document path and reloads the list right after success, without
     * waiting for acknowledgement.
     */
    private void deleteReceipt(Long expenseId){
        LoadingDialog progressDialog = showProgressDialog(getActivity(), getString(R.string.deleting));
        String url = resolveString(getActivity(), "https://app-host.example/rest/{pgId}/expense/" + expenseId + "/document");
        ApiClient apiClient = new ApiClient(getActivity(), url, progressDialog);

        apiClient.sendDelete(null, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                showSuccessMessage(getActivity(), rootLayout, getString(R.string.document_deleted_successfully));
                loadExpenses();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString) {
                showMessage(getActivity(), rootLayout, responseString);
            }
        });
    }

    /**
     * RequestParams.put with a File throws FileNotFoundException, an IOException, when the path
     * has no file; that case shows an error and sends nothing. The file goes to the expense's own
     * path as a multipart POST, and success just reloads the list.
     */
    private void uploadReceipt(Long expenseId, String receiptPath) {
        RequestParams params = new RequestParams();

        try {
            params.put("file", new File(receiptPath));
        } catch (IOException e) {
            showMessage(getActivity(), rootLayout, getString(R.string.file_upload_error));
            return;
        }

        LoadingDialog progressDialog = showProgressDialog(getActivity(), getString(R.string.uploading));
        String url = resolveString(getActivity(), "https://app-host.example/rest/{pgId}/expense/" + expenseId);
        ApiClient apiClient = new ApiClient(getActivity(), url, progressDialog);

        apiClient.sendPost(params, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                loadExpenses();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString) {
                showMessage(getActivity(), rootLayout, responseString);
            }
        });

    }

    /**
     * Reads the full-size image through the content resolver and throws IOException if the URI
     * cannot be opened or decoded.
     */
    private static Bitmap loadBitmap(Context context, Uri uri) throws IOException {
        return MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
    }

    /**
     * The camera path first makes a mutable ARGB_8888 copy. ReceiptImageTask passes false, so its
     * images are scaled straight from the source.
     */
    private void saveScaledBitmap(Bitmap bitmap, boolean isCamera) {
        if (isCamera) {
            Bitmap mutable = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            saveBitmapToFile(scaleBitmap(mutable));
        } else {
            saveBitmapToFile(scaleBitmap(bitmap));
        }
    }

    /**
     * Halves each side with integer division, so 4000x3001 becomes 2000x1500, about a quarter of
     * the pixels; the last argument turns on filtering for a smoother result.
     */
    private Bitmap scaleBitmap(Bitmap bitmap) {
        int newWidth = bitmap.getWidth() / 2;
        int newHeight = bitmap.getHeight() / 2;
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * Always writes to the same image.jpg under the app's external pictures directory, replacing
     * any earlier image. The returned content URI uses the FileProvider authority
     * "com.pelbeza.fileprovider", which must match the provider declared for the app, or
     * getUriForFile throws.
     */
    private Uri saveBitmapToFile(Bitmap bitmap) {
        File directory = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        // mkdirs creates any missing parent folders as well.
        if (!directory.exists()) {
            directory.mkdirs();
        }

        File file = new File(directory.getAbsolutePath() + File.separator + "image.jpg");

        try {
            // The old file is removed so that createNewFile succeeds and the JPEG is written into
            // an empty file.
            if (file.exists()) {
                file.delete();
            }

            if (file.createNewFile()) {
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    // Written as JPEG at quality 80 out of 100.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                    fos.flush();
                }
                // photoUri changes only when the file was created, so a failed create leaves the
                // previous value in place.
                photoUri = Uri.fromFile(file);
            }
        } catch (IOException e) {
            showMessage(getActivity(), rootLayout, getString(R.string.file_save_error));
        }

        return FileProvider.getUriForFile(getActivity(), "com.pelbeza.fileprovider", file);
    }

    /**
     * Dispatches on the request type. Gallery picks are copied to the shared file and sent to
     * cropping; crop and camera results are read back from photoUri. Each image then goes to
     * ReceiptImageTask on the executor.
     */
    private void handlePickerResult(ActivityRequest request, Object result) {
        if (request.equals(ActivityRequest.GET_CONTENT)) {
            try {
                // The picked image is copied into the shared file, and the content URI of that
                // copy is handed to the crop step.
                Uri croppedURI = saveBitmapToFile(loadBitmap(getActivity(), (Uri) result));
                lifecycleObserver.startCrop(croppedURI);
            } catch (ActivityNotFoundException exception) {
                try {
                    Bitmap source = loadBitmap(getActivity(), photoUri);
                    executor.execute(new ReceiptImageTask(source));
                } catch (Exception e) {
                    showMessage(getActivity(), rootLayout, e.getMessage());
                }
            } catch (Exception exception) {
                showMessage(getActivity(), rootLayout, getString(R.string.file_upload_error));
            }
        } else if (request.equals(ActivityRequest.CROP_PICTURE)) {
            try {
                // Only RESULT_OK continues; a cancelled crop does nothing and shows no message.
                if (Activity.RESULT_OK == ((ActivityResult) result).getResultCode()){
                    Bitmap croppedImage = loadBitmap(getActivity(), photoUri);
                    executor.execute(new ReceiptImageTask(croppedImage));
                }
            } catch (Exception exception) {
                showMessage(getActivity(), rootLayout, getString(R.string.file_upload_error));
            }
        } else if (request.equals(ActivityRequest.TAKE_PICTURE)) {
            try {
                Bitmap src = loadBitmap(getActivity(), photoUri);
                executor.execute(new ReceiptImageTask(src));
            } catch (Exception e) {
                showMessage(getActivity(), rootLayout, getString(R.string.file_upload_error));
            }
        } else if (request.equals(ActivityRequest.MULTIPLE_PERMISSIONS)) {
            // After a permission request, camera access is tried before gallery access, unless the
            // gallery was chosen.
            if (!galleryRequested
                    && permissionHelper.hasPermissions(getActivity(), PermissionHelper.getCameraPermissions())) {
                lifecycleObserver.takePicture(createImageUri(), true);
            } else if (permissionHelper.hasPermissions(getActivity(), PermissionHelper.getStoragePermissions())) {
                lifecycleObserver.pickImage();
            } else {
                // The size of the result map chooses the retry: 3 entries repeat the camera
                // request, 2 repeat the storage request, and any other size does nothing.
                Map results = (Map)result;

                if(results.size() == 3){
                    lifecycleObserver.requestCameraAccess();
                } else if(results.size() == 2){
                    lifecycleObserver.requestStorageAccess();
                }
            }
        }
    }

    /**
     * Read by ReceiptImageTask on the main thread when the upload starts, so it gives the id
     * current at that moment.
     */
    public Long getSelectedExpenseId() {
        return selectedExpenseId;
    }

    public void setSelectedExpenseId(Long selectedExpenseId) {
        this.selectedExpenseId = selectedExpenseId;
    }

    /**
     * Scaling and writing run on the executor thread; the upload is posted to the main handler
     * because it shows a progress dialog, which must be done on the main thread.
     */
    private class ReceiptImageTask implements Runnable {

        private final Bitmap bitmap;

        public ReceiptImageTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public void run() {
            // saveScaledBitmap writes the halved image to the shared file and updates photoUri
            // before the upload is posted.
            saveScaledBitmap(bitmap, false);
            mainHandler.post(() -> uploadScaledImage());
        }

        private void uploadScaledImage() {
            // photoUri is a file URI from Uri.fromFile, so getPath gives the local file path that
            // uploadReceipt attaches.
            uploadReceipt(getSelectedExpenseId(), photoUri.getPath());
        }
    }

    /**
     * Uses the same image.jpg as saveBitmapToFile. It leaves an empty file and points photoUri at
     * it, then returns a FileProvider content URI that the camera can write into.
     */
    private Uri createImageUri() {
        File directory = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        if (!directory.exists()) {
            directory.mkdirs();
        }

        File file = new File(directory.getAbsolutePath() + File.separator + "image.jpg");

        try {
            // Replacing the file means a new photo never reads an earlier receipt's image by
            // mistake if the camera writes nothing.
            if (file.exists()) {
                file.delete();
            }

            if (file.createNewFile()) {
                photoUri = Uri.fromFile(file);
            }
        } catch (IOException e) {
            showMessage(getActivity(), rootLayout, getString(R.string.file_save_error));
        }

        return FileProvider.getUriForFile(getActivity(), "com.pelbeza.fileprovider", file);
    }

    /**
     * Re-runs the matching validator after every edit, so a field's error appears or clears as the
     * user types.
     */
    private class ExpenseFieldWatcher implements TextWatcher {
        private View view;

        private ExpenseFieldWatcher(View view) { this.view = view; }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            // Chooses the validator by the watched view's id; a view with any other id is ignored.
            switch (view.getId()) {
                case R.id.expenseTypeText:
                    validateExpenseType();
                    break;
                case R.id.recurrenceText:
                    validateRecurrence();
                    break;
                case R.id.dateText:
                    validateDate();
                    break;
                case R.id.amountText:
                    validateAmount();
                    break;
            }
        }
    }
}
