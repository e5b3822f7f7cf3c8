/*
 * Shows a scrollable recommendation feed: a header with a banner carousel (images, or one video),
 * three category icons and three tabs, above a paged list of goods rows. The constructor builds
 * the header and list first, then wires the banner pager, indicator and login bar. Selecting a
 * tab, focus changes and scrolling to the end all call requestGoods, whose background GET feeds
 * bindGoodsList only if it is still the latest request. Rows offer detail, share, coupon-link and
 * favorite actions. Favorite changes, whether made here or received through applyFavoriteUpdate,
 * redraw only the like views by passing the bean as a change payload. goodsList, page, selectedTab
 * and the single player field are shared across these paths.
 */
package com.sollerix.fanli.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.sollerix.fanli.android.GlideApp;
import com.sollerix.fanli.android.R;
import com.sollerix.fanli.android.Router;
import com.sollerix.fanli.android.account.Account;
import com.sollerix.fanli.android.account.AccountManager;
import com.sollerix.fanli.android.activity.GoodsDetailActivity;
import com.sollerix.fanli.android.activity.LoginActivity;
import com.sollerix.fanli.android.activity.ShareGenActivity;
import com.sollerix.fanli.android.adapters.LoadMoreAdapter;
import com.sollerix.fanli.android.ali.AliUtil;
import com.sollerix.fanli.android.beans.GoodsItem;
import com.sollerix.fanli.android.beans.RecommendBean;
import com.sollerix.fanli.android.databinding.LayoutRecommendBinding;
import com.sollerix.fanli.android.databinding.RecommendHeaderBinding;
import com.sollerix.fanli.android.jd.JDUtil;
import com.sollerix.fanli.android.network.NetUtil;
import com.sollerix.fanli.android.utils.SystemUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.circlenavigator.CircleNavigator;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendView extends BaseView {
  /**
   * Owner fragment; pull-to-refresh is forwarded to its onRefresh through onVisibilityChanged.
   */
  private SaveFragmentV2 fragment;
  private AccountManager accountManager;
  private View headerView;
  private RecommendHeaderBinding headerBinding;
  private LayoutRecommendBinding binding;
  /**
   * Screen width minus 32dp. It sets the header image height and the height of each row's banner
   * box. For example, at 1080px and density 3 it is 1080 - 96 = 984.
   */
  private int headerWidth;
  /**
   * Page number sent on load-more. It is reset to 1 on refresh and increased after every non-empty
   * result, so after a first page it is 2.
   */
  private int page = 1;
  /** The latest goods request; an older one still in flight is dropped when it returns. */
  private AsyncTask<String, Integer, String> goodsTask;
  private RecommendAdapter adapter;
  /**
   * Null until the first focus change. It picks the endpoint in requestGoods.
   */
  private View selectedTab;
  private List<RecommendBean> goodsList = new ArrayList<>();
  /**
   * Set by the first bindGoodsList, whether or not data came back. onFocusChanged reloads on
   * hidden focus changes only while this is false.
   */
  boolean loaded = false;

  public RecommendView(SaveFragmentV2 fragment) {
    super(fragment.getActivity());
    this.fragment = fragment;
    this.accountManager = AccountManager.getInstance(getContext());
    initHeader();
    initList();
    // initHeader must already have run, because headerBinding is used here.
    headerBinding.bannerPager.setAdapter(topAdapter);
    DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
    // Sets a 16:9 banner from the width minus 32dp. For example, at 1080px and density 3 this
    // gives (1080 - 96) * 9 / 16 = 553.
    headerBinding.bannerPager.getLayoutParams().height =
        (int) ((metrics.widthPixels - 16 * metrics.density * 2) * 9 / 16);
    CircleNavigator navigator = new CircleNavigator(getContext());
    navigator.setCircleColor(Color.WHITE);
    // banners is still empty here, so the count starts at zero; showBanners sets the real count.
    navigator.setCircleCount(banners.size());
    headerBinding.indicator.setNavigator(navigator);
    ViewPagerHelper.bind(headerBinding.indicator, headerBinding.bannerPager);
    binding.toTop.setOnClickListener(this::scrollToTop);
    // Sets the login bar from the stored account before the first click can happen.
    refreshAccountState();
    binding.loginLayout.setOnClickListener(this::onLoginClick);
  }

  public void stopRefresh() {
    binding.refresher.setRefreshing(false);
  }

  @Override
  public void onFocusChanged(boolean visibleToUser) {
    // The first focus change picks the recommend tab, and selectTab then loads it. Later changes
    // reload page 1 only when nothing has loaded yet or the view is becoming visible.
    if (selectedTab == null) {
      selectTab(headerBinding.tabRecommend);
    } else {
      if (!loaded || visibleToUser) requestGoods(true);
    }
  }

  /**
   * With release false the video only pauses, so it can resume. With true the player is stopped
   * and freed.
   */
  public void stopPlayback(boolean release) {
    if (player != null) {
      if (release) {
        player.stop();
        player.release();
      } else {
        player.setPlayWhenReady(false);
      }
    }
  }

  /**
   * There are three states. With no token, the bar asks the user to log in. With a token and
   * Alibaba value "2", the bar is hidden. With a token and any other value, it asks for Taobao
   * authorization. onLoginClick follows the same split.
   */
  public void refreshAccountState() {
    Account account = accountManager.loadAccount();
    if (account.hasAccessToken()) {
      if (account.getAlibaba().equals("2")) {
        binding.loginLayout.setVisibility(View.GONE);
      } else {
        binding.loginLayout.setVisibility(View.VISIBLE);
        binding.tvAction.setText("一键授权，立享优惠权益");
        binding.tvTitle.setText("淘宝授权");
      }
    } else {
      binding.loginLayout.setVisibility(View.VISIBLE);
      binding.tvAction.setText("登录领取淘宝大额优惠券");
      binding.tvTitle.setText("立即登录");
    }
  }

  /**
   * Reads only indexes 0, 1 and 2, one per icon, so the array needs objects at all three. Each
   * icon loads its cover, and gets a click handler only when its action is non-empty.
   */
  public void bindCategoryIcons(JSONArray categories) {
    JSONObject category = categories.optJSONObject(0);
    GlideApp.with(getContext()).load(category.optString("cover")).into(headerBinding.categoryOne);
    String action = category.optString("action");
    if (action != null && !action.isEmpty()) {
      headerBinding.categoryOne.setOnClickListener(view -> openRoute(action, view));
    }
    category = categories.optJSONObject(1);
    GlideApp.with(getContext()).load(category.optString("cover")).into(headerBinding.categoryTwo);
    String secondAction = category.optString("action");
    if (secondAction != null && !secondAction.isEmpty()) {
      headerBinding.categoryTwo.setOnClickListener(view -> openRouteWithBundle(secondAction, view));
    }
    category = categories.optJSONObject(2);
    GlideApp.with(getContext()).load(category.optString("cover")).into(headerBinding.categoryThree);
    String thirdAction = category.optString("action");
    if (thirdAction != null && !thirdAction.isEmpty()) {
      headerBinding.categoryThree.setOnClickListener(view -> openRouteSimple(thirdAction, view));
    }
  }

  /**
   * The view argument is ignored by all three helpers; they differ only in the Router call.
   */
  private void openRoute(String url, View view) {
    Router.getInstance().open(url);
  }

  private void openRouteWithBundle(String url, View view) {
    // Uses the two-argument Router.open with null as its second argument.
    Router.getInstance().open(url, null);
  }

  private void openRouteSimple(String url, View view) {
    Router.getInstance().open(url);
  }

  public void reloadAccount() {
    refreshAccountState();
  }

  /**
   * union_id holds comma-separated ids and status the new state; a "batch" key overrides status
   * once a match is found. For example, ids "a,b" with status true mark each unfavorited match as
   * favorited and add 1 to its count. Only the like views redraw, because the bean is sent as
   * payload at the row index plus the header count.
   */
  public void applyFavoriteUpdate(Bundle bundle) {
    if (goodsList.isEmpty() || bundle == null) return;
    String unionIds = bundle.getString("union_id");
    // A bundle without union_id makes getString return null, which split cannot take; callers must
    // always supply the key.
    String[] ids = unionIds.split(",");
    boolean favorited = bundle.getBoolean("status");
    for (int i = 0; i < ids.length; i ++) {
      String id = ids[i];
      for (int j = 0; j < goodsList.size(); j ++) {
        RecommendBean bean = goodsList.get(j);
        if (id.equals(bean.getUnionId())) {
          if (bundle.containsKey("batch")) {
            favorited = bundle.getBoolean("batch");
          }
          if (favorited != bean.isFavorited()) {
            bean.setFavorited(favorited);
            bean.setFavorites(bean.getFavorites() + (favorited ? 1 : -1));
            adapter.notifyItemChanged(j + adapter.getHeaderCount(), bean);
            // Stops after the first row that changed for this id. Rows already in the target state
            // are skipped, and the scan continues past them.
            break;
          }
        }
      }
    }
  }

  /**
   * Filled by showBanners and read by TopAdapter, so a change here must be followed by
   * notifyDataSetChanged.
   */
  List<BannerData> banners = new ArrayList<>();
  TopAdapter topAdapter = new TopAdapter();
  /**
   * Most recently created banner video player, shared by TopAdapter and stopPlayback.
   */
  SimpleExoPlayer player;

  public void showBanners(JSONArray data) {
    // Pauses any playing video before its page is rebuilt.
    stopPlayback(false);
    banners.clear();
    boolean isVideo = false;
    if (data != null) {
      for (int i = 0; i < data.length(); i++) {
        BannerData bannerData = new BannerData();
        JSONObject object = data.optJSONObject(i);
        if (object != null) {
          bannerData.action = object.optString("action");
          bannerData.url = object.optString("url");
          bannerData.type = object.optInt("type");
          bannerData.thumbnail = object.optString("thumbnail");
          if (bannerData.url != null && !bannerData.url.isEmpty()) {
            // A type 200 entry with a url is a video. It replaces everything gathered so far and
            // ends the loop. For example, [image, video, image] becomes [video].
            if (bannerData.type == 200) {
              isVideo = true;
              banners.clear();
              banners.add(bannerData);
              break;
            } else {
              banners.add(bannerData);
            }
          }
        }
      }
    }
    // Entries with an empty url are dropped, so an input with no usable url hides the whole banner
    // block.
    if (banners.isEmpty()) {
      headerBinding.bannerLayout.setVisibility(View.GONE);
    } else {
      ((CircleNavigator) headerBinding.indicator.getNavigator()).
          setCircleCount(banners.size());
      headerBinding.bannerLayout.setVisibility(View.VISIBLE);
      // Keeps every page alive, so a video page is not destroyed and rebuilt while swiping.
      headerBinding.bannerPager.setOffscreenPageLimit(banners.size());
      topAdapter.notifyDataSetChanged();
      // The dots only show for two or more image banners.
      if (banners.size() == 1 || isVideo) {
        headerBinding.indicator.setVisibility(View.GONE);
      } else {
        headerBinding.indicator.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Image pager inside one goods row. position is the row index, used only in the image tag. views
   * tracks the pages so their Glide loads can be cancelled.
   */
  class BannerAdapter extends PagerAdapter {
    private int position;
    private List<String> urls = new ArrayList<>();
    private Map<Integer, View> views = new HashMap<>();
    private View.OnClickListener clickListener;

    public BannerAdapter(View.OnClickListener clickListener) {
      this.clickListener = clickListener;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
      return view == o;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
      container.removeView((View) object);
    }

    @Override
    public int getCount() {
      return urls == null ? 0 : urls.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
      ImageView view = new ImageView(getContext());
      view.setScaleType(ImageView.ScaleType.CENTER_CROP);
      view.setTag(R.id.image_tag, this.position + "@" + urls.get(position));
      container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT));
      GlideApp.with(getContext())
          .load(urls.get(position))
          .centerCrop()
          .placeholder(R.drawable.goods_big_placeholder)
          .error(R.drawable.goods_big_placeholder)
          .apply(new RequestOptions().transform(
              new RoundedCorners((int) (5 * getContext().getResources().getDisplayMetrics().density))))
          .into(view);
      views.put(position, view);
      view.setOnClickListener(clickListener);
      return view;
    }

    /**
     * Empties the urls and cancels pending loads. bindHolder calls this on the old adapter so a
     * recycled row does not receive images meant for a previous bean.
     */
    public void clearViews() {
      urls.clear();
      for (int i : views.keySet()) {
        GlideApp.with(getContext()).clear(views.get(i));
      }
      views.clear();
    }

    /**
     * Replaces the urls, cancels loads into existing pages and notifies. A null list leaves the
     * pager empty.
     */
    public void setUrls(int position, List<String> urls) {
      this.urls.clear();
      this.position = position;
      if (urls != null) this.urls.addAll(urls);
      for (int i : views.keySet()) {
        GlideApp.with(getContext()).clear(views.get(i));
      }
      views.clear();
      notifyDataSetChanged();
    }
  }

  private void openCouponLink(RecommendBean recommendBean) {
    // Taobao and Tmall goods need both a login and the Alibaba value "2" before a link is
    // requested. Otherwise the user is sent to login or Taobao authorization and nothing else
    // happens.
    if (recommendBean.getPlatform() == GoodsItem.TAOBAO || recommendBean.getPlatform() == GoodsItem.TMALL) {
      Account account = accountManager.loadAccount();
      if (account.hasAccessToken()) {
        if (!account.getAlibaba().equals("2")) {
          AliUtil.loginTaobao(getContext(), account.getAlibaba());
          return;
        }
      } else {
        getContext().startActivity(new Intent(getContext(), LoginActivity.class));
        return;
      }
    }
    // The coupon url is optional. It is sent only when non-empty.
    String couponUrl = recommendBean.getCoupon() != null ? recommendBean.getCoupon().getUrl() : null;
    // Checked again because platforms other than Taobao and Tmall skip the block above.
    if (AccountManager.getInstance(getContext()).loadAccount().hasAccessToken()) {
      // POSTs union_id and coupon_url to the chain endpoint off the main thread. TreeMap keeps the
      // parameters sorted by key.
      new AsyncTask<String, Integer, String>() {

        @Override
        protected void onPreExecute() {
          super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
          TreeMap<String, String> params = new TreeMap<>();
          params.put("union_id", recommendBean.getUnionId());
          if (!TextUtils.isEmpty(couponUrl)) {
            params.put("coupon_url", couponUrl);
          }
          return NetUtil.httpPost(getContext(), "/api/goods/chain", params);
        }

        @Override
        protected void onPostExecute(String s) {
          super.onPostExecute(s);
          try {
            JSONObject object = new JSONObject(s);
            // Only state 200 opens a link. Platforms other than Taobao, Tmall and JD get the link
            // but nothing is opened.
            if (object.getInt("state") == 200) {
              String url = object.getJSONObject("data").getString("longurl");
              if (recommendBean.getPlatform() == GoodsItem.TAOBAO || recommendBean.getPlatform() == GoodsItem.TMALL) {
                // Casts the context, so this view must be hosted by an Activity.
                AliUtil.openTaobaoUrl((Activity) getContext(), url, null);
              } else if (recommendBean.getPlatform() == GoodsItem.JD) {
                JDUtil.openJdUrl(getContext(), url);
              }
            } else {
              showToast(object.getString("message"));
            }
          } catch (Exception e) {
            e.printStackTrace();
            showToast(R.string.error_network_fail);
          }
        }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } else {
      getContext().startActivity(new Intent(getContext(), LoginActivity.class));
    }
  }

  private void initHeader() {
    headerView = LayoutInflater.from(getContext()).inflate(R.layout.recommend_header, null);
    headerBinding = DataBindingUtil.bind(headerView);
    DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
    // headerWidth is fixed at construction. A width change after that is not reflected.
    headerWidth = metrics.widthPixels - (int) (32 * metrics.density);
    ViewGroup.LayoutParams params = headerBinding.headerImage.getLayoutParams();
    // Header image ratio is 2.98:1. For example, 984 / 2.98 gives 330.
    params.height = (int) (headerWidth / 2.98);
    headerBinding.tabRecommend.setOnClickListener(this::selectTab);
    headerBinding.tabTmall.setOnClickListener(this::selectTab);
    headerBinding.tabJingdong.setOnClickListener(this::selectTab);
  }

  /**
   * Sets the content view and builds an adapter with the header view on top and a loading-text
   * footer below. initHeader must run first so headerView exists.
   */
  private void initList() {
    View main = LayoutInflater.from(getContext()).inflate(R.layout.layout_recommend, null);
    binding = DataBindingUtil.bind(main);
    setContentView(main);
    binding.refresher.setColorSchemeColors(getContext().getResources().getColor(R.color.colorPrimary));
    binding.refresher.setOnRefreshListener(this::onRefresh);
    adapter = new RecommendAdapter();
    adapter.setHeaderView(headerView);
    TextView textView = new TextView(getContext());
    textView.setGravity(Gravity.CENTER);
    textView.setText("努力加载中...");
    textView.setWidth(getContext().getResources().getDisplayMetrics().widthPixels);
    // Padding is in raw pixels, not dp.
    textView.setPadding(0, 64, 0, 64);
    adapter.setFooterView(textView);
    ((SimpleItemAnimator) binding.list.getItemAnimator()).setSupportsChangeAnimations(false);
    // Reaching the end requests the next page without clearing the list.
    binding.list.setOnLoadMore(this::loadMore);
    binding.list.setLayoutManager(new LinearLayoutManager(getContext()));
    binding.list.setAdapter(adapter);
  }

  private void onRefresh() {
    // Pull-to-refresh reloads nothing itself. It tells the fragment through onVisibilityChanged,
    // and stopRefresh or the next goods result ends the spinner.
    onVisibilityChanged(true);
  }

  private void loadMore() {
    requestGoods(false);
  }

  @Override
  public void onVisibilityChanged(boolean visible) {
    super.onVisibilityChanged(visible);
    fragment.onRefresh(visible);
  }

  /**
   * Jumps without animation to the first position, which is the header.
   */
  private void scrollToTop(View view) {
    LinearLayoutManager layoutManager = ((LinearLayoutManager) binding.list.getLayoutManager());
    if (layoutManager != null) {
      layoutManager.scrollToPositionWithOffset(0, 0);
    }
  }

  /**
   * With a token and Alibaba value "2", a click does nothing.
   */
  private void onLoginClick(View view) {
    Account account = accountManager.loadAccount();
    if (!account.hasAccessToken()) {
      getContext().startActivity(new Intent(getContext(), LoginActivity.class));
    } else {
      if (!account.getAlibaba().equals("2")) {
        AliUtil.loginTaobao(getContext(), account.getAlibaba());
      }
    }
  }

  private void selectTab(View view) {
    // Re-tapping the current tab does not reload.
    if (view == selectedTab) return;
    if (selectedTab != null) selectedTab.setSelected(false);
    selectedTab = view;
    selectedTab.setSelected(true);
    requestGoods(true);
  }

  /**
   * Merges one page into goodsList. On refresh the list is cleared and page reset to 1 before
   * appending, so a refresh returning nothing leaves an empty list.
   */
  private void bindGoodsList(JSONArray data, boolean refresh) {
    if (refresh) {
      goodsList.clear();
      adapter.notifyDataSetChanged();
      page = 1;
    }
    // With non-empty data, a previously empty list is fully redrawn; otherwise only the new range
    // is inserted, offset by the header. For example, 20 old items, 20 new and a header of 1
    // insert at 21.
    if (data != null && data.length() > 0) {
      int oldCount = goodsList.size();
      for (int i = 0; i < data.length(); i++) {
        // Each array element is read back as a JSON string and parsed into a bean.
        RecommendBean bean = JsonUtil.fromJson(data.optString(i), RecommendBean.class);
        goodsList.add(bean);
      }
      if (oldCount == 0) adapter.notifyDataSetChanged();
      else adapter.notifyItemRangeInserted(oldCount + adapter.getHeaderCount(), data.length());
      // Re-enables load-more after a non-empty page. An empty page turns it off and hides the
      // footer until the next refresh.
      binding.list.setLoadComplete(false);
      adapter.showFooter();
      page++;
    } else {
      adapter.hideFooter();
      binding.list.setLoadComplete(true);
    }
    loaded = true;
  }

  /**
   * Any tab other than recommend and Tmall, including a null selectedTab, uses the JD endpoint.
   */
  private void requestGoods(boolean refresh) {
    String url;
    if (selectedTab == headerBinding.tabRecommend) {
      url = "/api/home/recommend";
    } else if (selectedTab == headerBinding.tabTmall) {
      url = "/api/hot/tmall";
    } else {
      url = "/api/hot/jingdong";
    }
    goodsTask = new AsyncTask<String, Integer, String>() {

      @Override
      protected void onPreExecute() {
        super.onPreExecute();
      }

      @Override
      protected String doInBackground(String... strings) {
        TreeMap<String, String> params = new TreeMap<>();
        // A refresh always asks for page 1. Load-more sends page, read when the background step
        // runs.
        params.put("page", refresh ? "1" : String.valueOf(page));
        return NetUtil.httpGet(getContext(), url, params);
      }

      @Override
      protected void onPostExecute(String s) {
        super.onPostExecute(s);
        if (goodsTask != this) {
          return;
        }
        // Both spinners stop only for the current task. A superseded task leaves them to the newer
        // one.
        binding.list.finishLoadMore();
        binding.refresher.setRefreshing(false);
        try {
          JSONObject object = new JSONObject(s);
          int state = object.getInt("state");
          if (state == 200) {
            bindGoodsList(object.optJSONArray("data"), refresh);
          } else {
            // This endpoint reports errors under "msg", not "message" as the other requests here
            // do.
            showToast(object.getString("msg"));
          }
        } catch (Exception e) {
          // Parse failures are only logged; no toast is shown.
          e.printStackTrace();
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Requires login. The ShareGenActivity extras come from the bean, and getShop must not be null.
   */
  private void shareGoods(RecommendBean goods) {
    if (!AccountManager.getInstance(getContext()).loadAccount().hasAccessToken()) {
      getContext().startActivity(new Intent(getContext(), LoginActivity.class));
      return;
    }
    Intent intent = new Intent(getContext(), ShareGenActivity.class);
    intent.putExtra("union_id", goods.getUnionId());
    intent.putExtra("image", goods.getFirstImage());
    intent.putExtra("couponPrice", goods.getCouponPrice());
    intent.putExtra("commission", goods.getCommission());
    intent.putExtra("promote", goods.getPromote());
    intent.putExtra("price", goods.getPrice());
    intent.putExtra("platform_id", goods.getPlatform());
    intent.putExtra("shopName", goods.getShop().getName());
    intent.putExtra("goodsName", goods.getName());
    getContext().startActivity(intent);
  }

  /**
   * List adapter whose content positions sit after the header. Every notify call here adds
   * getHeaderCount to the goods index.
   */
  class RecommendAdapter extends LoadMoreAdapter {

    @Override
    public RecommendHolder createContentHolder(ViewGroup parent, int viewType) {
      return createHolder(parent, viewType);
    }

    @Override
    public void bindContent(RecyclerView.ViewHolder contentHolder, int position) {
      bindHolder((RecommendHolder) contentHolder, position);
    }

    @Override
    public int getContentCount() {
      return goodsList.size();
    }

    /**
     * The header and footer are wrapped as RecommendHolder too, so the casts in onBindViewHolder
     * and onViewRecycled also hold for them. Their view fields stay null when the ids are missing.
     */
    @Override
    public RecyclerView.ViewHolder createExtraHolder(View view) {
      return newHolder(view);
    }

    RecommendHolder createHolder(ViewGroup parent, int viewType) {
      // Inflates without a parent, so the layout's root LayoutParams are not applied.
      View view = LayoutInflater.from(getContext()).inflate(R.layout.recommend_item, null);
      return newHolder(view);
    }

    RecommendHolder newHolder(View view) {
      return new RecommendHolder(view);
    }

    void recycleHolder(@NonNull RecommendHolder holder) {
      super.onViewRecycled(holder);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
      recycleHolder((RecommendHolder) holder);
    }

    void bindHolder(RecommendHolder holder, int position) {
      RecommendBean bean = goodsList.get(position);
      // The banner box is square, headerWidth on each side.
      holder.bannerContainer.getLayoutParams().height = headerWidth;
      BannerAdapter adapter = (BannerAdapter) holder.goodsBanner.getAdapter();
      if (adapter != null) adapter.clearViews();
      // A new pager adapter is built on every bind, so its click handler and urls belong to this
      // bean and not to the row's previous one.
      adapter = new BannerAdapter(view -> openGoodsDetailFromImage(bean, view));
      holder.goodsBanner.setAdapter(adapter);
      adapter.setUrls(position, bean.getBanners());
      if (bean.getBanners() != null && !bean.getBanners().isEmpty()) {
        holder.goodsBanner.setOffscreenPageLimit(bean.getBanners().size());
        holder.bannerContainer.setVisibility(View.VISIBLE);
        // Restores the page the user last saw for this bean. For example, bannerPos 2 of 5 images
        // shows page three and "3/5".
        holder.goodsBanner.setCurrentItem(bean.bannerPos, false);
        holder.bannerIndicator.setText((bean.bannerPos + 1) + "/" + bean.getBanners().size());
      } else {
        holder.bannerContainer.setVisibility(View.GONE);
      }
      // setOnPageChangeListener replaces the listener from the previous bind, so swipes never
      // update a bean no longer shown in this row.
      holder.goodsBanner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
          bean.bannerPos = position;
          holder.bannerIndicator.setText((position + 1) + "/" + bean.getBanners().size());
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
      });
      holder.itemName.setText(bean.getName());
      holder.itemShop.setText(bean.getShop().getName());
      // Any platform other than Tmall or Taobao gets the JD icon.
      if (bean.getPlatform() == GoodsItem.TMALL) {
        holder.sourceIcon.setImageResource(R.drawable.icon_tmall);
      } else if (bean.getPlatform() == GoodsItem.TAOBAO) {
        holder.sourceIcon.setImageResource(R.drawable.icon_taobao);
      } else {
        holder.sourceIcon.setImageResource(R.drawable.icon_jd);
      }
      holder.likeCount.setText(String.valueOf(bean.getFavorites()));
      if (bean.isFavorited()) {
        holder.likeIcon.setImageResource(R.drawable.icon_collected);
      } else {
        holder.likeIcon.setImageResource(R.drawable.icon_collect);
      }
      holder.goodsBanner.setOnClickListener(view -> openGoodsDetailFromPager(bean, view));
      holder.itemView.setOnClickListener(view -> openGoodsDetail(bean, view));
      holder.shareView.setOnClickListener(view -> onShareClick(bean, view));
      holder.couponButton.setOnClickListener(view -> onCouponClick(bean, view));
      holder.collectView.setOnClickListener(view -> toggleFavorite(bean, position, view));
      // The sold count is formatted by SystemUtil with 10000 as the unit size and 万 as its label.
      holder.soldView.setText("已售"+ SystemUtil.formatWithUnit(bean.getSold(), 10000, "万"));
      // The saved amount is the commission plus the coupon break when each is present. For
      // example, 150 and 500 make 650 before formatPrice. If both are absent, the line is hidden.
      int saved = 0;
      if (bean.getCommission() > 0) {
        saved += bean.getCommission();
        holder.profitView.setVisibility(View.VISIBLE);
        holder.profitView.setText("赚¥" + SystemUtil.formatPrice(bean.getCommission()));
      } else {
        holder.profitView.setVisibility(View.GONE);
      }
      if (bean.getCoupon() != null) {
        saved += bean.getCoupon().getBreak();
        holder.couponView.setVisibility(View.VISIBLE);
        holder.couponView.setText("券¥" + SystemUtil.formatPrice(bean.getCoupon().getBreak()));
      } else {
        holder.couponView.setVisibility(View.GONE);
      }
      if (saved > 0) {
        holder.savedView.setText("省¥"+ SystemUtil.formatPrice(saved));
        holder.savedView.setVisibility(View.VISIBLE);
      } else {
        holder.savedView.setVisibility(View.GONE);
      }
      holder.sellView.setText("吉娃娃¥" + SystemUtil.formatPrice(bean.getPromote()));
      holder.priceView.setText(bean.getPlatformString() + "¥" +
          SystemUtil.formatPrice(bean.getPrice()));
      // The original price is struck through; the promoted price sits above it.
      holder.priceView.getPaint().setStrikeThruText(true);
    }

    /**
     * The three detail openers send the same extras. isTaoBao is true for every platform except
     * JD.
     */
    private void openGoodsDetailFromImage(RecommendBean bean, View view) {
      Intent intent = new Intent(getContext(), GoodsDetailActivity.class);
      intent.putExtra("out_id", bean.getOutId());
      intent.putExtra("isTaoBao", bean.getPlatform() != GoodsItem.JD);
      intent.putExtra("union_id", bean.getUnionId());
      getContext().startActivity(intent);
    }

    private void openGoodsDetailFromPager(RecommendBean bean, View view) {
      Intent intent = new Intent(getContext(), GoodsDetailActivity.class);
      intent.putExtra("isTaoBao", bean.getPlatform() != GoodsItem.JD);
      intent.putExtra("out_id", bean.getOutId());
      intent.putExtra("union_id", bean.getUnionId());
      getContext().startActivity(intent);
    }

    private void openGoodsDetail(RecommendBean bean, View view) {
      Intent intent = new Intent(getContext(), GoodsDetailActivity.class);
      intent.putExtra("isTaoBao", bean.getPlatform() != GoodsItem.JD);
      intent.putExtra("out_id", bean.getOutId());
      intent.putExtra("union_id", bean.getUnionId());
      getContext().startActivity(intent);
    }

    private void onShareClick(RecommendBean bean, View view) {
      shareGoods(bean);
    }

    private void onCouponClick(RecommendBean bean, View view) {
      openCouponLink(bean);
    }

    /**
     * position and the favorited state are captured when the click happens. Success flips the
     * stored state, moves the count by one in that direction and redraws the like views with a
     * payload.
     */
    void toggleFavorite(RecommendBean bean, int position, View view) {
      if (!accountManager.loadAccount().hasAccessToken()) {
        getContext().startActivity(new Intent(getContext(), LoginActivity.class));
        return;
      }
      boolean favorited = bean.isFavorited();
      String uid = bean.getUnionId();
      int id = bean.getId();
      new AsyncTask<String, Integer, String>() {

        @Override
        protected String doInBackground(String... strings) {
          TreeMap<String, String> params = new TreeMap<>();
          // goods_id is sent only for a positive id; union_id is always sent.
          if (id > 0) {
            params.put("goods_id", String.valueOf(id));
          }
          params.put("union_id", uid);
          String url = favorited ? "/api/favorite/goods/remove" : "/api/favorite/goods/append";
          return NetUtil.httpPost(getContext(), url, params);
        }

        @Override
        protected void onPostExecute(String s) {
          super.onPostExecute(s);
          try {
            JSONObject object = new JSONObject(s);
            if (object.getInt("state") == 200) {
              bean.setFavorited(!favorited);
              bean.setFavorites(bean.getFavorites() + (favorited ? -1 : 1));
              adapter.notifyItemChanged(adapter.getHeaderCount() + position, bean);
            } else {
              // A non-200 state shows the server's message and leaves the bean unchanged.
              showToast(getContext(), object.getString("message"));
            }
          } catch (Exception e) {
            e.printStackTrace();
            showToast(getContext(), R.string.error_network_fail);
          }
        }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * With no payloads the row gets a full bind through the two-argument onBindViewHolder.
     * Otherwise the first payload bean sets only the like icon and count.
     */
    void updateFavoriteState(RecommendHolder holder, int position, @NonNull List<Object> payloads) {
      if (payloads.isEmpty()) {
        onBindViewHolder(holder, position);
      } else {
        RecommendBean bean = (RecommendBean) payloads.get(0);
        if (bean.isFavorited()) {
          holder.likeIcon.setImageResource(R.drawable.icon_collected);
        } else {
          holder.likeIcon.setImageResource(R.drawable.icon_collect);
        }
        holder.likeCount.setText(String.valueOf(bean.getFavorites()));
      }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position,
                                 @NonNull List payloads) {
      updateFavoriteState((RecommendHolder) holder, position, payloads);
    }
  }

  /**
   * One header banner entry. type 200 marks a video, and action is the route opened on an image
   * click.
   */
  class BannerData {
    int type;
    String url;
    String thumbnail;
    String action;
  }

  /**
   * Pages over the shared banners list. Each page is either a video player view or an image.
   */
  class TopAdapter extends PagerAdapter {

    @Override
    public int getCount() {
      return banners.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
      return view == o;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
      View view;
      BannerData bannerData = banners.get(position);
      // Each video page creates a new player and stores it in the shared field, releasing the one
      // it replaces. stopPlayback acts only on the most recent one.
      if (bannerData.type == 200) {
        PlayerView playerView = new PlayerView(getContext());
        playerView.setShowBuffering(1);
        playerView.setShowShuffleButton(false);
        // The playback controls hide one second after the last touch.
        playerView.setControllerShowTimeoutMs(1000);
        if (player != null) {
          player.release();
        }
        player = ExoPlayerFactory.newSimpleInstance(getContext());
        // The video is prepared but waits for the user to press play.
        player.setPlayWhenReady(false);
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DefaultDataSourceFactory dataSourceFactory =
            new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), "useExoplayer"), bandwidthMeter);
        ExtractorMediaSource mediaSource = new ExtractorMediaSource(
            Uri.parse(bannerData.url), dataSourceFactory, new DefaultExtractorsFactory(), null, null);
        player.prepare(mediaSource);
        playerView.setPlayer(player);
        view = playerView;
      } else {
        ImageView imageView = new ImageView(getContext());
        view = imageView;
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GlideApp.with(getContext()).load(bannerData.url).centerCrop().into(imageView);
        // Only images with a non-empty action respond to clicks.
        if (bannerData.action != null && !bannerData.action.isEmpty()) {
          view.setOnClickListener(v -> openBannerAction(bannerData, v));
        }
      }
      container.addView(view);
      return view;
    }

    private void openBannerAction(BannerData bannerData, View v) {
      Router.getInstance().open(bannerData.action);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
      container.removeView((View) object);
    }
  }

  /**
   * Caches a row's views by id. For header and footer views, ids that are not present leave their
   * fields null.
   */
  class RecommendHolder extends RecyclerView.ViewHolder {
    View bannerContainer;
    ViewPager goodsBanner;
    TextView bannerIndicator;
    TextView itemName;
    TextView itemShop;
    ImageView sourceIcon;
    TextView likeCount;
    ImageView likeIcon;
    View collectView;
    TextView soldView;
    TextView profitView;
    TextView couponView;
    TextView sellView;
    TextView priceView;
    TextView savedView;
    View shareView;
    View couponButton;

    public RecommendHolder(@NonNull View itemView) {
      super(itemView);
      bannerContainer = itemView.findViewById(R.id.banner_container);
      goodsBanner = itemView.findViewById(R.id.goods_banner);
      bannerIndicator = itemView.findViewById(R.id.banner_indicator);
      itemName = itemView.findViewById(R.id.item_name);
      itemShop = itemView.findViewById(R.id.item_shop);
      sourceIcon = itemView.findViewById(R.id.source);
      likeCount = itemView.findViewById(R.id.tv_like);
      likeIcon = itemView.findViewById(R.id.iv_like);
      collectView = itemView.findViewById(R.id.collect);
      soldView = itemView.findViewById(R.id.sold);
      profitView = itemView.findViewById(R.id.tv_profit);
      couponView = itemView.findViewById(R.id.tv_coupon);
      sellView = itemView.findViewById(R.id.tv_sell);
      priceView = itemView.findViewById(R.id.tv_price);
      savedView = itemView.findViewById(R.id.tv_saved);
      shareView = itemView.findViewById(R.id.share);
      couponButton = itemView.findViewById(R.id.coupon);
    }
  }
}
