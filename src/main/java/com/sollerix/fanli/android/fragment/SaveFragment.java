/*
 * Builds a home screen with a banner, a search field that shrinks and recolors as the page
 * scrolls, two store buttons, twelve category tiles and a looping wall of recent savings entries.
 * updateBannerLayout derives the search field's size, rest margin and collapse range from the
 * banner's measured size, and onScrollChanged then interpolates between those values; until the
 * banner is measured those fields stay 0. On every resume loadRoster fetches the savings messages
 * off the main thread and refills the shared rosters list, which RosterAdapter reads for its count
 * and rows. Store buttons send users without an access token to the login screen first.
 */
package com.sollerix.fanli.android.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.kepler.jd.sdk.bean.KelperTask;
import com.sollerix.fanli.android.R;
import com.sollerix.fanli.android.account.AccountManager;
import com.sollerix.fanli.android.activity.BaseActivity;
import com.sollerix.fanli.android.activity.LoginActivity;
import com.sollerix.fanli.android.activity.SearchActivity;
import com.sollerix.fanli.android.activity.WebActivity;
import com.sollerix.fanli.android.ali.AliUtil;
import com.sollerix.fanli.android.network.NetUtil;
import com.sollerix.fanli.android.utils.ImageUtil;
import com.sollerix.fanli.android.utils.SystemUtil;
import com.sollerix.fanli.android.utils.TimeAgo;
import com.sollerix.fanli.android.views.CustomScrollView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.khrystal.library.widget.CircleRecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

public class SaveFragment extends BaseFragment {
    private CircleRecyclerView recyclerView;
    private ImageView bannerView;
    private TextView searchView;
    /**
     * Search field's top margin at rest and how many px it can rise while collapsing; both stay 0
     * until updateBannerLayout runs with a measured banner.
     */
    private int baseTopMargin;
    private int collapseRange;
    /**
     * Uncollapsed search field size in px, the base that onScrollChanged scales down from.
     */
    private int searchWidth, searchHeight;
    /**
     * Width of a wall row's parent in px, cached by the first bind that sees it laid out; 0 means
     * not measured yet.
     */
    private int wallWidth;

    /**
     * Row height of the order wall in px; it is also passed as the looping list's scroll distance.
     */
    private int itemHeight;
    private TextView totalView;
    private KelperTask task;

    private TimeAgo timeAgo;

    /**
     * Pattern must match the created_at strings from the server; the shown code uses it only while
     * binding rows.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private RosterAdapter adapter;
    /**
     * Refilled by parseRoster and read by RosterAdapter for both the item count and each bound
     * row.
     */
    private List<RosterBean> rosters = new ArrayList<>();

    /**
     * One entry of the messages array; the three amounts are displayed through
     * SystemUtil.formatPrice.
     */
    class RosterBean {
        String nick;
        String avatar;
        String goods;
        int price;
        int promote;
        int coupon;
        String createdAt;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Created here so row binding can format relative times; it needs the activity.
        timeAgo = new TimeAgo(getActivity());
        return inflater.inflate(R.layout.fragment_save, null);
    }

    /**
     * Alpha runs from 0 when top equals maxTop to 255 when top equals minTop. For example, a
     * collapseRange of 100 and a top 50 px above the rest position gives 255 - 50 * 255 / 100 =
     * 128.
     */
    private int gradientColor(int minTop, int maxTop, int top) {
        // Only alpha varies; the RGB part is the same at every scroll offset.
        return Color.argb(255 - (top - minTop) * 255 / (maxTop - minTop), 250, 135, 141);
    }

    private void onTaobaoClick(View v) {
        // Without an access token the user goes to login and the store page is not opened.
        if (!AccountManager.getInstance(getActivity()).loadAccount().hasAccessToken()) {
            startActivity(new Intent(getActivity(), LoginActivity.class));
            return;
        }
        AliUtil.openTaobaoPage(getActivity());
    }

