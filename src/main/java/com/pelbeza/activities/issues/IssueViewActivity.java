/*
 * Shows one issue loaded from the backend by the issueId extra and lets the user resolve or
 * invalidate it with a required comment. onCreate sets the layout and calls bindViews. bindViews
 * binds the views, reads the requester extra and starts loadIssue, whose GET response fills the
 * detail fields and picks the open or closed view from the status. Both action buttons go through
 * submitStatus, which checks the comment and PATCHes it as JSON to a URL ending in the status
 * text. After a save, and on back, navigateBack reopens UserAccountActivity.
 */
package com.pelbeza.activities.issues;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.pelbeza.R;
import com.pelbeza.activities.UserAccountActivity;
import com.pelbeza.core.BaseActivity;
import com.pelbeza.model.CommentsModel;
import com.pelbeza.model.dto.IssueDto;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import app.api.ApiClient;
import app.api.ResponseCallback;

import app.support.JsonUtils;
import app.support.UiHelper;

import dialogs.LoadingDialog;

public class IssueViewActivity extends BaseActivity {

    private RelativeLayout rootLayout;

    private ProgressBar progressBar;

    private TextView issueTitle;

    private TextView issueType;

    private TextView issueDescription;

    private TextView issueCreatedBy;

    private TextView issueCreatedOn;

    private TextView issueStatus;

    private TextView issueComments;

    private TextInputLayout commentsInputLayout;

    private TextInputEditText commentsText;

    private RelativeLayout commentsContainer;

    private TextView resolveButton;

    private TextView invalidateButton;

    private LinearLayout issueDetailsLayout;

    private LinearLayout issuesButtonsContainer;

    /**
     * Extras of the launching intent, read in bindViews. They supply issueId for both the load and
     * the status update, and the requester string.
     */
    private Bundle intentExtras;

