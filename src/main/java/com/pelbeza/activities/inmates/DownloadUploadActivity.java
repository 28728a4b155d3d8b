/*
 * Shows, uploads, deletes and exports three inmate documents (photo, ID proof and address proof)
 * on one screen, keyed by the inmate UUID taken from the launching intent. On start, each document
 * is fetched from the backend with Glide. A loaded image gets a delete button, and a failed load
 * gets an upload button. Upload works like this: the upload button stores the selected
 * DocumentType and opens the camera/gallery sheet, and ActivityLifecycleObserver reports results
 * to onPickerResult. A BitmapSaveTask then halves the bitmap and writes it to image.jpg on a
 * single background thread, and a DocumentUploader posts that file on the main thread while moving
 * the slot's button through cancel, retry and remove states. The static currentImageUri passes the
 * pending file between these steps, and each capture or save reuses and overwrites the same
 * image.jpg.
 */
package com.pelbeza.activities.inmates;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.github.jorgecastilloprz.FABProgressCircle;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pelbeza.R;
import com.pelbeza.core.ActivityLifecycleObserver;
import com.pelbeza.core.BaseActivity;
import com.pelbeza.model.DocumentType;
import com.pelbeza.model.wrapper.CheckInDetailsWrapper;
import com.pelbeza.views.TouchImageView;

import app.api.ApiClient;
import app.api.ResponseCallback;
import app.calc.DocumentUtils;
import app.support.ImageLoader;
import app.support.PermissionHelper;
import app.support.PrefsHelper;
import app.support.UiHelper;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import enums.ActivityRequest;

import com.bumptech.glide.request.target.BitmapImageViewTarget;

import dialogs.LoadingDialog;

import dialogs.BottomSheetBuilder;
import dialogs.ConfirmDialog;

public class DownloadUploadActivity extends BaseActivity {

    private static Uri currentImageUri;
    /**
     * UUID of the inmate whose documents are shown, set in bindViews from the intent extras and
     * used in every document URL and upload. It is static, so it keeps an earlier instance's value
     * when extras are missing.
     */
    private static String inmateUuid;

    private ImageView userPhotoTempImage;
    private ImageView userPhotoImage;
    private FABProgressCircle photoProgressCircle;
    private FloatingActionButton uploadPhotoButton;
    private TextView photoLabel;

    private ImageView userIdTempImage;
    private ImageView userIdImage;
    private FABProgressCircle idProgressCircle;
    private FloatingActionButton idUploadButton;
    private TextView idLabel;

    private ImageView addressProofTempImage;
    private ImageView addressProofImage;
    private FABProgressCircle addressProofProgressCircle;
    private FloatingActionButton addressProofUploadButton;
    private TextView addressProofLabel;
    private FloatingActionButton printButton;
    private RelativeLayout uploadLayout;
    /**
     * Camera/gallery bottom sheet opened by every upload button; both of its click handlers
     * dismiss it first.
     */
    private BottomSheetBuilder pickerDialog;
    private PermissionHelper permissionHelper;
    /**
     * Most recent confirmation dialog, kept so the positive-click handler (deleteImage or
     * DocumentUploader.onDeleteConfirmed) can dismiss it.
     */
    private ConfirmDialog deleteDialog;
    /**
     * Export list popup, rebuilt on each print button click and held here so ImageChoiceListener
     * can close it.
     */
    private PopupWindow documentPopup;
    private Bundle extras;

    /**
     * Document slot the pending pick belongs to. It is set before the picker opens and read by
     * createDocumentUploader when the result returns, because the result itself carries no slot.
     */
    private DocumentType selectedDocumentType;
    private ActivityLifecycleObserver lifecycleObserver;
    /**
     * Single-thread executor, so bitmap save tasks run one at a time in submission order.
     */
    private ExecutorService executor;
    /**
     * Main-thread handler used by BitmapSaveTask to move from the background save back to the UI
     * thread for the upload.
     */
    private Handler mainHandler;

