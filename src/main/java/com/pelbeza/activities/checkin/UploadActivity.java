/*
 * Lets a user view, upload, replace and delete three documents (photo, ID proof and address proof)
 * for one inmate, whose uuid comes from the "data" intent extra. On start each document is fetched
 * with Glide. A failed fetch turns the matching button into an upload button; a loaded image turns
 * it into a delete button. An upload starts when a button click sets selectedDocumentType and
 * opens the chooser sheet, and the camera or gallery result comes back through
 * ActivityLifecycleObserver to onPickerResult. That result runs a BitmapUploadTask, which halves
 * the image and rewrites image.jpg off the main thread, then hands it to a DocumentUploader built
 * for the selected type. The static imageUri, the single image.jpg file and selectedDocumentType
 * are shared by every step, so the type must be set before the chooser opens.
 */
package com.pelbeza.activities.checkin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.github.jorgecastilloprz.FABProgressCircle;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pelbeza.R;
import com.pelbeza.activities.UserAccountActivity;
import com.pelbeza.core.ActivityLifecycleObserver;
import com.pelbeza.core.BaseActivity;
import com.pelbeza.model.DocumentType;
import com.pelbeza.model.dto.InmateDto;
import com.pelbeza.views.TouchImageView;

import cz.msebera.android.httpclient.Header;

import app.api.ApiClient;
import app.api.ResponseCallback;
import app.calc.DocumentUtils;
import app.support.ImageLoader;
import app.support.PermissionHelper;
import app.support.PrefsHelper;
import app.support.UiHelper;

import enums.ActivityRequest;

import dialogs.LoadingDialog;

import dialogs.BottomSheetBuilder;
import dialogs.ConfirmDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each of the three document types has a placeholder view, an image view, a progress circle, an
 * action button and a label. Click handlers move the button between upload, delete, cancel, retry
 * and remove states.
 */
public class UploadActivity extends BaseActivity {

    private static Uri imageUri;
    /**
     * Static; set in initViews from the "data" extra and used in every document URL and as the
     * "uuid" form field. It keeps its last value when an intent has no extras.
     */
    private static String inmateUuid;

    private TextView photoLabel;
    private TextView addressProofLabel;
    private FloatingActionButton uploadPhotoButton;
    private FloatingActionButton uploadAddressProofButton;
    private FABProgressCircle photoProgressCircle;

    private ImageView userPhotoView;

    private TextView idLabel;
    private FloatingActionButton uploadIdButton;
    private ImageView addressProofTempView;
    private ImageView userPhotoTempView;
    private FloatingActionButton doneButton;

    private RelativeLayout rootLayout;
    /**
     * A single thread, so scaling and writing image.jpg run one task at a time in submission
     * order, off the main thread.
     */
    private ExecutorService executor;
    /**
     * Used to bring each upload back to the main thread, because DocumentUploader changes views.
     */
    private Handler mainHandler;
    /**
     * Delivers camera, gallery, crop and permission results to onPickerResult.
     */
    private ActivityLifecycleObserver imagePicker;
    /**
     * Kept so the same extras can be forwarded to CheckinDetailsActivity.
     */
    private Bundle extras;
    /**
     * Set by every upload click before the chooser is shown and read by buildUploader when a
     * result arrives. While it is still null, buildUploader falls through to the photo views.
     */
    private DocumentType selectedDocumentType;

