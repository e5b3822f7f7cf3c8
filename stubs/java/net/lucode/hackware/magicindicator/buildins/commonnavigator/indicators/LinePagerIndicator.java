// Stand-in for MagicIndicator's LinePagerIndicator (the library is not on Maven Central): a line at
// the bottom, under the current title, sliding with the pager's scroll.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IMeasurablePagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Draws a rounded bar along the bottom edge between the current and next title, interpolated by
 * the scroll offset, spanning whole titles or, in MODE_WRAP_CONTENT, their measured content.
 */
public class LinePagerIndicator extends View implements IPagerIndicator {
    /** The line spans the whole title. */
    public static final int MODE_MATCH_EDGE = 0;
    /** The line spans the title's content (its text). */
    public static final int MODE_WRAP_CONTENT = 1;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mLineRect = new RectF();
    private List<Integer> mColors = Collections.singletonList(0xFFFFFFFF);
    private List<View> mTitleViews = Collections.emptyList();
    private float mLineHeight;
    private float mRoundRadius;
    private int mMode = MODE_MATCH_EDGE;
    private int mPosition;
    private float mPositionOffset;

    public LinePagerIndicator(Context context) {
        super(context);
        mLineHeight = 3 * context.getResources().getDisplayMetrics().density;
    }

    public void setColors(Integer... colors) {
        mColors = Arrays.asList(colors);
        invalidate();
    }

    public void setLineHeight(float lineHeight) {
        mLineHeight = lineHeight;
        invalidate();
    }

    public void setRoundRadius(float roundRadius) {
        mRoundRadius = roundRadius;
        invalidate();
    }

    public void setMode(int mode) {
        mMode = mode;
        invalidate();
    }

    @Override
    public void onPositionDataProvide(List<View> titleViews) {
        mTitleViews = titleViews;
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mPosition = position;
        mPositionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mPosition >= mTitleViews.size() || mColors.isEmpty()) {
            return;
        }
        View current = mTitleViews.get(mPosition);
        View next = mTitleViews.get(Math.min(mPosition + 1, mTitleViews.size() - 1));
        float left = left(current) + (left(next) - left(current)) * mPositionOffset;
        float right = right(current) + (right(next) - right(current)) * mPositionOffset;
        mLineRect.set(left, getHeight() - mLineHeight, right, getHeight());
        // The colour follows the position alone; the library's LinePagerIndicator blends toward
        // the next colour while scrolling.
        mPaint.setColor(mColors.get(mPosition % mColors.size()));
        canvas.drawRoundRect(mLineRect, mRoundRadius, mRoundRadius, mPaint);
    }

    private int left(View title) {
        return mMode == MODE_WRAP_CONTENT && title instanceof IMeasurablePagerTitleView
                ? ((IMeasurablePagerTitleView) title).getContentLeft() : title.getLeft();
    }

    private int right(View title) {
        return mMode == MODE_WRAP_CONTENT && title instanceof IMeasurablePagerTitleView
                ? ((IMeasurablePagerTitleView) title).getContentRight() : title.getRight();
    }
}
