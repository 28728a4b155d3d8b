/*
 * Base for the app's activities, holding shared screen helpers: showing and hiding a status line,
 * marking form fields with errors, status bar and fullscreen setup, toolbar title and up button,
 * and user messages. Most message helpers hand off to UiHelper; showMessage and showSuccessMessage
 * choose between a dialog and a snackbar by message length. Every touch also closes the soft
 * keyboard before the event is dispatched as usual.
 */
package com.pelbeza.core;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.pelbeza.R;

import app.support.UiHelper;

import dialogs.LoadingDialog;

public class BaseActivity extends AppCompatActivity {

	/**
	 * String.replace swaps every literal {pgId}, so applyPgId("A7", "Ref {pgId}/{pgId}") gives
	 * "Ref A7/A7"; text with no placeholder comes back unchanged.
	 */
	protected String applyPgId(String pgId, String string) {
		return string.replace("{pgId}", pgId);
	}

	protected void hideStatusMessage() {
		// The current layout must contain a view with id statusMessage; otherwise the lookup
		// yields null and the call fails.
		TextView textViewStatus = findViewById(R.id.statusMessage);
		textViewStatus.setVisibility(View.GONE);
	}

	protected void focusView(View view) {
		// The keyboard is forced open only if the view actually took focus.
		if (view.requestFocus()) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

	protected void showInputError(TextInputLayout inputLayout, String message) {
		inputLayout.setError(message);
		// Focusing the field moves the user to the error; the layout needs an EditText child to
		// give focus a target.
		focusView(inputLayout.getEditText());
	}

	protected void enableFullScreen() {
		// Window features must be requested before setContentView, so this has to run early in
		// onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	protected void applyStatusBarColor(int color) {
		Window window = getWindow();

		// The status bar color applies only when the window draws system bar backgrounds and the
		// translucent status flag is off, hence both flag changes before setting it.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		window.setStatusBarColor(color);
	}

	protected void clearStatusBarColor() {
		Window window = getWindow();

		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		window.setStatusBarColor(Color.TRANSPARENT);

	}

	protected void showMessage(View view, String message) {

		// A message of up to 50 characters goes to a snackbar; one of 51 characters or more goes
		// to a dialog.
		if (message.length() > 50) {
			showDialog(view.getContext(), message);
		} else {
			showSnackbar(view, message);
		}
	}

	protected void showStatusMessage(String message) {
		TextView textViewStatus = findViewById(R.id.statusMessage);
		textViewStatus.setText(message);
		textViewStatus.setVisibility(View.VISIBLE);
	}

	protected void showSuccessMessage(View view, String message) {

		if (message.length() > 50) {
			showSuccessDialog(view.getContext(), message);
		} else {
			showSuccessSnackbar(view, message);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Any touch closes the soft keyboard while a view has focus; the event is still passed on,
		// so the touched view receives it as usual.
		if (getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}

		return super.dispatchTouchEvent(event);
	}

	protected void enableHomeButton() {
		// Assumes the activity has an action bar; getSupportActionBar returns null without one.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
	}

	protected LoadingDialog showLoadingDialog(Context context) {
		return showProgressDialog(context, context.getString(R.string.loading));
	}

	protected LoadingDialog showProgressDialog(Context context, String message) {
		return UiHelper.createLoader(context, message);
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Makes the up arrow act like the back button; returning true marks the navigation as
		// handled.
		onBackPressed();
		return true;
	}

	protected void setToolbarTitle(String title) {
		getSupportActionBar().setTitle(title);
	}

	protected ViewGroup getRootLayout() {
		return (ViewGroup) getWindow().getDecorView().getRootView();
	}

	protected String resolveString(Context context, String message) {
		return UiHelper.replacePgId(context, message);
	}

	protected void clearInputError(TextInputLayout inputLayout) {
		inputLayout.setError(null);
	}

	protected void hideSystemUi() {
		View decorView = getWindow().getDecorView();
		// Both flags only change layout: content is laid out behind the status bar with insets
		// kept stable, and neither flag hides a bar by itself.
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
	}


	protected void showSnackbar(View view, String message) {
		UiHelper.showErrorSnackbar(this, view, message);
	}

	protected void showDialog(Context context, String message) {
		UiHelper.showErrorMessage(context, message);
	}

	protected void showDialogWithListener(Context context, String message, View.OnClickListener action) {
		UiHelper.showErrorMessageWithAction(context, message, action);
	}

	protected void showToast(Context context, String message) {
		UiHelper.showInfoMessage(context, message);
	}

	protected void showSuccessDialog(Context context, String message) {
		UiHelper.showSuccessMessage(context, message);
	}

	protected void showSuccessWithListener(Context context, String message, View.OnClickListener action) {
		UiHelper.showSuccessMessageWithAction(context, message, action);
	}

	protected void showSuccessSnackbar(View view, String message) {
		UiHelper.showSuccessSnackbar(this, view, message);
	}
}
