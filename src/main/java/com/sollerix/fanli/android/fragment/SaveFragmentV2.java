/*
 * Builds a home screen of swipeable tabs whose titles and pages come from the /api/home/indexV2
 * response. The MagicIndicator CommonNavigator draws the tab strip, and it is kept in step with a
 * ViewPager. onViewCreated wires the strip and pager through initTabs, then loadHomeData fetches
 * the JSON on a thread-pool AsyncTask. On a 200 state, applyHomeData rebuilds the shared titles
 * and pageViews lists, which the navigator adapter and TabAdapter both read by index. The entry
 * with id 0 reuses the single recommendView and its position goes into recommendIndex; every other
 * entry gets a new IndexView.
 */
package com.sollerix.fanli.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sollerix.fanli.android.R;
import com.sollerix.fanli.android.activity.BaseActivity;
import com.sollerix.fanli.android.activity.SearchActivity;
import com.sollerix.fanli.android.databinding.FragmentSaveV2Binding;
import com.sollerix.fanli.android.network.NetUtil;
import com.sollerix.fanli.android.utils.SystemUtil;

import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.CommonPagerTitleView;

import org.json.JSONArray;
import org.json.JSONObject;

public class SaveFragmentV2 extends BaseFragment {
  /**
   * Horizontal gap in pixels around tab titles, set in onCreateView before any title view is
   * built.
   */
  private int sideMargin;
  private float density;
  private FragmentSaveV2Binding binding;
  private RecommendView recommendView;
  private TabAdapter tabAdapter;

  /**
   * Pages in tab order: entry i belongs to titles entry i, and TabAdapter takes each page's
   * content view from here.
   */
  private List<BaseView> pageViews = new ArrayList<>();
  List<String> titles = new ArrayList<>();
  /**
   * Used only to measure title widths; it is set to 16dp bold before each measurement.
   */
  private Paint measurePaint = new Paint();
  private CommonNavigatorAdapter navigatorAdapter;
  /**
   * Unselected title colour, parsed once and shared by every tab.
   */
  private static final int tabTextColor = Color.parseColor("#FFD1CE");
  /**
   * Position of the page whose id is 0; stays 0 when no entry has that id.
   */
  private int recommendIndex = 0;

