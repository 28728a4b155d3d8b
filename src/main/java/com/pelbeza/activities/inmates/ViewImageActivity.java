/*
 * Shows an image file, whose path arrives in the "imagePath" intent extra, full screen with
 * one-finger panning and two-finger pinch zoom. Touches drive a small state machine: ACTION_DOWN
 * and ACTION_POINTER_DOWN snapshot the current matrix and record the gesture's start, and each
 * ACTION_MOVE rebuilds the matrix from that snapshot plus the offset or scale measured so far.
 * Rebuilding from the snapshot stops per-event changes from compounding. When the file cannot be
 * decoded a toast is shown and no touch handling is attached.
 */
package com.pelbeza.activities.inmates;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.pelbeza.R;

public class ViewImageActivity extends AppCompatActivity implements
        View.OnTouchListener {

    /**
     * matrix is the transform applied to the image; savedMatrix is its value when the current
     * gesture started.
     */
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    /**
     * Holds one of the TOUCH_ constants below.
     */
    int touchMode = 0;
    PointF startPoint = new PointF();
    PointF midPoint = new PointF();
    /**
     * Set from the finger spacing each time two fingers land; zoom mode is entered only when that
     * spacing exceeds 5, so the later division never divides by a value of 5 or less.
     */
    float oldDistance = 1f;

    private Bundle intentExtras;

    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_DRAGGING = 1;
    private static final int TOUCH_ZOOM = 2;

    static {
        // Lets AppCompat load vector drawables from resources, which some drawable lookups need on
        // older platform releases.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_image);
        // Lays the content out behind the status and navigation bars; enableFullscreen then makes
        // the status bar transparent.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        enableFullscreen();
        loadImageFromIntent();
    }

    /**
     * Without extras the path stays null; any exception from displaying the image ends in the
     * toast.
     */
    private void loadImageFromIntent() {
        intentExtras = getIntent().getExtras();
        String imagePath = null;
        if (intentExtras != null) {
            imagePath = intentExtras.getString("imagePath");
        }
        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        try {
            displayImage(imageView, imagePath);
            // The touch listener is attached only after the bitmap is shown, so a failed image
            // cannot be panned or zoomed.
            imageView.setOnTouchListener(this);
        } catch (Exception ex) {
            Toast.makeText(this, "Failed to open this image!", Toast.LENGTH_LONG).show();
        }
    }

    private void displayImage(ImageView imageView, String imagePath) {
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        if (bitmap == null) {
            // decodeFile reports failure by returning null, so it is turned into an exception for
            // the caller's catch.
            throw new IllegalArgumentException("Unable to decode image");
        }
        imageView.setImageBitmap(bitmap);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        ImageView imageView = (ImageView) view;

        // setImageMatrix only takes effect with the MATRIX scale type, so it is set before the
        // matrix is applied.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        logTouchEvent(event);
        // The mask strips the pointer index bits that multi-touch actions carry, leaving the bare
        // action code.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(matrix);
                startPoint.set(event.getX(), event.getY());
                touchMode = TOUCH_DRAGGING;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // Measured between the first two pointers, for example 3 and 4 pixels apart on the
                // axes gives 5.
                oldDistance = spacing(event);
                // Ignore pointers that are too close together
                if (oldDistance > 5f) {
                    savedMatrix.set(matrix);

                    // Calculate the mid point
                    computeMidPoint(midPoint, event);

                    touchMode = TOUCH_ZOOM;
                }
                break;

            case MotionEvent.ACTION_MOVE:

                if (touchMode == TOUCH_DRAGGING) {
                    // The image has to be panned (either in X or Y direction)
                    matrix.set(savedMatrix);
                    // Offset from where the finger went down: starting at (100,200) and now at
                    // (130,180) translates the snapshot by (30,-20).
                    matrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
                } else if (touchMode == TOUCH_ZOOM) {
                    // The image has to be zoomed
                    float newDist = spacing(event);

                    // Ignore pointers that are too close together
                    if (newDist > 5f) {
                        matrix.set(savedMatrix);
                        // Ratio of current to starting spacing: 100 at the start and 150 now gives
                        // 1.5x, centred on the midpoint fixed at POINTER_DOWN.
                        float scale = newDist / oldDistance;
                        matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                touchMode = TOUCH_NONE;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting either finger ends the zoom; the finger left down does not pan, since
                // only ACTION_DOWN starts a drag.
                touchMode = TOUCH_NONE;
                break;
        }
        // Applied after every event, even ones that left the matrix unchanged.
        imageView.setImageMatrix(matrix);
        return true; // indicate event was handled
    }

    private void logTouchEvent(MotionEvent motionEvent) {
        String actionStringRepresentation;
        String name[] = {"DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE", "POINTER_DOWN", "POINTER_UP", "7?",
                "8?", "9?"};
        int action = motionEvent.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        actionStringRepresentation = name[actionCode];

        for (int i = 0; i < motionEvent.getPointerCount(); i++) {
            int pId = motionEvent.getPointerId(i);
            float x = motionEvent.getX(i);
            float y = motionEvent.getY(i);
        }
    }

    /**
     * Straight-line distance between pointers 0 and 1; callers use it only while at least two
     * pointers are down.
     */
    private float spacing(MotionEvent motionEvent) {
        float x = motionEvent.getX(0) - motionEvent.getX(1);
        float y = motionEvent.getY(0) - motionEvent.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Averages the first two pointers into the given object: (0,0) and (100,50) give (50,25).
     */
    private void computeMidPoint(PointF point, MotionEvent motionEvent) {
        float x = motionEvent.getX(0) + motionEvent.getX(1);
        float y = motionEvent.getY(0) + motionEvent.getY(1);
        point.set(x / 2, y / 2);

    }

    private void enableFullscreen() {
        Window w = getWindow();
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(Color.TRANSPARENT);
    }
}
