/*
 * Ties a dim overlay on the container to the popup's lifetime: both show overrides add it, and the
 * wrapped dismiss listener removes it.
 */
package popups;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import app.support.UiHelper;

/**
 * A popup window that dims the container it is shown over until it is dismissed.
 */
public class AddOptionPopup extends PopupWindow {

    private final ViewGroup container;

    public AddOptionPopup(ViewGroup container, View content, int width, int height, boolean focusable) {
        super(content, width, height, focusable);
        this.container = container;
        // Installs the overlay-clearing wrapper even when callers never set a listener.
        setOnDismissListener(null);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        UiHelper.addDimOverlay(container);
        super.showAtLocation(parent, gravity, x, y);
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        UiHelper.addDimOverlay(container);
        super.showAsDropDown(anchor, xoff, yoff, gravity);
    }

    @Override
    public void setOnDismissListener(OnDismissListener listener) {
        // Every listener passed later is wrapped the same way, so replacing it cannot drop the
        // clear; the overlay goes before the caller's listener runs.
        super.setOnDismissListener(() -> {
            UiHelper.clearOverlay(container);
            if (listener != null)
                listener.onDismiss();
        });
    }
}
