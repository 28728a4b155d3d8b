/*
 * Lists, adds and deletes photo documents for one staff member, chosen by the pgId and staffId
 * intent extras. initViews loads the list of document names with a GET request and shows it
 * through a new PhotoAdapter in a two-column grid. Adding a photo goes through a bottom-sheet
 * chooser to the camera or the gallery, requesting permissions when needed, and every result comes
 * back through onImageResult. Each image is written into the single file image.jpg, halved in size
 * on a one-thread executor and uploaded from the main thread, and a successful upload or delete
 * reloads the list. The image.jpg file and the static lastImageUri connect these steps, and each
 * new image overwrites the previous one.
 */
package com.pelbeza.activities.resources.managepeople;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.pelbeza.R;
import com.pelbeza.core.ActivityLifecycleObserver;
import com.pelbeza.core.BaseActivity;
import com.pelbeza.views.TouchImageView;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import enums.ActivityRequest;

import app.api.ApiClient;
import app.api.ResponseCallback;

import com.bumptech.glide.request.transition.Transition;

import app.support.ImageLoader;
import app.support.JsonUtils;
import app.support.PermissionHelper;
import app.support.FormatUtils;
import app.support.UiHelper;

import dialogs.LoadingDialog;

import dialogs.BottomSheetBuilder;
import dialogs.ConfirmDialog;

public class StaffDocumentsActivity extends BaseActivity {

