/*
 * Connects a screen's photo and permission flows to the AndroidX activity-result APIs and reports
 * each outcome to one ResultCallback, tagged with an ActivityRequest. onCreate registers four
 * launchers against the lifecycle owner; the public methods fire them, and the private handlers
 * forward each result. takePicture stores the target uri and the crop choice in fields that its
 * result handler reads later, so a successful capture can chain straight into the crop flow. The
 * observer must be added to a lifecycle and reach onCreate before any launch method is called,
 * because the launchers are null until then.
 */
package com.pelbeza.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.Map;

import enums.ActivityRequest;

import androidx.activity.result.contract.ActivityResultContracts.GetContent;
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;
import androidx.activity.result.contract.ActivityResultContracts.TakePicture;

import com.pelbeza.core.BaseFragment.ResultCallback;

import app.support.PermissionHelper;

public class ActivityLifecycleObserver implements DefaultLifecycleObserver {


    private ActivityResultLauncher<String> getContentLauncher;
    private ActivityResultLauncher<Uri> takePictureLauncher;
    private ActivityResultLauncher<Intent> cropLauncher;
    private ActivityResultLauncher<String[]> permissionsLauncher;

    private final Context context;
    private final ActivityResultRegistry registry;
    private ResultCallback callback;
    private boolean cropAfterCapture;

    private Uri pendingUri;

    public ActivityLifecycleObserver(Context context, ActivityResultRegistry registry, ResultCallback callback) {
        this.context = context;
        this.registry = registry;
        this.callback = callback;
    }

    @Override
    public void onCreate(LifecycleOwner owner) {

        // Registering through the owner ties each launcher to its lifecycle; the registry requires
        // this before the owner reaches STARTED, which onCreate satisfies. The request keys must
        // stay stable so that a result delivered after recreation finds its handler.
        getContentLauncher = registry.register(ActivityRequest.GET_CONTENT.get(), owner,
                new GetContent(), uri -> onGetContentResult(uri));

        takePictureLauncher = registry.register(ActivityRequest.TAKE_PICTURE.get(), owner,
                new TakePicture(), this::onTakePictureResult);

        cropLauncher = registry.register(ActivityRequest.CROP_PICTURE.get(),
                owner, new StartActivityForResult(), result -> onCropResult(result));

        permissionsLauncher = registry.register(ActivityRequest.MULTIPLE_PERMISSIONS.get(), owner,
                new RequestMultiplePermissions(), this::onPermissionsResult);
    }

    public void takePicture(Uri uri, boolean startCrop) {

        // Kept for the result handler, which gets only a success flag from TakePicture and would
        // not otherwise know which file to crop.
        pendingUri = uri;
        cropAfterCapture = startCrop;
        takePictureLauncher.launch(uri);
    }

    private void onTakePictureResult(Boolean success) {

        try {

            // A capture that is to be cropped reports nothing yet; the caller hears back through
            // CROP_PICTURE once cropping ends. A failed capture, or one without a crop, reports
            // TAKE_PICTURE with the flag.
            if (success && cropAfterCapture) {
                startCrop(pendingUri);
            } else {
                callback.onResult(ActivityRequest.TAKE_PICTURE, success);
            }
        } catch (Exception e) {
            callback.onResult(ActivityRequest.TAKE_PICTURE, success);
        }
    }


    private void onGetContentResult(Uri uri) {

        callback.onResult(ActivityRequest.GET_CONTENT, uri);
    }

    private void onCropResult(ActivityResult result) {

        callback.onResult(ActivityRequest.CROP_PICTURE, result);
    }

    private void onPermissionsResult(Map<String, Boolean> permissions) {

        callback.onResult(ActivityRequest.MULTIPLE_PERMISSIONS, permissions);
    }

    public void startCrop(Uri uri) {
        cropLauncher.launch(createCropIntent(uri));
    }

    private Intent createCropIntent(Uri uri) {
        // Grants read and write on the uri to that one package so the crop can open and overwrite
        // the image; the intent flags below carry the same grant to whichever activity receives
        // the intent.
        context.grantUriPermission("com.android.camera", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", true);
        intent.putExtra("return-data", false);
        // Output goes back to the input uri, so a finished crop replaces the captured image in
        // place and the caller keeps using the same uri.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        return intent;
    }

    public void requestCameraAccess() {
        permissionsLauncher.launch(PermissionHelper.getCameraPermissions());
    }

    public void requestStorageAccess() {
        permissionsLauncher.launch(PermissionHelper.getStoragePermissions());
    }

    public void pickImage() {
        getContentLauncher.launch("image/*");
    }

}
