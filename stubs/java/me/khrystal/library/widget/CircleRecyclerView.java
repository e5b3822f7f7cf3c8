// Stand-in for CircleRecyclerView (me.khrystal, not on Maven Central): a RecyclerView that, while
// started, scrolls on by a set distance every few seconds and, when looping, starts over at the
// end.
package me.khrystal.library.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class CircleRecyclerView extends RecyclerView {
    private static final long SCROLL_INTERVAL_MS = 2000;
    private int mScrollDistance;
    private boolean mNeedLoop;
    private final Runnable mScrollStep = new Runnable() {
        @Override
        public void run() {
            if (canScrollVertically(1)) {
                smoothScrollBy(0, mScrollDistance);
            } else if (mNeedLoop) {
                scrollToPosition(0);
            } else {
                return;
            }
            postDelayed(this, SCROLL_INTERVAL_MS);
        }
    };

    public CircleRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNeedLoop(boolean needLoop) {
        mNeedLoop = needLoop;
    }

    /** Rows are never snapped to the centre here, which is what false asks for. */
    public void setNeedCenterForce(boolean needCenterForce) {
    }

    /** Pixels scrolled at each step. */
    public void setScrollDistance(int scrollDistance) {
        mScrollDistance = scrollDistance;
    }

    /** Starts the automatic scrolling. */
    public void start() {
        stop();
        postDelayed(mScrollStep, SCROLL_INTERVAL_MS);
    }

    /** Stops the automatic scrolling. */
    public void stop() {
        removeCallbacks(mScrollStep);
    }
}
