/*
 * Shows a dashboard screen that loads summary figures from a REST endpoint, animates them into
 * text views, and may display a banner or dialog sent by the server. onViewCreated binds every
 * view first and only then calls loadDashboard, whose success path reveals the hidden layout and
 * the progress circle around the extras button. Pressing the extras button fetches a meal register
 * whose yes, no and maybe counts per meal are drawn as percentages of the inmate count. The inmate
 * count field is shared: showDashboard sets it, showFoodRegister overwrites it and showMeals
 * divides by it. Tapping the available-beds card opens a bottom popup that fetches bed
 * availability per sharing type.
 */
package com.pelbeza.fragments;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.github.jorgecastilloprz.FABProgressCircle;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.reflect.TypeToken;
import com.pelbeza.R;
import com.pelbeza.activities.profile.licensemanagement.RenewPGLicenseActivity;
import com.pelbeza.core.BaseFragment;
import com.pelbeza.helper.PelbeZaViewHelper;
import com.pelbeza.model.BannerAction;
import com.pelbeza.model.BannerData;
import com.pelbeza.model.BannerType;
import com.pelbeza.model.BedCountDao;
import com.pelbeza.model.DashboardModel;
import com.pelbeza.model.food.FoodRegisterDay;
import com.pelbeza.model.food.FoodRegisterModel;
import com.pelbeza.views.CircleProgressBar;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import app.api.ApiClient;
import app.api.ResponseCallback;
import app.support.JsonUtils;
import app.support.PrefsHelper;
import app.support.UiHelper;

import constants.Permissions;

import dialogs.LoadingDialog;

import popups.AddOptionPopup;

/**
 * Acts as its own click listener; onClick routes by view id, so a view registered here whose id is
 * not one of the four it checks is ignored when clicked.
 */
public class DashboardFragment extends BaseFragment implements View.OnClickListener {
    private ScrollView scrollView;
    private LinearLayout dashboardLayout;
    private LinearLayout bedsAvailableCard;
    private LinearLayout rentCollectedCard;
    private TextView monthLabel;
    private TextView checkInCountView;
    private TextView issueCountView;
    private TextView rentCollectedView;
    private TextView bedsCountView;
    private TextView inmateCountView;
    private TextView paymentsCountView;
    private TextView rentOutOfView;
    private TextView bedsOutOfView;
    private TextView profitView;
    private TextView todayExpenseView;
    private TextView monthExpenseView;
    private TextView lastMonthExpenseView;
    private TextView lastMonthProfitView;
    private TextView ytdProfitView;
    private ProgressBar loadingProgress;
    private CardView profitCard;

    /**
     * Divisor for the meal percentages; it is set from the dashboard response, replaced by the
     * food register's own count, and changed from 0 to 1 by showMeals.
     */
    private int inmateCount = 0;
    private CardView foodCard;
    private TextView todayButton;
    private TextView tomorrowButton;
    private CircleProgressBar breakfastYesCircle;
    private CircleProgressBar breakfastNoCircle;
    private CircleProgressBar breakfastMaybeCircle;
    private CircleProgressBar lunchYesCircle;
    private CircleProgressBar lunchNoCircle;
    private CircleProgressBar lunchMaybeCircle;
    private CircleProgressBar dinnerYesCircle;
    private CircleProgressBar dinnerNoCircle;
    private CircleProgressBar dinnerMaybeCircle;
    /**
     * Filled only by showFoodRegister, which is also where the today and tomorrow buttons get
     * their click listeners.
     */
    private FoodRegisterDay todayMeals;
    private FoodRegisterDay tomorrowMeals;
    private FloatingActionButton extrasButton;
    private FABProgressCircle extrasProgressCircle;

    /**
     * Container for the inline banner; showBanner makes it visible for banners that are not
     * dialogs, and hideBanner removes it with GONE.
     */
    private LinearLayout bannerLayout;

