/*
 * Adds swipe-to-dismiss to a RecyclerView's rows by intercepting its touch events. A down event
 * picks the row under the finger and asks the SwipeCallback which directions it allows; move
 * events slide and fade that row once a mostly horizontal drag passes the touch slop; the up event
 * dismisses by distance or fling, sliding the row out and then collapsing its height in
 * animateDismiss. When every pending collapse has ended, the callback gets all dismissed positions
 * at once, largest first, the rows are reset and a cancel event is sent to the list. A scroll
 * listener blocks new swipes while the list is dragged.
 */
package app.calc;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SwipeTouchListener implements RecyclerView.OnItemTouchListener {
    /**
     * Fling bounds in pixels per second; the lower bound is sixteen times the system minimum, so
     * only a fast flick dismisses a row not dragged past half the width.
     */
    private int minFlingVelocity;
    private int maxFlingVelocity;

    private int touchSlop;
    private long animationDuration;
    private View swipedView;

    private RecyclerView recyclerView;
    private SwipeCallback callback;
    /**
     * Starts at 1 so the first event reads the list's width; any value below 2 is read again,
     * which covers a list not yet laid out.
     */
    private int viewWidth = 1;

    private float downX;
    private float downY;
    private boolean swiping;
    private int swipeSlop;
    private float deltaX;
    private boolean canSwipeLeft;
    private boolean canSwipeRight;
    private int downPosition;
    /**
     * Holds the swiped row's alpha at touch-down, not a position; moves fade from it and every
     * reset restores it.
     */
    private float originalX;
    private VelocityTracker velocityTracker;

    /**
     * SwipeItem entries for rows whose collapse has started but whose batch has not yet been
     * reported.
     */
    private List pendingItems = new ArrayList();
    /**
     * Layout position of the row most recently being dismissed, or -1 when none; a new touch on
     * that row is ignored and the same position cannot be queued twice in one batch.
     */
    private int dismissPosition = -1;
    /**
     * Counts dismissals whose height collapse has not ended; the batch is reported only when it
     * falls back to 0.
     */
    private int pendingAnimationCount = 0;
    private boolean scrolling;

    public interface SwipeCallback {
        boolean canSwipeLeft(int position);

        boolean canSwipeRight(int position);

        void onDismissedLeft(RecyclerView recyclerView, int[] reverseSortedPositions);

        void onDismissedRight(RecyclerView recyclerView, int[] reverseSortedPositions);
    }

    /**
     * Driven by the scroll listener: any state other than dragging counts as idle, so a list still
     * settling after a fling lets a new swipe start.
     */
    public void setIdle(boolean idle) {
        scrolling = !idle;
    }


    public SwipeTouchListener(RecyclerView recyclerView, SwipeCallback callback) {
        ViewConfiguration vc = ViewConfiguration.get(recyclerView.getContext());
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationDuration = recyclerView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.recyclerView = recyclerView;
        this.callback = callback;

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                setIdle(newState != RecyclerView.SCROLL_STATE_DRAGGING);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }
        });
    }

    private boolean handleTouch(MotionEvent motionEvent) {
        boolean handled = false;
        if (viewWidth < 2) {
            viewWidth = recyclerView.getWidth();
        }
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // While the list is being dragged no row is picked, so the rest of the gesture
                // finds no velocity tracker and is ignored.
                if (!scrolling) {
                    Rect childRect = new Rect();
                    int childCount = recyclerView.getChildCount();
                    int[] listViewCoords = new int[2];
                    recyclerView.getLocationOnScreen(listViewCoords);
                    // Raw screen coordinates are shifted into the list's own frame because child
                    // hit rectangles are relative to the list.
                    int x = (int) motionEvent.getRawX() - listViewCoords[0];
                    int y = (int) motionEvent.getRawY() - listViewCoords[1];
                    View child;
                    swipedView = null;
                    for (int i = 0; i < childCount; i++) {
                        child = recyclerView.getChildAt(i);
                        child.getHitRect(childRect);

                        if (childRect.contains(x, y)) {
                            swipedView = child;
                            break;
                        }
                    }

                    if (swipedView != null && dismissPosition != recyclerView.getChildLayoutPosition(swipedView)) {
                        originalX = ViewCompat.getAlpha(swipedView);
                        downX = motionEvent.getRawX();
                        downY = motionEvent.getRawY();
                        downPosition = recyclerView.getChildLayoutPosition(swipedView);
                        canSwipeLeft = callback.canSwipeLeft(downPosition);
                        canSwipeRight = callback.canSwipeRight(downPosition);
                        // A row allowing neither direction is dropped before a velocity tracker
                        // exists, so later moves and the up event do nothing.
                        if (!canSwipeLeft && !canSwipeRight) {
                            swipedView = null;
                            break;
                        }

                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(motionEvent);
                    }
                    // Down is never consumed, so the list still scrolls or clicks until a
                    // horizontal swipe is recognised.
                    handled = false;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker != null) {
                    float deltaX = motionEvent.getRawX() - downX;
                    velocityTracker.addMovement(motionEvent);
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocityX = velocityTracker.getXVelocity();
                    float absVelocityX = Math.abs(velocityX);
                    float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                    boolean dismiss = false;
                    boolean dismissRight = false;
                    // Distance is checked first: with a width of 1000, a drag beyond 500 pixels
                    // dismisses toward the drag's side whatever the speed; viewWidth / 2 is
                    // integer division.
                    if (Math.abs(deltaX) > viewWidth / 2 && swiping) {
                        dismiss = true;
                        dismissRight = deltaX > 0;
                    } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                            && absVelocityY < absVelocityX && swiping) {
                        // dismiss only if flinging in the same direction as dragging
                        dismiss = (velocityX < 0) == (deltaX < 0);
                        // The side comes from the fling's sign, which the check above has already
                        // required to match the drag's sign.
                        dismissRight = velocityTracker.getXVelocity() > 0;
                    }
                    final int position = downPosition;
                    // The dismissPosition check keeps a row already sliding out from being queued
                    // again.
                    if (dismiss && position != dismissPosition && position != -1) {
                        final View dismissedView = swipedView;
                        pendingAnimationCount += 1;
                        dismissPosition = position;
                        // The field keeps the last dismissal's drag so the batch report can choose
                        // left or right.
                        SwipeTouchListener.this.deltaX = deltaX;
                        ViewCompat.animate(swipedView).translationX(dismissRight ? viewWidth : -viewWidth).alpha(0).setDuration(animationDuration).setListener(
                                new ViewPropertyAnimatorListener() {
                                    @Override
                                    public void onAnimationStart(View view) {
                                    }

                                    @Override
                                    public void onAnimationEnd(View view) {
                                        animateDismiss(dismissedView, position);
                                    }

                                    @Override
                                    public void onAnimationCancel(View view) {
                                    }
                                });
                    } else {
                        // Anything short of a dismissal slides the row back and restores its
                        // alpha.
                        ViewCompat.animate(swipedView).translationX(0).alpha(originalX).setDuration(animationDuration).setListener(null);
                    }

                    velocityTracker.recycle();
                    velocityTracker = null;
                    downX = 0;
                    downY = 0;
                    swipedView = null;
                    downPosition = -1;
                    swiping = false;
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null || scrolling) {
                    break;
                }

                velocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - downX;
                float deltaY = motionEvent.getRawY() - downY;
                // A swipe starts only once the horizontal drag passes the touch slop and the
                // vertical drag is under half of it: with a slop of 8, dx 20 and dy 9 starts one,
                // dy 11 does not.
                if (!swiping && Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    // The slop is subtracted from the translation below so the row moves from
                    // where the swipe was recognised instead of jumping by the slop.
                    swipeSlop = (deltaX > 0 ? touchSlop : -touchSlop);
                }
                // Crossing back past the start point toward a side the callback refused stops the
                // swipe; it resumes only through the start condition above.
                if (deltaX < 0 && !canSwipeLeft) {
                    swiping = false;
                }
                if (deltaX > 0 && !canSwipeRight) {
                    swiping = false;
                }
                if (swiping) {
                    ViewCompat.setTranslationX(swipedView, deltaX - swipeSlop);
                    // Fades in proportion to distance, clamped between 0 and the starting alpha:
                    // with alpha 1 and width 1000, a drag of 250 gives 0.75.
                    ViewCompat.setAlpha(swipedView, Math.max(0, Math.min(originalX, originalX * (1 - Math.abs(deltaX) / viewWidth))));
                    // Returning true from the intercept makes the list send the rest of the
                    // gesture to onTouchEvent, which also runs handleTouch, instead of handling it
                    // itself.
                    handled = true;
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker != null) {
                    if (swipedView != null && swiping) {
                        // put the partly swiped view back in place
                        ViewCompat.animate(swipedView).translationX(0).alpha(originalX).setDuration(animationDuration).setListener(null);
                    }
                    velocityTracker.recycle();
                    velocityTracker = null;
                    downX = 0;
                    downY = 0;
                    swipedView = null;
                    downPosition = -1;
                    swiping = false;
                }
                break;
            }
        }
        return handled;
    }

    /**
     * Shrinks the row's height to 1 pixel by rewriting its layout params on each frame, after the
     * slide-out has finished.
     */
    private void animateDismiss(final View view, final int dismissPosition) {
        final ViewGroup.LayoutParams lp = view.getLayoutParams();
        final int originalHeight = lp.height;
        final ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), 1).setDuration(animationDuration);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the last collapse to end reports; earlier ones just count down, so rows
                // swiped in quick succession reach the callback together.
                --pendingAnimationCount;
                if (pendingAnimationCount == 0) {
                    // SwipeItem orders by descending position, so positions 2 and 5 are reported
                    // as 5, 2, letting the callback remove them without shifting those still to
                    // come.
                    Collections.sort(pendingItems);
                    int[] dismissPositions = new int[pendingItems.size()];
                    for (int i = pendingItems.size() - 1; i >= 0; i--) {
                        dismissPositions[i] = ((SwipeItem) pendingItems.get(i)).position;
                    }
                    // One direction covers the whole batch, taken from the drag of the most
                    // recent dismissal.
                    if (deltaX < 0) {
                        callback.onDismissedLeft(recyclerView, dismissPositions);
                    } else {
                        callback.onDismissedRight(recyclerView, dismissPositions);
                    }
                    downPosition = -1;
                    ViewGroup.LayoutParams lp;
                    // Rows are reset after the callback so views reused by the list come back with
                    // the starting alpha, no offset and the height taken at the start of this
                    // collapse.
                    for (SwipeItem item : (List<SwipeItem>) pendingItems) {
                        item.view.setAlpha(originalX);
                        item.view.setTranslationX(0);
                        lp = item.view.getLayoutParams();
                        lp.height = originalHeight;
                        item.view.setLayoutParams(lp);
                    }

                    // cancel the ongoing gesture so the list resets its touch state
                    long time = SystemClock.uptimeMillis();
                    MotionEvent cancelEvent = MotionEvent.obtain(time, time,
                            MotionEvent.ACTION_CANCEL, 0, 0, 0);
                    // Dispatching a cancel to the list ends any gesture it is tracking.
                    recyclerView.dispatchTouchEvent(cancelEvent);
                    cancelEvent.recycle();

                    pendingItems.clear();
                    // Clearing dismissPosition last lets the row at that position be swiped again.
                    SwipeTouchListener.this.dismissPosition = -1;
                }
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                view.setLayoutParams(lp);
            }
        });

        pendingItems.add(new SwipeItem(dismissPosition, view));
        animator.start();
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        return handleTouch(e);
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent e) {
        handleTouch(e);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    /**
     * compareTo takes the other position minus this one, which sorts descending; positions are
     * layout indexes, so the subtraction stays in range.
     */
    class SwipeItem implements Comparable {
        public int position;
        public View view;

        public SwipeItem(int position, View view) {
            this.position = position;
            this.view = view;
        }

        public int comparePosition(SwipeItem another) {
            return (another.position - this.position);
        }

        @Override
        public int compareTo(Object another) {
            return comparePosition((SwipeItem) another);
        }
    }
}