    private void onJdClick(View v) {
        if (!AccountManager.getInstance(getActivity()).loadAccount().hasAccessToken()) {
            startActivity(new Intent(getActivity(), LoginActivity.class));
            return;
        }
        // The page opens inside the in-app web screen, which reads it from the "url" extra.
        Intent intent = new Intent(getActivity(), WebActivity.class);
        intent.putExtra("url", "https://www.shop.example/pages/jd/index.html");
        startActivity(intent);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        findView(R.id.iv_taobao).setOnClickListener(v -> onTaobaoClick(v));
        findView(R.id.iv_jd).setOnClickListener(v -> onJdClick(v));

        totalView = findView(R.id.tv_total);
        searchView = findView(R.id.tv_search);
        // 设置放大镜
        Drawable drawable = getResources().getDrawable(R.drawable.icon_search);
        // 20 dp and 18.5 dp converted to px, with +0.5f rounding instead of truncating; at density
        // 3 this gives 60 x 56 px.
        int iconWidth = (int) (20 * getResources().getDisplayMetrics().density + 0.5f);
        int iconHeight = (int) (18.5 * getResources().getDisplayMetrics().density + 0.5f);
        // setCompoundDrawables draws with the drawable's existing bounds, so they must be set
        // before the call.
        drawable.setBounds(0, 0, iconWidth, iconHeight);
        searchView.setCompoundDrawables(drawable, null, null, null);

        CustomScrollView scrollView = findView(R.id.sv_scroll);

        searchView.setOnClickListener(v -> onSearchClick(v));
        // Every scroll change repositions and resizes the search field through onScrollChanged.
        scrollView.setOnScrollListener((l, t, oldl, oldt) -> onScrollChanged(l, t, oldl, oldt));
        // 订单墙按屏幕宽度比例上移
        int margin = (int) (getResources().getDisplayMetrics().widthPixels * -0.26266666666666666);
        ((LinearLayout.LayoutParams) findView(R.id.ll_order_wall).getLayoutParams()).topMargin = margin;

        // 50 dp in px, e.g. 150 at density 3; row height and scroll distance share this value.
        itemHeight = (int) (50 * getContext().getResources().getDisplayMetrics().density + 0.5f);

        recyclerView = findView(R.id.rv_view);
        // A one-column grid, so entries stack as single vertical rows.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1, GridLayoutManager.VERTICAL, false));

        // 设置循环
        recyclerView.setNeedLoop(true);
        recyclerView.setNeedCenterForce(false);

        recyclerView.setScrollDistance(itemHeight);

        bannerView = findView(R.id.iv_banner);
        ImageUtil.fitHeightToDrawable(getActivity(), bannerView, R.drawable.index_banner);

        ImageUtil.fitHeightToDrawable(getActivity(), findView(R.id.iv_taobao), R.drawable.app_taobao);
        ImageUtil.fitHeightToDrawable(getActivity(), findView(R.id.iv_jd), R.drawable.app_jd);

        // If the banner has no size yet, this defers itself until a layout pass provides one.
        updateBannerLayout();

        initCategories();
    }

    private void onSearchClick(View v) {
        startActivity(new Intent(getActivity(), SearchActivity.class));
    }

    private void onScrollChanged(int l, int t, int oldl, int oldt) {
        int top;
        // Clamps the offset: at t 0 the field sits at rest, up to collapseRange it rises one px
        // per scrolled px, and beyond that it stays at its top-most position.
        if (t == 0) {
            top = baseTopMargin;
        } else if (t <= collapseRange) {
            top = baseTopMargin - t;
        } else {
            top = baseTopMargin - collapseRange;
        }
        ((ViewGroup.MarginLayoutParams) searchView.getLayoutParams()).topMargin = top;

        // Factors run from 1 at rest down to 0.64 for height and 0.91 for width when fully
        // collapsed; with collapseRange 100 and t 50 they are 0.82 and 0.955.
        float heightFactor = 0.64f + 0.36f * (top - baseTopMargin + collapseRange) / collapseRange;
        float widthFactor = 0.91f + 0.09f * (top - baseTopMargin + collapseRange) / collapseRange;

        searchView.getLayoutParams().height = (int) (searchHeight * heightFactor);
        searchView.getLayoutParams().width = (int) (searchWidth * widthFactor);
        // Fully collapsed uses the solid primary color; any other offset fades the parent's
        // background through gradientColor.
        if (top == baseTopMargin - collapseRange) {
            ((View) searchView.getParent()).setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        } else {
            ((View) searchView.getParent()).setBackgroundColor(gradientColor(baseTopMargin - collapseRange, baseTopMargin, top));

        }
        // Margin and size were written straight into the params, so a new layout pass is needed to
        // apply them.
        searchView.requestLayout();
    }

