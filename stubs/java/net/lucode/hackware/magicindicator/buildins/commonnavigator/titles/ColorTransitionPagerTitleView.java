// Stand-in for MagicIndicator's ColorTransitionPagerTitleView (the library is not on Maven
// Central): switches between the normal and selected colours when the page changes, without the
// blend while scrolling.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.titles;

import android.content.Context;

public class ColorTransitionPagerTitleView extends SimplePagerTitleView {
    public ColorTransitionPagerTitleView(Context context) {
        super(context);
    }
}