    /**
     * File URI of image.jpg. It is set by createImageUri and saveBitmapToFile only when
     * createNewFile succeeds, and it is read by the crop, camera and upload steps. Because it is
     * static, it survives the activity being recreated.
     */
    private static Uri lastImageUri;
    /**
     * A single thread, so image tasks run one at a time in submission order, away from the main
     * thread.
     */
    private ExecutorService executor;
    /**
     * Bound to the main looper. ProcessImageTask uses it to hand the upload back to the UI thread.
     */
    private Handler handler;
    private RelativeLayout rootLayout;
    private ProgressBar loadingBar;
    private RecyclerView photosRecycler;
    /**
     * Must carry staffName, pgId and staffId. It is passed unchanged back to ManagePeopleActivity.
     */
    private Bundle extras;
    private ExtendedFloatingActionButton addPhotoButton;
    private PhotoAdapter documentAdapter;
    private ConfirmDialog confirmDialog;
    /**
     * Starts at 0 and changes only on a successful load, so a failed load keeps the previous
     * count. onAddPhotoClicked checks it against the limit of 3.
     */
    private int documentCount;
    private ActivityLifecycleObserver permissionObserver;
    private PermissionHelper permissionHelper;
    private BottomSheetBuilder chooserDialog;
    /**
     * Remembers the last chooser choice so the permission result opens the source the user picked.
     */
    private boolean galleryRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_staff_documents);
        enableHomeButton();
        // The observer must exist before it is registered on the next line, and it must be
        // registered before any camera, gallery or permission request is made through it.
        initLifecycleObserver();
        getLifecycle().addObserver(permissionObserver);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Stops new tasks from being accepted. It relies on initViews having created the executor
        // during onCreate.
        executor.shutdown();
        super.onDestroy();
    }

    private void initLifecycleObserver() {
        // Routes every camera, gallery, crop and permission result to onImageResult.
        permissionObserver = new ActivityLifecycleObserver(this, getActivityResultRegistry(),
                (request, result) -> onImageResult(request, result));
    }

    @Override
    public void onBackPressed() {
        // Returns to the people screen with the same extras instead of simply finishing.
        UiHelper.switchActivityWithExtras(this, ManagePeopleActivity.class, extras);
    }

    private void initViews() {
        extras = getIntent().getExtras();
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());
        permissionHelper = new PermissionHelper();
        rootLayout = findViewById(R.id.activity_staff_documents);
        loadingBar = findViewById(R.id.progressBar);
        photosRecycler = findViewById(R.id.photosRecyclerView);
        addPhotoButton = findViewById(R.id.addPhotoButton);

        setToolbarTitle(getString(R.string.staff_documents, extras.getString("staffName")));
        chooserDialog = BottomSheetBuilder.create(this)
                .setCancelable(true)
                .setCameraClickListener(view -> onCameraClicked(view))
                .setGalleryClickListener(view -> onGalleryClicked(view));
        // The limit check happens on each tap, using the count from the most recent successful
        // load.
        addPhotoButton.setOnClickListener(view -> onAddPhotoClicked(view));
        loadDocuments();
    }

    private void onCameraClicked(View view) {
        chooserDialog.dismiss();
        // Cleared so that, if permissions must be asked first, the result handler opens the camera
        // rather than the gallery.
        galleryRequested = false;

        if (permissionHelper.hasCameraPermissions(this)) {
            // createImageUri empties image.jpg and returns a content URI for it, so the camera
            // writes its photo into that file.
            permissionObserver.takePicture(createImageUri(), true);
        } else {
            permissionObserver.requestCameraAccess();
        }
    }

    private void onGalleryClicked(View view) {
        chooserDialog.dismiss();
        // Set so that, after a permission prompt, the result handler opens the gallery.
        galleryRequested = true;

        if (permissionHelper.hasStoragePermissions(this)) {
            permissionObserver.pickImage();
        } else {
            permissionObserver.requestStorageAccess();
        }
    }

    /**
     * Builds a new adapter and layout manager on every load, so the grid always reflects the
     * latest list. The click listener is attached right after the adapter, before the user can tap
     * anything.
     */
    private void showDocuments(List list) {
        documentAdapter = new PhotoAdapter(this, list,
                extras.getString("pgId"), extras.getString("staffId"));
        GridLayoutManager manager = new GridLayoutManager(this, 2);

        photosRecycler.setLayoutManager(manager);
        photosRecycler.setItemAnimator(new DefaultItemAnimator());
        photosRecycler.setAdapter(documentAdapter);
        documentAdapter.setClickListener((i, view) -> onThumbnailAction(i, view));
    }

    private void onThumbnailAction(int i, View view) {
        // The delete button's tag is the document name and the container's tag is the full image
        // address. String.valueOf turns a missing tag into "null".
        String tag = String.valueOf(view.getTag());

        if (view.getId() == R.id.deletePhotoButton) {
            showDeleteDialog(FormatUtils.getFileName(tag));
        } else if (view.getId() == R.id.thumbnailContainer) {
            showFullscreenPreview(tag);
        }
    }

    private void loadDocuments() {
        // Clears any earlier failure message before the reload.
        hideStatusMessage();

        // applyPgId receives the pgId extra and a template that contains the {pgId} placeholder.
        String url = applyPgId(extras.getString("pgId"),
                "https://api.example/rest/{pgId}/staff/" + extras.getString("staffId") + "/documents");
        new ApiClient(this, url, loadingBar).sendGet(null, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // The body is read as a JSON array of strings, one document name per element.
                List list = (List) JsonUtils.fromJson(response, new TypeToken<ArrayList<String>>() {
                }.getType());

                showDocuments(list);
                // The count is taken from the same list just shown, so the add limit matches the
                // grid.
                documentCount = list.size();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String message) {
                showStatusMessage(message);
                // Shows an empty grid on failure so that old thumbnails do not remain.
                // documentCount is left unchanged.
                showDocuments(Collections.emptyList());
            }
        });
    }

    /**
     * Deletes any existing image.jpg and creates an empty one, updating lastImageUri only if
     * creation succeeds. The returned FileProvider content URI lets the camera app write into the
     * private pictures directory. On IOException it shows a message but still returns the URI.
     */
    private Uri createImageUri() {
        File rootDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }

        File imageFile = new File(rootDir.getAbsolutePath() + File.separator + "image.jpg");

        try {
            if (imageFile.exists()) {
                imageFile.delete();
            }

            if (imageFile.createNewFile()) {
                lastImageUri = Uri.fromFile(imageFile);
            }
        } catch (IOException e) {
            showMessage(rootLayout, getString(R.string.file_save_error));
        }

        return FileProvider.getUriForFile(this, "com.pelbeza.fileprovider", imageFile);
    }

    /**
     * Sends the file as the multipart field "file". Success reloads the list, which also refreshes
     * documentCount for the limit check.
     */
    private void uploadDocument(String filePath) {
        LoadingDialog loadingBar;
        RequestParams params = new RequestParams();

        try {
            params.put("file", new File(filePath));
        } catch (IOException e) {
            // Ignored: the request is still sent
        }

        loadingBar = showProgressDialog(this, getString(R.string.uploading));
        String url = applyPgId(extras.getString("pgId"),
                "https://api.example/rest/{pgId}/staff/" + extras.getString("staffId"));
        // Posts to the staff member's endpoint, not to a document endpoint. Failures only show the
        // server's message.
        new ApiClient(this, url, loadingBar).sendPost(params, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                loadDocuments();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String message) {
                showMessage(rootLayout, message);
            }
        });
    }

    /**
     * Deletes the document with this name. Success shows a confirmation and reloads the grid.
     */
    private void deleteDocument(String documentName) {
        LoadingDialog loadingBar = showProgressDialog(this, getString(R.string.deleting));
        String url = applyPgId(extras.getString("pgId"),
                "https://api.example/rest/{pgId}/staff/" +
                        extras.getString("staffId") + "/document/" + documentName);
        new ApiClient(this, url, loadingBar).sendDelete(null, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                showSuccessMessage(rootLayout, getString(R.string.document_deleted_successfully));
                loadDocuments();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String message) {
                showMessage(rootLayout, message);
            }
        });
    }

    private void onDeleteConfirmed(String documentName, View v) {
        // Closes the prompt first, so the progress dialog started by deleteDocument is not hidden
        // behind it.
        confirmDialog.dismiss();
        deleteDocument(documentName);
    }

    private void showDeleteDialog(String documentName) {
        String content = getString(R.string.delete_document_prompt_text);

        // A new dialog is built for each prompt, and the lambda captures this document name.
        confirmDialog = ConfirmDialog.create(this)
                .setCancelable(true)
                .setMessage(content)
                .setPositiveText(getString(R.string.yes))
                .setPositiveListener(v -> onDeleteConfirmed(documentName, v));
        confirmDialog.show();
    }

    private void showFullscreenPreview(String imageUrl) {
        // Opaque black, used for the status bar while the preview covers the screen.
        int bgColor = 0xFF000000;

        applyStatusBarColor(bgColor);

        View previewLayout = getLayoutInflater().inflate(R.layout.image_fullscreen_preview, null);
        // The last argument makes the popup focusable, so it takes input and can be dismissed with
        // back.
        PopupWindow popWindow = new PopupWindow(previewLayout,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        popWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        popWindow.setOutsideTouchable(false);
        popWindow.setBackgroundDrawable(null);
        popWindow.showAtLocation(previewLayout, Gravity.CENTER, 0, 0);

        TouchImageView image = previewLayout.findViewById(R.id.image_preview);

        // The loaded bitmap is placed into the zoomable TouchImageView. The transition argument is
        // ignored.
        ImageLoader.loadImage(this, imageUrl, image, (r, opts) -> setPreviewBitmap(image, r, opts));
        // Restores the app's status bar color whenever the preview closes.
        popWindow.setOnDismissListener(() -> resetStatusBarColor());
    }

    private void resetStatusBarColor() {
        applyStatusBarColor(getColor(R.color.colorPrimaryDark));
    }

    private void onImageResult(ActivityRequest request, Object result) {
        // A gallery pick is decoded, re-encoded into image.jpg (which updates lastImageUri) and
        // then sent to cropping. If no crop activity exists, the uncropped image.jpg is processed
        // and uploaded directly. Any other error shows the upload error message.
        if (request.equals(ActivityRequest.GET_CONTENT)) {
            try {
                Uri uri = (Uri) result;
                Bitmap bitmap = loadBitmap(this, uri);
                Uri resultUri = saveBitmapToFile(bitmap);

                permissionObserver.startCrop(resultUri);
            } catch (ActivityNotFoundException anfe) {
                try {
                    Bitmap bitmap = loadBitmap(this, lastImageUri);

                    executor.execute(new ProcessImageTask(bitmap));
                } catch (Exception e) {
                    showMessage(rootLayout, e.getMessage());
                }
            } catch (Exception e) {
                showMessage(rootLayout, getString(R.string.file_upload_error));
            }
        } else if (request.equals(ActivityRequest.CROP_PICTURE)) {
            try {
                // For this request the result is an ActivityResult. A cancelled crop does nothing.
                // On RESULT_OK, image.jpg is decoded again through lastImageUri and processed.
                ActivityResult cropResult = (ActivityResult) result;

                if (RESULT_OK == cropResult.getResultCode()) {
                    Bitmap bitmap = loadBitmap(this, lastImageUri);

                    executor.execute(new ProcessImageTask(bitmap));
                }
            } catch (Exception e) {
                showMessage(rootLayout, getString(R.string.file_upload_error));
            }
        } else if (request.equals(ActivityRequest.TAKE_PICTURE)) {
            try {
                // The camera wrote the photo into image.jpg, which lastImageUri points at.
                Bitmap bitmap = loadBitmap(this, lastImageUri);

                executor.execute(new ProcessImageTask(bitmap));
            } catch (Exception e) {
                showMessage(rootLayout, getString(R.string.file_upload_error));
            }
        } else if (request.equals(ActivityRequest.MULTIPLE_PERMISSIONS)) {
            // Camera is checked first unless the gallery was chosen, so when both permissions are
            // granted the chosen source opens. If
            // neither is granted, the size of the result map picks the request to repeat: 3
            // repeats camera, 2 repeats storage, and any other size stops here.
            if (!galleryRequested
                    && permissionHelper.hasPermissions(this, PermissionHelper.getCameraPermissions())) {
                permissionObserver.takePicture(createImageUri(), true);
            } else if (permissionHelper.hasPermissions(this, PermissionHelper.getStoragePermissions())) {
                permissionObserver.pickImage();
            } else {
                // For this request the result is a Map, and only its size is used below.
                Map resultMap = (Map) result;

                if (resultMap.size() == 3) {
                    permissionObserver.requestCameraAccess();
                } else if (resultMap.size() == 2) {
                    permissionObserver.requestStorageAccess();
                }
            }
        }
    }

    private void onAddPhotoClicked(View v) {
        // With 3 or more documents loaded the chooser does not open. For example, a count of 2
        // opens it and a count of 3 shows the limit message.
        if (documentCount >= 3) {
            showMessage(rootLayout, getString(R.string.maximum_document_count_exceeded));
        } else {
            chooserDialog.show();
        }
    }

    private static void setPreviewBitmap(TouchImageView imageView, Bitmap bitmap, Transition<? super Bitmap> options) {
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Decodes the full-size image through the content resolver and throws IOException if the URI
     * cannot be read.
     */
    private static Bitmap loadBitmap(Context cx, Uri fileUri) throws IOException {
        return MediaStore.Images.Media.getBitmap(cx.getContentResolver(), fileUri);
    }

    /**
     * Overwrites image.jpg with the bitmap as JPEG at quality 80. lastImageUri is updated only
     * after a successful write, and the content URI is returned even when saving failed.
     */
    private Uri saveBitmapToFile(Bitmap bitmap) {
        File rootDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }

        File imageFile = new File(rootDir.getAbsolutePath() + File.separator + "image.jpg");

        try {
            if (imageFile.exists()) {
                imageFile.delete();
            }

            if (imageFile.createNewFile()) {
                try (FileOutputStream stream = new FileOutputStream(imageFile)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                    stream.flush();
                }
                lastImageUri = Uri.fromFile(imageFile);
            }
        } catch (IOException e) {
            showMessage(rootLayout, getString(R.string.file_save_error));
        }

        return FileProvider.getUriForFile(this, "com.pelbeza.fileprovider", imageFile);
    }

    /**
     * Carries one bitmap to the executor thread for scaling and saving.
     */
    private class ProcessImageTask implements Runnable {

        private final Bitmap bitmap;

        public ProcessImageTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public void run() {
            applyBitmap(bitmap, false);
            // The upload is posted to the main thread so that the network call and its UI updates
            // start there, after image.jpg holds the scaled image.
            handler.post(() -> uploadCapturedImage());
        }

        private void uploadCapturedImage() {
            // Uploads the file behind lastImageUri, which saveBitmapToFile has just rewritten with
            // the scaled image.
            uploadDocument(lastImageUri.getPath());
        }
    }

    /**
     * When exists is true, a mutable ARGB_8888 copy is made before scaling. The only caller shown
     * passes false.
     */
    private void applyBitmap(Bitmap bitmap, boolean exists) {
        if (exists) {
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

        saveBitmapToFile(scaleBitmapHalf(bitmap));
    }

    private Bitmap scaleBitmapHalf(Bitmap bitmap) {
        // Integer division halves each side with filtering, so a 4000 by 3001 image becomes 2000
        // by 1500.
        return Bitmap.createScaledBitmap(bitmap,
                bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);
    }
}
