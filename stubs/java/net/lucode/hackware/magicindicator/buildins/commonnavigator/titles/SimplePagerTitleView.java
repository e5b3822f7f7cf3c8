// Stand-in for MagicIndicator's SimplePagerTitleView (the library is not on Maven Central): a
// centred text title shown in the selected colour while its page is current.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.titles;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IMeasurablePagerTitleView;

/**
 * A centred single-line title whose text colour switches on onSelected and onDeselected; its
 * content edges centre the measured text width within the view.
 */
public class SimplePagerTitleView extends TextView
        implements IMeasurablePagerTitleView {
    protected int mNormalColor;
    protected int mSelectedColor;

    public SimplePagerTitleView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setSingleLine();
        int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, 0, padding, 0);
    }

    public void setNormalColor(int normalColor) {
        mNormalColor = normalColor;
    }

    public void setSelectedColor(int selectedColor) {
        mSelectedColor = selectedColor;
    }

    @Override
    public void onSelected(int index, int totalCount) {
        setTextColor(mSelectedColor);
    }

    @Override
    public void onDeselected(int index, int totalCount) {
        setTextColor(mNormalColor);
    }

    @Override
    public int getContentLeft() {
        return getLeft() + (getWidth() - (int) getPaint().measureText(getText().toString())) / 2;
    }

    @Override
    public int getContentRight() {
        return getLeft() + (getWidth() + (int) getPaint().measureText(getText().toString())) / 2;
    }
}