    /**
     * Sends a DELETE for one document type of the current inmate while a progress dialog is shown.
     * The {pgId} placeholder goes through resolveString, and the enum's string form is the last
     * path segment. Callers change the views before this call, so a failure only shows the
     * server's body as a message.
     */
    private void deleteDocument(final DocumentType documentType) {
        final String url = this.resolveString(this, "https://backend.example/rest/{pgId}/inmate/" + inmateUuid + "/document/" + documentType);
        final LoadingDialog progressDialog = showProgressDialog(this, getString(R.string.deleting));
        final ApiClient httpClient = new ApiClient(this, url, progressDialog);
        httpClient.sendDelete(null, new ResponseCallback() {
            @Override
            public void onFailure(int statusCode, Header[] responseHeaders, String responseBody) {
                showMessage(uploadLayout, responseBody);
            }

            @Override
            public void onSuccess(int statusCode, Header[] responseHeaders, byte[] response) {
                showSuccessMessage(uploadLayout, getString(R.string.deleted_successfully));
            }
        });
    }

    private Uri createCameraImageUri() {
        final File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (!storageDir.exists())
            storageDir.mkdirs();

        final File file = new File(storageDir.getAbsolutePath() + File.separator + "image.jpg");
        try {
            if (file.exists())
                file.delete();

            if (file.createNewFile())
                currentImageUri = Uri.fromFile(file);
        } catch (IOException io) {
            // On IOException only a message is shown, and the content URI for the path is still
            // returned below.
            showMessage(uploadLayout, getString(R.string.file_save_error));
        }
        return FileProvider.getUriForFile(this, "com.pelbeza.fileprovider", file);
    }

    /**
     * Builds the export popup: a white ListView of the document_array strings, whose item
     * positions ImageChoiceListener maps to the photo, ID and address proof images.
     */
    private PopupWindow createDocumentPopup() {
        // initialize a pop up window type
        PopupWindow popupWindow = new PopupWindow(this);

        final String[] documents = getResources().getStringArray(R.array.document_array);
        ArrayAdapter adapter = new ArrayAdapter(this,
                android.R.layout.simple_list_item_1, documents);
        ListView listView = new ListView(this);
        listView.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        listView.setAdapter(adapter);

        // on pop up list item selected
        listView.setOnItemClickListener(new ImageChoiceListener());

        // some other visual settings
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(AppCompatResources.getDrawable(this, android.R.drawable.picture_frame));
        // Fixed width of 500 pixels; the height wraps the list.
        popupWindow.setWidth(500);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        // set the list view as pop up window content
        popupWindow.setContentView(listView);
        return popupWindow;
    }

    /**
     * Returns an uploader wired to the image, progress circle and button of the slot in
     * selectedDocumentType. ADDRESS_PROOF and ID_PROOF get their own views; PHOTO, and also a null
     * selection, fall through to the photo views.
     */
    private DocumentUploader createDocumentUploader() {
        DocumentUploader documentUploader;
        if (DocumentType.ADDRESS_PROOF == this.getDocumentType()) {
            documentUploader = new DocumentUploader(this, DocumentType.ADDRESS_PROOF);
            documentUploader.setTempImage(addressProofTempImage);
            documentUploader.setDocumentImage(addressProofImage);
            documentUploader.setProgressCircle(addressProofProgressCircle);
            documentUploader.setUploadButton(addressProofUploadButton);
        } else if (DocumentType.ID_PROOF == this.getDocumentType()) {
            documentUploader = new DocumentUploader(this, DocumentType.ID_PROOF);
            documentUploader.setTempImage(userIdTempImage);
            documentUploader.setDocumentImage(userIdImage);
            documentUploader.setProgressCircle(idProgressCircle);
            documentUploader.setUploadButton(idUploadButton);
        } else {
            documentUploader = new DocumentUploader(this, DocumentType.PHOTO);
            documentUploader.setTempImage(userPhotoTempImage);
            documentUploader.setDocumentImage(userPhotoImage);
            documentUploader.setProgressCircle(photoProgressCircle);
            documentUploader.setUploadButton(uploadPhotoButton);
        }
        return documentUploader;
    }

