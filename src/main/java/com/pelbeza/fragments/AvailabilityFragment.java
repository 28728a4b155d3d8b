/*
 * Shows the beds of the current property grouped into rooms, filtered by a sharing type chosen
 * from a dropdown and an availability status chosen from a radio grid, and lets the user act on a
 * bed. Picking a sharing type calls loadBeds, which sends a GET and passes the parsed list to
 * showBeds for the RecyclerView; a status change reloads the same way once a sharing type exists.
 * Tapping a bed opens an action list built from the status and the user's permission strings. An
 * action opens the check-in fragment, opens a booking or notice form that posts JSON, or sends a
 * DELETE. After a successful write, the code clicks the matching status radio so the list reloads.
 */
package com.pelbeza.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.reflect.TypeToken;
import com.pelbeza.R;
import com.pelbeza.activities.resources.managedefaults.DefaultsManager;
import com.pelbeza.core.BaseFragment;
import com.pelbeza.model.BedAvailabilityStatus;
import com.pelbeza.model.BedListModel;
import com.pelbeza.model.BedRoomModel;
import com.pelbeza.model.dto.BookingDto;
import com.pelbeza.model.dto.CheckoutNoticeDto;
import com.pelbeza.views.RadioGroupGrid;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.protocol.HTTP;

import app.api.ApiClient;
import app.api.ResponseCallback;
import app.support.JsonUtils;
import app.support.PrefsHelper;
import app.support.UiHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import adapters.BedRoomAdapter;

import constants.Permissions;

import dialogs.LoadingDialog;

import popups.AddOptionPopup;

public class AvailabilityFragment extends BaseFragment {
	
	/**
	 * Zero means no sharing type has been picked yet; positive values come from the dropdown as
	 * position + 1, and RadioCheckListener loads only when this is above zero.
	 */
	private int sharingType = 0;
	/**
	 * Starts as AVAILABLE to match the radio that initViews clicks before it attaches the change
	 * listener, so that click does not have to set the status.
	 */
	private BedAvailabilityStatus status = BedAvailabilityStatus.AVAILABLE;
	
	/**
	 * Root view of whichever form popup was built last. Submit failures are shown against it so
	 * the message appears over the open form.
	 */
	private View popupView;
	/**
	 * The booking or notice form. It is replaced each time either form is shown, and the dismiss
	 * handlers and success callbacks close whichever one is current.
	 */
	private PopupWindow formPopup;
	/**
	 * Action list for the last tapped bed. The item listeners dismiss it after they handle a
	 * choice.
	 */
	private PopupWindow actionPopup;
	
	// Views
	private RelativeLayout availabilityLayout;
	private ProgressBar progressBar;
	
	/**
	 * Holds one entry per room, and BedRoomAdapter lays out that room's beds.
	 */
	private RecyclerView recyclerView;
	private RecyclerView.LayoutManager layoutManager;
	private BedRoomAdapter bedRoomAdapter;
	
	/**
	 * Dropdown of sharing options; the chosen item's index + 1 becomes sharingType.
	 */
	private AutoCompleteTextView sharingTypeInput;
	
	/**
	 * Radio grid whose checked id RadioCheckListener maps to a status.
	 */
	private RadioGroupGrid optionsRadio;
	private RadioButton availableRadio;
	private RadioButton occupiedRadio;
	private RadioButton bookedRadio;
	private RadioButton noticeRadio;
	
	// Permissions
	private List permissions;
	
	/**
	 * Maps a bed id to its "room/bed" label. It is rebuilt on every showBeds call, and
	 * openCheckInFragment reads it to pass bedDetails.
	 */
	private Map bedDetailsMap;
	
	// Fields for booking
	private TextInputLayout nameLayout;
	/**
	 * The booking layouts and edits below are reassigned by showAddBookingPopup, and the
	 * validators read whatever the last booking popup bound.
	 */
	private TextInputLayout mobileLayout;
	private TextInputLayout emailLayout;
	private TextInputLayout joiningDateLayout;
	private TextInputLayout amountLayout;
	
	private TextInputEditText nameEdit;
	private TextInputEditText mobileEdit;
	private TextInputEditText emailEdit;
	private TextInputEditText joiningDateEdit;
	private TextInputEditText amountEdit;
	private TextInputEditText commentsEdit;

	// Fields for vacating
	private TextInputLayout dateLayout;
	/**
	 * Notice form fields, bound by showCheckoutNoticePopup and read by validateDate,
	 * validateReason and submitCheckoutNotice.
	 */
	private TextInputLayout reasonLayout;
	
