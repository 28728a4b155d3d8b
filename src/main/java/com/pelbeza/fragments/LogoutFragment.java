/*
 * Shows a progress dialog for about a second, then clears the stored logged-in flag, closes the
 * host activity and opens the login screen with a slide animation. Creating the view starts a
 * LogoutTask. onDestroyView cancels that task and dismisses its dialog. Because a cancelled
 * AsyncTask skips onPostExecute, the flag and the screen switch only happen while the view still
 * exists.
 */
package com.pelbeza.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;

import com.pelbeza.R;
import com.pelbeza.activities.LoginActivity;
import com.pelbeza.helper.PelbeZaViewHelper;

import org.json.JSONObject;

public class LogoutFragment extends Fragment {

	/**
	 * Built and started anew on every view creation, so each view owns exactly one task.
	 */
	private LogoutTask logoutTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.logout, container, false);
		logoutTask = new LogoutTask();
		logoutTask.execute();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A view gone within the wait (a rotation, or another screen) ends its logout and dialog
		// here; a recreated view starts its own.
		logoutTask.cancel(true);
		logoutTask.progDailog.dismiss();
	}

	private class LogoutTask extends AsyncTask<String, String, JSONObject> {

		/**
		 * Assigned in onPreExecute, which execute() runs on the calling thread before it returns,
		 * so it is already set when onDestroyView dismisses it.
		 */
		ProgressDialog progDailog;

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			PelbeZaViewHelper pgViewHelper = PelbeZaViewHelper.newInstance();
			progDailog = pgViewHelper.createProgressDialog("Logging out...", "Please wait...", getActivity());
			progDailog.show();
		}

		@Override
		protected JSONObject doInBackground(String... args) {
			JSONObject section = null;

			// wait one second
			try {
				// The background step only waits. It returns null, and onPostExecute ignores its
				// argument.
				Thread.sleep(1000);
			} catch (Exception e) {
				e.getMessage();
			}

			return section;
		}

		@Override
		protected void onPostExecute(JSONObject section) {
			progDailog.dismiss();
			// The flag is written before the activity switch, so the login screen can already read
			// false.
			saveLoggedInStatus(false);
			getActivity().finish();
			Intent logoutIntent = new Intent(getActivity(), LoginActivity.class);
			Bundle b = ActivityOptionsCompat
					.makeCustomAnimation(getActivity(), R.anim.slide_in_left, R.anim.slide_out_left).toBundle();
			getActivity().startActivity(logoutIntent, b);
		}
	}

	private void saveLoggedInStatus(boolean value) {
		// Mode 0 is the private mode. The file name and the key are both "loggedInStatus", and
		// apply() writes to disk asynchronously.
		SharedPreferences settings = getActivity().getSharedPreferences("loggedInStatus", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("loggedInStatus", value);
		editor.apply();
	}
}