    /**
     * Creates the helpers and looks up all views. When extras exist, it reads the inmate UUID from
     * the serialized CheckInDetailsWrapper under "data" and starts loading all three documents.
     * Without extras nothing is loaded, and the slots keep their layout state.
     */
    private void bindViews() {
        // The executor and handler are created here, so a BitmapSaveTask can only be submitted
        // after bindViews; onDestroy shuts the executor down.
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
        permissionHelper = new PermissionHelper();

        uploadLayout = this.findViewById(R.id.activity_upload);

        userPhotoTempImage = findViewById(R.id.user_photo_temp);
        userPhotoImage = findViewById(R.id.user_photo);
        photoProgressCircle = findViewById(R.id.photoUploadProgressCircle);
        uploadPhotoButton = findViewById(R.id.upload_photo_button);
        photoLabel = findViewById(R.id.photo_label);

        userIdTempImage = findViewById(R.id.user_id_temp);
        userIdImage = findViewById(R.id.user_id);
        idProgressCircle = findViewById(R.id.idUploadProgressCircle);
        idUploadButton = findViewById(R.id.upload_id_button);
        idLabel = findViewById(R.id.id_label);

        addressProofTempImage = findViewById(R.id.user_address_proof_temp);
        addressProofImage = findViewById(R.id.user_address_proof);
        addressProofProgressCircle = findViewById(R.id.addressProofUploadProgressCircle);
        addressProofUploadButton = findViewById(R.id.upload_address_proof_button);
        addressProofLabel = findViewById(R.id.address_proof_label);

        printButton = findViewById(R.id.print_button);
        printButton.setVisibility(View.VISIBLE);
        findViewById(R.id.doneButton).setVisibility(View.GONE);

        pickerDialog = BottomSheetBuilder.create(this).setCancelable(true)
                .setCameraClickListener(v -> onCameraClicked(v))
                .setGalleryClickListener(v -> onGalleryClicked(v));

        extras = getIntent().getExtras();
        if (extras != null) {
            final String requestPageUrl = extras.getString("requester");
            final CheckInDetailsWrapper checkInData = (CheckInDetailsWrapper) extras.getSerializable("data");
            // Must be set before the loads below, because loadDocumentImage builds its URL from
            // inmateUuid.
            inmateUuid = checkInData.getInmate().getUuid();

            this.loadDocumentImage(DocumentType.ADDRESS_PROOF, addressProofImage);
            this.loadDocumentImage(DocumentType.ID_PROOF, userIdImage);
            this.loadDocumentImage(DocumentType.PHOTO, userPhotoImage);
        }

        printButton.setOnClickListener(v -> this.showDocumentMenu(v));
    }

