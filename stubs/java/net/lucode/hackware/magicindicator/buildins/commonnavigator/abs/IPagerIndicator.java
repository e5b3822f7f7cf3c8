// Stand-in for MagicIndicator's IPagerIndicator (the library is not on Maven Central): the mark
// drawn under the titles, following the pager's scroll position.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.view.View;

import java.util.List;

public interface IPagerIndicator {
    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    /** The title views, whose positions the indicator reads when it draws. */
    void onPositionDataProvide(List<View> titleViews);
}
