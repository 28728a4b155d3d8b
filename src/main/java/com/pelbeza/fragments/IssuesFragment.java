/*
 * Shows a list of issues that can be switched between open and closed, searched, and extended
 * through a create popup. Checking a status chip triggers a GET for that status. The returned list
 * becomes both the adapter's data and the source that the search field filters. Permissions read
 * from preferences decide whether the add button is visible and whether tapping a row opens it.
 * The popup's fields are rebuilt each time it is shown. One FieldWatcher class serves both the
 * search box and the popup inputs, dispatching on the view id.
 */
package com.pelbeza.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.reflect.TypeToken;
import com.pelbeza.R;
import com.pelbeza.activities.issues.IssueViewActivity;
import com.pelbeza.core.BaseFragment;
import com.pelbeza.model.dto.IssueDto;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.api.ApiClient;
import app.api.ResponseCallback;

import app.support.JsonUtils;
import app.support.PrefsHelper;
import app.support.UiHelper;

import constants.Permissions;

import dialogs.LoadingDialog;

import popups.AddOptionPopup;

import adapters.IssueAdapter;

public class IssuesFragment extends BaseFragment {
    private RelativeLayout issuesLayout;
    /**
     * Raw comparator on each issue's creator, handed to every new IssueAdapter that showIssues
     * builds.
     */
    private static final Comparator creatorComparator = Comparator.comparing(IssueDto::getCreatedBy);
    private RecyclerView recyclerView;
    private IssueAdapter issueAdapter;
    private ProgressBar progressBar;
    private TextInputEditText searchText;
    private ChipGroup issueStatusChipGroup;
    private Chip unresolvedChip, resolvedChip;
    private FloatingActionButton addIssueButton;
    /**
     * Permission names loaded once in bindViews; the "Add issue" and "Edit issue" entries are
     * checked by exact string match.
     */
    private List<String> userPermissions;
    /**
     * Recreated by each showCreatePopup call, along with the popup view and input fields below, so
     * the validators always read the popup most recently shown.
     */
    private AddOptionPopup createIssuePopup;
    private View createIssuePopupView;
    private TextInputLayout titleInputLayout, typeInputLayout, descriptionInputLayout;
    private TextInputEditText titleText, descriptionText;
    private AutoCompleteTextView typeText;
    /**
     * Full, unfiltered result of the last load, which filterIssues searches; it stays null until
     * the first load callback runs.
     */
    private List<IssueDto> issues;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.issues, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    private void bindViews(View view) {
        issuesLayout = view.findViewById(R.id.issues);
        recyclerView = view.findViewById(R.id.issues_recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        progressBar = view.findViewById(R.id.progressBar);
        searchText = view.findViewById(R.id.searchText);
        issueStatusChipGroup = view.findViewById(R.id.issueStatusChipGroup);
        unresolvedChip = view.findViewById(R.id.unresolvedChip);
        resolvedChip = view.findViewById(R.id.resolvedChip);
        addIssueButton = view.findViewById(R.id.addIssueButton);
        // Without "Add issue" the button is hidden, so the create popup can't be opened from this
        // screen.
        userPermissions = PrefsHelper.getUserStringList(getActivity(), Permissions.PERMISSIONS.get());
        if (!userPermissions.contains("Add issue")) {
            addIssueButton.setVisibility(View.GONE);
        }
        searchText.addTextChangedListener(new FieldWatcher(searchText));
        addIssueButton.setOnClickListener(this::onAddClicked);
        unresolvedChip.setOnCheckedChangeListener(this::onUnresolvedChecked);
        resolvedChip.setOnCheckedChangeListener(this::onResolvedChecked);
        // Set after the listeners are attached so that the chip's check change reaches
        // onUnresolvedChecked, which sends the first "open" request.
        unresolvedChip.setChecked(true);
    }

    private void onAddClicked(View view) {
        showCreatePopup();
    }

    /**
     * Only the chip that becomes checked loads, with its own status: the chip group unchecks the
     * other chip only after this listener has run. The call with isChecked false for the chip
     * losing its check is ignored, so one switch means one request.
     */
    private void onUnresolvedChecked(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            loadIssues("open");
        }
    }

