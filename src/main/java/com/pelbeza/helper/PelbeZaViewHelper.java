/*
 * Static and instance helpers for UI chores: checking that an activity or fragment can still show
 * things, storing a login flag, and building an alert, a date picker and a spinner progress
 * dialog. The methods share no state; each works on the Context or Fragment passed in.
 */
package com.pelbeza.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.pelbeza.activities.LoginActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class PelbeZaViewHelper extends LoginActivity {

	public static PelbeZaViewHelper newInstance() {
		return new PelbeZaViewHelper();
	}

	/**
	 * The context must be null or an Activity; any other Context fails the cast.
	 */
	public static boolean isActivityAlive(Context context) {
		return context != null && ((Activity) context).isFinishing() == false;
	}

	/**
	 * True only when the fragment is attached to a live activity, is neither detached nor being
	 * removed, and is currently visible.
	 */
	public static boolean isFragmentActive(Fragment fragment) {
		return fragment != null &&
				fragment.getActivity() != null &&
				false == fragment.getActivity().isFinishing() &&
				false == fragment.isDetached() &&
				false == fragment.isRemoving() &&
				true == fragment.isVisible();
	}

	/**
	 * The file and the key are both named loggedInStatus; apply writes in the background and
	 * returns at once.
	 */
	public static void saveLoginStatus(Context context, boolean loggedInStatus) {
		SharedPreferences.Editor editor = context.getSharedPreferences("loggedInStatus", Context.MODE_PRIVATE)
				.edit();
		editor.putBoolean("loggedInStatus", loggedInStatus);
		editor.apply();
	}

	/**
	 * Returns quietly for a null or finishing activity. The dialog cannot be cancelled, so the OK
	 * button, whose listener does nothing beyond the default close, is how it is dismissed.
	 */
	public void showErrorDialog2(Context context, String msg) {
		Activity activity = (Activity) context;
		if (activity == null || activity.isFinishing()) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Opens on today's date. Calendar and DatePicker both count months from 0, so monthOfYear is
	 * stored as is: day 5 with month 2 shows as 05-03-yyyy. Locale.US keeps the digits ASCII.
	 */
	public void showDatePicker(Context context, final EditText target) {

		final Calendar calendar = Calendar.getInstance();
		DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, monthOfYear);
				calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				String myFormat = "dd-MM-yyyy";
				SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
				target.setText(sdf.format(calendar.getTime()));
			}
		};

		final DatePickerDialog dialog = new DatePickerDialog(context, date, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		dialog.show();

	}

	/**
	 * The title is skipped when null; the spinner cannot be dismissed by back or by an outside
	 * touch.
	 */
	public ProgressDialog createProgressDialog(String title, String msg, Context ctx) {
		ProgressDialog dialog = new ProgressDialog(ctx);
		dialog.setCancelable(false);
		dialog.setIndeterminate(true);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		if (title != null) {
			dialog.setTitle(title);
		}

		dialog.setMessage(msg);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}