    private BottomSheetBuilder chooserDialog;
    private ImageView userAddressProofView;
    private ImageView userIdView;
    private ImageView userIdTempView;
    /**
     * Shared by both delete paths. It is replaced on each prompt so its positive handler can
     * dismiss the dialog it belongs to.
     */
    private ConfirmDialog deleteDialog;
    private TextView skipUploadsButton;
    private FABProgressCircle idProgressCircle;
    private FABProgressCircle addressProofProgressCircle;
    private PermissionHelper permissionHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        enableHomeButton();
        // imagePicker must exist before it is added as a lifecycle observer on the next line.
        initPicker();
        getLifecycle().addObserver(imagePicker);
        // Runs after setContentView, because it looks up views in that layout.
        initViews();
    }

    @Override
    protected void onDestroy() {
        // The executor is created in initViews during onCreate. shutdown lets tasks already queued
        // finish but rejects new ones.
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * With isNew true the bitmap is first copied into a mutable ARGB_8888 bitmap, leaving the
     * source untouched. Both branches halve the size and overwrite image.jpg. The only caller
     * passes false.
     */
    private void saveBitmap(final Bitmap bitmap, boolean isNew) {
        if (isNew) {
            Bitmap processedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            saveBitmapToFile(scaleBitmapHalf(processedBitmap));
        } else {
            saveBitmapToFile(scaleBitmapHalf(bitmap));
        }
    }

    /**
     * Makes the view visible and fetches the stored document image with auth headers. Disk and
     * memory caches are skipped, so a document that was just replaced or deleted is never served
     * from cache.
     */
    private void loadDocument(DocumentType documentType, ImageView documentView) {
        documentView.setVisibility(View.VISIBLE);
        // The enum value is appended as text to a path built from the static inmateUuid;
        // deleteDocument builds the same URL.
        String url = resolveString(this, "https://api.hostel.example/rest/{pgId}/inmate/" + inmateUuid + "/document/" + documentType);
        // LazyHeaders attaches the Authorization value from PrefsHelper and a product header to
        // the request.
        GlideUrl glideUrl = new GlideUrl(PrefsHelper.resolveUrl(this, url), new LazyHeaders.Builder()
                .addHeader("Authorization", PrefsHelper.getAuthorization(this))
                .addHeader("product", "android")
                .build());
        Glide.with(this)
                .asBitmap()
                .load(glideUrl)
                .sizeMultiplier(0.5f)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        // Only the button changes on failure; the view made visible above stays
                        // visible and empty.
                        switch (documentType) {
                            case PHOTO:
                                UploadActivity.this.showUploadButton(uploadPhotoButton, DocumentType.PHOTO);
                                break;
                            case ID_PROOF:
                                UploadActivity.this.showUploadButton(uploadIdButton, DocumentType.ID_PROOF);
                                break;
                            case ADDRESS_PROOF:
                                UploadActivity.this.showUploadButton(uploadAddressProofButton, DocumentType.ADDRESS_PROOF);
                                break;
                        }
                        // Returning false lets Glide go on with its normal failure handling for
                        // the target.
                        return false;
                    }


                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        // false lets Glide pass the bitmap on to the target below.
                        return false;
                    }
                }).into(new BitmapImageViewTarget(documentView) {
            @Override
            public void onResourceReady(Bitmap bitmapSrc, Transition<? super Bitmap> transition) {
                super.onResourceReady(bitmapSrc, transition);
                documentView.setImageBitmap(bitmapSrc);
                // The preview reads the view's drawable at click time, so it always shows what is
                // currently displayed.
                documentView.setOnClickListener(this::openPreview);
                // Switches the matching button to delete mode, chosen by the view's id.
                attachDocumentActions(documentView);
            }

            private void openPreview(View v) {
                UploadActivity.this.showFullscreenPreview(documentView.getDrawable());
            }

        });
    }

    /**
     * Integer division: a 1001x750 bitmap becomes 500x375, with filtering on. A side of 1 pixel
     * gives 0, which createScaledBitmap rejects with IllegalArgumentException.
     */
    private Bitmap scaleBitmapHalf(Bitmap bitmap) {
        int scaledWidth = bitmap.getWidth() / 2;
        int scaledHeight = bitmap.getHeight() / 2;
        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
    }

    private Uri saveBitmapToFile(Bitmap bitmap) {
        File directory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        String path = directory.getAbsolutePath() + File.separator + "image.jpg";
        File file = new File(path);
        try {
            if (file.exists()) {
                // The old file is deleted first so that createNewFile returns true and the write
                // goes ahead.
                file.delete();
            }
            if (file.createNewFile()) {
                try (FileOutputStream stream = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                    stream.flush();
                }
                // imageUri changes only after a successful write; on IOException it keeps its
                // earlier value.
                imageUri = Uri.fromFile(file);
            }
        } catch (IOException e) {
            // Even after an error, a content Uri for the path is still returned below.
            showMessage(rootLayout, getString(R.string.file_save_error));
        }
        // The authority must match a FileProvider declared for the app; otherwise getUriForFile
        // throws IllegalArgumentException.
        return FileProvider.getUriForFile(this, "com.pelbeza.fileprovider", file);
    }

    /**
     * Works like saveBitmapToFile but leaves image.jpg empty, so the camera can write into the
     * returned content Uri.
     */
    private Uri createImageUri() {
        File directory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        String path = directory.getAbsolutePath() + File.separator + "image.jpg";
        File file = new File(path);
        try {
            if (file.exists()) {
                file.delete();
            }
            if (file.createNewFile()) {
                imageUri = Uri.fromFile(file);
            }
        } catch (IOException e) {
            showMessage(rootLayout, getString(R.string.file_save_error));
        }
        return FileProvider.getUriForFile(this, "com.pelbeza.fileprovider", file);
    }

    /**
     * Creates the executor and handler, binds the three groups of document views, wires the first
     * click handlers, and loads any existing documents when extras are present.
     */
    private void initViews() {
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
        permissionHelper = new PermissionHelper();
        rootLayout = findViewById(R.id.activity_upload);
        userPhotoTempView = findViewById(R.id.user_photo_temp);
        userPhotoView = findViewById(R.id.user_photo);
        photoProgressCircle = findViewById(R.id.photoUploadProgressCircle);
        uploadPhotoButton = findViewById(R.id.upload_photo_button);
        photoLabel = findViewById(R.id.photo_label);

        userIdTempView = findViewById(R.id.user_id_temp);
        userIdView = findViewById(R.id.user_id);
        idProgressCircle = findViewById(R.id.idUploadProgressCircle);
        uploadIdButton = findViewById(R.id.upload_id_button);
        idLabel = findViewById(R.id.id_label);

        addressProofTempView = findViewById(R.id.user_address_proof_temp);
        userAddressProofView = findViewById(R.id.user_address_proof);
        addressProofProgressCircle = findViewById(R.id.addressProofUploadProgressCircle);
        uploadAddressProofButton = findViewById(R.id.upload_address_proof_button);
        addressProofLabel = findViewById(R.id.address_proof_label);

        skipUploadsButton = findViewById(R.id.skip_uploads_button);
        skipUploadsButton.setVisibility(View.VISIBLE);
        doneButton = findViewById(R.id.doneButton);

        // The camera option leads to camera capture and the gallery option to picking a stored
        // image.
        chooserDialog = BottomSheetBuilder.create(this)
                .setCancelable(true)
                .setCameraClickListener(this::onTakePhoto)
                .setGalleryClickListener(this::onChooseFromGallery);

        // These first handlers last only until loadDocument or an upload replaces them with
        // state-specific ones.
        uploadAddressProofButton.setOnClickListener(this::onUploadAddressProofClicked);
        uploadIdButton.setOnClickListener(this::onUploadIdClicked);
        uploadPhotoButton.setOnClickListener(this::onUploadPhotoClicked);
        skipUploadsButton.setOnClickListener(this::onSkipClicked);
        doneButton.setOnClickListener(this::onDoneClicked);

        Intent intent = getIntent();
        extras = intent.getExtras();
        // Without extras, no documents are loaded and inmateUuid keeps whatever value it already
        // had.
        if (extras != null) {
            String from = extras.getString("requester");
            boolean isAvailability = "availability".equalsIgnoreCase(from);
            boolean isCheckIn = "checkIn".equalsIgnoreCase(from);
            // The "data" extra must be an InmateDto, or the cast throws ClassCastException.
            InmateDto inmateDto = (InmateDto) extras.getSerializable("data");
            inmateUuid = inmateDto.getUuid();
            // The three requests run concurrently and update their own views as each one finishes.
            loadDocument(DocumentType.ADDRESS_PROOF, userAddressProofView);
            loadDocument(DocumentType.ID_PROOF, userIdView);
            loadDocument(DocumentType.PHOTO, userPhotoView);
        }

    }

    /**
     * Puts the button into delete mode: blue tint and close icon, and a click asks for
     * confirmation before removing the document.
     */
    private void showDeleteButton(final ImageView documentView, final FloatingActionButton fabButton, final DocumentType selectedDocumentType) {
        fabButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.blue)));
        fabButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_close_white));
        fabButton.setOnClickListener(view -> confirmDeleteDocument(documentView, fabButton, selectedDocumentType, view));
    }

    /**
     * When camera permission is missing, the request result comes back as MULTIPLE_PERMISSIONS in
     * onPickerResult, which opens the camera once permission is granted.
     */
    private void onTakePhoto(View view) {
        chooserDialog.dismiss();
        if (permissionHelper.hasCameraPermissions(this)) {
            // createImageUri empties image.jpg and updates imageUri before the camera writes into
            // it.
            imagePicker.takePicture(createImageUri(), true);
        } else {
            imagePicker.requestCameraAccess();
        }
    }

    /**
     * Same pattern as onTakePhoto, using storage permission and the image picker.
     */
    private void onChooseFromGallery(View view) {
        chooserDialog.dismiss();
        if (permissionHelper.hasStoragePermissions(this)) {
            imagePicker.pickImage();
        } else {
            imagePicker.requestStorageAccess();
        }
    }

    /**
     * Each upload click sets the type before showing the chooser so buildUploader later picks this
     * document's views.
     */
    private void onUploadAddressProofClicked(View view) {
        setSelectedDocumentType(DocumentType.ADDRESS_PROOF);
        chooserDialog.show();
    }

    private void onUploadIdClicked(View view) {
        setSelectedDocumentType(DocumentType.ID_PROOF);
        chooserDialog.show();
    }

    private void onUploadPhotoClicked(View view) {
        setSelectedDocumentType(DocumentType.PHOTO);
        chooserDialog.show();
    }

    /**
     * Clears the view, returns the button to upload mode and only then sends the DELETE. If the
     * server call fails, only a message is shown; the view stays cleared.
     */
    private void resetDocumentView(final ImageView documentView,
                                   final FloatingActionButton fabButton,
                                   final DocumentType selectedDocumentType,
                                   View view) {
        deleteDialog.dismiss();
        documentView.setImageDrawable(null);
        documentView.setVisibility(View.GONE);
        fabButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.blue)));
        fabButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_cloud_upload));

        showUploadButton(fabButton, selectedDocumentType);
        deleteDocument(selectedDocumentType);
    }

    /**
     * A new dialog is created for every prompt and stored in deleteDialog so resetDocumentView can
     * dismiss it.
     */
    private void confirmDeleteDocument(final ImageView documentView,
                                       final FloatingActionButton fabButton,
                                       final DocumentType selectedDocumentType,
                                       View view) {
        String message = getString(R.string.file_delete_prompt_text);
        deleteDialog = ConfirmDialog.create(this).setCancelable(true).setMessage(message).setPositiveText(getString(R.string.yes)).setPositiveListener(evt -> resetDocumentView(documentView, fabButton, selectedDocumentType, evt));
        deleteDialog.show();
    }

    /**
     * The click handler captures the type so it is set again before the chooser opens.
     */
    private void showUploadButton(FloatingActionButton fabButton, DocumentType selectedDocumentType) {
        fabButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.blue)));
        fabButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_cloud_upload));
        fabButton.setOnClickListener(view -> onUploadDocumentClicked(selectedDocumentType, view));
    }

    /**
     * Sends a DELETE to the same URL that loadDocument reads, passing a loading dialog to
     * ApiClient and reporting the result in a snackbar-style message on rootLayout.
     */
    private void deleteDocument(DocumentType selectedDocumentType) {
        String url = resolveString(this, "https://api.hostel.example/rest/{pgId}/inmate/" + inmateUuid + "/document/" + selectedDocumentType);
        LoadingDialog loadingDialog = showProgressDialog(this, getString(R.string.deleting));
        ApiClient apiClient = new ApiClient(this, url, loadingDialog);

        apiClient.sendDelete(null, new ResponseCallback() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String message) {
                showMessage(rootLayout, message);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                showSuccessMessage(rootLayout, getString(R.string.deleted_successfully));
            }

        });

    }

    /**
     * Back always opens the user account screen, whatever screen came before.
     */
    @Override
    public void onBackPressed() {
        openUserAccount();
    }

    private void openUserAccount() {
        UiHelper.switchActivity(this, UserAccountActivity.class);
    }

    private void onUploadDocumentClicked(DocumentType selectedDocumentType, View view) {
        setSelectedDocumentType(selectedDocumentType);
        chooserDialog.show();
    }

    /**
     * Handles each result from imagePicker according to the request that produced it.
     */
    private void onPickerResult(ActivityRequest action, Object result) {
        if (action.equals(ActivityRequest.GET_CONTENT)) {
            try {
                Bitmap bitmap = loadBitmap(this, (Uri) result);
                // This local variable shadows the static imageUri inside this try block only.
                Uri imageUri = saveBitmapToFile(bitmap);
                imagePicker.startCrop(imageUri);
            } catch (ActivityNotFoundException anfe) {
                // no crop activity available: upload the saved image as it is
                try {
                    // The static imageUri is used here; it points to the image.jpg that was just
                    // saved.
                    Bitmap bitmap = loadBitmap(this, imageUri);
                    executor.execute(new BitmapUploadTask(bitmap, buildUploader()));
                } catch (Exception e) {
                    showMessage(rootLayout, e.getMessage());
                }
            } catch (Exception e) {
                showMessage(rootLayout, getString(R.string.file_upload_error));
            }
        } else if (action.equals(ActivityRequest.CROP_PICTURE)) {
            try {
                // Only a successful crop uploads; a cancelled crop leaves the button unchanged.
                // The cropped image is read back through the static imageUri.
                if (Activity.RESULT_OK == ((ActivityResult) result).getResultCode()) {
                    Bitmap bitmap = loadBitmap(this, imageUri);
                    executor.execute(new BitmapUploadTask(bitmap, buildUploader()));
                }
            } catch (Exception e) {
                showMessage(rootLayout, getString(R.string.file_upload_error));
            }
        } else if (action.equals(ActivityRequest.TAKE_PICTURE)) {
            // No crop step: the captured image.jpg (the static imageUri) is uploaded as it is.
            try {
                Bitmap bitmap = loadBitmap(this, imageUri);
                executor.execute(new BitmapUploadTask(bitmap, buildUploader()));
            } catch (Exception e) {
                showMessage(rootLayout, getString(R.string.file_upload_error));
            }
        } else if (action.equals(ActivityRequest.MULTIPLE_PERMISSIONS)) {
            // If camera permission is now granted, the camera opens at once. Otherwise the size of
            // the result map decides: 3 entries asks for camera access again, 2 entries asks for
            // storage access, and any other size does nothing.
            if (permissionHelper.hasPermissions(this, PermissionHelper.getCameraPermissions())) {
                imagePicker.takePicture(createImageUri(), true);
            } else {
                Map<?, ?> permissions = (Map<?, ?>) result;
                if (permissions.size() == 3) {
                    imagePicker.requestCameraAccess();
                } else if (permissions.size() == 2) {
                    imagePicker.requestStorageAccess();
                }
            }
        }
    }

    /**
     * Maps the selected type to its four views. Any type other than ADDRESS_PROOF or ID_PROOF,
     * including null, gets the photo views. It is called on the main thread when the result
     * arrives, so it uses the type selected at that moment.
     */
    private DocumentUploader buildUploader() {
        DocumentUploader uploader;
        if (DocumentType.ADDRESS_PROOF == getSelectedDocumentType()) {
            uploader = new DocumentUploader(this, DocumentType.ADDRESS_PROOF);
            uploader.setTempImageView(addressProofTempView);
            uploader.setDocumentImageView(userAddressProofView);
            uploader.setProgressCircle(addressProofProgressCircle);
            uploader.setActionButton(uploadAddressProofButton);
        } else if (DocumentType.ID_PROOF == getSelectedDocumentType()) {
            uploader = new DocumentUploader(this, DocumentType.ID_PROOF);
            uploader.setTempImageView(userIdTempView);
            uploader.setDocumentImageView(userIdView);
            uploader.setProgressCircle(idProgressCircle);
            uploader.setActionButton(uploadIdButton);
        } else {
            uploader = new DocumentUploader(this, DocumentType.PHOTO);
            uploader.setTempImageView(userPhotoTempView);
            uploader.setDocumentImageView(userPhotoView);
            uploader.setProgressCircle(photoProgressCircle);
            uploader.setActionButton(uploadPhotoButton);
        }
        return uploader;
    }

    private void initPicker() {
        // Passes the activity result registry and onPickerResult as the callback for every result.
        imagePicker = new ActivityLifecycleObserver(this, getActivityResultRegistry(), this::onPickerResult);
    }

    private static Bitmap loadBitmap(Context context, Uri uri) throws IOException {
        // Decodes the full-size image and throws IOException when the Uri cannot be read.
        return MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
    }

    /**
     * Runs on the executor: halves the bitmap, rewrites image.jpg, then posts the upload to the
     * main thread.
     */
    private class BitmapUploadTask implements Runnable {

        private final Bitmap bitmap;
        private final DocumentUploader uploader;

        public BitmapUploadTask(Bitmap bitmap, DocumentUploader uploader) {
            this.bitmap = bitmap;
            this.uploader = uploader;
        }

        @Override
        public void run() {
            // false skips the mutable copy; this call also updates the static imageUri.
            saveBitmap(bitmap, false);
            // Posted because DocumentUploader changes views, which must happen on the main thread.
            mainHandler.post(this::uploadCapturedFile);
        }


        private void uploadCapturedFile() {
            // The path is read when this runs, so it names the image.jpg just written.
            uploader.upload(imageUri.getPath());
        }

    }

    public DocumentType getSelectedDocumentType() {
        return selectedDocumentType;
    }

    public void setSelectedDocumentType(DocumentType selectedDocumentType) {
        this.selectedDocumentType = selectedDocumentType;
    }

    private void onSkipClicked(View view) {
        openCheckinDetails();
    }

    private void onDoneClicked(View view) {
        openCheckinDetails();
    }

    /**
     * Forwards the extras received by this activity, or null if there were none.
     */
    private void openCheckinDetails() {
        UiHelper.switchActivityWithExtras(this, CheckinDetailsActivity.class, extras);
    }

    /**
     * Matches the view by id to its button and type. A view with any other id gets no actions.
     */
    private void attachDocumentActions(ImageView documentView) {
        if (documentView.getId() == R.id.user_photo) {
            showDeleteButton(documentView, uploadPhotoButton, DocumentType.PHOTO);
        } else if (documentView.getId() == R.id.user_id) {
            showDeleteButton(documentView, uploadIdButton, DocumentType.ID_PROOF);
        } else if (documentView.getId() == R.id.user_address_proof) {
            showDeleteButton(documentView, uploadAddressProofButton, DocumentType.ADDRESS_PROOF);
        }
    }

    /**
     * Does nothing for a null drawable. Otherwise it turns the status bar black and shows the
     * drawable in a full-screen, focusable popup; the dismiss listener restores the status bar
     * colour.
     */
    private void showFullscreenPreview(Drawable drawable) {
        if (drawable == null) {
            return;
        }
        applyStatusBarColor(Color.BLACK);
        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent because the popup window becomes its container, which is why
        // the lint warning is suppressed.
        @SuppressLint("InflateParams") View popupView = inflater.inflate(R.layout.image_fullscreen_preview, null);
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;
        boolean focusable = true;
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height, focusable);
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setBackgroundDrawable(null);
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        TouchImageView imageView = popupView.findViewById(R.id.image_preview);
        // The same drawable instance shown in the document view is reused here.
        imageView.setImageDrawable(drawable);
        popupWindow.setOnDismissListener(this::onPreviewDismissed);
    }

    private void onPreviewDismissed() {
        // Puts back the status bar colour that was replaced with black when the preview opened.
        applyStatusBarColor(getColor(R.color.colorPrimaryDark));
    }

    /**
     * One instance per upload, holding one document type's four views. Its button moves from
     * cancel while uploading, to retry after a cancel or failure, to remove after success, and
     * then to repick after removal. All four setters must be called before upload, because the
     * handlers use these views directly.
     */
    public class DocumentUploader {

        private final Context context;
        private final DocumentType documentType;
        /**
         * A new client is created on every upload call, so cancelUpload only targets the most
         * recent request.
         */
        private AsyncHttpClient httpClient;
        /**
         * Kept so retryUpload can send the same path again.
         */
        private String filePath;
        private ImageView tempImageView;
        private ImageView documentImageView;
        private FABProgressCircle progressCircle;
        private FloatingActionButton actionButton;

        public DocumentUploader(Context context, DocumentType documentType) {
            this.context = context;
            this.documentType = documentType;
        }

        /**
         * Puts the button into cancel mode for the duration of the request.
         */
        private void showCancelButton(String filePath, DocumentType selectedDocumentType) {
            actionButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.blue)));
            actionButton.setImageDrawable(AppCompatResources.getDrawable(UploadActivity.this, R.drawable.ic_close_white));
            actionButton.setOnClickListener(view -> cancelUpload(filePath, selectedDocumentType, view));
        }

        /**
         * Used after a removal: hides the circle and restores the upload icon, and a click opens
         * the chooser for the same type.
         */
        private void repickDocument(DocumentType selectedDocumentType) {
            progressCircle.hide();
            actionButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.blue)));
            actionButton.setImageDrawable(AppCompatResources.getDrawable(UploadActivity.this, R.drawable.ic_cloud_upload));
            actionButton.setOnClickListener(view -> chooseDocument(selectedDocumentType, view));
        }

        /**
         * Cancels the requests tied to context, interrupting any in progress, and then offers a
         * retry.
         */
        private void cancelUpload(String filePath, DocumentType selectedDocumentType, View view) {
            httpClient.cancelRequests(context, true);
            showRetryButton(filePath, selectedDocumentType);
        }

        /**
         * The retry sends the stored path, which is image.jpg, so it uploads whatever that file
         * holds at the time of the retry.
         */
        private void showRetryButton(String filePath, DocumentType documentType) {
            progressCircle.hide();
            actionButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.blue)));
            actionButton.setImageDrawable(AppCompatResources.getDrawable(UploadActivity.this, R.drawable.ic_cloud_upload));
            actionButton.setOnClickListener(this::retryUpload);
        }

        private void chooseDocument(DocumentType selectedDocumentType, View view) {
            setSelectedDocumentType(selectedDocumentType);
            chooserDialog.show();
        }

        /**
         * Builds a new client and request, because upload always starts fresh.
         */
        private void retryUpload(View view) {
            upload(filePath);
        }

        /**
         * Puts the button into remove mode after a successful upload.
         */
        private void showRemoveButton(DocumentType selectedDocumentType) {
            actionButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.blue)));
            actionButton.setImageDrawable(AppCompatResources.getDrawable(UploadActivity.this, R.drawable.ic_close_white));
            actionButton.setOnClickListener(view -> confirmRemove(selectedDocumentType, view));
        }

        /**
         * Restores the placeholder view and the repick button, then sends a DELETE for the type.
         */
        private void removeDocument(DocumentType selectedDocumentType, View view) {
            deleteDialog.dismiss();
            progressCircle.hide();
            documentImageView.setImageDrawable(null);
            documentImageView.setVisibility(View.GONE);
            tempImageView.setVisibility(View.VISIBLE);
            repickDocument(selectedDocumentType);
            deleteDocument(selectedDocumentType);
        }

        /**
         * Stores the dialog in the shared deleteDialog so removeDocument can dismiss it.
         */
        private void confirmRemove(DocumentType selectedDocumentType, View view) {
            String message = getString(R.string.file_delete_prompt_text);
            deleteDialog = ConfirmDialog.create(UploadActivity.this).setCancelable(true).setMessage(message).setPositiveText(getString(R.string.yes)).setPositiveListener(evt -> removeDocument(selectedDocumentType, evt));
            deleteDialog.show();
        }

        /**
         * Sends a multipart POST with uuid, file, fileName and documentType. If attaching the file
         * throws IOException, the exception is caught and the POST is still sent, carrying only
         * the uuid field.
         */
        public void upload(String filePath) {
            this.filePath = filePath;
            // Both 30000 values go to ApiClient.createClient.
            this.httpClient = ApiClient.createClient(context, 30000, 30000);
            final RequestParams requestParams = new RequestParams();
            try {
                requestParams.put("uuid", inmateUuid);
                requestParams.put("file", new File(this.filePath));
                requestParams.put("fileName", DocumentUtils.getFileName(this.filePath));
                requestParams.put("documentType", documentType);
            } catch (IOException e) {

            }
            // The URL passes through resolveString and then PrefsHelper.resolveUrl before posting.
            String url = UploadActivity.this.resolveString(context, "https://api.hostel.example/rest/{pgId}/inmate/document");
            this.httpClient.post(context, PrefsHelper.resolveUrl(context, url), requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    progressCircle.show();
                    showCancelButton(filePath, documentType);
                }

                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    super.onProgress(bytesWritten, totalSize);
                }

                @Override
                public void onFinish() {
                    super.onFinish();

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    progressCircle.beginFinalAnimation();
                    String extension = DocumentUtils.getExtension(filePath);
                    if (DocumentUtils.isImageFile(extension)) {
                        ImageLoader.loadImage(context, filePath, documentImageView, (bitmap, target) -> {
                            documentImageView.setImageBitmap(bitmap);
                            documentImageView.setOnClickListener(this::openFullscreen);
                        });
                    }
                    tempImageView.setVisibility(View.GONE);
                    documentImageView.setVisibility(View.VISIBLE);
                    showRemoveButton(documentType);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    showRetryButton(filePath, documentType);
                    showMessage(rootLayout, getString(R.string.file_upload_error));
                }

                private void openFullscreen(View view) {
                    UploadActivity.this.showFullscreenPreview(documentImageView.getDrawable());
                }
            });
        }

        /**
         * Required before upload: onStart, onSuccess and the button states all use the circle.
         */
        public void setProgressCircle(FABProgressCircle progressCircle) {
            this.progressCircle = progressCircle;
        }

        public void setTempImageView(ImageView tempImageView) {
            this.tempImageView = tempImageView;
        }

        public void setDocumentImageView(ImageView documentImageView) {
            this.documentImageView = documentImageView;
        }

        public void setActionButton(FloatingActionButton actionButton) {
            this.actionButton = actionButton;
        }
    }

}
