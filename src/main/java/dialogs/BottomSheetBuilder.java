/*
 * Inflates the picture-source layout once in the private constructor and wraps it in a
 * BottomSheetDialog; create() returns a builder whose setters return the same instance, so calls
 * chain before show(). The two option views receive the caller's click listeners directly, and
 * nothing here closes the sheet after a choice, so that is left to the listener or a call to
 * dismiss().
 */
package dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.pelbeza.R;

/**
 * A bottom sheet with two choices for a picture: take one with the camera, or pick one from the
 * gallery.
 */
public class BottomSheetBuilder {

    private final BottomSheetDialog dialog;
    private final View cameraOption;
    private final View galleryOption;

    private BottomSheetBuilder(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.picture_source_sheet, null);
        cameraOption = view.findViewById(R.id.cameraOption);
        galleryOption = view.findViewById(R.id.galleryOption);
        dialog = new BottomSheetDialog(context);
        dialog.setContentView(view);
    }

    public static BottomSheetBuilder create(Context context) {
        return new BottomSheetBuilder(context);
    }

    public BottomSheetBuilder setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public BottomSheetBuilder setCameraClickListener(View.OnClickListener listener) {
        cameraOption.setOnClickListener(listener);
        return this;
    }

    public BottomSheetBuilder setGalleryClickListener(View.OnClickListener listener) {
        galleryOption.setOnClickListener(listener);
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