    /**
     * Turns a slot's button into a delete button with a close icon, whose click asks for
     * confirmation before deleting.
     */
    private void setupDeleteButton(final ImageView imageView, final FloatingActionButton actionButton, final DocumentType documentType) {
        actionButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.blue)));
        actionButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_close_white));
        actionButton.setOnClickListener(v -> confirmDelete(imageView, actionButton, documentType, v));
    }

    /**
     * Turns a slot's button into an upload button with a cloud icon, whose click opens the picker
     * for documentType.
     */
    private void setupUploadButton(final FloatingActionButton actionButton, final DocumentType documentType) {
        actionButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.blue)));
        actionButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_cloud_upload));
        actionButton.setOnClickListener(v -> onUploadClicked(documentType, v));
    }

    /**
     * Finds the slot of a loaded server image by its view id and switches that slot's button to
     * delete mode. An image with any other id is left alone.
     */
    private void setupImageActions(ImageView image) {
        if (image.getId() == R.id.user_photo) {
            setupDeleteButton(image, uploadPhotoButton, DocumentType.PHOTO);
        } else if (image.getId() == R.id.user_id) {
            setupDeleteButton(image, idUploadButton, DocumentType.ID_PROOF);
        } else if (image.getId() == R.id.user_address_proof) {
            setupDeleteButton(image, addressProofUploadButton, DocumentType.ADDRESS_PROOF);
        }
    }

    /**
     * Hands the bitmap shown in imageView to DocumentUtils.saveBitmap. An empty slot with no
     * drawable, or a drawable without a bitmap, only shows the image_invisible message. The cast
     * assumes the drawable is a BitmapDrawable.
     */
    private void shareImage(ImageView imageView) {
        BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
        if (drawable == null) {
            showMessage(uploadLayout, getString(R.string.image_invisible));
            return;
        }

        final Bitmap bitmap = drawable.getBitmap();
        if (bitmap == null) {
            showMessage(uploadLayout, getString(R.string.image_invisible));
            return;
        }
        DocumentUtils.saveBitmap(bitmap, this);
    }

    /**
     * Camera choice from the picker. With camera permission, it creates a new image.jpg target and
     * launches capture; otherwise it asks for access, and the answer comes back as
     * MULTIPLE_PERMISSIONS in onPickerResult.
     */
    private void onCameraClicked(View v) {
        pickerDialog.dismiss();
        if (permissionHelper.hasCameraPermissions(this)) {
            lifecycleObserver.takePicture(this.createCameraImageUri(), true);
        } else {
            lifecycleObserver.requestCameraAccess();
        }
    }

    /**
     * Gallery choice: picks an image when storage permission is held, otherwise requests storage
     * access.
     */
    private void onGalleryClicked(View v) {
        pickerDialog.dismiss();
        if (permissionHelper.hasStoragePermissions(this)) {
            lifecycleObserver.pickImage();
        } else {
            lifecycleObserver.requestStorageAccess();
        }
    }

    /**
     * Rebuilds the export popup on each click and shows it offset 40 pixels right and 450 pixels
     * up from the print button.
     */
    private void showDocumentMenu(View button) {
        documentPopup = this.createDocumentPopup();
        documentPopup.showAsDropDown(button, 40, -450);
    }

    /**
     * Runs when deletion of an image loaded from the server is confirmed. It closes the dialog,
     * hides the image and turns the button back into an upload button, then asks the backend to
     * delete. The UI is reset before the request result is known.
     */
    private void deleteImage(final ImageView imageView, final FloatingActionButton actionButton, final DocumentType documentType, View view) {
        deleteDialog.dismiss();
        imageView.setImageDrawable(null);
        imageView.setVisibility(View.GONE);
        actionButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.blue)));
        actionButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_cloud_upload));
        this.setupUploadButton(actionButton, documentType);
        this.deleteDocument(documentType);
    }

    /**
     * Shows the yes/no prompt and stores it in deleteDialog so deleteImage can dismiss it.
     */
    private void confirmDelete(final ImageView imageView, final FloatingActionButton actionButton, final DocumentType documentType, View view) {
        String deleteMessage = getString(R.string.file_delete_prompt_text);
        deleteDialog = ConfirmDialog.create(this).setCancelable(true).setMessage(deleteMessage)
                .setPositiveText(getString(R.string.yes))
                .setPositiveListener(v -> deleteImage(imageView, actionButton, documentType, v));
        deleteDialog.show();
    }

    /**
     * Records which slot is being filled before opening the picker, so the later result is routed
     * to that slot.
     */
    private void onUploadClicked(DocumentType documentType, View view) {
        this.setDocumentType(documentType);
        pickerDialog.show();
    }

    /**
     * Single callback for every result ActivityLifecycleObserver reports; the type of object
     * depends on the request. GET_CONTENT carries the picked Uri, CROP_PICTURE an ActivityResult
     * and MULTIPLE_PERMISSIONS a Map, while nothing from object is used for TAKE_PICTURE.
     */
    private void onPickerResult(ActivityRequest activityRequest, Object object) {
        if (activityRequest.equals(ActivityRequest.GET_CONTENT)) {
            try {
                // Copies the picked image, unscaled, into image.jpg (which sets currentImageUri)
                // and starts cropping on the returned content URI.
                final Uri uri = this.saveBitmapToFile(loadBitmap(this, (Uri) object));
                lifecycleObserver.startCrop(uri);
            } catch (ActivityNotFoundException anf) {
                try {
                    final Bitmap bitmap = loadBitmap(this, currentImageUri);
                    executor.execute(new BitmapSaveTask(bitmap, this.createDocumentUploader()));
                } catch (Exception e) {
                    showMessage(uploadLayout, e.getMessage());
                }
            } catch (Exception e) {
                showMessage(uploadLayout, getString(R.string.file_upload_error));
            }
        } else if (activityRequest.equals(ActivityRequest.CROP_PICTURE)) {
            try {
                // A cancelled or failed crop, meaning any result code other than RESULT_OK,
                // uploads nothing.
                final ActivityResult res = (ActivityResult) object;
                if (android.app.Activity.RESULT_OK == res.getResultCode()) {
                    // After a successful crop, the bitmap is read back from currentImageUri, then
                    // scaled, saved and uploaded through the executor.
                    final Bitmap bitmap = loadBitmap(this, currentImageUri);
                    executor.execute(new BitmapSaveTask(bitmap, this.createDocumentUploader()));
                }
            } catch (Exception e) {
                showMessage(uploadLayout, getString(R.string.file_upload_error));
            }
        } else if (activityRequest.equals(ActivityRequest.TAKE_PICTURE)) {
            // No crop step: the captured image.jpg (currentImageUri) is uploaded as it is.
            try {
                final Bitmap bitmap = loadBitmap(this, currentImageUri);
                executor.execute(new BitmapSaveTask(bitmap, this.createDocumentUploader()));
            } catch (Exception e) {
                showMessage(uploadLayout, getString(R.string.file_upload_error));
            }
        } else if (activityRequest.equals(ActivityRequest.MULTIPLE_PERMISSIONS)) {
            // Once the camera permissions are granted, capture starts directly, so the user does
            // not have to tap the camera option again.
            if (permissionHelper.hasPermissions(this, PermissionHelper.getCameraPermissions())) {
                lifecycleObserver.takePicture(this.createCameraImageUri(), true);
            } else {
                final Map map = (Map) object;
                // Otherwise the size of the result map decides what to ask again: three entries
                // re-request camera access, two re-request storage access, and any other size does
                // nothing.
                if (map.size() == 3) {
                    lifecycleObserver.requestCameraAccess();
                } else if (map.size() == 2) {
                    lifecycleObserver.requestStorageAccess();
                }
            }
        }
    }

    /**
     * Fetches one document image from the backend and shows it in imageView. The request carries
     * the stored Authorization header and a product header, skips both Glide caches so a fresh
     * copy is fetched each time, and decodes at half size. Success wires the preview and delete
     * actions; failure turns the slot's button into an upload button.
     */
    private void loadDocumentImage(final DocumentType documentType, final ImageView imageView) {
        imageView.setVisibility(View.VISIBLE);

        final String url = this.resolveString(this, "https://backend.example/rest/{pgId}/inmate/" + inmateUuid + "/document/" + documentType);
        final GlideUrl requestUrl
                = new GlideUrl(PrefsHelper.resolveUrl(this, url), new LazyHeaders.Builder()
                .addHeader("Authorization", PrefsHelper.getAuthorization(this))
                .addHeader("product", "android").build());
        Glide.with(this).asBitmap()
                .load(requestUrl).sizeMultiplier(0.5f)
                .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException exception, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        // On a failed load, the slot's button becomes an upload button, while the
                        // image view set visible above stays visible but empty.
                        switch (documentType) {
                            case PHOTO:
                                setupUploadButton(uploadPhotoButton, DocumentType.PHOTO);
                                break;
                            case ID_PROOF:
                                setupUploadButton(idUploadButton, DocumentType.ID_PROOF);
                                break;
                            case ADDRESS_PROOF:
                                setupUploadButton(addressProofUploadButton, DocumentType.ADDRESS_PROOF);
                                break;
                        }
                        // Returning false lets Glide continue its normal failure handling for the
                        // target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets the bitmap go on to the target below.
                        return false;
                    }
                }).into(new BitmapImageViewTarget(imageView) {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        super.onResourceReady(resource, transition);
                        // After the bitmap is shown, a tap opens the fullscreen preview and the
                        // slot's button switches to delete.
                        imageView.setImageBitmap(resource);
                        imageView.setOnClickListener((v) -> onImageClick(imageView, v));
                        setupImageActions(imageView);
                    }

                    private void onImageClick(final ImageView imageSrc, View v) {
                        showFullscreenPreview(imageSrc.getDrawable());
                    }
                });
    }

    /**
     * Scales bitmap to half size and writes it to image.jpg. With isCopy, a mutable ARGB_8888 copy
     * is scaled instead, leaving the original untouched.
     */
    private void saveScaledBitmap(Bitmap bitmap, boolean isCopy) {
        if (isCopy) {
            this.saveBitmapToFile(this.scaleBitmapHalf(bitmap.copy(Bitmap.Config.ARGB_8888, true)));
        } else {
            this.saveBitmapToFile(this.scaleBitmapHalf(bitmap));
        }
    }

    /**
     * Halves each side with integer division and filtering, so 1200x901 becomes 600x450. A side of
     * 1 pixel becomes 0, which createScaledBitmap rejects.
     */
    private Bitmap scaleBitmapHalf(final Bitmap bmp) {
        return Bitmap.createScaledBitmap(bmp, bmp.getWidth() / 2, bmp.getHeight() / 2, true);
    }

    /**
     * Writes the given bitmap as JPEG at quality 80 to image.jpg in the external Pictures
     * directory, replacing any earlier file, and points currentImageUri at it. It returns a
     * FileProvider content URI for the path, which is what the crop step receives. It compresses
     * whatever bitmap it is given; onPickerResult passes an unscaled one.
     */
    private Uri saveBitmapToFile(Bitmap scaledBitmap) {
        final File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (!storageDir.exists())
            storageDir.mkdirs();

        final File file = new File(storageDir.getAbsolutePath() + File.separator + "image.jpg");
        try {
            if (file.exists())
                file.delete();

            if (file.createNewFile()) {
                try (FileOutputStream stream = new FileOutputStream(file)) {
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                    stream.flush();
                }
                // currentImageUri is updated only once the file has been newly created and
                // written.
                currentImageUri = Uri.fromFile(file);
            }
        } catch (IOException io) {
            showMessage(uploadLayout, getString(R.string.file_save_error));
        }
        return FileProvider.getUriForFile(this, "com.pelbeza.fileprovider", file);
    }

    /**
     * Shows drawable in a full-screen, focusable TouchImageView popup and turns the status bar
     * black while it is open; dismissing it restores colorPrimaryDark. A null drawable shows
     * nothing.
     */
    private void showFullscreenPreview(final Drawable drawable) {
        if (drawable == null) {
            return;
        }

        applyStatusBarColor(Color.BLACK);

        final View layout = getLayoutInflater().inflate(R.layout.image_fullscreen_preview, null);
        final PopupWindow popup
                = new PopupWindow(layout, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
        popup.setAnimationStyle(android.R.style.Animation_Dialog);
        popup.setOutsideTouchable(false);
        popup.setBackgroundDrawable(null);
        popup.showAtLocation(layout, Gravity.CENTER, 0, 0);

        TouchImageView imageView = layout.findViewById(R.id.image_preview);
        imageView.setImageDrawable(drawable);

        popup.setOnDismissListener(() -> resetStatusBarColor());
    }

    /**
     * The observer is created and registered with the lifecycle before bindViews wires the picker
     * sheet whose clicks call it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        this.enableHomeButton();
        this.createLifecycleObserver();
        this.getLifecycle().addObserver(lifecycleObserver);
        this.bindViews();
    }

    /**
     * Decodes the full-size bitmap at picUri through the content resolver and throws IOException
     * when it cannot be read.
     */
    private static Bitmap loadBitmap(Context context, Uri picUri) throws IOException {
        return MediaStore.Images.Media.getBitmap(context.getContentResolver(), picUri);
    }

    private void resetStatusBarColor() {
        applyStatusBarColor(getColor(R.color.colorPrimaryDark));
    }

    /**
     * Starts InmateDetailsActivity with the same extras this screen received, so it gets the same
     * inmate data back.
     */
    private void goBackToInmateDetails() {
        UiHelper.switchActivityWithExtras(this, InmateDetailsActivity.class, extras);
    }

    private void createLifecycleObserver() {
        lifecycleObserver = new ActivityLifecycleObserver(this, this.getActivityResultRegistry(),
                (request, result) -> onPickerResult(request, result));
    }

    public DocumentType getDocumentType() {
        return this.selectedDocumentType;
    }

    public void setDocumentType(DocumentType selectedDocumentType) {
        this.selectedDocumentType = selectedDocumentType;
    }

    /**
     * Replaces the default back behaviour, so back always goes through goBackToInmateDetails.
     */
    @Override
    public void onBackPressed() {
        this.goBackToInmateDetails();
    }

    @Override
    protected void onDestroy() {
        // shutdown lets an already-submitted save task finish but rejects new ones.
        executor.shutdown();
        super.onDestroy();
    }

    // Scales and saves the bitmap in the background, then uploads it on the main thread
    private class BitmapSaveTask implements Runnable {

        private final Bitmap bitmap;

        private final DocumentUploader uploader;

        public BitmapSaveTask(Bitmap bitmap, DocumentUploader documentUploader) {
            this.bitmap = bitmap;
            uploader = documentUploader;
        }

        /**
         * Runs on the executor thread: halves and writes the bitmap, then posts the upload to the
         * main thread, because DocumentUploader changes views.
         */
        @Override
        public void run() {
            saveScaledBitmap(bitmap, false);
            mainHandler.post(() -> saveAndRefresh());
        }

        /**
         * Reads currentImageUri after the save above has set it, so the upload sends the path of
         * the freshly written image.jpg.
         */
        private void saveAndRefresh() {
            uploader.upload(currentImageUri.getPath());
        }
    }

    /**
     * Handles a tap in the export popup. Positions 0, 1 and 2 export the photo, ID and address
     * proof images, other positions do nothing, and the popup is closed afterwards.
     */
    private class ImageChoiceListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            switch (position) {
                case 0:
                    shareImage(userPhotoImage);
                    break;
                case 1:
                    shareImage(userIdImage);
                    break;
                case 2:
                    shareImage(addressProofImage);
                    break;
                default:
                    break;
            }

            if (documentPopup != null) {
                documentPopup.dismiss();
            }
        }
    }

    /**
     * Uploads one file for one document slot and moves that slot's button through its states.
     * While uploading, a close button cancels; after a failure or cancel, an upload button retries
     * the same path; after success, a close button deletes. All four setters must be called before
     * upload, as createDocumentUploader does.
     */
    private class DocumentUploader {
        private final Context context;
        private final DocumentType documentType;

        private ImageView documentImage;
        private FABProgressCircle progressCircle;
        private FloatingActionButton uploadButton;
        private ImageView tempImage;
        /**
         * Client of the current upload, replaced on each upload call and used by onCancelUpload to
         * cancel it.
         */
        private AsyncHttpClient client;
        /**
         * Path of the file being sent, reused by the cancel and retry buttons.
         */
        private String pendingPath;

        private DocumentUploader(Context context, DocumentType documentType) {
            this.context = context;
            this.documentType = documentType;
        }

        private void setupCancelButton(final String tempFile, final DocumentType documentType) {
            uploadButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.blue)));
            uploadButton.setImageDrawable(AppCompatResources.getDrawable(DownloadUploadActivity.this, R.drawable.ic_close_white));
            uploadButton.setOnClickListener(v -> onCancelUpload(tempFile, documentType, v));
        }

        private void setupRemoveButton(final DocumentType documentType) {
            uploadButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.blue)));
            uploadButton.setImageDrawable(AppCompatResources.getDrawable(DownloadUploadActivity.this, R.drawable.ic_close_white));
            uploadButton.setOnClickListener(v -> confirmDeleteDocument(documentType, v));
        }

        /**
         * Returns the slot to its empty state, where the button opens the picker for this slot
         * again.
         */
        private void setupUploadingButton(final DocumentType documentType) {
            progressCircle.hide();
            uploadButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.blue)));
            uploadButton.setImageDrawable(AppCompatResources.getDrawable(DownloadUploadActivity.this, R.drawable.ic_cloud_upload));
            uploadButton.setOnClickListener(v -> onUploadRequested(documentType, v));
        }

        private void setupRetryButton(final String tempFile, final DocumentType documentType) {

            progressCircle.hide();
            uploadButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.blue)));
            uploadButton.setImageDrawable(AppCompatResources.getDrawable(DownloadUploadActivity.this, R.drawable.ic_cloud_upload));
            uploadButton.setOnClickListener((v) -> onRetryClicked(tempFile, v));
        }

        /**
         * Cancels this context's requests on the client, interrupting a running one, and offers a
         * retry of the same file.
         */
        private void onCancelUpload(String tempFile, DocumentType documentType, View view) {
            client.cancelRequests(context, true);
            this.setupRetryButton(tempFile, documentType);
        }

        /**
         * Deletes a freshly uploaded document: clears the image, shows the placeholder again and
         * resets the button to upload, then sends the DELETE.
         */
        private void onDeleteConfirmed(DocumentType documentType, View view) {
            deleteDialog.dismiss();
            progressCircle.hide();
            documentImage.setImageDrawable(null);
            documentImage.setVisibility(View.GONE);
            tempImage.setVisibility(View.VISIBLE);
            this.setupUploadingButton(documentType);
            deleteDocument(documentType);
        }

        private void confirmDeleteDocument(final DocumentType documentType, View view) {
            String deleteMessage = getString(R.string.file_delete_prompt_text);
            deleteDialog = ConfirmDialog.create(DownloadUploadActivity.this)
                    .setCancelable(true).setMessage(deleteMessage)
                    .setPositiveText(getString(R.string.yes))
                    .setPositiveListener(v -> onDeleteConfirmed(documentType, v));
            deleteDialog.show();
        }

        private void onUploadRequested(DocumentType documentType, View view) {
            setDocumentType(documentType);
            pickerDialog.show();
        }

        private void onRetryClicked(String tempFile, View view) {
            upload(tempFile);
        }

        /**
         * Posts the file at tempFile as multipart form data with the inmate UUID, file name and
         * document type. onStart shows the progress circle and the cancel button, onSuccess shows
         * the file and the remove button, and onFailure offers a retry with a message.
         */
        public void upload(final String tempFile) {
            this.pendingPath = tempFile;
            // A new client is created on each call with the two 30000 timeouts, and the field
            // keeps it for cancelling.
            client = ApiClient.createClient(context, 30000, 30000);

            RequestParams params = new RequestParams();
            // If adding a parameter throws IOException, the ones after it are skipped and the post
            // is still sent.
            try {
                params.put("uuid", inmateUuid);
                params.put("file", new File(pendingPath));
                params.put("fileName", DocumentUtils.getFileName(pendingPath));
                params.put("documentType", documentType);
            } catch (IOException ignored) {
            }

            String url = resolveString(context, "https://backend.example/rest/{pgId}/inmate/document");

            client.post(context, PrefsHelper.resolveUrl(context, url), params, new AsyncHttpResponseHandler() {
                private void showBitmap(Bitmap bitmap, Transition<? super Bitmap> transition) {
                    documentImage.setImageBitmap(bitmap);
                    documentImage.setOnClickListener(v -> openPreview(v));
                }

                @Override
                public void onStart() {
                    super.onStart();
                    progressCircle.show();
                    setupCancelButton(pendingPath, documentType);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    progressCircle.beginFinalAnimation();
                    // The uploaded file is shown from its local path, and only when its extension
                    // is an image type.
                    if (DocumentUtils.isImageFile(DocumentUtils.getExtension(pendingPath))) {
                        ImageLoader.loadImage(context, pendingPath, documentImage,
                                (bitmap, transition) -> this.showBitmap(bitmap, transition));
                    }

                    // The views swap and the button becomes remove whether or not the preview
                    // image was loaded.
                    tempImage.setVisibility(View.GONE);
                    documentImage.setVisibility(View.VISIBLE);
                    setupRemoveButton(documentType);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                    setupRetryButton(pendingPath, documentType);
                    showMessage(uploadLayout, getString(R.string.file_upload_error));
                }

                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    super.onProgress(bytesWritten, totalSize);
                }

                private void openPreview(View v) {
                    showFullscreenPreview(documentImage.getDrawable());
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }

            });

        }

        public void setUploadButton(final FloatingActionButton uploadButton) {
            this.uploadButton = uploadButton;
        }

        public void setDocumentImage(final ImageView documentImage) {
            this.documentImage = documentImage;
        }

        public void setProgressCircle(final FABProgressCircle progressCircle) {
            this.progressCircle = progressCircle;
        }

        public void setTempImage(final ImageView tempImage) {
            this.tempImage = tempImage;
        }
    }

}
