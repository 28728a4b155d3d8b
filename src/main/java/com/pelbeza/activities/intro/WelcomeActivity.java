/*
 * Routes the app's first screen: on any launch after the first it goes straight to the account
 * screen when logged in or to login otherwise. On the first launch it shows four intro slides in a
 * ViewPager with dot indicators and skip and next buttons. Leaving the intro by any path clears
 * the first-launch flag, so the next start takes the direct route. The page listener keeps the
 * dots and button labels in step with the visible slide.
 */
package com.pelbeza.activities.intro;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelbeza.R;
import com.pelbeza.activities.LoginActivity;
import com.pelbeza.activities.UserAccountActivity;
import com.pelbeza.core.BaseActivity;

import app.support.PrefsHelper;
import app.support.UiHelper;

public class WelcomeActivity extends BaseActivity {
    private ViewPager viewPager;
    private WelcomePagerAdapter pagerAdapter;
    private LinearLayout dotsLayout;
    private TextView[] dotViews;
    private int[] slideLayouts;
    private Button skipButton, nextButton;
    /**
     * Fires only when the user or setCurrentItem changes page, not for the initial slide.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int i) {
            updateDots(i);
            // On the last slide the next button reads start and skip is hidden; every other slide
            // restores both.
            if (i == slideLayouts.length - 1) {
                nextButton.setText(getString(R.string.start));
                skipButton.setVisibility(View.GONE);
            } else {
                nextButton.setText(getString(R.string.next));
                skipButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }
    };

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_welcome);
        hideSystemUi();
        clearStatusBarColor();
        //load activity
        setupViews();
    }

    private void setupViews() {
        // The early return skips all view setup, so the pager, dots and buttons are never wired up
        // on this path.
        if (!PrefsHelper.isFirstLaunch(this)) {
            if (PrefsHelper.isLoggedIn(this)) {
                launchUserAccount();
            } else {
                launchLogin();
            }
            return;
        }
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        dotsLayout = (LinearLayout) findViewById(R.id.layoutDots);
        skipButton = (Button) findViewById(R.id.btn_skip);
        nextButton = (Button) findViewById(R.id.btn_next);

        slideLayouts = new int[]{R.layout.welcome_slide1, R.layout.welcome_slide2, R.layout.welcome_slide3,
                R.layout.welcome_slide4};
        // Drawn once by hand because the page listener does not report the initial slide.
        updateDots(0);
        pagerAdapter = new WelcomePagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        skipButton.setOnClickListener(this::onSkipClicked);
        nextButton.setOnClickListener(this::goToNextSlide);
    }

    /**
     * Rebuilds every dot on each call. Both colour arrays are indexed by the current page, so each
     * needs at least as many entries as there are slides; on page 2 all dots take inactive colour
     * 2 and dot 2 takes active colour 2.
     */
    private void updateDots(int currentPage) {
        dotViews = new TextView[slideLayouts.length];
        int[] activeColors = getResources().getIntArray(R.array.array_dot_active);
        int[] inactiveColors = getResources().getIntArray(R.array.array_dot_inactive);
        dotsLayout.removeAllViews();
        for (int i = 0; i < dotViews.length; i++) {
            dotViews[i] = new TextView(this);
            dotViews[i].setText(Html.fromHtml("&#8226;"));
            dotViews[i].setTextSize(35);
            dotViews[i].setTextColor(inactiveColors[currentPage]);
            dotsLayout.addView(dotViews[i]);
        }
        // Skips the highlight when there are no slides.
        if (dotViews.length > 0)
            dotViews[currentPage].setTextColor(activeColors[currentPage]);
    }

    private int getNextPosition(int move) {
        return viewPager.getCurrentItem() + move;
    }

    /**
     * Past the last slide it leaves the intro: from index 3 of four slides, 4 is not below 4, so
     * login opens.
     */
    private void goToNextSlide(View v){
        int nextPosition = getNextPosition(1);
        if(nextPosition < slideLayouts.length){
            viewPager.setCurrentItem(nextPosition);
        } else launchLogin();
    }

    private void onSkipClicked(View v){
        launchLogin();
    }

    /**
     * The flag is cleared before switching so the intro does not show again.
     */
    private void launchLogin(){
        PrefsHelper.setFirstLaunch(this, false);
        UiHelper.switchActivity(this, LoginActivity.class);
    }

    private void launchUserAccount() {
        PrefsHelper.setFirstLaunch(this, false);
        UiHelper.switchActivity(this, UserAccountActivity.class);
    }

    /**
     * Each page's object is its inflated view, so isViewFromObject compares by identity and
     * destroyItem removes that same view.
     */
    public class WelcomePagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public int getCount() {
            return slideLayouts.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The inflater is fetched again on every page instantiation.
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(slideLayouts[position], container, false);
            // The pager expects the page view to be added to the container here, before it is
            // returned.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }
    }
}
