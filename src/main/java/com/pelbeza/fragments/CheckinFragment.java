/*
 * Drives a tenant check-in form: it validates the typed details, posts them as JSON to the inmate
 * endpoint and opens the upload screen with the returned record. There are two other ways in. A
 * booking lookup can pre-fill the form, and Aadhaar KYC results can fill it too. A cloud-ID lookup
 * instead shows a full-screen popup of an existing inmate, with their document images, and
 * confirming it posts that record and opens the details screen. A shared availabilityMode flag,
 * together with bed values kept in the fragment arguments, decides whether either next screen is
 * opened in availability mode with the bed details attached.
 */
package com.pelbeza.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.pelbeza.R;
import com.pelbeza.activities.checkin.AadhaarKycActivity;
import com.pelbeza.activities.checkin.CheckinDetailsActivity;
import com.pelbeza.activities.checkin.UploadActivity;
import com.pelbeza.core.BaseFragment;
import com.pelbeza.helper.PelbeZaViewHelper;
import com.pelbeza.model.BookingModel;
import com.pelbeza.model.DocumentType;
import com.pelbeza.model.dto.InmateDetailsDto;
import com.pelbeza.model.dto.InmateDto;
import com.pelbeza.views.TouchImageView;

import app.api.ApiClient;
import app.api.ResponseCallback;
import app.support.JsonUtils;
import app.support.PrefsHelper;
import app.support.UiHelper;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import dialogs.LoadingDialog;

import com.bumptech.glide.load.engine.GlideException;

/**
 * The form's fields are bound once in bindViews, and every later method assumes that has already
 * run.
 */
public class CheckinFragment extends BaseFragment {
    private PopupWindow popupWindow;
    private TextInputLayout pgCloudIdLayout;
    private TextInputLayout nameLayout;
    private TextInputLayout mobileLayout;
    private TextInputLayout emailLayout;
    private TextInputLayout emergencyNameLayout;
    private TextInputLayout emergencyNumberLayout;
    private TextInputLayout addressLayout;
    private TextInputEditText pgCloudIdInput;
    private TextInputEditText nameInput;
    private TextInputEditText mobileInput;
    private TextInputEditText emailInput;
    private TextInputEditText emergencyNameInput;
    private TextInputEditText emergencyNumberInput;
    private TextInputEditText addressInput;
    private LinearLayout advancedOptionsContainer;
    /**
     * Starts true in bindViews, so the first tap on the advanced-options title hides the container
     * rather than showing it.
     */
    private boolean advancedOptionsVisible;
    private TextInputLayout reference1Layout;
    private TextInputLayout reference2Layout;
    private TextInputLayout reference1MobileLayout;
    private TextInputLayout reference2MobileLayout;
    private TextInputEditText reference1Input;
    private TextInputEditText reference2Input;
    private TextInputEditText reference1MobileInput;
    private TextInputEditText reference2MobileInput;
    private TextInputEditText companyCollegeInput;
    private TextInputEditText companyCollegeLocationInput;
    private RelativeLayout checkinLayout;
    private TextView aadhaarKycButton;
    /**
     * Set from the "availability" requester argument, or later by a successful booking lookup that
     * carries a bed. openUpload and openCheckinDetails read it to decide which extras to forward.
     */
    private boolean availabilityMode;
    protected PelbeZaViewHelper viewHelper;

    /**
     * Kept so that failure messages from the popup's submit can be shown inside the popup rather
     * than on the form behind it.
     */
    private View popupView;

    /**
     * Must be registered in onCreate, because AndroidX only allows registerForActivityResult
     * before the fragment reaches the STARTED state.
     */
    private ActivityResultLauncher<Intent> aadhaarKycLauncher;

