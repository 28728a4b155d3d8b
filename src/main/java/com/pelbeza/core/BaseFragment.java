/*
 * Base for the app's fragments, with the same screen helpers as the activity base; it reaches the
 * window through the host activity and finds views inside the root view passed in. Messages are
 * routed by length to a dialog or a snackbar, mostly through UiHelper. The inner LifecycleObserver
 * wires the camera, crop, image-pick and permission flows to activity-result launchers and reports
 * each outcome to a ResultCallback, the same interface the standalone ActivityLifecycleObserver
 * reports to. Launchers exist only after the observer's onCreate runs, and the crop grant needs
 * the fragment to be attached to an activity.
 */
package com.pelbeza.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pelbeza.R;

import java.util.Map;

import enums.ActivityRequest;

import androidx.activity.result.contract.ActivityResultContracts.GetContent;
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;
import androidx.activity.result.contract.ActivityResultContracts.TakePicture;

import app.support.PermissionHelper;
import app.support.UiHelper;

import dialogs.LoadingDialog;

public class BaseFragment extends Fragment {

	/**
	 * Searches the given view, normally the fragment's root, rather than the activity layout, so
	 * the fragment's own status line is the one hidden.
	 */
	protected void hideStatusMessage(View fragment) {
		TextView textViewStatus = fragment.findViewById(R.id.statusMessage);
		textViewStatus.setVisibility(View.GONE);
	}

	protected void focusView(View view) {
		if (view.requestFocus()) {
			// getActivity is null once the fragment is detached, so this and the other window
			// helpers work only while the fragment is attached.
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

	protected void showInputError(TextInputLayout inputLayout, String message) {
		inputLayout.setError(message);
		focusView(inputLayout.getEditText());
	}

	protected void applyStatusBarColor(int color) {
		Window window = getActivity().getWindow();

		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.setStatusBarColor(color);
	}

	/**
	 * Same 50-character rule as the activity: 50 or fewer characters go to a snackbar shown
	 * through the given activity, and longer text goes to a dialog.
	 */
	protected void showMessage(Activity activity, View view, String message) {

		if (message.length() > 50) {
			showDialog(view.getContext(), message);
		} else {
			showSnackbar(activity, view, message);
		}
	}

	protected void showStatusMessage(View fragment, String message) {
		TextView textViewStatus = fragment.findViewById(R.id.statusMessage);
		textViewStatus.setText(message);
		textViewStatus.setVisibility(View.VISIBLE);
	}

	protected void showSuccessMessage(Activity activity, View view, String message) {

		if (message.length() > 50) {
			showSuccessDialog(view.getContext(), message);
		} else {
			showSuccessSnackbar(activity, view, message);
		}
	}

	protected LoadingDialog showLoadingDialog(Context context) {
		return showProgressDialog(context, context.getString(R.string.loading));
	}

	protected LoadingDialog showProgressDialog(Context context, String message) {
		return UiHelper.createLoader(context, message);
	}

	protected ViewGroup getRootLayout() {
		return (ViewGroup) getActivity().getWindow().getDecorView().getRootView();
	}

	protected String resolveString(Context context, String message) {
		return UiHelper.replacePgId(context, message);
	}

	protected void clearInputError(TextInputLayout inputLayout) {
		inputLayout.setError(null);
	}

	protected void showSnackbar(Activity activity, View view, String message) {
		UiHelper.showErrorSnackbar(activity, view, message);
	}

	protected void showDialog(Context context, String message) {
		UiHelper.showErrorMessage(context, message);
	}

	protected void showToast(Context context, String message) {
		UiHelper.showInfoMessage(context, message);
	}

	protected void showDialogWithListener(Context context, String message, View.OnClickListener action) {
		// Uses UiHelper's info variant with the action, whereas the activity base uses the error
		// variant for the same method name.
		UiHelper.showInfoMessageWithAction(context, message, action);
	}

	protected void showSuccessDialog(Context context, String message) {
		UiHelper.showSuccessMessage(context, message);
	}

	protected void showSuccessWithListener(Context context, String message, View.OnClickListener action) {
		UiHelper.showSuccessMessageWithAction(context, message, action);
	}

	protected void showSuccessSnackbar(Activity activity, View view, String message) {
		UiHelper.showSuccessSnackbar(activity, view, message);
	}


	/**
	 * Inner rather than static, so it holds the fragment and reaches the host activity through
	 * getActivity when granting the crop permission.
	 */
	public class LifecycleObserver implements DefaultLifecycleObserver {

		private ActivityResultLauncher<String> getContentLauncher;
		private ActivityResultLauncher<Uri> takePictureLauncher;
		private ActivityResultLauncher<Intent> cropLauncher;
		private ActivityResultLauncher<String[]> permissionsLauncher;

		private final ActivityResultRegistry registry;
		private ResultCallback callback;
		private boolean cropAfterCapture;
		private Uri pendingUri;

		public LifecycleObserver(ActivityResultRegistry registry, ResultCallback callback) {
			this.registry = registry;
			this.callback = callback;
		}

		@Override
		public void onCreate(LifecycleOwner owner) {

			// All four launchers are registered against the owner here; the registry requires this
			// before the owner is STARTED, and launching any of them earlier would hit a null
			// field.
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

			// Stored for the result handler, because TakePicture returns only a success flag.
			pendingUri = uri;
			cropAfterCapture = startCrop;
			takePictureLauncher.launch(uri);
		}

		private void onTakePictureResult(Boolean success) {

			try {

				// After a successful capture with a crop requested, nothing is reported now; the
				// outcome arrives later as CROP_PICTURE. Otherwise TAKE_PICTURE carries the flag.
				if (success && cropAfterCapture) {
					startCrop(pendingUri);
				} else {
					callback.onResult(ActivityRequest.TAKE_PICTURE, success);
				}
			} catch (Exception e) {
				// A failure while starting the crop, including one from a detached fragment, is
				// logged to Crashlytics and then reported as a plain capture, so the caller still
				// gets the photo.
				FirebaseCrashlytics.getInstance().recordException(e);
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
			// Grants read and write on the uri to that package; the crop writes back to the same
			// uri through EXTRA_OUTPUT, so the cropped image replaces the captured file.
			getActivity().grantUriPermission("com.android.camera", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", true);
			intent.putExtra("return-data", false);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			return intent;
		}

		/**
		 * The permission set comes from PermissionHelper; the answer arrives later as
		 * MULTIPLE_PERMISSIONS.
		 */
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

	/**
	 * One callback serves every flow, and the type of data follows the request: a Uri for
	 * GET_CONTENT (null when nothing was picked), a Boolean for TAKE_PICTURE, an ActivityResult
	 * for CROP_PICTURE and a Map from permission to grant flag for MULTIPLE_PERMISSIONS. Receivers
	 * therefore check the request before casting the data.
	 */
	public interface ResultCallback {

		void onResult(ActivityRequest result, Object data);

	}

}