	private TextInputEditText dateEdit;
	private TextInputEditText reasonEdit;
	
	// Initialize
	private void initViews(View view) {
		// Binds the layout's views, reads the permission strings once, and wires the radio grid
		// and the sharing dropdown. Must run after the fragment's view is inflated.
		availabilityLayout = view.findViewById(R.id.availability);
		progressBar = view.findViewById(R.id.progressBar);

		sharingTypeInput = view.findViewById(R.id.sharingTypeText);
		availableRadio = view.findViewById(R.id.available_radio);
		occupiedRadio = view.findViewById(R.id.occupied_radio);
		bookedRadio = view.findViewById(R.id.booked_radio);
		noticeRadio = view.findViewById(R.id.notice_radio);
		optionsRadio = view.findViewById(R.id.availability_options_radio);
		recyclerView = view.findViewById(R.id.availability_recycler_view);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);
		
		// Later action-list building checks exact strings such as "Check-In" against this list.
		// Permission changes take effect only when the view is created again.
		permissions = PrefsHelper.getUserStringList(getActivity(), Permissions.PERMISSIONS.get());
		
		// Runs before the change listener is set at the next step, so it checks the Available
		// radio without starting a load.
		availableRadio.performClick();
		
		// RadioButton listener
		optionsRadio.setOnCheckedChangedListener(new RadioCheckListener());
		
		String[] sharingArray = getResources().getStringArray(R.array.sharing_array);
		
