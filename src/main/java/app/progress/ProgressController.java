package app.progress;

import android.view.View;

import androidx.annotation.NonNull;

import com.payu.custombrowser.custombar.DotsProgressBar;
import com.payu.custombrowser.f_2;

/**
 * Controls various states of a progress layout
 *
 */
public class ProgressController {
    /**
     * Start the dots progress bar in the view
     *
     * @param dotLayout The layout with the progress dots
     */
    private void startDots(@NonNull View dotLayout) {
        // The layout must contain a DotsProgressBar with this id. Otherwise the calls below throw
        // NullPointerException.
        DotsProgressBar dotsProgressBar = dotLayout.findViewById(f_2.dotsProgressBar);
        dotsProgressBar.setDotsCount(5);
        dotsProgressBar.c();
    }

    /**
     * Show the layout in a progressing state
     */
    public void showProgress(@NonNull View progressLayout) {
        progressLayout.setVisibility(View.VISIBLE);
        // The layout is made visible before the dots start.
        startDots(progressLayout);
    }

    /**
     * Stop the progressing state and hide the layout
     */
    public void stopProgress(@NonNull View progressLayout) {
        // The bar is looked up before the layout is hidden, then stopped.
        DotsProgressBar dotsProgressBar = progressLayout.findViewById(f_2.dotsProgressBar);
        progressLayout.setVisibility(View.GONE);
        dotsProgressBar.g();
    }

    /**
     * Hide the progress layout
     *
     * @param progressLayout the layout to be hidden
     */
    public void hide(@NonNull View progressLayout) {
        // Only hides the layout. Unlike stopProgress, it leaves the dots running.
        progressLayout.setVisibility(View.GONE);
    }
}
