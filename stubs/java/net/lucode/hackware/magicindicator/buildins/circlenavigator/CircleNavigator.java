// Stand-in for MagicIndicator's CircleNavigator (the library is not on Maven Central): a row of
// page dots, the current page's dot filled, the others drawn as rings.
package net.lucode.hackware.magicindicator.buildins.circlenavigator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import net.lucode.hackware.magicindicator.abs.IPagerNavigator;

/**
 * Draws a ring per page and fills the dot at mCurrentIndex, which changes only in onPageSelected
 * or when setCircleCount clamps it; onPageScrolled is empty here, whereas the library's
 * CircleNavigator slides the filled dot along with the scroll.
 */
public class CircleNavigator extends View implements IPagerNavigator {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private final float mSpacing;
    private int mCircleCount;
    private int mCurrentIndex;

    public CircleNavigator(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        mRadius = 3 * density;
        mSpacing = 8 * density;
        mPaint.setStrokeWidth(density);
    }

    public void setCircleColor(int circleColor) {
        mPaint.setColor(circleColor);
        invalidate();
    }

    public void setCircleCount(int count) {
        mCircleCount = count;
        mCurrentIndex = Math.min(mCurrentIndex, Math.max(count - 1, 0));
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (mCircleCount * (2 * mRadius + mSpacing) + getPaddingLeft() + getPaddingRight());
        int height = (int) (2 * mRadius + mPaint.getStrokeWidth() * 2 + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = 2 * mRadius + mSpacing;
        float x = (getWidth() - step * mCircleCount) / 2 + step / 2;
        float y = getHeight() / 2f;
        for (int i = 0; i < mCircleCount; i++, x += step) {
            mPaint.setStyle(i == mCurrentIndex ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(x, y, mRadius, mPaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentIndex = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