    /**
     * Clears any earlier status message, then sends a GET to the dashboard endpoint; the progress
     * bar is handed to ApiClient rather than toggled here.
     */
    private void loadDashboard() {
        hideStatusMessage(getView());

        String url = resolveString(getActivity(), "https://hostel.example/rest/{pgId}/dashboard");

        ApiClient apiClient = new ApiClient(getActivity(), url, loadingProgress);
        apiClient.sendGet(null, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // The response bytes are parsed into the model and rendered, then the FCM flag and
                // the optional banner are handled in that order; a null banner leaves the banner
                // area untouched.
                DashboardModel dashboard = (DashboardModel) JsonUtils.fromJson(response, DashboardModel.class);
                showDashboard(dashboard);

                handleFcmStatus(dashboard.isFcmPresent());

                BannerData bannerData = dashboard.getBannerData();
                if(bannerData != null) {
                    showBanner(bannerData);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse) {
                // The error text goes to the status message area, which the next loadDashboard
                // call hides again.
                showStatusMessage(getView(), errorResponse);
            }
        });
    }

    /**
     * Fetches the food register when the extras button is pressed; the circular progress around
     * the button is shown here and ended in both callbacks.
     */
    private void loadExtras() {
        String url = resolveString(getActivity(), "https://hostel.example/rest/{pgId}/dashboard/food");

        extrasProgressCircle.show();

        ApiClient apiClient = new ApiClient(getActivity(), url, loadingProgress);
        apiClient.sendGet(null, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // On success the circle plays its completion animation, and the attached listener
                // sets it to GONE when the library reports that the animation has ended.
                extrasProgressCircle.beginFinalAnimation();
                extrasProgressCircle.attachListener(this::hideExtrasProgress);

                FoodRegisterModel foodRegister = (FoodRegisterModel) JsonUtils.fromJson(response, FoodRegisterModel.class);
                showFoodRegister(foodRegister);
            }

            private void hideExtrasProgress() {
                extrasProgressCircle.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse) {
                // On failure the circle is stopped at once, with no completion animation, and the
                // error is shown as a message.
                extrasProgressCircle.hide();
                showMessage(getActivity(), getView(), errorResponse);
            }
        });
    }

    /**
     * Builds the month caption: the full month name in the default locale, an apostrophe, then the
     * year with its first two characters cut off, so a four-digit year keeps only its last two
     * digits.
     */
    private String getMonthYearLabel() {
        Calendar cal = Calendar.getInstance();
        return cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) +
                "'" + String.valueOf(cal.get(Calendar.YEAR)).substring(2);
    }

    /**
     * Must run before any load call, since every other method reads these fields; the dashboard
     * content starts INVISIBLE, keeping its space in the layout, until showDashboard shows it.
     */
    private void bindViews(View view) {
        scrollView = view.findViewById(R.id.dashboard_scrollview);
        dashboardLayout = view.findViewById(R.id.new_dashboard);
        bedsAvailableCard = view.findViewById(R.id.beds_available_card);
        rentCollectedCard = view.findViewById(R.id.rent_collected_card);
        profitCard = view.findViewById(R.id.container_3);
        monthLabel = view.findViewById(R.id.dashboard_month);
        inmateCountView = view.findViewById(R.id.dashboard_inmate_count);
        paymentsCountView = view.findViewById(R.id.dashboard_payments_count);
        checkInCountView = view.findViewById(R.id.dashboard_checkin_count);
        issueCountView = view.findViewById(R.id.dashboard_issue_count);
        bedsCountView = view.findViewById(R.id.dashboard_beds_count);
        rentCollectedView = view.findViewById(R.id.dashboard_rent_collected);
        rentOutOfView = view.findViewById(R.id.dashboard_rent_out_of);
        bedsOutOfView = view.findViewById(R.id.dashboard_beds_out_of);
        profitView = view.findViewById(R.id.profit);
        todayExpenseView = view.findViewById(R.id.todays_expense);
        monthExpenseView = view.findViewById(R.id.months_expense);
        lastMonthExpenseView = view.findViewById(R.id.dashboard_last_month_expense);
        lastMonthProfitView = view.findViewById(R.id.dashboard_last_month_profit);
        ytdProfitView = view.findViewById(R.id.ytd_profit);
        bannerLayout = view.findViewById(R.id.banner);
        loadingProgress = view.findViewById(R.id.progressBar);

        extrasButton = view.findViewById(R.id.dashboardExtrasButton);
        extrasProgressCircle = view.findViewById(R.id.dashboardExtrasProgressCircle);
        foodCard = view.findViewById(R.id.container_4);
        todayButton = view.findViewById(R.id.today_button);
        tomorrowButton = view.findViewById(R.id.tomorrow_button);
        breakfastYesCircle = view.findViewById(R.id.breakfast_yes);
        breakfastNoCircle = view.findViewById(R.id.breakfast_no);
        breakfastMaybeCircle = view.findViewById(R.id.breakfast_may_be);
        lunchYesCircle = view.findViewById(R.id.lunch_yes);
        lunchNoCircle = view.findViewById(R.id.lunch_no);
        lunchMaybeCircle = view.findViewById(R.id.lunch_may_be);
        dinnerYesCircle = view.findViewById(R.id.dinner_yes);
        dinnerNoCircle = view.findViewById(R.id.dinner_no);
        dinnerMaybeCircle = view.findViewById(R.id.dinner_may_be);

        dashboardLayout.setVisibility(View.INVISIBLE);

        // The profit and rent cards are shown only when the stored permission list contains this
        // exact string; any other wording, including a different case, hides both cards.
        List<String> userPermissions = PrefsHelper.getUserStringList(getActivity(), Permissions.PERMISSIONS.get());
        if(userPermissions.contains("View profit stats")) {
            profitCard.setVisibility(View.VISIBLE);
            rentCollectedCard.setVisibility(View.VISIBLE);
        } else {
            profitCard.setVisibility(View.GONE);
            rentCollectedCard.setVisibility(View.GONE);
        }

        // Only these two views get the click listener now; the day toggles are wired after food
        // data arrives.
        bedsAvailableCard.setOnClickListener(this);
        extrasButton.setOnClickListener(this);
    }

    /**
     * Fills the banner views from the server data; each text that is null or empty is hidden with
     * GONE instead of being set, and a text that is set keeps the visibility the layout gave it.
     */
    private void showBanner(BannerData bannerData) {
        View rootView = getView();

        TextView bannerTitle = rootView.findViewById(R.id.bannerTitle);
        TextView bannerSubtitle = rootView.findViewById(R.id.bannerSubtitle);
        TextView bannerText = rootView.findViewById(R.id.bannerText);
        LinearLayout bannerButtonContainer = rootView.findViewById(R.id.bannerButtonContainer);
        TextView positiveButton = rootView.findViewById(R.id.positiveButton);
        TextView negativeButton = rootView.findViewById(R.id.negativeButton);

        String titleText = bannerData.getTitle();
        String subTitleText = bannerData.getSubTitle();
        String bannerTextText = bannerData.getBannerText();
        String positiveButtonText = bannerData.getPositiveButtonText();
        String negativeButtonText = bannerData.getNegativeButtonText();

        if(titleText == null || titleText.isEmpty()) {
            bannerTitle.setVisibility(View.GONE);
        } else {
            bannerTitle.setText(titleText);
        }

        if(subTitleText == null || subTitleText.isEmpty()) {
            bannerSubtitle.setVisibility(View.GONE);
        } else {
            bannerSubtitle.setText(subTitleText);
        }

        if(bannerTextText == null || bannerTextText.isEmpty()) {
            bannerText.setVisibility(View.GONE);
        } else {
            bannerText.setText(bannerTextText);
        }

        // When the banner cannot be cancelled the whole button row is hidden, and the button texts
        // are not applied at all.
        if(!bannerData.isCancellable()) {
            bannerButtonContainer.setVisibility(View.GONE);
        } else {
            if(positiveButtonText == null || positiveButtonText.isEmpty()) {
                positiveButton.setVisibility(View.GONE);
            } else {
                positiveButton.setText(positiveButtonText);
            }

            if(negativeButtonText == null || negativeButtonText.isEmpty()) {
                negativeButton.setVisibility(View.GONE);
            } else {
                negativeButton.setText(negativeButtonText);
            }
        }

        // The listeners are attached whether or not the buttons are visible, and they read the
        // actions from bannerData at click time.
        positiveButton.setOnClickListener((v) -> onBannerPositiveClick(bannerData, v));
        negativeButton.setOnClickListener((v) -> onBannerNegativeClick(bannerData, v));

        BannerType bannerType = bannerData.getType();

        // A dialog-type banner never reveals the inline layout: the exact title checked here gets
        // a dialog whose button opens licence renewal, and any other dialog-type banner only shows
        // its text as a toast. Every other type makes the inline banner visible.
        if(BannerType.DIALOG == bannerType) {
            if("Licence expired".equals(titleText)) {
                showDialogWithListener(getActivity(), bannerTextText, (v) -> onRenewClick(v));
            } else {
                showToast(getActivity(), bannerTextText);
            }
        } else {
            bannerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reveals the content and the extras progress circle, collects every figure from the model and
     * hands them to animateCounts; the two out-of captions are set directly, with no animation.
     */
    private void showDashboard(DashboardModel dashboard) {
        dashboardLayout.setVisibility(View.VISIBLE);

        extrasProgressCircle.setVisibility(View.VISIBLE);

        int inmates = dashboard.getInmates();
        inmateCount = inmates;

        int payments = dashboard.getPayments();

        int checkIns = dashboard.getCheckIns();

        int issues = dashboard.getIssues();

        int bedsAvailable = dashboard.getAvailableBeds();

        String bedCountText = getString(R.string.bed_count_out_of, dashboard.getTotalBeds());

        // The money and profit figures are cast to int; for a floating value this truncates toward
        // zero, e.g. 1234.9 becomes 1234 and -5.7 becomes -5.
        int rentCollected = (int)dashboard.getRentCollected();

        String rentText = getString(R.string.bed_count_out_of, (int)dashboard.getTotalRent());

        int profit = (int)dashboard.getThisMonthProfit();

        int lastMonthProfit = (int)dashboard.getLastMonthProfit();

        int ytdProfit = (int)dashboard.getYtdProfit();

        int todayExpense = (int)dashboard.getTodayExpenses();

        int monthExpense = (int)dashboard.getThisMonthExpenses();

        int lastMonthExpense = (int)dashboard.getLastMonthExpenses();

        monthLabel.setText(getMonthYearLabel());

        // The animations are posted to the current thread's looper with a 10 ms delay, so they
        // start only after this method has returned and the captions below have been set.
        new Handler().postDelayed(() -> animateCounts(inmates, checkIns, payments, issues,
                bedsAvailable, rentCollected, lastMonthExpense, todayExpense, monthExpense, lastMonthProfit, profit, ytdProfit), 10);

        bedsOutOfView.setText(bedCountText);
        rentOutOfView.setText(rentText);
    }

    /**
     * Stores both days, resets the toggle to today, shows the food card and then draws today's
     * meals. It also replaces the dashboard's inmate count with the register's own count, which
     * the percentages then use.
     */
    private void showFoodRegister(FoodRegisterModel foodRegister) {
        this.todayMeals = foodRegister.getToday();
        this.tomorrowMeals = foodRegister.getTomorrow();

        todayButton.setTextColor(getActivity().getColor(R.color.blue));
        tomorrowButton.setTextColor(getActivity().getColor(R.color.shadowColor));
        foodCard.setVisibility(View.VISIBLE);

        // Posted to the scroll view's queue so the scroll runs after this method returns, not in
        // the same pass that made the card visible.
        scrollView.post(this::scrollToBottom);

        todayButton.setOnClickListener(this);
        tomorrowButton.setOnClickListener(this);

        inmateCount = foodRegister.getInmates();

        // Drawing is deferred to a later message on the current looper; refreshMeals always draws
        // the today entry, which matches the highlighted button.
        new Handler().post(() -> refreshMeals());
    }

    /**
     * Compares the positive action with the two known actions; an unknown or null action does
     * nothing.
     */
    private void onBannerPositiveClick(BannerData bannerData, View v) {
        if(BannerAction.CLOSE.equals(bannerData.getPositiveButtonAction())) {
            hideBanner();
        } else if(BannerAction.RENEW_LICENCE.equals(bannerData.getPositiveButtonAction())) {
            openRenewLicence();
        }
    }

    /**
     * Only CLOSE is honoured for the negative button; renewal is reached from the positive button
     * or from the expired-licence dialog.
     */
    private void onBannerNegativeClick(BannerData bannerData, View v) {
        if(BannerAction.CLOSE.equals(bannerData.getNegativeButtonAction())) {
            hideBanner();
        }
    }

    /**
     * Starts twelve separate three-second animations at once, one per figure, each counting from
     * zero.
     */
    private void animateCounts(int inmates, int checkIns, int payments, int issues,
                               int bedsAvailable, int rentCollected, int lastMonthExpense, int todayExpense,
                               int monthExpense, int lastMonthProfit, int profit, int ytdProfit) {
        animateCount(inmateCountView, inmates);
        animateCount(checkInCountView, checkIns);
        animateCount(paymentsCountView, payments);
        animateCount(issueCountView, issues);
        animateCount(bedsCountView, bedsAvailable);
        animateCount(rentCollectedView, rentCollected);
        animateCount(lastMonthExpenseView, lastMonthExpense);
        animateCount(todayExpenseView, todayExpense);
        animateCount(monthExpenseView, monthExpense);
        animateCount(lastMonthProfitView, lastMonthProfit);
        animateCount(profitView, profit);
        animateCount(ytdProfitView, ytdProfit);
    }

    private void hideBanner() {
        bannerLayout.setVisibility(View.GONE);
    }

    /**
     * Matches the listener signature that showDialogWithListener expects and forwards to the same
     * renewal screen the banner button opens.
     */
    private void onRenewClick(View view) {
        openRenewLicence();
    }

    /**
     * Opens the renewal screen with the requester tag set to other and the pg id read from
     * preferences.
     */
    private void openRenewLicence() {
        Bundle bundle = new Bundle();
        bundle.putString("requester", "other");
        bundle.putString("pgId", PrefsHelper.getPgId(getActivity()));

        UiHelper.switchActivityWithExtras(getActivity(), RenewPGLicenseActivity.class, bundle);
    }

    /**
     * FOCUS_DOWN scrolls to the bottom of the content, which brings the food card that was just
     * revealed into view.
     */
    private void scrollToBottom() {
        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
    }

    private void refreshMeals() {
        showMeals(todayMeals);
    }

    /**
     * Draws nine circles, one per meal and answer; each gets progress equal to the answer count
     * divided by inmateCount times 100, and the raw count as its label. For example, 12 yes
     * answers from 40 inmates gives 30 percent with the label 12.
     */
    private void showMeals(FoodRegisterDay foodRegisterDay) {
        // Avoid dividing by zero when there are no inmates
        inmateCount = inmateCount == 0 ? 1 : inmateCount;

        // The float cast keeps the fraction: (float)12/40 is 0.3, while 12/40 in int arithmetic
        // would be 0. The substitution of 1 for 0 is written back to the field, so with no inmates
        // the progress is the count times 100 (2 answers gives 200), and later calls keep 1 until
        // new data sets the field.
        int breakfastYes = foodRegisterDay.getBreakfast().getYes();
        breakfastYesCircle.setProgressWithAnimation((float)breakfastYes/inmateCount*100.0F);
        breakfastYesCircle.setProgressTextWithAnimation(breakfastYes);
        int breakfastNo = foodRegisterDay.getBreakfast().getNo();
        breakfastNoCircle.setProgressWithAnimation((float)breakfastNo/inmateCount*100.0F);
        breakfastNoCircle.setProgressTextWithAnimation(breakfastNo);
        int breakfastMaybe = foodRegisterDay.getBreakfast().getMaybe();
        breakfastMaybeCircle.setProgressWithAnimation((float)breakfastMaybe/inmateCount*100.0F);
        breakfastMaybeCircle.setProgressTextWithAnimation(breakfastMaybe);

        int lunchYes = foodRegisterDay.getLunch().getYes();
        lunchYesCircle.setProgressWithAnimation((float)lunchYes/inmateCount*100.0F);
        lunchYesCircle.setProgressTextWithAnimation(lunchYes);
        int lunchNo = foodRegisterDay.getLunch().getNo();
        lunchNoCircle.setProgressWithAnimation((float)lunchNo/inmateCount*100.0F);
        lunchNoCircle.setProgressTextWithAnimation(lunchNo);
        int lunchMaybe = foodRegisterDay.getLunch().getMaybe();
        lunchMaybeCircle.setProgressWithAnimation((float)lunchMaybe/inmateCount*100.0F);
        lunchMaybeCircle.setProgressTextWithAnimation(lunchMaybe);

        int dinnerYes = foodRegisterDay.getDinner().getYes();
        dinnerYesCircle.setProgressWithAnimation((float)dinnerYes/inmateCount*100.0F);
        dinnerYesCircle.setProgressTextWithAnimation(dinnerYes);
        int dinnerNo = foodRegisterDay.getDinner().getNo();
        dinnerNoCircle.setProgressWithAnimation((float)dinnerNo/inmateCount*100.0F);
        dinnerNoCircle.setProgressTextWithAnimation(dinnerNo);
        int dinnerMaybe = foodRegisterDay.getDinner().getMaybe();
        dinnerMaybeCircle.setProgressWithAnimation((float)dinnerMaybe/inmateCount*100.0F);
        dinnerMaybeCircle.setProgressTextWithAnimation(dinnerMaybe);
    }

    /**
     * Inflates the availability popup against the root layout without attaching it, shows it from
     * the bottom with a slide animation, and then fills its five rows from a separate request.
     */
    private void showSharingAvailability() {
        View sharingAvailablePopupView = getActivity().getLayoutInflater()
                .inflate(R.layout.sharing_type_availability_popup, getRootLayout(), false);

        AddOptionPopup popup = new AddOptionPopup(getRootLayout(), sharingAvailablePopupView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        popup.setAnimationStyle(R.style.SlideUpAnimation);
        // Touches outside the popup do not dismiss it; the close button wired below dismisses it.
        popup.setOutsideTouchable(false);
        popup.setBackgroundDrawable(null);
        popup.showAtLocation(sharingAvailablePopupView, Gravity.BOTTOM, 0, 0);

        TextView popupTitle = sharingAvailablePopupView.findViewById(R.id.popupTitle);
        popupTitle.setText(getString(R.string.sharing_type_availability));
        ImageView popupCloseButton = sharingAvailablePopupView.findViewById(R.id.popupCloseButton);
        LinearLayout dataContainer = sharingAvailablePopupView.findViewById(R.id.data_container);
        LinearLayout noSharingContainer = sharingAvailablePopupView.findViewById(R.id.no_sharing_container);
        LinearLayout twoSharingContainer = sharingAvailablePopupView.findViewById(R.id.two_sharing_container);
        LinearLayout threeSharingContainer = sharingAvailablePopupView.findViewById(R.id.three_sharing_container);
        LinearLayout fourSharingContainer = sharingAvailablePopupView.findViewById(R.id.four_sharing_container);
        LinearLayout fiveSharingContainer = sharingAvailablePopupView.findViewById(R.id.five_sharing_container);
        TextView noSharingText = sharingAvailablePopupView.findViewById(R.id.no_sharing_text);
        TextView twoSharingText = sharingAvailablePopupView.findViewById(R.id.two_sharing_text);
        TextView threeSharingText = sharingAvailablePopupView.findViewById(R.id.three_sharing_text);
        TextView fourSharingText = sharingAvailablePopupView.findViewById(R.id.four_sharing_text);
        TextView fiveSharingText = sharingAvailablePopupView.findViewById(R.id.five_sharing_text);

        popupCloseButton.setOnClickListener((v) -> dismissPopup(popup, v));

        // The list order is the contract with the loop below: index 0 holds sharing type 1 and
        // index 4 holds type 5.
        List<TextView> sharingTypeTexts = new ArrayList<>();
        sharingTypeTexts.add(noSharingText);
        sharingTypeTexts.add(twoSharingText);
        sharingTypeTexts.add(threeSharingText);
        sharingTypeTexts.add(fourSharingText);
        sharingTypeTexts.add(fiveSharingText);

        String url = resolveString(getActivity(), "https://hostel.example/rest/{pgId}/dashboard/availabilityBySharingType");

        // This request shows its progress through a loading dialog instead of the dashboard's
        // progress bar.
        LoadingDialog loadingDialog = showLoadingDialog(getActivity());

        ApiClient apiClient = new ApiClient(getActivity(), url, loadingDialog);
        apiClient.sendGet(null, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                List<BedCountDao> bedCounts = (List<BedCountDao>) JsonUtils.fromJson(response, new TypeToken<ArrayList<BedCountDao>>() {}.getType());
                // Indexes the response by its sharing type string; Collectors.toMap throws
                // IllegalStateException when two entries share a type, so duplicate types stop the
                // rows from being filled.
                Map<String, BedCountDao> bedCountMap = bedCounts.stream().collect(Collectors.toMap(BedCountDao::getSharingType, Function.identity()));

                // Sharing types 1 to 5 map to the five text views in order
                for(int i = 1; i <= 5; i++) {
                    // A type missing from the response falls back to a newly constructed
                    // BedCountDao, so its row shows that object's default counts. For example, a
                    // response with only types 2 and 3 fills rows 1, 4 and 5 from defaults. Each
                    // row shows available and total beds through the slash_separated string.
                    BedCountDao bedCount = bedCountMap.getOrDefault(String.valueOf(i), new BedCountDao());

                    sharingTypeTexts.get(i-1).setText(getString(R.string.slash_separated, bedCount.getAvailableBeds(), bedCount.getTotalBeds()));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse) {
                // Errors are shown against the popup view rather than the fragment's root view.
                showMessage(getActivity(), sharingAvailablePopupView, errorResponse);
            }
        });
    }

    /**
     * Static helper used by the close-button lambda; it dismisses the given popup.
     */
    private static void dismissPopup(AddOptionPopup popup, View v) {
        popup.dismiss();
    }

    /**
     * Counts from 0 to the target over 3000 ms and writes each intermediate integer as text; a
     * negative target counts down from 0, and a target of 0 just shows 0.
     */
    private void animateCount(TextView textView, int count) {
        ValueAnimator animator = ValueAnimator.ofInt(0, count);
        animator.setDuration(3000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                textView.setText(valueAnimator.getAnimatedValue().toString());
            }
        });
        animator.start();
    }

    /**
     * The today and tomorrow branches swap the highlight colour between the two buttons before
     * drawing the meals of the chosen day.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        if(viewId == R.id.beds_available_card) {
            showSharingAvailability();
        } else if(viewId == R.id.dashboardExtrasButton) {
            loadExtras();
        } else if(viewId == R.id.today_button) {
            todayButton.setTextColor(getActivity().getColor(R.color.blue));
            tomorrowButton.setTextColor(getActivity().getColor(R.color.shadowColor));
            showMeals(todayMeals);
        } else if(viewId == R.id.tomorrow_button) {
            tomorrowButton.setTextColor(getActivity().getColor(R.color.blue));
            todayButton.setTextColor(getActivity().getColor(R.color.shadowColor));
            showMeals(tomorrowMeals);
        }
    }

    /**
     * Only inflates the layout; binding and loading wait for onViewCreated, by which point
     * getView() returns this view for the callbacks that use it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dashboard_latest, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        // The dashboard request is skipped when the helper reports the fragment as not active, but
        // the views are bound either way.
        if(PelbeZaViewHelper.isFragmentActive(this))
            loadDashboard();
    }

    /**
     * Only a false flag writes to preferences, clearing the token-saved marker; a true flag leaves
     * the stored value as it is.
     */
    private void handleFcmStatus(boolean present) {
        if(!present) {
            PrefsHelper.setTokenSaved(getActivity(), false);
        }
    }
}
