/*
 * Parses the categories extra into one GoodsFragment per id:name pair and shows them in a
 * ViewPager with a MagicIndicator tab strip. pages and titles are filled in the same loop, so
 * index i of each belongs to the same category, and both adapters read these lists. The pager
 * adapter's finishUpdate calls refresh on the current page once it is current and has a view, and
 * records that page in refreshed. Without a categories extra, a single 全部 page with id 0 is shown.
 */
package com.sollerix.fanli.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.sollerix.fanli.android.R;
import com.sollerix.fanli.android.databinding.SpecLayoutBinding;
import com.sollerix.fanli.android.fragment.GoodsFragment;

import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

/**
 * Goods of one subject, one GoodsFragment page per category. Opened through Router with
 * {@code SubjectActivity?subject_id=2&title=<name>&categories=<id>:<name>,<id>:<name>}.
 */
public class SubjectActivity extends BaseActivity {
    /**
     * Parallel lists: entry i of pages and entry i of titles describe the same category.
     */
    private final List<GoodsFragment> pages = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    /**
     * The page last sent refresh. Repeated finishUpdate calls for the same page skip it, but
     * switching away and back refreshes it again.
     */
    private GoodsFragment refreshed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflating first and binding the view gives typed fields for the layout; setContentView
        // then shows that same view.
        View view = LayoutInflater.from(this).inflate(R.layout.spec_layout, null);
        SpecLayoutBinding binding = DataBindingUtil.bind(view);
        setContentView(view);
        binding.toolbarLeftTitle.setOnClickListener(v -> finish());
        binding.titleText.setText(getIntent().getStringExtra("title"));
        // Read through get and String.valueOf so that subject_id works whether Router passed it as
        // an int (2 becomes "2") or as a String. The intent must carry extras.
        String subjectId = String.valueOf(getIntent().getExtras().get("subject_id"));
        String categories = getIntent().getStringExtra("categories");
        // Each entry is split at its first colon, e.g. "3:女装,5:男装" gives pages with ids 3 and 5
        // titled 女装 and 男装. An entry without a colon, or with a non-numeric id, makes substring or
        // parseInt throw.
        for (String category : (categories == null ? "0:全部" : categories).split(",")) {
            int colon = category.indexOf(':');
            pages.add(new GoodsFragment(Integer.parseInt(category.substring(0, colon)), subjectId));
            titles.add(category.substring(colon + 1));
        }
        // FragmentPagerAdapter keeps the fragments it created in the fragment manager, so getItem
        // only hands over the instance from pages the first time a position is shown.
        binding.tabs.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return pages.get(position);
            }

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public void finishUpdate(@NonNull ViewGroup container) {
                super.finishUpdate(container);
                // The current page loads once its view exists; refresh() does nothing after a success.
                GoodsFragment current = pages.get(binding.tabs.getCurrentItem());
                // The view check skips a page whose fragment view isn't created yet; because
                // refreshed stays unchanged, a later finishUpdate tries that page again.
                if (current != refreshed && current.getView() != null) {
                    refreshed = current;
                    current.refresh();
                }
            }
        });
        CommonNavigator navigator = new CommonNavigator(this);
        navigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return titles.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, int index) {
                SimplePagerTitleView title = new SimplePagerTitleView(context);
                title.setText(titles.get(index));
                title.setNormalColor(getResources().getColor(R.color.text_main));
                title.setSelectedColor(getResources().getColor(R.color.colorPrimary));
                // Tapping a title moves the pager; the binding below then moves the indicator with
                // it.
                title.setOnClickListener(v -> binding.tabs.setCurrentItem(index));
                return title;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                indicator.setColors(getResources().getColor(R.color.colorPrimary));
                return indicator;
            }
        });
        binding.tabIndicator.setNavigator(navigator);
        // Binding forwards the pager's scroll and selection events to the indicator, keeping the
        // underline in step with swipes.
        ViewPagerHelper.bind(binding.tabIndicator, binding.tabs);
    }
}