    /**
     * True only when the requester extra equals "issues", ignoring case. It decides whether
     * navigateBack passes a fragmentIndex.
     */
    private boolean requestedFromIssues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_issue_view);
        enableHomeButton();
        // bindViews also starts the issue load, so it has to run after setContentView; before
        // that, findViewById finds none of the views to fill.
        bindViews();
    }

    private void loadIssue() {
        // Clears an earlier status message before the new request, so old failure text is not left
        // beside fresh data.
        hideStatusMessage();

        final String requestUrl = this.resolveString(this, "https://backend.example/rest/{pgId}/issue/" + intentExtras.getLong("issueId"));
        ApiClient apiClient = new ApiClient(this, requestUrl, progressBar);
        apiClient.sendGet(null, new ResponseCallback() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                // The body is parsed straight into IssueDto, and its status string then decides
                // which set of views is shown.
                IssueDto issueDto = JsonUtils.fromJson(body, IssueDto.class);
                String status = issueDto.getStatus();

                // Open issues can still be resolved or invalidated; closed ones only show their comments
                if ("open".equalsIgnoreCase(status)) {
                    showOpenView();
                } else {
                    showClosedView();
                    // Stored comments are set only for closed issues. For open ones the comments
                    // view stays inside the hidden container.
                    issueComments.setText(issueDto.getComments());
                }

                issueTitle.setText(issueDto.getTitle());
                issueType.setText(issueDto.getType());
                issueDescription.setText(issueDto.getDescription());
                issueCreatedBy.setText(issueDto.getCreatedBy());
                issueCreatedOn.setText(issueDto.getCreatedOn());
                issueStatus.setText(status);
                // Details stay hidden until a load succeeds, so a failed request shows only the
                // status message.
                issueDetailsLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse) {
                showStatusMessage(errorResponse);
            }
        });
    }

    private void bindViews() {
        rootLayout = findViewById(R.id.activity_issue_view);
        progressBar = findViewById(R.id.progressBar);
        issueTitle = findViewById(R.id.issue_title);
        issueType = findViewById(R.id.issue_type);
        issueDescription = findViewById(R.id.issue_description);
        issueCreatedBy = findViewById(R.id.issue_created_by);
        issueCreatedOn = findViewById(R.id.issue_created_on);
        issueStatus = findViewById(R.id.issue_status);
        issueComments = findViewById(R.id.issue_comments);
        commentsInputLayout = findViewById(R.id.input_issue_comments);
        commentsText = findViewById(R.id.issue_comments_text);
        commentsContainer = findViewById(R.id.comments_container);
        resolveButton = findViewById(R.id.resolveButton);
        invalidateButton = findViewById(R.id.invalidateButton);
        issueDetailsLayout = findViewById(R.id.issue_details_layout);
        issuesButtonsContainer = findViewById(R.id.issues_buttons_container);
        // Read before the requester check and before loadIssue, which takes issueId from these
        // extras.
        intentExtras = getIntent().getExtras();

        if (intentExtras != null) {
            String requester = intentExtras.getString("requester");

            // Any other requester, or a missing one, leaves requestedFromIssues false.
            if ("issues".equalsIgnoreCase(requester)) {
                requestedFromIssues = true;
            }
        }
        resolveButton.setOnClickListener(this::onResolveClicked);
        invalidateButton.setOnClickListener(this::onInvalidateClicked);
        // Called last so that every view field is bound before the response callbacks touch them.
        loadIssue();
    }

    /**
     * Closed view: the comment input and the action buttons are hidden and the stored comments are
     * shown. showOpenView does the reverse.
     */
    private void showClosedView() {
        commentsInputLayout.setVisibility(View.GONE);
        issuesButtonsContainer.setVisibility(View.GONE);
        commentsContainer.setVisibility(View.VISIBLE);
    }

    private void showOpenView() {
        commentsContainer.setVisibility(View.GONE);
        commentsInputLayout.setVisibility(View.VISIBLE);
        issuesButtonsContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Always opens UserAccountActivity. Coming from the issues list it adds fragmentIndex 8;
     * otherwise it passes no extras.
     */
    private void navigateBack() {
        if (requestedFromIssues) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragmentIndex", 8);
            UiHelper.switchActivityWithExtras(this, UserAccountActivity.class, bundle);
        } else {
            UiHelper.switchActivity(this, UserAccountActivity.class);
        }
    }

    private void onResolveClicked(View view) {
        // The text of the resolve or invalidate string resource becomes the last path segment of
        // the PATCH URL in submitStatus.
        submitStatus(getString(R.string.resolve));
    }

    private void onInvalidateClicked(View view) {
        submitStatus(getString(R.string.invalidate));
    }

    /**
     * Example: issueId 42 with the resolve text gives a URL ending in /issue/42/ followed by that
     * text, with the trimmed comment sent in the JSON body.
     */
    private void submitStatus(String status) {
        boolean isValid = validateComments();

        if (!isValid) {
            return;
        }

        final Long issueId = intentExtras.getLong("issueId");
        // Trimmed again here, because validateComments only checks the text and does not keep it.
        String comments = commentsText.getText().toString().trim();

        // Any exception while building the entity or the request ends in the generic exception
        // message rather than leaving the method.
        try {
            CommentsModel commentsModel = new CommentsModel();
            commentsModel.setComments(comments);
            StringEntity entity = new StringEntity(JsonUtils.toJson(commentsModel), "UTF-8");
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
            String requestUrl = this.resolveString(this, "https://backend.example/rest/{pgId}/issue/" + issueId + "/" + status);
            // A saving dialog is handed to ApiClient here, in place of the progress bar that the
            // load uses.
            LoadingDialog loadingDialog = showProgressDialog(this, getString(R.string.saving));
            ApiClient apiClient = new ApiClient(this, requestUrl, loadingDialog);
            apiClient.sendPatchJson(entity, new ResponseCallback() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                    // Navigation happens only when the user taps the success dialog, not as soon
                    // as the request returns.
                    showSuccessWithListener(IssueViewActivity.this, getString(R.string.issue_saved_successfully), this::onSavedClicked);
                }

                private void onSavedClicked(View view) {
                    navigateBack();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String errorResponse) {
                    showMessage(rootLayout, errorResponse);
                }
            });
        } catch (Exception e) {
            showMessage(rootLayout, getString(R.string.exception_message));
        }
    }

    /**
     * Whitespace-only input counts as empty. A passing check clears any earlier error so it does
     * not linger on the field.
     */
    private boolean validateComments() {
        boolean isValid = true;
        String comments = commentsText.getText().toString().trim();

        if (comments.isEmpty()) {
            showInputError(commentsInputLayout, getString(R.string.issue_comments_missing));
            isValid = false;
        } else {
            clearInputError(commentsInputLayout);
        }
        return isValid;
    }

    /**
     * Back goes through navigateBack, so it opens UserAccountActivity with the same extras as
     * after a save.
     */
    @Override
    public void onBackPressed() {
        navigateBack();
    }
}
