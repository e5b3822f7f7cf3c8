// Stand-in for MagicIndicator's IMeasurablePagerTitleView (the library is not on Maven Central): a
// title that tells the indicator where its content (e.g. the text) lies.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

public interface IMeasurablePagerTitleView extends IPagerTitleView {
    int getContentLeft();

    int getContentRight();
}
