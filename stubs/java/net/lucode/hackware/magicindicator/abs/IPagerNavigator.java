// Stand-in for MagicIndicator's IPagerNavigator (the library is not on Maven Central): the view
// shown by a MagicIndicator, told where the bound ViewPager is.
package net.lucode.hackware.magicindicator.abs;

public interface IPagerNavigator {
    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);
}