    private void initCategories() {
        // Twelve tile ids; each tile must be a ViewGroup whose second child is a TextView.
        int[] ids = {R.id.cat11, R.id.cat12, R.id.cat13, R.id.cat14, R.id.cat21, R.id.cat22, R.id.cat23, R.id.cat24,
                R.id.cat31, R.id.cat32, R.id.cat33, R.id.cat34};
        for (int i = 0; i < ids.length; i++) {
            ViewGroup group = findView(ids[i]);
            // 以第二个子 View 的文字作为搜索关键词
            String key = ((TextView) group.getChildAt(1)).getText().toString();
            // The keyword is read once here, so later text changes on a tile do not change what it
            // searches.
            group.setOnClickListener(v -> onCategoryClick(key, v));
        }
    }

    private void onCategoryClick(String key, View v) {
        Intent intent = new Intent(getActivity(), SearchActivity.class);
        // SearchActivity receives the keyword in the "key" extra; onSearchClick starts it without
        // one.
        intent.putExtra("key", key);
        startActivity(intent);
    }

    private void updateBannerLayout() {
        // Sizes exist only after layout; a zero width or height means the banner is not measured
        // yet.
        if (bannerView.getWidth() > 0 && bannerView.getHeight() > 0) {
            // 以图片的宽度和高度缩放 searchView 的宽度和高度和边距
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) searchView.getLayoutParams();

            // Integer scaling from the banner: a 1080 x 1194 banner gives width 921, height 165
            // and top margin 335.
            searchWidth = bannerView.getWidth() * 640 / 750;
            layoutParams.width = searchWidth;
            searchHeight = bannerView.getHeight() * 115 / 829;
            layoutParams.height = searchHeight;
            baseTopMargin = bannerView.getHeight() * 233 / 829;
            layoutParams.topMargin = baseTopMargin;
            logMessage("banner " + bannerView.getHeight() + " " + bannerView.getWidth() + " " + baseTopMargin);

            // 设置滚动距离
            int topHeight;
            // topHeight is in dp: 32 on API 19 and above, 8 below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                topHeight = 32;
            } else {
                topHeight = 8;
            }
            // How far the field can rise before it stops topHeight dp from the top; with margin
            // 335 and density 3 on API 19+, 335 - 96 = 239 px.
            collapseRange = layoutParams.topMargin - (int) (topHeight * getResources().getDisplayMetrics().density + 0.5);
            // Shown only once its size and margin are set.
            searchView.setVisibility(View.VISIBLE);
            searchView.requestLayout();
        } else {
            // Waits for a layout pass that gives the banner a size, then reruns this method.
            bannerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (bannerView.getWidth() > 0 && bannerView.getHeight() > 0) {
                        // Removed before the rerun, so the update happens once per deferral.
                        bannerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        updateBannerLayout();
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a finishing activity stops the looping list; an ordinary pause leaves it running.
        if (getActivity().isFinishing()) {
            if (recyclerView != null)
                recyclerView.stop();
            if (task != null) {
                task = null;
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Show and hide do not trigger onResume, so the status bar color is reapplied here when
        // the fragment is shown again.
        if (!hidden) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ((BaseActivity) getActivity()).setDarkStatusBar(getResources().getColor(R.color.colorPrimary));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((BaseActivity) getActivity()).setDarkStatusBar(getResources().getColor(R.color.colorPrimary));
        }
        // The roster is fetched again on every resume, replacing the previous list.
        loadRoster();
    }

    private void loadRoster() {
        // The request runs in doInBackground on the thread pool executor; parsing and view updates
        // run in onPostExecute on the main thread.
        new AsyncTask<String, Void, String>() {
            protected void onPostExecute(String response) {
                parseRoster(response);
            }

            protected String doInBackground(String... args) {
                return requestRoster(args);
            }

            protected String requestRoster(String... args) {
                return NetUtil.httpGet(getActivity(), "/api/message/economize", null);
            }

            protected void parseRoster(String response) {
                // Cleared before parsing, so a failed or empty response leaves the list empty and
                // the wall hidden.
                rosters.clear();
                try {
                    JSONObject json = new JSONObject(response);
                    int state = json.getInt("state");
                    // Only state 200 fills the list and sets the total text; any other state
                    // leaves the list empty.
                    if (state == 200) {
                        JSONObject data = json.getJSONObject("data");
                        JSONArray array = data.getJSONArray("messages");
                        for (int i = 0; i < array.length(); i++) {
                            RosterBean roster = new RosterBean();
                            JSONObject item = array.getJSONObject(i);
                            roster.avatar = item.optString("avatar");
                            roster.coupon = item.optInt("coupon");
                            roster.createdAt = item.optString("created_at");
                            roster.goods = item.optString("goods");
                            roster.nick = item.optString("nick");
                            roster.price = item.optInt("price");
                            // Read with getInt unlike the fields above, so a missing promote
                            // throws, ends the loop and skips the total; entries added before it
                            // stay in the list.
                            roster.promote = item.getInt("promote");
                            rosters.add(roster);
                        }

                        int total = data.getInt("total");
                        totalView.setText("已为用户节省了" + SystemUtil.formatPrice(total) + "元");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (rosters.isEmpty()) {
                    if (adapter != null) {
                        // The adapter must learn the list shrank, otherwise it would keep
                        // reporting the old count.
                        adapter.notifyDataSetChanged();
                    }
                    findView(R.id.ll_order_wall).setVisibility(View.GONE);
                } else {
                    findView(R.id.ll_order_wall).setVisibility(View.VISIBLE);
                    // A single entry is doubled twice, giving four copies in the looping list.
                    if (rosters.size() < 2) {
                        rosters.addAll(rosters);
                        rosters.addAll(rosters);
                    }
                    // The first non-empty result creates the adapter and starts the loop; later
                    // ones stop the loop, refresh the data and start it again.
                    if (adapter == null) {
                        adapter = new RosterAdapter();
                        recyclerView.setAdapter(adapter);
                        recyclerView.start();
                    } else {
                        recyclerView.stop();
                        adapter.notifyDataSetChanged();
                        recyclerView.start();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    class RosterAdapter extends RecyclerView.Adapter {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The cast holds because createHolder only ever returns a RosterHolder.
            bindHolder((RosterHolder) holder, position);
        }

        @NonNull
        public RosterHolder createHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated with a null parent, so the root normally has no layout params and the
            // branch below creates them with itemHeight.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.order_wall_item, null);
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
                view.setLayoutParams(layoutParams);
            } else {
                layoutParams.height = itemHeight;
            }
            return new RosterHolder(view);
        }

        public void bindHolder(@NonNull RosterHolder holder, int position) {
            // Positions past the end of the list are left unbound.
            if (position >= rosters.size()) {
                return;
            }

            RosterBean bean = rosters.get(position);
            // An empty avatar URL shows the default image directly; otherwise Glide loads a
            // circle-cropped image with the default as placeholder and error image.
            if (!TextUtils.isEmpty(bean.avatar)) {
                Glide.with(getActivity())
                        .load(bean.avatar)
                        .apply(RequestOptions.circleCropTransform().placeholder(R.drawable.default_avatar)
                                .error(R.drawable.default_avatar)).into(holder.avatarView);
            } else {
                holder.avatarView.setImageResource(R.drawable.default_avatar);
            }

            String coupon = SystemUtil.formatPrice(bean.coupon);
            String save = "节省" + coupon + "元 ";
            // Only the amount inside the text is highlighted.
            holder.saveView.setText(SystemUtil.highlightKeyword(save, coupon, "#f9858e"));

            Calendar createCal = Calendar.getInstance();
            try {
                // If createdAt fails to parse, the calendar keeps the current time, so the row
                // reads as just created.
                createCal.setTime(dateFormat.parse(bean.createdAt));
            } catch (Exception e) {
                e.printStackTrace();
            }
            String time = timeAgo.formatTimeAgo(createCal.getTime());

            holder.timeView.setText(time);
            String price1 = "原价" + SystemUtil.formatPrice(bean.price);
            String price2 = "付费" + SystemUtil.formatPrice(bean.promote);
            holder.price1View.setText(price1);
            holder.price2View.setText(price2);

            // Text widths plus padding in px; they are subtracted from the wall width to cap the
            // nick and goods text.
            int saveWidth = (int) holder.saveView.getPaint().measureText(save) + holder.saveView.getPaddingLeft() + holder.saveView.getPaddingRight();
            int timeWidth = (int) holder.timeView.getPaint().measureText(time) + holder.timeView.getPaddingLeft() + holder.timeView.getPaddingRight();

            int labelWidth = (int) holder.labelView.getPaint().measureText("我刚买了") + holder.labelView.getPaddingLeft() + holder.labelView.getPaddingRight();
            int price1Width = (int) holder.price1View.getPaint().measureText(price1) + holder.price1View.getPaddingLeft() + holder.price1View.getPaddingRight();
            int price2Width = (int) holder.price2View.getPaint().measureText(price2) + holder.price2View.getPaddingLeft() + holder.price2View.getPaddingRight();

            // The first bind while wallWidth is 0 measures the row's parent, waiting for a layout
            // pass if it has no width yet; later binds reuse the cached value.
            if (wallWidth == 0) {
                View parent = (View) holder.timeView.getParent();
                if (parent.getWidth() == 0) {
                    parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (parent.getWidth() > 0) {
                                wallWidth = parent.getWidth();
                                parent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                // Nick shares its line with the save and time texts: wall 1000,
                                // save 200 and time 150 give a nick max of 650 px.
                                holder.nickView.setMaxWidth(wallWidth - saveWidth - timeWidth);
                                holder.nickView.setText(bean.nick);

                                // Goods text gets whatever width the label and both prices leave.
                                holder.descView.setMaxWidth(wallWidth - labelWidth - price1Width - price2Width);
                                holder.descView.setText(bean.goods);
                            }
                        }
                    });
                } else {
                    wallWidth = parent.getWidth();
                    holder.nickView.setMaxWidth(wallWidth - saveWidth - timeWidth);
                    holder.nickView.setText(bean.nick);

                    holder.descView.setMaxWidth(wallWidth - labelWidth - price1Width - price2Width);
                    holder.descView.setText(bean.goods);
                }
            } else {
                holder.nickView.setMaxWidth(wallWidth - saveWidth - timeWidth);
                holder.nickView.setText(bean.nick);

                holder.descView.setMaxWidth(wallWidth - labelWidth - price1Width - price2Width);
                holder.descView.setText(bean.goods);
            }
        }

        @Override
        public int getItemCount() {
            // The count includes the copies parseRoster adds for a single entry.
            return rosters.size();
        }
    }

    class RosterHolder extends RecyclerView.ViewHolder {
        TextView nickView, timeView, descView, saveView, labelView, price1View, price2View;
        ImageView avatarView;

        /**
         * Child views are looked up once per holder and reused on each bind.
         */
        public RosterHolder(@NonNull View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.iv_avatar);
            nickView = itemView.findViewById(R.id.tv_nick);
            timeView = itemView.findViewById(R.id.tv_time);
            saveView = itemView.findViewById(R.id.tv_save);
            descView = itemView.findViewById(R.id.tv_desc);
            price1View = itemView.findViewById(R.id.tv_price1);
            price2View = itemView.findViewById(R.id.tv_price2);
            labelView = itemView.findViewById(R.id.tv_label);
        }
    }
}