    private void onResolvedChecked(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            loadIssues("closed");
        }
    }

    private void loadIssues(String status) {
        // The status is spliced into the path, for example "closed" gives ".../issue/closed/list",
        // before resolveString processes the template.
        String requestUrl = resolveString(getActivity(), "https://api.example/rest/{pgId}/issue/" + status + "/list");
        hideStatusMessage(getView());
        new ApiClient(getActivity(), requestUrl, progressBar)
                .sendGet(null, new ResponseCallback() {

                    @Override
                    public void onSuccess(final int statusCode, Header[] headers, byte[] responseBody) {
                        final List<IssueDto> issueDtos = JsonUtils.fromJson(responseBody,
                                new TypeToken<java.util.ArrayList<IssueDto>>() {
                                }.getType());
                        showIssues(issueDtos);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String errorResponse) {
                        // Clearing the list on failure keeps rows of the previously selected
                        // status from staying visible under the error message, and it makes later
                        // searches operate on an empty list.
                        showIssues(Collections.emptyList());
                        showStatusMessage(getView(), errorResponse);
                    }
                });
    }

    /**
     * Replaces the adapter rather than updating it, and stores the list as the search source, so a
     * load discards any filtered view shown before.
     */
    private void showIssues(List<IssueDto> issues) {
        this.issues = issues;
        issueAdapter = new IssueAdapter(getActivity(), creatorComparator);
        recyclerView.setAdapter(issueAdapter);
        issueAdapter.setIssues(this.issues);
        issueAdapter.setOnIssueClickListener(this::onIssueClick);
    }

    private void onIssueClick(int position, View view) {
        // Without "Edit issue" the user only gets a permission message and no issue screen opens.
        if (!userPermissions.contains("Edit issue")) {
            showMessage(getActivity(), issuesLayout, getString(R.string.permission_error));
            return;
        }
        // The issue id comes from the clicked row's tag, not from the position argument, so the
        // tag must hold a Long.
        Long issueId = (Long) view.getTag();
        openIssue(issueId);
    }

    private void openIssue(Long issueId) {
        Bundle args = new Bundle();
        // The "requester" extra tells IssueViewActivity which screen started it.
        args.putString("requester", "issues");
        args.putLong("issueId", issueId);
        UiHelper.switchActivityWithExtras(getActivity(), IssueViewActivity.class, args);
    }

    private void resetSearch() {
        // Clearing the text fires the search watcher, and an empty term matches every issue, so
        // the full list is shown again.
        searchText.setText("");
        // If resolved was checked, this switches to unresolved and triggers an "open" load; if
        // unresolved was already checked, no listener call happens.
        unresolvedChip.setChecked(true);
    }

    private void showCreatePopup() {
        // The root layout is passed only for layout parameters; with attachToRoot false, the popup
        // itself hosts the inflated view.
        createIssuePopupView = getActivity().getLayoutInflater().inflate(R.layout.create_issue_popup, getRootLayout(), false);
        createIssuePopup = new AddOptionPopup(getRootLayout(), createIssuePopupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        createIssuePopup.setAnimationStyle(R.style.SlideUpAnimation);
        // Outside touches don't dismiss the popup, so the close button or a successful save are
        // the only dismiss paths in this class.
        createIssuePopup.setOutsideTouchable(false);
        createIssuePopup.setBackgroundDrawable(null);
        createIssuePopup.showAtLocation(createIssuePopupView, Gravity.BOTTOM, 0, 0);
        TextView title = createIssuePopupView.findViewById(R.id.popupTitle);
        title.setText(getString(R.string.create_issue));
        ImageView closeButton = createIssuePopupView.findViewById(R.id.popupCloseButton);
        titleInputLayout = createIssuePopupView.findViewById(R.id.issueTitleInput);
        typeInputLayout = createIssuePopupView.findViewById(R.id.issueTypeInput);
        descriptionInputLayout = createIssuePopupView.findViewById(R.id.issueDescriptionInput);
        titleText = createIssuePopupView.findViewById(R.id.issueTitleText);
        typeText = createIssuePopupView.findViewById(R.id.issueTypeText);
        descriptionText = createIssuePopupView.findViewById(R.id.issueDescriptionText);
        TextView submitButton = createIssuePopupView.findViewById(R.id.submitButton);
        closeButton.setOnClickListener(this::onPopupCloseClick);
        titleText.addTextChangedListener(new FieldWatcher(titleText));
        typeText.addTextChangedListener(new FieldWatcher(typeText));
        descriptionText.addTextChangedListener(new FieldWatcher(descriptionText));
        // The type field offers the entries of issue_type_array as suggestions, opened in full by
        // a tap via onTypeFieldClick.
        String[] issueTypes = getResources().getStringArray(R.array.issue_type_array);
        ArrayAdapter issueTypeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, issueTypes);
        typeText.setAdapter(issueTypeAdapter);
        typeText.setOnClickListener(this::onTypeFieldClick);
        submitButton.setOnClickListener(this::onSubmitClick);
    }

    private void onPopupCloseClick(View view) {
        createIssuePopup.dismiss();
    }

    private void onTypeFieldClick(View view) {
        typeText.showDropDown();
    }

    private void onSubmitClick(View view) {
        submitIssue();
    }

    /**
     * Checks run in title, type, description order and stop at the first failure, so only that
     * field's error is refreshed on this pass.
     */
    private void submitIssue() {
        if (!isTitleValid()) {
            return;
        }
        if (!isTypeValid()) {
            return;
        }
        if (!isDescriptionValid()) {
            return;
        }
        String title = this.titleText.getText().toString().trim();
        // Type is sent untrimmed, unlike title and description, and isTypeValid likewise tests it
        // without trimming.
        String type = this.typeText.getText().toString();
        String description = this.descriptionText.getText().toString().trim();
        try {
            IssueDto issueDto = new IssueDto();
            issueDto.setTitle(title);
            issueDto.setType(type);
            issueDto.setDescription(description);
            String json = JsonUtils.toJson(issueDto);
            StringEntity entity = new StringEntity(json, "UTF-8");
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
            String url = resolveString(getActivity(), "https://api.example/rest/{pgId}/issue");
            LoadingDialog loadingDialog = showProgressDialog(getActivity(), getString(R.string.saving));
            // The loading dialog is passed to ApiClient in place of the list's progress bar while
            // the save runs.
            new ApiClient(getActivity(), url, loadingDialog).sendPostJson(entity, new ResponseCallback() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // On success the popup closes and the view goes back to a cleared search with
                    // the open list reloaded.
                    createIssuePopup.dismiss();
                    showSuccessMessage(getActivity(), issuesLayout, getString(R.string.issue_saved_successfully));
                    resetSearch();
                    loadIssues("open");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String errorResponse) {
                    // The error is shown over the popup, which stays open with its input so the
                    // user can submit again.
                    showMessage(getActivity(), createIssuePopupView, errorResponse);
                }
            });

        } catch (Exception ex) {
            // Covers exceptions thrown while building the JSON body or entity, before any request
            // is sent.
            showMessage(getActivity(), createIssuePopupView, getString(R.string.exception_message));
        }
    }

    /**
     * Shared by submitIssue and the live watcher; it sets or clears the layout's error as a side
     * effect and returns whether the trimmed text is non-empty.
     */
    private boolean isDescriptionValid() {
        String description = descriptionText.getText().toString().trim();
        if (description.isEmpty()) {
            showInputError(descriptionInputLayout, getString(R.string.issue_description_missing));
            return false;
        } else {
            clearInputError(descriptionInputLayout);
            return true;
        }

    }

    /**
     * Accepts any non-empty text, including text typed freely rather than chosen from the
     * suggestions, and a value of only spaces also passes.
     */
    private boolean isTypeValid() {
        if (typeText.getText().toString().isEmpty()) {
            showInputError(typeInputLayout, getString(R.string.issue_type_missing));
            return false;
        } else {
            clearInputError(typeInputLayout);
            return true;
        }
    }

    /**
     * A title of only spaces counts as empty after trim, so "   " fails while " Leak " passes.
     */
    private boolean isTitleValid() {
        String title = titleText.getText().toString().trim();
        if (title.isEmpty()) {
            showInputError(titleInputLayout, getString(R.string.issue_title_missing));
            return false;
        } else {
            clearInputError(titleInputLayout);
            return true;
        }
    }

    // Case-insensitive match on title, type, creator or creation date.
    private static List<IssueDto> filterIssues(List<IssueDto> issues, String searchTerm) {
        // The chain of else-if tests adds each issue at most once and keeps the input order; for
        // example, the term "Bug" becomes "bug" and matches an issue of type "Bug report" even if
        // its title doesn't. An empty term matches every issue, because contains("") is true.
        searchTerm = searchTerm.toLowerCase();
        List<IssueDto> searchList = new ArrayList<>();
        for (IssueDto issue : issues) {
            String title = issue.getTitle().toLowerCase();
            String type = issue.getType().toLowerCase();
            String createdBy = issue.getCreatedBy().toLowerCase();
            String createdOn = issue.getCreatedOn().toLowerCase();
            if (title.contains(searchTerm)) {
                searchList.add(issue);
            } else if (type.contains(searchTerm)) {
                searchList.add(issue);
            } else if (createdBy.contains(searchTerm)) {
                searchList.add(issue);
            } else if (createdOn.contains(searchTerm)) {
                searchList.add(issue);
            }
        }
        return searchList;
    }

    /**
     * A separate instance watches each field, and afterTextChanged picks the action from that
     * field's view id.
     */
    private class FieldWatcher implements TextWatcher {

        private View view;

        private FieldWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            int id = view.getId();
            // Search filters the stored full list on every edit, not the list currently shown, so
            // deleting characters widens the results again.
            if (id == R.id.searchText) {
                try {
                    List<IssueDto> searchList = filterIssues(issues, searchText.getText().toString());
                    issueAdapter.updateIssues(searchList);
                    // Scrolls back to the top so the first match is visible after the list
                    // shrinks.
                    recyclerView.scrollToPosition(0);
                } catch (Exception ignore) {

                }
            } else if (id == R.id.issueTitleText) {
                // Running the validator on each edit shows or clears the error as the user types,
                // not only on submit.
                isTitleValid();
            } else if (id == R.id.issueTypeText) {
                isTypeValid();
            } else if (id == R.id.issueDescriptionText) {
                isDescriptionValid();
            }

        }
    }
}