  @Nullable @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    // Created before the view exists so that loadHomeData and the public playback and favorite
    // methods can reach it; the same instance is reused across every reload.
    recommendView = new RecommendView(this);
    density = getResources().getDisplayMetrics().density;
    View view = inflater.inflate(R.layout.fragment_save_v2, null);
    binding = DataBindingUtil.bind(view);
    // 16dp in pixels, truncated: density 2.75 gives 44 px, and density 3 gives 48 px.
    sideMargin = (int) (density * 16);
    binding.searcher.setOnClickListener(v -> openSearch(v));
    return view;
  }

  private void openSearch(View v) {
    Intent intent = new Intent(getActivity(), SearchActivity.class);
    startActivity(intent);
  }

  /**
   * The null check covers calls that arrive before onCreateView has run.
   */
  public void stopRecommendPlayback(boolean release) {
    if (recommendView == null) {
      return;
    }
    recommendView.stopPlayback(release);
  }

  public void applyFavoriteUpdate(Bundle bundle) {
    if (recommendView == null) {
      return;
    }
    recommendView.applyFavoriteUpdate(bundle);
  }

  /**
   * Must run before loadHomeData, because applyHomeData notifies navigatorAdapter and tabAdapter,
   * which are created here.
   */
  private void initTabs() {
    binding.networkError.refreshText.setOnClickListener(v -> {
      onErrorRetryClick(v);
    });
    tabAdapter = new TabAdapter();
    binding.placeholder.getLayoutParams().height =
        SystemUtil.getStatusBarHeight(getActivity());
    CommonNavigator commonNavigator = new CommonNavigator(getActivity());
    navigatorAdapter = new CommonNavigatorAdapter() {
      @Override
      public int getCount() {
        // Follows titles, so the strip stays empty until home data arrives.
        return titles.size();
      }

      @Override
      public IPagerTitleView getTitleView(Context context, final int index) {
        final CommonPagerTitleView commonPagerTitleView =
            new CommonPagerTitleView(context);
        FrameLayout container = new FrameLayout(context);
        final TextView text = new TextView(context);
        text.setText(titles.get(index));
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        text.setTextColor(tabTextColor);
        text.setGravity(Gravity.CENTER);
        // A title click moves the pager, and ViewPagerHelper then moves the strip to match.
        commonPagerTitleView.setOnClickListener(v -> selectItem(index, v));
        // The width is measured at the selected style (16dp bold), not the 14dp unselected one, so
        // the fixed-width label already fits its larger selected text; at density 3 the paint size
        // is 48 px.
        measurePaint.setTextSize(density * 16);
        measurePaint.setFakeBoldText(true);
        int textWidth = (int) measurePaint.measureText(titles.get(index));
        // The indicator line is 25dp, e.g. 75 px at density 3; the provider below centres this
        // width under the label.
        int lineWidth = (int) (density * 25);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        text.setWidth(textWidth);
        text.setGravity(Gravity.CENTER);
        // Tabs after the first are left-aligned with only a right margin, so adjacent titles sit
        // one sideMargin apart.
        if (index == 0) {
          // 第一个控件比较特殊，需要居中对齐，左右两边margin距离一样
          params.leftMargin = sideMargin;
          params.rightMargin = sideMargin;
          params.gravity = Gravity.CENTER;
        } else {
          params.rightMargin = sideMargin;
          params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        }
        container.addView(text, params);
        commonPagerTitleView.setContentView(container);
        // 距离指示器的宽高进行偏移，最终居中对齐
        CommonPagerTitleView.ContentPositionDataProvider provider =
            new CommonPagerTitleView.ContentPositionDataProvider() {

              @Override
              public int getContentLeft() {
                if (index == 0) {
                  // 第一个控件比较特殊，需要居中对齐，左右两边margin距离一样
                  return commonPagerTitleView.getLeft()
                      + (commonPagerTitleView.getWidth() - lineWidth) / 2;
                } else {
                  return commonPagerTitleView.getLeft()
                      + (text.getWidth() - lineWidth) / 2;
                }
              }

              @Override
              public int getContentTop() {
                // The vertical bounds span the whole title view; the line's own height comes from
                // the indicator.
                return commonPagerTitleView.getTop();
              }

              @Override
              public int getContentRight() {
                if (index == 0) {
                  // 第一个控件比较特殊，需要居中对齐，左右两边margin距离一样
                  return commonPagerTitleView.getLeft()
                      + (commonPagerTitleView.getWidth() + lineWidth) / 2;
                } else {
                  return commonPagerTitleView.getLeft()
                      + (text.getWidth() + lineWidth) / 2;
                }
              }

              @Override
              public int getContentBottom() {
                return commonPagerTitleView.getBottom();
              }
            };
        commonPagerTitleView.setContentPositionDataProvider(provider);
        commonPagerTitleView.setOnPagerTitleChangeListener(
            new CommonPagerTitleView.OnPagerTitleChangeListener() {

              @Override
              public void onSelected(int index, int totalCount) {
                // The selected style matches the style used to measure the label width above.
                text.setTextColor(Color.WHITE);
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                text.getPaint().setFakeBoldText(true);
              }

              @Override
              public void onDeselected(int index, int totalCount) {
                text.setTextColor(tabTextColor);
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                text.getPaint().setFakeBoldText(false);
              }

              // Nothing changes during a swipe; styles switch only on selection.
              @Override
              public void onLeave(int index, int totalCount, float leavePercent,
                  boolean leftToRight) {

              }

              @Override
              public void onEnter(int index, int totalCount, float enterPercent,
                  boolean leftToRight) {

              }
            });
        return commonPagerTitleView;
      }

      private void selectItem(int index, View v) {
        binding.pager.setCurrentItem(index);
      }

      @Override
      public IPagerIndicator getIndicator(Context context) {
        // 3dp tall, with a corner radius equal to the height, so the line's ends are rounded.
        float lineHeight = density * 3;
        LinePagerIndicator indicator = new LinePagerIndicator(context);
        indicator.setColors(Color.WHITE);
        indicator.setLineHeight(lineHeight);
        indicator.setRoundRadius(lineHeight);
        indicator.setMode(LinePagerIndicator.MODE_WRAP_CONTENT);
        return indicator;
      }
    };
    commonNavigator.setAdapter(navigatorAdapter);
    binding.indicator.setNavigator(commonNavigator);
    // Forwards pager scroll and selection events to the strip.
    ViewPagerHelper.bind(binding.indicator, binding.pager);
    binding.pager.setAdapter(tabAdapter);
    binding.pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset,
          int positionOffsetPixels) {

      }

      @Override
      public void onPageSelected(int position) {
        // Calls onFocusChanged(false) on the selected page and its neighbours; only applyHomeData
        // passes true.
        loadPagesAround(position, false);
        // Recommend playback stops whenever any page other than the recommend one (id 0) is
        // selected.
        if (position != recommendIndex) {
          stopRecommendPlayback(false);
        }
      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }
    });
  }

  /**
   * Hides the error layer and refetches; a failed retry shows it again.
   */
  private void onErrorRetryClick(View v) {
    setErrorVisible(false);
    loadHomeData();
  }

  @Override
  public void onViewCreated(@NonNull View view,
      @Nullable Bundle savedInstanceState) {
    initTabs();
    loadHomeData();
  }

  @Override
  public void onRefresh(boolean isRefreshing) {
    super.onRefresh(isRefreshing);
    // A pull-to-refresh rebuilds all tabs from a fresh response.
    loadHomeData();
  }

  /**
   * Clears and refills both lists, so every IndexView is replaced while recommendView is reused.
   * For entries with ids 3 and 0, titles gets both names, pageViews gets an IndexView then
   * recommendView, and recommendIndex becomes 1.
   */
  private void applyHomeData(JSONArray jsonArray) {
    titles.clear();
    pageViews.clear();
    recommendIndex = 0;
    for (int i = 0; i < jsonArray.length(); i++) {
      JSONObject jsonObject = jsonArray.optJSONObject(i);
      String name = jsonObject.optString("name");
      int id = jsonObject.optInt("id");
      titles.add(name);
      if (id == 0) {
        recommendIndex = i;
        pageViews.add(recommendView);
      } else {
        pageViews.add(new IndexView(getActivity(), id));
      }
    }
    recommendView.stopRefresh();
    // Both adapters are notified only after both lists are rebuilt, since each reads them by
    // index.
    navigatorAdapter.notifyDataSetChanged();
    tabAdapter.notifyDataSetChanged();
    // Opens on the recommend page rather than on the first tab.
    binding.pager.setCurrentItem(recommendIndex);
    binding.indicator.setVisibility(View.VISIBLE);
    loadPagesAround(recommendIndex, true);
  }

  /**
   * Visits position-1 to position+1 and skips indexes outside the list; position 0 with three
   * pages visits only 0 and 1.
   */
  private void loadPagesAround(int position, boolean isVisible) {
    for (int i = position - 1; i <= position + 1; i++) {
      if (i >= 0 && i < pageViews.size()) {
        pageViews.get(i).onFocusChanged(isVisible);
      }
    }
  }

  private void loadHomeData() {
    // Refreshes the account state at once, without waiting for the home response.
    recommendView.refreshAccountState();
    // Runs on the thread-pool executor instead of the default serial one, so it does not queue
    // behind other AsyncTasks; onPostExecute applies the result on the main thread.
    new AsyncTask<String, Integer, String>() {
      @Override
      protected void onPreExecute() {
        super.onPreExecute();
      }

      @Override
      protected String doInBackground(String... strings) {
        return NetUtil.httpGet(getActivity(), "/api/home/indexV2", null);
      }

      @Override
      protected void onPostExecute(String result) {
        processResponse(result);
      }

      protected void processResponse(String result) {
        super.onPostExecute(result);
        try {
          // A non-200 state shows the error layer and leaves the current tabs alone; unparsable
          // JSON or a missing key falls to the catch, which does the same.
          JSONObject jsonObject = new JSONObject(result);
          if (jsonObject.getInt("state") != 200) {
            setErrorVisible(true);
            return;
          }
          jsonObject = jsonObject.getJSONObject("data");
          JSONArray classifications =
              jsonObject.getJSONArray("classifications");
          // Subjects is read before applyHomeData, so if it is missing the tabs stay unchanged.
          // Banners is read after, so if banners is missing the new tabs remain while the error
          // layer shows.
          JSONArray subjects = jsonObject.getJSONArray("subjects");
          applyHomeData(classifications);
          JSONArray banners = jsonObject.getJSONArray("banners");
          recommendView.showBanners(banners);
          recommendView.bindCategoryIcons(subjects);
          setErrorVisible(false);
        } catch (Exception e) {
          e.printStackTrace();
          setErrorVisible(true);
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * GONE rather than INVISIBLE, so the hidden error layer takes no space.
   */
  private void setErrorVisible(boolean isVisible) {
    if (isVisible) {
      binding.networkError.networkLayout.setVisibility(View.VISIBLE);
    } else {
      binding.networkError.networkLayout.setVisibility(View.GONE);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  /**
   * Runs when a fragment transaction shows or hides this fragment; on show it recolours the status
   * bar and reloads the account.
   */
  @Override public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    if (!hidden) {
      // The status bar colour call is made only on API 23 (M) and later.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        ((BaseActivity) getActivity()).setDarkStatusBar(
            getResources().getColor(R.color.colorPrimary));
      }
      if (recommendView != null) {
        recommendView.reloadAccount();
      }
    }
  }

  @Override public void onResume() {
    super.onResume();
    // recommendView is always set here, because onCreateView runs before onResume.
    recommendView.reloadAccount();
  }

  @Override
  public void onShown() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      ((BaseActivity) getActivity()).setDarkStatusBar(
          getResources().getColor(R.color.colorPrimary));
    }
    if (recommendView != null) {
      recommendView.reloadAccount();
    }
  }

  /**
   * Pages are plain views: instantiateItem adds a page's content view and returns that view as the
   * key, and isViewFromObject matches keys by identity.
   */
  class TabAdapter extends PagerAdapter {
    @Override
    public int getCount() {
      return titles.size();
    }

    @Override public boolean isViewFromObject(@NonNull View view,
        @NonNull Object object) {
      return view == object;
    }

    @NonNull @Override
    public Object instantiateItem(@NonNull ViewGroup container,
        int position) {
      View view = pageViews.get(position).getContentView();
      container.addView(view);
      return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position,
        @NonNull Object object) {
      // Only the view is detached; the page object stays in pageViews, so instantiateItem can
      // attach the same view again later.
      container.removeView((View) object);
    }

    @Override public void setPrimaryItem(@NonNull ViewGroup container,
        int position, @NonNull Object object) {
      super.setPrimaryItem(container, position, object);
    }
  }
}
