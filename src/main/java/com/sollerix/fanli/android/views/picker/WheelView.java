/*
 * Draws a vertical wheel of adapter texts around currentItem and turns vertical drags into item
 * changes. A drag accumulates pixels in scrollOffset, which shifts the drawn rows; each time it
 * passes half an item height the current item steps by one and the surplus carries over, and
 * release snaps it back to zero. Every change, by drag or by a caller, goes through
 * setCurrentItem, which wraps or rejects the index and notifies listeners.
 */
package com.sollerix.fanli.android.views.picker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel showing the items of a WheelAdapter with the current one in the middle. A vertical
 * drag moves the selection one item per item height; listeners hear every change of the current item.
 */
public class WheelView extends View {
    /**
     * Rows the default height fits; onMeasure asks for this many item heights.
     */
    private static final int VISIBLE_ITEMS = 5;

    private WheelAdapter adapter;
    private boolean cyclic = false;
    private int currentItem = 0;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final int itemHeight;
    /**
     * Drag pixels not yet turned into an item change; positive moves the rows up, towards later
     * items.
     */
    private float scrollOffset = 0;
    private float lastY;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        itemHeight = (int) (40 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(0xFFDDDDDD);
        linePaint.setStrokeWidth(density);
    }

    public void setAdapter(WheelAdapter adapter) {
        // The current index is kept; callers clamp it themselves when the new adapter is shorter.
        this.adapter = adapter;
        invalidate();
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * An index out of range wraps around on a cyclic wheel and is ignored otherwise. The selection
     * changes at once; animated is accepted and not used.
     */
    public void setCurrentItem(int index, boolean animated) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int count = adapter.getItemsCount();
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return;
            }
            // Floor modulo so negatives wrap too: -1 with 12 items gives (-1 + 12) % 12 = 11.
            index = ((index % count) + count) % count;
        }
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            // Drops any partial drag so the new item draws centred; onTouchEvent restores its
            // surplus afterwards.
            scrollOffset = 0;
            invalidate();
            // Iterates a copy, so a listener may add listeners during the callback without
            // breaking the loop.
            for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
                listener.onChanged(this, old, index);
            }
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int count = adapter.getItemsCount();
        // One row beyond each visible edge (3 each way for 5 rows) so rows sliding in during a
        // drag are drawn.
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (cyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            String text = adapter.getItem(index);
            if (text == null) {
                continue;
            }
            boolean current = i == 0;
            textPaint.setColor(current ? 0xFF333333 : 0xFFAAAAAA);
            textPaint.setFakeBoldText(current);
            textPaint.setTextSize(itemHeight * (current ? 0.45f : 0.38f));
            float y = centerY + i * itemHeight - scrollOffset;
            // Subtracting the mean of ascent and descent puts the text's vertical centre on y.
            canvas.drawText(text, centerX, y - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null || !isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                if (getParent() != null) {
                    // Keeps scrolling parents from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Claiming the down event is what brings the following move events here.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Dragging up brings the following items into the middle.
                scrollOffset += lastY - event.getY();
                lastY = event.getY();
                // Loops so a fast move can step several items: with 40dp at density 2 (80px rows),
                // a 100px upward drag steps once and leaves 20.
                while (Math.abs(scrollOffset) > itemHeight / 2f) {
                    int step = scrollOffset > 0 ? 1 : -1;
                    int target = currentItem + step;
                    if (!cyclic && (target < 0 || target >= adapter.getItemsCount())) {
                        // At a non-cyclic end the surplus is dropped so the wheel stops instead of
                        // stretching.
                        scrollOffset = 0;
                        break;
                    }
                    // Saved before the call because setCurrentItem zeroes scrollOffset.
                    float rest = scrollOffset - step * itemHeight;
                    setCurrentItem(target, false);
                    scrollOffset = rest;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // No fling or settle: lifting the finger snaps the current item back to the
                // centre.
                scrollOffset = 0;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
