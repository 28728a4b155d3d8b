/*
 * Keeps a float progress clamped to min..max, maps it to an x position on a track inset by the
 * thumb radius, and draws the grey track, the filled part, the thumb and, while dragging, a value
 * bubble. Touch events move the progress during a gesture and snap it to the nearest whole number
 * on lift or cancel; setProgress stores a value directly without snapping. getProgress always
 * rounds, so listeners receive both the whole value and the raw float.
 */
package com.pelbeza.views.seekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.pelbeza.R;

/**
 * A horizontal slider of whole numbers between bsb_min and bsb_max (attributes). While the finger
 * is down a bubble above the thumb shows the value. The listener hears every change, the lift of
 * the finger, and the final value of each gesture or setProgress call.
 */
public class BubbleSeekBar extends View {

	public interface OnProgressChangedListener {
		/**
		 * Called by setProgress with fromUser false, and during a drag with fromUser true only
		 * when the rounded value changes.
		 */
		void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);

		/**
		 * Called once per setProgress call and once per lifted or cancelled gesture.
		 */
		void onProgressFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);

		/**
		 * Called on lift or cancel just before onProgressFinally, after progress is snapped, so
		 * the float equals the rounded value.
		 */
		void onProgressActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);
	}

	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bubble = new RectF();

	private final float trackHeight;
	private final float thumbRadius;
	private final float bubbleHeight;

	private int min;
	private int max;
	/**
	 * A float so the thumb follows the finger between whole values; every assignment keeps it
	 * within min..max.
	 */
	private float progress;
	/**
	 * True from ACTION_DOWN until up or cancel; the bubble is drawn only then.
	 */
	private boolean dragging;
	private OnProgressChangedListener listener;

	public BubbleSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BubbleSeekBar, 0, 0);
		try {
			min = a.getInt(R.styleable.BubbleSeekBar_bsb_min, 0);
			// Forces max above min so the divisions by max - min in thumbX and moveTo never divide
			// by zero; min 10 with max 5 gives max 11.
			max = Math.max(min + 1, a.getInt(R.styleable.BubbleSeekBar_bsb_max, 100));
			// Must follow min and max, which clamp reads.
			progress = clamp(a.getFloat(R.styleable.BubbleSeekBar_bsb_progress, min));
		} finally {
			a.recycle();
		}
		trackHeight = dp(4);
		thumbRadius = dp(10);
		bubbleHeight = dp(28);

		TypedValue accent = new TypedValue();
		// Uses the theme's accent colour when it resolves, else a fixed fallback colour.
		int accentColor = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)
				? accent.data : Color.rgb(0x00, 0x85, 0x77);
		activePaint.setColor(accentColor);
		trackPaint.setColor(Color.LTGRAY);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(dp(14));
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnProgressChangedListener(OnProgressChangedListener listener) {
		this.listener = listener;
	}

	public int getProgress() {
		return Math.round(progress);
	}

	/**
	 * Does not round, so setProgress(3.6f) stores 3.6 and reports 4 and 3.6; both callbacks fire
	 * even when the value is unchanged.
	 */
	public void setProgress(float value) {
		progress = clamp(value);
		invalidate();
		if (listener != null) {
			listener.onProgressChanged(this, getProgress(), progress, false);
			listener.onProgressFinally(this, getProgress(), progress, false);
		}
	}

	private float clamp(float value) {
		return Math.max(min, Math.min(max, value));
	}

	private float dp(float value) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	/**
	 * Both track ends sit a thumb radius inside the padding, so the thumb circle stays within the
	 * view at min and at max.
	 */
	private float trackLeft() {
		return getPaddingLeft() + thumbRadius;
	}

	private float trackRight() {
		return getWidth() - getPaddingRight() - thumbRadius;
	}

	private float thumbX() {
		// With min 0, max 100, progress 25 and a track from 20 to 420, x is 20 + 400 * 25 / 100 =
		// 120.
		return trackLeft() + (trackRight() - trackLeft()) * (progress - min) / (max - min);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height fits the bubble, the thumb's diameter, an 8dp gap and the padding; the width is
		// whatever the parent's spec allows.
		int wanted = (int) (bubbleHeight + thumbRadius * 2 + dp(8)) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(wanted, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The thumb's centre sits a thumb radius plus 4dp above the bottom padding, leaving the
		// space above it for the bubble.
		float cy = getHeight() - getPaddingBottom() - thumbRadius - dp(4);
		float x = thumbX();
		trackPaint.setStrokeWidth(trackHeight);
		activePaint.setStrokeWidth(trackHeight);
		canvas.drawLine(trackLeft(), cy, trackRight(), cy, trackPaint);
		canvas.drawLine(trackLeft(), cy, x, cy, activePaint);
		canvas.drawCircle(x, cy, thumbRadius, activePaint);

		if (dragging) {
			String text = String.valueOf(getProgress());
			// The bubble is at least as wide as it is high and grows to fit longer text with 6dp
			// on each side.
			float half = Math.max(bubbleHeight, textPaint.measureText(text) + dp(12)) / 2;
			bubble.set(x - half, cy - thumbRadius - dp(4) - bubbleHeight, x + half, cy - thumbRadius - dp(4));
			canvas.drawRoundRect(bubble, bubbleHeight / 2, bubbleHeight / 2, activePaint);
			Paint.FontMetrics fm = textPaint.getFontMetrics();
			// Shifting by half of ascent plus descent centres the digits vertically in the bubble.
			canvas.drawText(text, x, bubble.centerY() - (fm.ascent + fm.descent) / 2, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Stops the parent from taking over the gesture while the finger drags sideways.
				getParent().requestDisallowInterceptTouchEvent(true);
				dragging = true;
				moveTo(event.getX());
				return true;
			case MotionEvent.ACTION_MOVE:
				moveTo(event.getX());
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				getParent().requestDisallowInterceptTouchEvent(false);
				dragging = false;
				// Snaps to the nearest whole number before the redraw and the callbacks.
				progress = getProgress();
				invalidate();
				if (listener != null) {
					listener.onProgressActionUp(this, getProgress(), progress);
					listener.onProgressFinally(this, getProgress(), progress, true);
				}
				// Only a real lift counts as a click; a cancel does not.
				if (event.getActionMasked() == MotionEvent.ACTION_UP)
					performClick();
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}

	private void moveTo(float x) {
		float width = trackRight() - trackLeft();
		// Before layout the track width can be zero or less, so the value falls back to min. With
		// a track from 20 to 420, min 0 and max 100, x 220 gives 200 / 400 * 100 = 50.
		float value = width <= 0 ? min : min + (x - trackLeft()) / width * (max - min);
		int before = getProgress();
		progress = clamp(value);
		invalidate();
		// Moving from 49.6 to 50.3 rounds to 50 both times, so no callback fires.
		if (listener != null && getProgress() != before)
			listener.onProgressChanged(this, getProgress(), progress, true);
	}
}