		ArrayAdapter<String> roleAdapter = new ArrayAdapter<>(getActivity(),
				android.R.layout.simple_list_item_1, sharingArray);
		sharingTypeInput.setAdapter(roleAdapter);
		// A tap on the field opens the full list, not only suggestions that match typed text.
		sharingTypeInput.setOnClickListener(this::showSharingDropDown);
		sharingTypeInput.setOnItemClickListener(this::onSharingTypeSelected);
	}
	
	// Show values
	private void showBeds(List beds) {
		// Starts a fresh map for each response, so labels from an earlier sharing type or status
		// do not stay behind.
		bedDetailsMap = new HashMap<>();
		
		// Group beds by room
		Map<String, BedRoomModel> bedRoomsMap = new HashMap<>();
		
		// Groups beds by room number. The first bed of a room creates the room model and sets its
		// block/floor label; later beds are appended to that room's list.
		for(BedListModel bed : (List<BedListModel>) beds) {
			BedRoomModel bedRoomModel;
			
			if(bedRoomsMap.containsKey(bed.getRoomNumber())) {
				bedRoomModel = bedRoomsMap.get(bed.getRoomNumber());
				bedRoomModel.getBeds()
						.add(bed);
			} else {
				bedRoomModel = new BedRoomModel();
				
				bedRoomModel.setRoomNumber(bed.getRoomNumber());
				bedRoomModel.setBlockFloor(getString(R.string.block_floor, bed.getBlock(), bed.getFloor()));
				
				List<BedListModel> bedListModels = new ArrayList<>();
				bedListModels.add(bed);
				
				bedRoomModel.setBeds(bedListModels);
			}
			
			// Putting the same model back is harmless for rooms that already exist; for a new room
			// this is the step that registers it.
			bedRoomsMap.put(bed.getRoomNumber(), bedRoomModel);
			
			bedDetailsMap.put(bed.getBedId(),
					getString(R.string.room_bed, bed.getRoomNumber(), bed.getBedNumber()));
		}
		
		// Sort rooms by room number
		List<BedRoomModel> bedRooms = new ArrayList<>(bedRoomsMap.values());
		
		// Room numbers are the map's String keys, so the order is lexicographic: "101", "11", "9".
		bedRooms.sort(Comparator.comparing(BedRoomModel::getRoomNumber));
		
		// A new adapter carries the current status and sharing type, so any change of either needs
		// another showBeds call to reach the list.
		bedRoomAdapter = new BedRoomAdapter(getActivity(), getStatus(), getSharingType(), bedRooms);
		
		recyclerView.setAdapter(bedRoomAdapter);
		
		bedRoomAdapter.setOnItemClickListener(this::onBedClick);
	}

	/**
	 * Maps the dropdown index to a sharing type: the third entry, position 2, gives sharing type
	 * 3, which then goes into the availability URL.
	 */
	private void onSharingTypeSelected(AdapterView parent, View view, int position, long id) {
		setSharingType(position + 1);

		loadBeds();
	}

	/**
	 * The tapped bed view's tag holds its bed id. A null tag, or an NPE while building the popup,
	 * is reported as an unavailable bed.
	 */
	private void onBedClick(int position, View view) {
		try {

			Long bedId = (Long) view.getTag();
			
			if(bedId == null) {
				showMessage(getActivity(), availabilityLayout,
						getString(R.string.bed_unavailable));
			} else if(BedAvailabilityStatus.AVAILABLE == getStatus()) {
				actionPopup = createActionPopup(availableActions(), bedId);
				// Shifts the action list up by 90 px so it overlaps the tapped bed instead of
				// appearing below it.
				actionPopup.showAsDropDown(view, 0, -90);
			} else if(BedAvailabilityStatus.OCCUPIED == getStatus()) {
				actionPopup = createActionPopup(occupiedActions(), bedId);
				actionPopup.showAsDropDown(view, 0, -90);
			} else if(BedAvailabilityStatus.NOTICE == getStatus()) {
				actionPopup = createActionPopup(noticeActions(), bedId);
				actionPopup.showAsDropDown(view, 0, -90);
			} else if(BedAvailabilityStatus.BOOKED == getStatus()) {
				actionPopup = createActionPopup(bookedActions(), bedId);
				actionPopup.showAsDropDown(view, 0, -90);
			}
		} catch(NullPointerException e) {
			showMessage(getActivity(), availabilityLayout,
					getString(R.string.bed_unavailable));
		}
	}

	/**
	 * Entries are added only for permissions the user holds, and the item listeners rely on this
	 * exact order. With neither permission, the list is empty but the popup still opens.
	 */
	private List availableActions() {
		List actions = new ArrayList<>();
		
		if(permissions.contains("Check-In")) {
			actions.add(getString(R.string.check_in));
		}
		
		if(permissions.contains("Add bookings")) {
			actions.add(getString(R.string.book));
		}
		
		return actions;
	}
	
	/**
	 * Order is Check-in, then Cancel booking, which BookedBedClickListener relies on.
	 */
	private List bookedActions() {
		List actions = new ArrayList<>();
		
		if(permissions.contains("Check-In")) {
			actions.add(getString(R.string.check_in));
		}
		
		if(permissions.contains("Edit bookings")) {
			actions.add(getString(R.string.cancel_booking));
		}

		return actions;
	}
	
	/**
	 * Order is Cancel notice, then Book, which NoticeBedClickListener relies on.
	 */
	private List noticeActions() {
		List actions = new ArrayList<>();
		
		if(permissions.contains("Edit notice")) {
			actions.add(getString(R.string.cancel_notice));
		}
		
		if(permissions.contains("Add bookings")) {
			actions.add(getString(R.string.book));
		}
		
		return actions;
	}
	
	/**
	 * A single optional entry, so OccupiedBedClickListener handles only position 0.
	 */
	private List occupiedActions() {
		List actions = new ArrayList<>();
		
		if(permissions.contains("Add notice")) {
			actions.add(getString(R.string.take_notice));
		}
		
		return actions;
	}
	
	private void onCheckoutSubmit(Long bedId, View view) {
		submitCheckoutNotice(bedId);
	}
	
	private void dismissCheckoutPopup(View view) {
		formPopup.dismiss();
	}
	
	private void onAddBookingSubmit(Long bedId, View view) {
		submitBooking(bedId);
	}
	
	/**
	 * Fills joiningDateEdit through the shared date picker. That text change then triggers the
	 * field's FieldWatcher.
	 */
	private void showJoiningDatePicker(View view) {
		UiHelper.showDatePicker(getActivity().getSupportFragmentManager(), joiningDateEdit,
				getString(R.string.joining_date), true);
	}
	
	private void showVacatingDatePicker(View view) {
		UiHelper.showDatePicker(getActivity().getSupportFragmentManager(), dateEdit,
				getString(R.string.vacating_date), true);
	}
	
	private void showSharingDropDown(View view) {
		sharingTypeInput.showDropDown();
	}
	
	private void dismissAddPopup(View view) {
		formPopup.dismiss();
	}
	
	/**
	 * Posts the fragment switch 10 ms later on a Handler for the current thread. The calling item
	 * listener dismisses actionPopup on return, so the transaction runs after that dismissal.
	 */
	private void openCheckInDelayed(Long bedId, String from) {
		new Handler().postDelayed(() -> openCheckInFragment(from, bedId), 10); // time in milliseconds
	}

	private void loadBeds() {
		// The path ends with the sharing type and the status's string form, for example
		// /availability/2/OCCUPIED; resolveString fills {pgId}.
		String url = resolveString(getActivity(),
				"https://api.example/rest/{pgId}/availability/" + getSharingType() + "/" + getStatus());
		LoadingDialog dialog = showLoadingDialog(getActivity());

		new ApiClient(getActivity(), url, dialog)
				.sendGet(null, new ResponseCallback() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {

						List models = JsonUtils.fromJson(bytes,
								new TypeToken<ArrayList<BedListModel>>() {
								}.getType());

						showBeds(models);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String errorMessage) {
						// On failure the list is cleared with an empty result, so beds from the
						// previous filter are not left on screen beside the error.
						showBeds(Collections.emptyList());

						showMessage(getActivity(), availabilityLayout, errorMessage);
					}
				});
	}
	
	private void submitCheckoutNotice(Long bedId) {
		// Validators run in order and stop at the first failure, so only one field shows an error
		// per submit.
		if(!validateDate()) {
			return;
		}
		
		if(!validateReason()) {
			return;
		}
		
		// The date is sent untrimmed, while the reason is trimmed.
		String date = dateEdit.getText().toString();
		String reason = reasonEdit.getText().toString().trim();
		
		try {
			CheckoutNoticeDto dto = new CheckoutNoticeDto();
			
			dto.setBedId(bedId);
			dto.setCheckoutDate(date);
			dto.setReason(reason);
			
			StringEntity stringEntity = new StringEntity(JsonUtils.toJson(dto), "UTF-8");
			stringEntity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
			
			String url = resolveString(getActivity(), "https://api.example/rest/{pgId}/availability/notice");
			LoadingDialog dialog = showProgressDialog(getActivity(), getString(R.string.saving));
			
			new ApiClient(getActivity(), url, dialog)
					.sendPostJson(stringEntity, new ResponseCallback() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] body) {
							// Success closes the form and clicks the Notice radio.
							// RadioCheckListener then sets NOTICE and reloads, if a sharing type
							// is set, so the bed appears in its new list.
							formPopup.dismiss();

							showSuccessMessage(getActivity(), availabilityLayout,
									getString(R.string.notice_saved_successfully));

							noticeRadio.performClick();
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, String message) {
							// Failures are shown against popupView, leaving the form open with its
							// input for another try.
							showMessage(getActivity(), popupView, message);
						}
					});
		} catch(Exception e) {
			showMessage(getActivity(), popupView,
					getString(R.string.exception_message));
		}
	}
	
	private void submitBooking(Long bedId) {
		if(!validateName()) {
			return;
		}
		
		// Strict check: at submit, the mobile number must be at least 10 digits, unlike the
		// lenient check done while typing.
		if(!validateMobile(true)) {
			return;
		}
		
		if(!validateJoiningDate()) {
			return;
		}
		
		// Email, amount and comments are not validated and are sent as typed, trimmed.
		String name = nameEdit.getText().toString().trim();
		String mobile = mobileEdit.getText().toString().trim();
		String email = emailEdit.getText().toString().trim();
		String joiningDate = joiningDateEdit.getText().toString().trim();
		String price = amountEdit.getText().toString().trim();
		String comments = commentsEdit.getText().toString().trim();
		
		try {
			
			BookingDto bookingDto = new BookingDto();
			
			bookingDto.setName(name);
			bookingDto.setMobileNumber(mobile);
			bookingDto.setEmail(email);
			bookingDto.setJoiningDate(joiningDate);
			// An empty amount is sent as null. "2500" becomes 2500.0, and text such as "25a"
			// throws NumberFormatException, which the catch below turns into the generic exception
			// message.
			bookingDto.setBookingAmount(price.isEmpty() ? null
					: Double.parseDouble(price));
			bookingDto.setComments(comments);
			bookingDto.setBedId(bedId);
			
			StringEntity stringEntity = new StringEntity(JsonUtils.toJson(bookingDto), "UTF-8");
			stringEntity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
			
			String url = resolveString(getActivity(), "https://api.example/rest/{pgId}/booking");
			
			postBooking(url, stringEntity);
		} catch(Exception e) {
			showMessage(getActivity(), availabilityLayout,
					getString(R.string.exception_message));
		}
	}
	
	/**
	 * Sends the booking JSON. On success it closes the form and clicks the Booked radio so the
	 * booked list reloads, and a failure is shown over the still-open form.
	 */
	private void postBooking(String url, StringEntity stringEntity) {
		
		LoadingDialog dialog = showProgressDialog(getActivity(), getString(R.string.saving));

		new ApiClient(getActivity(), url, dialog)
				.sendPostJson(stringEntity, new ResponseCallback() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] body) {
						formPopup.dismiss();

						showSuccessMessage(getActivity(), availabilityLayout,
								getString(R.string.booking_saved_successfully));

						bookedRadio.performClick();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String message) {
						showMessage(getActivity(), popupView, message);
					}
				});
	}
	
	/**
	 * Returns false and marks nameLayout when the trimmed name is empty; otherwise clears the
	 * mark.
	 */
	private boolean validateName() {
		String name = nameEdit.getText().toString().trim();
		
		if(name.isEmpty()) {
			showInputError(nameLayout, getString(R.string.name_missing));
			
			return false;
		} else {
			clearInputError(nameLayout);
		}
		return true;
	}
	
	/**
	 * With validate false, as used while typing, only emptiness and digits are checked, so "98765"
	 * passes until submit, where the 10-digit minimum rejects it.
	 */
	private boolean validateMobile(boolean validate) {
		String mobile = mobileEdit.getText().toString();
		
		// Checked before isDigitsOnly, which returns true for an empty string.
		if(mobile.isEmpty()) {
			showInputError(mobileLayout, getString(R.string.invalid_mobile));
			return false;
		}
		
		if(!TextUtils.isDigitsOnly(mobile)) {
			showInputError(mobileLayout, getString(R.string.invalid_mobile));
			
			return false;
		}
		
		if(validate) {
			if(mobile.length() < 10) {
				showInputError(mobileLayout, getString(R.string.invalid_mobile));
				
				return false;
			}
		}

		clearInputError(mobileLayout);
		
		return true;
	}
	
	private boolean validateJoiningDate() {
		String date = joiningDateEdit.getText().toString().trim();
		
		if(date.isEmpty()) {
			showInputError(joiningDateLayout, getString(R.string.joining_date_missing));
			
			return false;
		} else {
			clearInputError(joiningDateLayout);
		}
		
		return true;
	}
	
	/**
	 * Validates the notice form's date field. An empty value after trimming marks dateLayout.
	 */
	private boolean validateDate() {
		String date = dateEdit.getText().toString().trim();
		
		if(date.isEmpty()) {
			showInputError(dateLayout, getString(R.string.date_missing));
			
			return false;
		} else {
			clearInputError(dateLayout);
		}
		
		return true;
	}
	
	/**
	 * Same empty-after-trim rule for the notice reason.
	 */
	private boolean validateReason() {
		String date = reasonEdit.getText().toString().trim();
		
		if(date.isEmpty()) {
			showInputError(reasonLayout, getString(R.string.reason_missing));
			
			return false;
		} else {
			clearInputError(reasonLayout);
		}
		
		return true;
	}
	
	/**
	 * Builds a list popup of the action strings, and its click handler is chosen from the current
	 * status. The width is a fixed 600 px, and the height wraps the entries.
	 */
	private PopupWindow createActionPopup(List actions, Long bedId) {
		PopupWindow actionPopup = new PopupWindow(getActivity());
		
		ArrayAdapter<String> roleAdapter = new ArrayAdapter<>(getActivity(),
				android.R.layout.simple_list_item_1, actions);
		
		ListView actionList = new ListView(getActivity());
		actionList.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
		actionList.setAdapter(roleAdapter);
		actionList.setOnItemClickListener(createItemClickListener(bedId));
		
		// Focusable lets the popup take input, so taps on its list reach the listener.
		actionPopup.setFocusable(true);
		actionPopup.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(),
				android.R.drawable.picture_frame));
		actionPopup.setWidth(600);
		actionPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		actionPopup.setContentView(actionList);
		
		return actionPopup;
	}
	
	/**
	 * Picks the listener that matches the order of the action list for the current status. A
	 * status outside the four handled here gets null, so taps on the list do nothing.
	 */
	private OnItemClickListener createItemClickListener(Long bedId) {
		
		switch(getStatus()) {
			case AVAILABLE:
				return new AvailableBedClickListener(bedId);
			
			case BOOKED:
				return new BookedBedClickListener(bedId);
			
			case OCCUPIED:
				return new OccupiedBedClickListener(bedId);
			
			case NOTICE:
				return new NoticeBedClickListener(bedId);
			
			default:
				return null;
		}
	}
	
	/**
	 * Replaces the content frame with a CheckinFragment and passes the requester, the sharing type
	 * as a string, the bed id, and the bed's label from bedDetailsMap.
	 */
	private void openCheckInFragment(String from, Long bedId) {
		View frameView = getActivity().findViewById(R.id.content_frame);
		
		Fragment fragment = new CheckinFragment();
		Bundle args = new Bundle();
		
		// CheckinFragment receives "availability" or "bookings" here, depending on which status
		// list started the check-in.
		args.putString("requester", from);
		args.putString("sharingType", String.valueOf(getSharingType()));
		args.putLong("bedId", bedId);
		// The label comes from the last showBeds call, so a bed id absent from that response
		// yields null.
		args.putString("bedDetails", (String) bedDetailsMap.get(bedId));
		
		fragment.setArguments(args);
		
		FragmentTransaction transaction = getActivity().getSupportFragmentManager()
				.beginTransaction();
		
		transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
		// The transaction is committed before the title and drawer updates. If those updates
		// throw, for example on a missing action bar, the empty catch still leaves the navigation
		// done.
		transaction.replace(frameView.getId(), fragment).commit();
		
		try {
			
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.check_in));
			
			((NavigationView) getActivity()
					.findViewById(R.id.nav_view)).setCheckedItem(R.id.nav_checkin);
		} catch(Exception e) {
		}
	}
	
	/**
	 * Inflates the notice form and shows it at the bottom, then rebinds dateLayout, reasonLayout,
	 * dateEdit and reasonEdit to the new views. The submit lambda captures bedId for this bed.
	 */
	private void showCheckoutNoticePopup(Long bedId) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		popupView = inflater.inflate(R.layout.checkout_notice_popup, getRootLayout(),
				false);
		
		formPopup = new AddOptionPopup(getRootLayout(), popupView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		formPopup.setAnimationStyle(R.style.SlideUpAnimation);
		// With outside touches disabled, the form closes only through the close button or a
		// successful submit.
		formPopup.setOutsideTouchable(false);
		formPopup.setBackgroundDrawable(null);
		formPopup.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
		
		((TextView) popupView.findViewById(R.id.popupTitle)).setText(getString(R.string.notice_details));
		
		View closeButton = popupView.findViewById(R.id.popupCloseButton);
		
		dateLayout = popupView.findViewById(R.id.dateInput);
		reasonLayout = popupView.findViewById(R.id.reasonInput);
		
		dateEdit = popupView.findViewById(R.id.dateText);
		reasonEdit = popupView.findViewById(R.id.reasonText);
		
		View submitButton = popupView.findViewById(R.id.submitButton);
		
		closeButton.setOnClickListener(this::dismissCheckoutPopup);
		// Watchers re-run the matching validator after each edit, so an error clears as soon as
		// the field becomes valid.
		dateEdit.addTextChangedListener(new FieldWatcher(dateEdit));
		reasonEdit.addTextChangedListener(new FieldWatcher(reasonEdit));
		
		dateEdit.setOnClickListener(this::showVacatingDatePicker);
		submitButton.setOnClickListener(view -> onCheckoutSubmit(bedId, view));
	}
	
	/**
	 * Same pattern as the notice form, for bookings. All the booking fields are rebound to this
	 * popup's views before the submit handler can read them.
	 */
	private void showAddBookingPopup(Long bedId) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		popupView = inflater.inflate(R.layout.add_booking_popup, getRootLayout(),
				false);
		
		formPopup = new AddOptionPopup(getRootLayout(), popupView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		formPopup.setAnimationStyle(R.style.SlideUpAnimation);
		formPopup.setOutsideTouchable(false);
		formPopup.setBackgroundDrawable(null);
		formPopup.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
		
		((TextView) popupView.findViewById(R.id.popupTitle)).setText(getString(R.string.add_booking));
		
		View closeButton = popupView.findViewById(R.id.popupCloseButton);
		
		nameLayout = popupView.findViewById(R.id.input_booking_name);
		mobileLayout = popupView.findViewById(R.id.input_booking_mobile);
		emailLayout = popupView.findViewById(R.id.input_booking_email);
		joiningDateLayout = popupView.findViewById(R.id.input_booking_joining_date);
		amountLayout = popupView.findViewById(R.id.input_booking_amount);
		
		nameEdit = popupView.findViewById(R.id.booking_name);
		mobileEdit = popupView.findViewById(R.id.booking_mobile);
		emailEdit = popupView.findViewById(R.id.booking_email);
		joiningDateEdit = popupView.findViewById(R.id.booking_joining_date);
		amountEdit = popupView.findViewById(R.id.booking_amount);
		commentsEdit = popupView.findViewById(R.id.booking_comments);
		
		closeButton.setOnClickListener(this::dismissAddPopup);
		DefaultsManager defaultsManager = new DefaultsManager(getActivity());
		// Pre-fills the amount with the default booking amount stored for the current property id.
		amountEdit.setText(defaultsManager.getDefaultBookingAmount(PrefsHelper.getPgId(getActivity())));
		
		// Only name, mobile and joining date get live validation; email and amount are checked by
		// nothing.
		nameEdit.addTextChangedListener(new FieldWatcher(nameEdit));
		mobileEdit.addTextChangedListener(new FieldWatcher(mobileEdit));
		joiningDateEdit.addTextChangedListener(new FieldWatcher(joiningDateEdit));
		
		View submitButton = popupView.findViewById(R.id.submitButton);
		
		joiningDateEdit.setOnClickListener(this::showJoiningDatePicker);
		submitButton.setOnClickListener(view -> onAddBookingSubmit(bedId, view));
	}
	
	/**
	 * Sends a DELETE for the given id. On success it shows a confirmation, and the booked list
	 * reloads only when the user acknowledges it.
	 */
	private void deleteBooking(Long bookingId) {
		String url = resolveString(getActivity(),
				"https://api.example/rest/{pgId}/availability/bookings/" + bookingId);
		LoadingDialog dialog = showLoadingDialog(getActivity());

		new ApiClient(getActivity(), url, dialog).sendDelete(null, new ResponseCallback() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				showSuccessWithListener(getActivity(),
						getString(R.string.booking_deleted_successfully), this::onDeleteAcknowledged);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String errorMessage) {
				showMessage(getActivity(), availabilityLayout, errorMessage);
			}

			// Callback for the confirmation's listener. Clicking the Booked radio routes through
			// RadioCheckListener, which reloads if a sharing type is set.
			private void onDeleteAcknowledged(View view) {
				bookedRadio.performClick();
			}
		});
	}

	/**
	 * Notices are addressed by bed id in the DELETE path. On success the Notice radio is clicked
	 * so that list reloads.
	 */
	private void deleteNotice(Long bedId) {
		String url = resolveString(getActivity(),
				"https://api.example/rest/{pgId}/availability/notice/" + bedId);

		LoadingDialog dialog = showProgressDialog(getActivity(), getString(R.string.saving));

		new ApiClient(getActivity(), url, dialog).sendDelete(null, new ResponseCallback() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				showSuccessMessage(getActivity(), availabilityLayout,
						getString(R.string.notice_deleted_successfully));

				noticeRadio.performClick();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String errorMessage) {
				showMessage(getActivity(), availabilityLayout, errorMessage);
			}
		});
	}

	/**
	 * Holds the bed id captured when the action list was built. Entry 0 after the permission
	 * offset starts check-in with requester "availability", and entry 1 opens the booking form.
	 */
	private class AvailableBedClickListener implements OnItemClickListener {
		
		private Long bedId;
		
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			
			/*
			 * <item>Check-in</item>
			 * <item>Book</item>
			 * */
			// Positions follow the order entries are added in availableActions(): Check-in
			// first, then Book; without "Check-In", Book is the first entry.
			switch(position + (permissions.contains("Check-In") ? 0 : 1)) {
				case 0:
					openCheckInDelayed(bedId, "availability");
					break;

				case 1:
					showAddBookingPopup(bedId);
					break;
			}
			
			// Dismissed after the choice is handled, whatever the entry, so the list does not stay
			// over the form or the new fragment.
			if(actionPopup != null) {
				actionPopup.dismiss();
			}
		}
		
		private AvailableBedClickListener(Long bedId) {
			this.bedId = bedId;
		}
	}
	
	/**
	 * For a booked bed: entry 0 starts check-in with requester "bookings", and entry 1 calls
	 * deleteBooking with this listener's id.
	 */
	private class BookedBedClickListener implements OnItemClickListener {
		
		private Long bedId;
		
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			
			/*
			 * <item>Check-in</item>
			 * <item>Cancel Booking</item>
			 * */
			// Positions follow the order entries are added in bookedActions(): Check-in first,
			// then Cancel Booking; without "Check-In", Cancel Booking is the first entry.
			switch(position + (permissions.contains("Check-In") ? 0 : 1)) {
				case 0:
					openCheckInDelayed(bedId, "bookings");
					break;

				case 1:
					deleteBooking(bedId);
					break;
			}
			
			if(actionPopup != null) {
				actionPopup.dismiss();
			}
		}
		
		private BookedBedClickListener(Long bedId) {
			this.bedId = bedId;
		}
	}
	
	/**
	 * For a bed under notice: entry 0 deletes the notice for this bed, and entry 1 opens the
	 * booking form.
	 */
	private class NoticeBedClickListener implements OnItemClickListener {
		
		private Long bedId;
		
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			
			/*
			 * <item>Cancel Notice</item>
			 * <item>Book</item>
			 * */
			// Positions follow the order entries are added in noticeActions(): Cancel Notice
			// first, then Book; without "Edit notice", Book is the first entry.
			switch(position + (permissions.contains("Edit notice") ? 0 : 1)) {
				case 0:
					deleteNotice(bedId);
					break;

				case 1:
					showAddBookingPopup(bedId);
					break;
			}
			
			if(actionPopup != null) {
				actionPopup.dismiss();
			}
		}
		
		private NoticeBedClickListener(Long bedId) {
			this.bedId = bedId;
		}
	}
	
	/**
	 * The occupied list holds at most one entry, Take notice, which opens the checkout notice
	 * form.
	 */
	private class OccupiedBedClickListener implements OnItemClickListener {
		
		private Long bedId;
		
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			
			/*
			 * <item>Take Notice</item>
			 * */
			switch(position) {
				case 0:
					showCheckoutNoticePopup(bedId);
					break;
			}
			
			if(actionPopup != null) {
				actionPopup.dismiss();
			}
		}
		
		private OccupiedBedClickListener(Long bedId) {
			this.bedId = bedId;
		}
	}
	
	/**
	 * Maps the checked radio id to a status. Ids not handled here leave the status unchanged.
	 */
	private class RadioCheckListener implements RadioGroupGrid.OnCheckedChangedListener {

		@Override
		public void onCheckedChanged(View view, int checkedId) {
			if(checkedId == R.id.available_radio) {
				setStatus(BedAvailabilityStatus.AVAILABLE);
			} else if(checkedId == R.id.occupied_radio) {
				setStatus(BedAvailabilityStatus.OCCUPIED);
			} else if(checkedId == R.id.booked_radio) {
				setStatus(BedAvailabilityStatus.BOOKED);
			} else if(checkedId == R.id.notice_radio) {
				setStatus(BedAvailabilityStatus.NOTICE);
			}

			// Before a sharing type is chosen, a status change is only recorded; the next dropdown
			// selection loads with it.
			if(getSharingType() > 0) {
				loadBeds();
			}
		}
	}
	
	/**
	 * Re-runs one validator after each edit. The validator is chosen by the watched view's id, and
	 * the mobile field uses the lenient check.
	 */
	private class FieldWatcher implements TextWatcher {
		
		private final View view;
		
		public FieldWatcher(View view) {
			this.view = view;
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// One class serves both forms, because booking and notice field ids differ and each id
			// maps to exactly one validator.
			int id = view.getId();
			
			// Booking
			if(id == R.id.booking_name) {
				validateName();
			} else if(id == R.id.booking_mobile) {
				validateMobile(false);
			} else if(id == R.id.booking_joining_date) {
				validateJoiningDate();
			}
			// Vacating
			else if(id == R.id.dateText) {
				validateDate();
			} else if(id == R.id.reasonText) {
				validateReason();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater _layoutInflater, ViewGroup _viewGroup,
							 Bundle _bundle) {
		// Inflates the availability layout; views are bound later in onViewCreated.
		return _layoutInflater.inflate(R.layout.availability, _viewGroup, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs initViews only once the inflated view exists, since every lookup there goes through
		// it.
		initViews(view);
	}
	
	/**
	 * Only stores the value; callers reload through loadBeds themselves.
	 */
	public void setStatus(BedAvailabilityStatus status) {
		this.status = status;
	}
	
	/**
	 * Only stores the value. onSharingTypeSelected calls loadBeds right after setting it.
	 */
	public void setSharingType(int sharingType) {
		this.sharingType = sharingType;
	}
	
	public BedAvailabilityStatus getStatus() {
		return status;
	}
	
	public int getSharingType() {
		return sharingType;
	}
}