    /**
     * Posts a new inmate built by submitForm, under a "saving" progress dialog. On success the
     * response body is parsed as the created InmateDto and passed to openUpload. On failure the
     * error text is shown as a message anchored to the check-in layout.
     */
    private void submitNewInmate(String url, StringEntity entity) {
        LoadingDialog progressDialog = showProgressDialog(getActivity(), getString(R.string.saving));

        ApiClient client = new ApiClient(getActivity(), url, progressDialog);
        client.sendPostJson(entity, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                InmateDto dto = JsonUtils.fromJson(body, InmateDto.class);
                openUpload(dto);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String error) {
                showMessage(getActivity(), checkinLayout, error);
            }
        });
    }

    /**
     * A non-zero booking id is looked up directly. Otherwise the lookup is by bed id, so a call
     * with id 0 and bedId 42 requests booking/byBedId/42.
     */
    private void loadBooking(Long id, Long bedId) {
        String bookingUrl;
        if (id != null && id != 0) {
            bookingUrl = resolveString(getActivity(), "https://backend.example/rest/{pgId}/booking/" + id);
        }
        else {
            bookingUrl = resolveString(getActivity(), "https://backend.example/rest/{pgId}/booking/byBedId/" + bedId);
        }

        LoadingDialog loadingDialog = showLoadingDialog(getActivity());
        ApiClient apiClient = new ApiClient(getActivity(), bookingUrl, loadingDialog);
        apiClient.sendGet(null, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                BookingModel bookingModel = JsonUtils.fromJson(body, BookingModel.class);
                nameInput.setText(bookingModel.getName());
                mobileInput.setText(bookingModel.getMobileNumber());
                emailInput.setText(bookingModel.getEmail());
                // Locks the mobile field to the number on the booking once it has been filled in.
                mobileInput.setEnabled(false);
                Long bookedBedId = bookingModel.getBedId();
                // Only a booking with a non-zero bed id switches on availability mode. Its bed id,
                // bed info and sharing type are written back into the fragment arguments, which is
                // where openUpload and openCheckinDetails later read them from.
                if (bookedBedId != null && bookedBedId != 0) {
                    getArguments().putLong("bedId", bookedBedId);
                    getArguments().putString("bedDetails", bookingModel.getBedInfo());
                    getArguments().putString("sharingType", bookingModel.getSharingType());
                    availabilityMode = true;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String error) {
                showMessage(getActivity(), checkinLayout, error);
            }
        });
    }

    /**
     * Only called after validateCloudId has accepted the field. The trimmed text is appended as
     * the last path segment as it stands, and a found inmate is shown in the popup rather than
     * loaded into the form.
     */
    private void lookupInmateByCloudId() {
        String pgId = pgCloudIdInput.getText().toString().trim();
        String url = resolveString(getActivity(), "https://backend.example/rest/{pgId}/inmate/byCloudId/" + pgId);

        LoadingDialog loadingDialog = showLoadingDialog(getActivity());
        ApiClient client = new ApiClient(getActivity(), url, loadingDialog);
        client.sendGet(null, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                InmateDto dto = JsonUtils.fromJson(body, InmateDto.class);
                showInmatePopup(dto);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String error) {
                showMessage(getActivity(), checkinLayout, error);
            }
        });
    }

    /**
     * One watcher is created per form field, and it remembers which view it belongs to. After each
     * edit it re-runs that field's validator, so an error message appears or clears as the user
     * types.
     */
    private class FieldWatcher implements TextWatcher {
        private final View view;

        private FieldWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Intentionally empty.
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Intentionally empty.
        }

        @Override
        public void afterTextChanged(Editable editable) {
            int id = view.getId();
            if (id == R.id.renter_name) {
                validateName();
            } else if (id == R.id.renter_mobile) {
                // The live checks pass false, so the ten-character mobile minimum and the email
                // format are enforced only at submit. While typing, only emptiness is flagged.
                validateMobile(false);
            } else if (id == R.id.renter_email) {
                validateEmail(false);
            } else if (id == R.id.emergency_contact_name) {
                validateEmergencyName();
            } else if (id == R.id.emergency_contact_number) {
                validateEmergencyNumber();
            } else if (id == R.id.renter_address) {
                validateAddress();
            }
        }
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so those fail before the platform email
     * pattern is tried.
     */
    private static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.checkin, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    /**
     * Looks up every form view, attaches the validation watchers and click handlers, and reads the
     * "requester" argument. It assumes the fragment was created with arguments, since
     * getArguments() is used without a null check.
     */
    private void bindViews(View root) {
        viewHelper = PelbeZaViewHelper.newInstance();

        checkinLayout = root.findViewById(R.id.checkin);
        pgCloudIdLayout = root.findViewById(R.id.checkin_pg_cloud_id_input);
        aadhaarKycButton = root.findViewById(R.id.aadhaarKycButton);
        nameLayout = root.findViewById(R.id.input_renter_name);
        mobileLayout = root.findViewById(R.id.input_renter_mobile);

        emailLayout = root.findViewById(R.id.input_renter_email);
        emergencyNameLayout = root.findViewById(R.id.input_emergency_contact_name);
        emergencyNumberLayout = root.findViewById(R.id.input_emergency_contact_number);
        addressLayout = root.findViewById(R.id.input_renter_address);

        pgCloudIdInput = root.findViewById(R.id.checkin_pg_cloud_id);
        nameInput = root.findViewById(R.id.renter_name);
        mobileInput = root.findViewById(R.id.renter_mobile);

        emailInput = root.findViewById(R.id.renter_email);
        emergencyNameInput = root.findViewById(R.id.emergency_contact_name);
        emergencyNumberInput = root.findViewById(R.id.emergency_contact_number);
        addressInput = root.findViewById(R.id.renter_address);

        TextView submitButton = root.findViewById(R.id.submitButton);
        TextView advancedOptionsTitle = root.findViewById(R.id.checkin_advanced_options_title);

        advancedOptionsContainer = root.findViewById(R.id.checkin_advanced_options_container);

        reference1Layout = root.findViewById(R.id.input_reference_1);
        reference2Layout = root.findViewById(R.id.input_reference_2);
        reference1MobileLayout = root.findViewById(R.id.input_reference_1_mobile);
        reference2MobileLayout = root.findViewById(R.id.input_reference_2_mobile);

        reference1Input = root.findViewById(R.id.reference_1);
        reference2Input = root.findViewById(R.id.reference_2);
        reference1MobileInput = root.findViewById(R.id.reference_1_mobile);
        reference2MobileInput = root.findViewById(R.id.reference_2_mobile);
        companyCollegeInput = root.findViewById(R.id.company_college);
        companyCollegeLocationInput = root.findViewById(R.id.company_college_location);

        // Attached before any text is set programmatically, so later calls to setText from a
        // booking or a KYC result also trigger validation of those fields.
        nameInput.addTextChangedListener(new FieldWatcher(nameInput));
        mobileInput.addTextChangedListener(new FieldWatcher(mobileInput));

        emailInput.addTextChangedListener(new FieldWatcher(emailInput));
        emergencyNameInput.addTextChangedListener(new FieldWatcher(emergencyNameInput));
        emergencyNumberInput.addTextChangedListener(new FieldWatcher(emergencyNumberInput));
        addressInput.addTextChangedListener(new FieldWatcher(addressInput));

        // equalsIgnoreCase on the constant side means a missing requester argument simply leaves
        // both modes off instead of throwing.
        String requester = getArguments().getString("requester");
        availabilityMode = "availability".equalsIgnoreCase(requester);

        boolean fromBookings = "bookings".equalsIgnoreCase(requester);

        advancedOptionsVisible = true;
        if (fromBookings) {
            // Both values are read as primitives, so a missing key yields 0. loadBooking then
            // treats a bookingId of 0 as "look up by bed id".
            long bookingId = getArguments().getLong("bookingId");
            long bedId = getArguments().getLong("bedId");
            loadBooking(bookingId, bedId);
        }

        // The end icon of the cloud-ID field acts as its search button.
        pgCloudIdLayout.setEndIconOnClickListener(this::onCloudIdIconClicked);
        aadhaarKycButton.setOnClickListener(this::onAadhaarKycClicked);
        ScrollView scrollView = root.findViewById(R.id.checkin_scrollview);

        advancedOptionsTitle.setOnClickListener((view) -> {
            toggleAdvancedOptions(scrollView, view);
        });
        submitButton.setOnClickListener(this::onSubmitClicked);
    }

    private void onCloudIdIconClicked(View view) {
        if (validateCloudId()) {
            lookupInmateByCloudId();
        }
    }

    private void onAadhaarKycClicked(View view) {
        launchAadhaarKyc();
    }

    /**
     * Flips the container between VISIBLE and GONE. Only the showing branch scrolls, so that the
     * newly revealed fields come into view.
     */
    private void toggleAdvancedOptions(ScrollView scrollView, View view) {
        if (!advancedOptionsVisible) {
            advancedOptionsContainer.setVisibility(View.VISIBLE);
            advancedOptionsVisible = true;
            // Posted to the scroll view's queue so the scroll runs after the container has been
            // laid out. Scrolling right away would stop at the old, shorter bottom.
            scrollView.post(() -> scrollToBottom(scrollView));
        } else {
            advancedOptionsContainer.setVisibility(View.GONE);
            advancedOptionsVisible = false;
        }
    }

    private static void scrollToBottom(ScrollView scrollView) {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    private void onSubmitClicked(View view) {
        submitForm();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerResultLauncher();
    }

    private void registerResultLauncher() {
        aadhaarKycLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> fillFromKycResult(result)
        );
    }

    /**
     * Fills the form only for a RESULT_OK result that carries an Intent with extras, and returns
     * silently otherwise. The KYC "careOf" value goes into the emergency contact name field.
     */
    private void fillFromKycResult(ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK) {
            return;
        }

        Intent data = result.getData();
        if (data == null) {
            return;
        }

        Bundle extras = data.getExtras();
        if (extras == null) {
            return;
        }

        nameInput.setText(extras.getString("name"));
        mobileInput.setText(extras.getString("mobile"));
        emergencyNameInput.setText(extras.getString("careOf"));
        addressInput.setText(extras.getString("address"));
    }

    /**
     * Re-serialises the inmate that was fetched and shown in the popup, and posts it unchanged. A
     * serialisation or encoding exception is reported inside the popup instead of being sent.
     */
    private void confirmInmateFromPopup(InmateDto dto, View view) {
        try {
            final String payload = JsonUtils.toJson(dto);
            StringEntity entity = new StringEntity(payload, "UTF-8");
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
            submitInmateFromPopup(entity);
        } catch (Exception e) {
            showMessage(getActivity(), popupView, getString(R.string.exception_message));
        }
    }

    private void launchAadhaarKyc() {
        Intent intent = new Intent(getActivity(), AadhaarKycActivity.class);
        aadhaarKycLauncher.launch(intent);
    }

    /**
     * Starts with the "checkIn" requester and overwrites it with "availability" in availability
     * mode. It then copies the sharing type, bed id and bed details from the fragment arguments,
     * where loadBooking or the caller placed them. openUpload builds the same bundle for the
     * upload screen.
     */
    private void openCheckinDetails(InmateDto dto) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", dto);
        bundle.putString("requester", "checkIn");

        // getLong returns 0 if "bedId" was never put into the arguments.
        if (availabilityMode) {
            bundle.putString("requester", "availability");
            bundle.putString("sharingType", getArguments().getString("sharingType"));
            bundle.putLong("bedId", getArguments().getLong("bedId"));
            bundle.putString("bedDetails", getArguments().getString("bedDetails"));
        }

        UiHelper.switchActivityWithExtras(getActivity(), CheckinDetailsActivity.class, bundle);
    }

    private void openUpload(InmateDto dto) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", dto);
        bundle.putString("requester", "checkIn");

        if (availabilityMode) {
            bundle.putString("requester", "availability");
            bundle.putString("sharingType", getArguments().getString("sharingType"));
            bundle.putLong("bedId", getArguments().getLong("bedId"));
            bundle.putString("bedDetails", getArguments().getString("bedDetails"));
        }

        UiHelper.switchActivityWithExtras(getActivity(), UploadActivity.class, bundle);
    }

    /**
     * Posts to the same inmate endpoint as a new check-in. On success it closes the popup, which
     * restores the status bar through the dismiss listener, and opens the details screen instead
     * of the upload screen.
     */
    private void submitInmateFromPopup(StringEntity entity) {
        String url = resolveString(getActivity(), "https://backend.example/rest/{pgId}/inmate");
        LoadingDialog progressDialog = showProgressDialog(getActivity(), getString(R.string.saving));
        ApiClient client = new ApiClient(getActivity(), url, progressDialog);

        client.sendPostJson(entity, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                popupWindow.dismiss();
                InmateDto dto = JsonUtils.fromJson(body, InmateDto.class);
                openCheckinDetails(dto);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String error) {
                showMessage(getActivity(), popupView, error);
            }
        });
    }


    /**
     * Builds a new full-screen popup on every lookup and replaces the popupWindow and popupView
     * fields. It fills read-only copies of the inmate's details and starts three image loads, with
     * the proceed button wired to confirmInmateFromPopup.
     */
    private void showInmatePopup(InmateDto dto) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getLayoutInflater();
        popupView = inflater.inflate(R.layout.show_inmate_details_popup, null);
        // The final true makes the popup focusable, so it takes key events, including back, while
        // shown.
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setAnimationStyle(R.style.PopupAnimation);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setBackgroundDrawable(null);
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        // Tints the status bar while the popup is open. onPopupDismissed restores the theme's
        // colour when the popup closes.
        applyStatusBarColor(getActivity().getColor(R.color.green));

        LinearLayout contentLayout = popupView.findViewById(R.id.inmate_details_content_layout);
        // These locals shadow the form's fields of the same names, so everything below writes only
        // to the popup's views and never to the check-in form.
        EditText nameInput = popupView.findViewById(R.id.inmate_name);
        EditText mobileInput = popupView.findViewById(R.id.inmate_mobile);
        EditText emailInput = popupView.findViewById(R.id.inmate_email);
        EditText emergencyNameInput = popupView.findViewById(R.id.emergency_contact_name_inmate);
        EditText emergencyNumberInput = popupView.findViewById(R.id.emergency_contact_number_inmate);
        EditText addressInput = popupView.findViewById(R.id.inmate_address);
        EditText collegeInput = popupView.findViewById(R.id.inmate_company_college);
        EditText reference1Input = popupView.findViewById(R.id.inmate_reference1);
        EditText reference2Input = popupView.findViewById(R.id.inmate_reference2);
        RelativeLayout idProofContainer = popupView.findViewById(R.id.id_proof_preview);
        RelativeLayout addressProofContainer = popupView.findViewById(R.id.address_preview);
        TouchImageView idProofImage = popupView.findViewById(R.id.id_proof_image);
        ImageView photoTemp = popupView.findViewById(R.id.photo_temp);
        TouchImageView photoImage = popupView.findViewById(R.id.photo_image);
        TouchImageView addressProofImage = popupView.findViewById(R.id.address_image);
        TextView idProofPreviewUnavailable = popupView.findViewById(R.id.preview_unavailable_id_preview);
        TextView addressProofPreviewUnavailable = popupView.findViewById(R.id.preview_unavailable_address_preview);
        ProgressBar idProofProgress = popupView.findViewById(R.id.id_proof_progress);
        ProgressBar addressProofProgress = popupView.findViewById(R.id.address_progress);
        TextView proceedButton = popupView.findViewById(R.id.proceedButton);

        // Each image shows a blurred placeholder and stays disabled, which blocks touch zooming,
        // until its bitmap arrives and loadDocumentImage enables it.
        idProofImage.setImageResource(R.drawable.blur);
        addressProofImage.setImageResource(R.drawable.blur);
        photoImage.setImageResource(R.drawable.blur);
        idProofImage.setEnabled(false);
        addressProofImage.setEnabled(false);
        photoImage.setEnabled(false);


        InmateDetailsDto inmateDetailsDto = dto.getInmateDetails();
        nameInput.setText(inmateDetailsDto.getName());
        mobileInput.setText(dto.getMobile());
        emailInput.setText(inmateDetailsDto.getEmail());
        emergencyNameInput.setText(inmateDetailsDto.getEmergencyContactName());
        emergencyNumberInput.setText(inmateDetailsDto.getEmergencyContactNumber());
        addressInput.setText(inmateDetailsDto.getAddress());

        // Each line joins two values with ", ". Java writes the word null for a null part, so a
        // missing college address shows as "Acme, null".
        String companyCollege = inmateDetailsDto.getWorkplaceCollege() + ", " + inmateDetailsDto.getWorkplaceCollegeAddress();
        String reference1 = inmateDetailsDto.getReference1() + ", " + inmateDetailsDto.getReference1Number();
        String reference2 = inmateDetailsDto.getReference2() + ", " + inmateDetailsDto.getReference2Number();
        collegeInput.setText(companyCollege);
        reference1Input.setText(reference1);
        reference2Input.setText(reference2);

        // For the photo, the image itself is passed as the view to hide on failure, and the
        // temporary image is passed as the loading view. The proofs hide their whole preview
        // container instead.
        loadDocumentImage(DocumentType.PHOTO, photoImage, photoTemp, photoImage, dto.getUuid());
        loadDocumentImage(DocumentType.ID_PROOF, idProofImage, idProofProgress, idProofContainer, dto.getUuid());
        loadDocumentImage(DocumentType.ADDRESS_PROOF, addressProofImage, addressProofProgress, addressProofContainer, dto.getUuid());

        proceedButton.setOnClickListener((view) -> {
            confirmInmateFromPopup(dto, view);
        });

        // Set after showing, so closing the popup by any route, whether back, proceed or
        // otherwise, resets the status bar colour.
        popupWindow.setOnDismissListener(this::onPopupDismissed);
    }

    private void onPopupDismissed() {
        applyStatusBarColor(getActivity().getColor(R.color.colorPrimaryDark));
    }

    /**
     * Downloads one document of the inmate as a bitmap, with the authorization and product headers
     * attached. While the download runs the loading view is visible. On success that view is
     * hidden and the image is shown and enabled. On failure the whole parent view is hidden.
     */
    private void loadDocumentImage(DocumentType documentType, TouchImageView imageView, View loadingView, View parentView, String uuid) {
        loadingView.setVisibility(View.VISIBLE);

        String url = resolveString(getActivity(), "https://backend.example/rest/{pgId}/inmate/" + uuid + "/document/" + documentType);
        // The headers go through LazyHeaders so that Glide sends them with its own HTTP request.
        // The path ends with the enum's string form, for example .../document/ID_PROOF.
        GlideUrl uri = new GlideUrl(PrefsHelper.resolveUrl(getActivity(), url), new LazyHeaders.Builder()
            .addHeader("Authorization", PrefsHelper.getAuthorization(getActivity()))
            .addHeader("product", "android")
            .build());

        // The bitmap is decoded at half its width and height, and both caches are skipped, so
        // every popup fetches the documents fresh from the server.
        Glide.with(getActivity())
                .asBitmap()
                .load(uri)
                .sizeMultiplier(0.5f)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                     Target<Bitmap> target, boolean isFirstResource) {
                        // Returning false lets Glide go on with its normal failure handling once
                        // the preview has been hidden.
                        parentView.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model,
                                     Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets the bitmap reach the CustomTarget below, where it
                        // is actually displayed.
                        return false;
                    }
                })
        .into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap bitmap,
                          @Nullable Transition<? super Bitmap> transition) {
                // Only at this point does the image become interactive, through setEnabled(true),
                // matching the disabled state set when the popup was built.
                loadingView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(bitmap);
                imageView.setEnabled(true);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
                // Intentionally empty.
            }
        });
    }

    /**
     * Runs the required-field validators, reads every field trimmed, including the optional
     * advanced ones, which may be empty strings, and builds the nested InmateDto for
     * submitNewInmate. Any exception while building the JSON entity shows a generic message
     * instead of posting.
     */
    private void submitForm() {
        // The && chain stops at the first failing field, so only that field shows an error. For
        // example, an empty name leaves a 5-digit mobile unflagged until the name is filled in.
        boolean isValid = validateName() &&
                validateMobile(true) &&
                validateEmail(true) &&
                validateEmergencyName() &&
                validateEmergencyNumber() &&
                validateAddress();

        if (!isValid) return;

        String name = nameInput.getText().toString().trim();
        String mobile = mobileInput.getText().toString().trim();
        String email = emailInput.getText().toString().trim();
        String emergencyNumber = emergencyNumberInput.getText().toString().trim();
        String emergencyName = emergencyNameInput.getText().toString().trim();
        String address = addressInput.getText().toString().trim();

        String reference1 = reference1Input.getText().toString().trim();
        String reference2 = reference2Input.getText().toString().trim();
        String reference1Mobile = reference1MobileInput.getText().toString().trim();
        String reference2Mobile = reference2MobileInput.getText().toString().trim();
        String college = companyCollegeInput.getText().toString().trim();
        String collegeLocation = companyCollegeLocationInput.getText().toString().trim();

        try {
            InmateDetailsDto detailsDto = new InmateDetailsDto();
            detailsDto.setName(name);
            detailsDto.setEmail(email);
            detailsDto.setEmergencyContactName(emergencyName);
            detailsDto.setEmergencyContactNumber(emergencyNumber);
            detailsDto.setAddress(address);
            detailsDto.setWorkplaceCollege(college);
            detailsDto.setWorkplaceCollegeAddress(collegeLocation);
            detailsDto.setReference1(reference1);
            detailsDto.setReference1Number(reference1Mobile);
            detailsDto.setReference2(reference2);
            detailsDto.setReference2Number(reference2Mobile);

            InmateDto dto = new InmateDto();
            dto.setMobile(mobile);
            dto.setInmateDetails(detailsDto);

            final String payload = JsonUtils.toJson(dto);
            StringEntity entity = new StringEntity(payload, "UTF-8");
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));

            // Posts to the same inmate endpoint as the popup's confirm path.
            String url = resolveString(getActivity(), "https://backend.example/rest/{pgId}/inmate");
            submitNewInmate(url, entity);

        } catch (Exception e) {
            showMessage(getActivity(), checkinLayout, getString(R.string.exception_message));
        }
    }

    /**
     * Only emptiness is checked, and the error is cleared once a non-blank value is present.
     */
    private boolean validateCloudId() {
        String pgCloudId = pgCloudIdInput.getText().toString().trim();
        if (pgCloudId.isEmpty()) {
            showInputError(pgCloudIdLayout, getString(R.string.pg_cloud_id_missing));
            return false;
        }

        clearInputError(pgCloudIdLayout);
        return true;
    }

    private boolean validateName() {
        String name = nameInput.getText().toString().trim();
        if (name.isEmpty()) {
            showInputError(nameLayout, getString(R.string.name_missing));
            return false;
        }
        clearInputError(nameLayout);
        return true;
    }

    /**
     * With checkMinLength, fewer than ten characters is rejected. "98765" passes while typing but
     * fails on submit. Only the length is checked, not whether the characters are digits.
     */
    private boolean validateMobile(boolean checkMinLength) {
        String mobile = mobileInput.getText().toString().trim();

        if (mobile.isEmpty()) {
            showInputError(mobileLayout, getString(R.string.invalid_mobile));
            return false;
        }

        if (checkMinLength && mobile.length() < 10) {
            showInputError(mobileLayout, getString(R.string.invalid_mobile));
            return false;
        }

        clearInputError(mobileLayout);
        return true;
    }

    /**
     * An empty field always fails with the "empty" message. With checkValidEmailAddress, a
     * non-empty value such as "a@b" must also match the platform email pattern, and shows the
     * separate "invalid" message if it does not.
     */
    private boolean validateEmail(boolean checkValidEmailAddress) {
        String email = emailInput.getText().toString().trim();

        if (email.isEmpty()) {
            showInputError(emailLayout, getString(R.string.empty_email));
            return false;
        }

        if (checkValidEmailAddress && !isValidEmail(email)) {
            showInputError(emailLayout, getString(R.string.invalid_email));
            return false;
        }

        clearInputError(emailLayout);
        return true;
    }

    private boolean validateEmergencyName() {
        String name = emergencyNameInput.getText().toString().trim();
        if (name.isEmpty()) {
            showInputError(emergencyNameLayout, getString(R.string.emergency_contact_name_missing));
            return false;
        }
        clearInputError(emergencyNameLayout);
        return true;
    }

    private boolean validateEmergencyNumber() {
        String number = emergencyNumberInput.getText().toString().trim();
        if (number.isEmpty()) {
            showInputError(emergencyNumberLayout, getString(R.string.emergency_contact_number_missing));
            return false;
        }
        clearInputError(emergencyNumberLayout);
        return true;
    }

    private boolean validateAddress() {
        String address = addressInput.getText().toString().trim();
        if (address.isEmpty()) {
            showInputError(addressLayout, getString(R.string.address_missing));
            return false;
        }
        clearInputError(addressLayout);
        return true;
    }
}
