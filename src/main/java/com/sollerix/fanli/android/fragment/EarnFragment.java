/*
 * Builds an earnings screen: a header with today's and total estimated income, a rotating roster
 * of short messages, sort controls and a column toggle, all above a paged list of goods. Loading
 * runs as a chain. loadEarnInfo fetches the income summary on a pool thread and binds the header
 * on the main thread, then starts loadGoods, whose result is appended to the shared goodsItems
 * list that the adapter displays. Refreshes and sort changes set resetPage, so the next goods
 * result clears the list and starts again at page one, while load-more keeps the page count and
 * appends. A floating copy of the sort bar appears once the header's goods bar scrolls up to the
 * toolbar, and its clicks are forwarded to the header's controls; the roster ticker advances every
 * 3000 ms until the fragment pauses.
 */
package com.sollerix.fanli.android.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.sollerix.fanli.android.R;
import com.sollerix.fanli.android.account.AccountManager;
import com.sollerix.fanli.android.activity.BaseActivity;
import com.sollerix.fanli.android.activity.LoginActivity;
import com.sollerix.fanli.android.activity.MyBenefitActivity;
import com.sollerix.fanli.android.activity.RankActivity;
import com.sollerix.fanli.android.adapters.GoodsAdapter;
import com.sollerix.fanli.android.adapters.LoadMoreAdapter;
import com.sollerix.fanli.android.beans.GoodsItem;
import com.sollerix.fanli.android.network.NetUtil;
import com.sollerix.fanli.android.utils.SystemUtil;
import com.sollerix.fanli.android.views.MyRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class EarnFragment extends BaseFragment {
    private MyRecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private GridLayoutManager gridLayoutManager;
    private GoodsAdapter goodsAdapter;
    private List<GoodsItem> goodsItems = new ArrayList<>();
    private Gson gson = new Gson();
    /**
     * header is inflated once by bindHeader and reused on every later load; goodsHeader is the
     * sort bar inside it, and its screen position decides whether the floater is shown.
     */
    private View header, goodsHeader;
    /**
     * The header's sort controls stay null until the first successful income load binds the
     * header; the floater click handlers and sortGoods check for that.
     */
    private View defaultSortView, priceSortView, salesSortView;
    /**
     * The floater's controls exist from onViewCreated on and are kept in step with the header's
     * controls by sortGoods and resetSortIndicators.
     */
    private View floater, floaterDefault, floaterPrice, floaterSales;
    private ImageView modeIcon, floaterModeIcon;
    private ViewSwitcher rosterSwitcher;
    /**
     * A reused buffer for getLocationOnScreen, so scroll events don't allocate a new array each
     * time.
     */
    private int[] location = new int[2];
    /**
     * Stays 0 until the toolbar has been laid out with a non-zero height.
     */
    private int toolbarHeight;
    private View toolbar;
    /**
     * An empty sortBy means the default order; requestGoods then leaves the sortby parameter out.
     */
    private String sortBy = "";
    private String sortOrder = "desc";
    /**
     * The next page to request. It goes up by one only after a non-empty result.
     */
    private int page = 1;
    /**
     * Set by onRefresh and read by requestGoods and appendGoods. The list is cleared only when the
     * new result arrives, so the old items stay visible until then.
     */
    private boolean resetPage = false;
    /** The latest goods load; an older one still in flight is dropped when it returns. */
    private AsyncTask goodsTask;

    private View createRosterView() {
        // Supplies the two children that the ViewSwitcher alternates between; setFactory calls it
        // for each child.
        return LayoutInflater.from(getActivity()).inflate(R.layout.earn_roster_item, null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_earn, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        floater = findView(R.id.floater);
        floaterDefault = floater.findViewById(R.id.ll_default);
        floaterPrice = floater.findViewById(R.id.ll_price);
        floaterSales = floater.findViewById(R.id.ll_sale);
        floaterModeIcon = floater.findViewById(R.id.iv_mode);
        floaterDefault.setOnClickListener(v -> clickDefaultSort(v));
        floaterPrice.setOnClickListener(v -> clickPriceSort(v));
        floaterSales.setOnClickListener(v -> clickSalesSort(v));
        floaterModeIcon.setOnClickListener(v -> clickFloaterMode(v));

        toolbar = findView(R.id.ll_toolbar);
        // Toolbar height is unknown until layout. The listener keeps running until it sees a
        // non-zero height, then removes itself so it runs no further.
        toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (toolbar.getHeight() > 0) {
                    toolbarHeight = toolbar.getHeight();
                    toolbar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        // initList must come first because the load's callbacks use swipeRefresh, goodsAdapter and
        // recyclerView.
        initList();
        loadEarnInfo();

        // Below KITKAT the placeholder is hidden and the list is pushed down 40dp; otherwise the
        // placeholder is shown and the offset is 64dp. At density 2 that gives 80 px or 128 px.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View placeholder = view.findViewById(R.id.v_placeholder);
            placeholder.setVisibility(View.GONE);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) swipeRefresh.getLayoutParams();
            lp.topMargin = (int) (getResources().getDisplayMetrics().density * 40);
        } else {
            View placeholder = view.findViewById(R.id.v_placeholder);
            placeholder.setVisibility(View.VISIBLE);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) swipeRefresh.getLayoutParams();
            lp.topMargin = (int) (getResources().getDisplayMetrics().density * 64);
        }
    }

    /**
     * The floater's controls forward to the header's controls, so both bars share one click path;
     * before the header is bound these clicks do nothing.
     */
    private void clickDefaultSort(View v) {
        if (defaultSortView != null) {
            defaultSortView.performClick();
        }
    }

    private void clickPriceSort(View v) {
        if (priceSortView != null) {
            priceSortView.performClick();
        }
    }

    private void clickSalesSort(View v) {
        if (salesSortView != null) {
            salesSortView.performClick();
        }
    }

    private void clickFloaterMode(View v) {
        if (modeIcon != null) {
            modeIcon.performClick();
        }
    }

    @Override
    public void onRefresh(boolean manual) {
        // Only a manual refresh shows the spinner; a sort click passes false.
        if (manual) {
            swipeRefresh.setRefreshing(true);
        }
        resetPage = true;
        // The reload runs 10 ms later on this thread's looper. reloadData fetches the income first
        // and then, through the chain, the goods.
        new Handler().postDelayed(() -> reloadData(), 10);
    }

    private void reloadData() {
        loadEarnInfo();
    }

    private void initList() {
        swipeRefresh = findView(R.id.srl_refresher);
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        swipeRefresh.setOnRefreshListener(() -> onRefresh());

        goodsAdapter = new GoodsAdapter(getActivity(), goodsItems);
        // The footer is the load-more indicator, shown or hidden by appendGoods.
        goodsAdapter.setFooterView(LoadMoreAdapter.createLoadMoreView(getActivity()));

        recyclerView = findView(R.id.rv_list);
        // The list starts as a single column; onModeToggle switches between one and two spans.
        gridLayoutManager = new GridLayoutManager(getActivity(), 1, GridLayoutManager.VERTICAL, false);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // When getSpanCount() is 1, every item takes one span. Otherwise position 0 takes two
                // spans and every other item takes one.
                if (gridLayoutManager.getSpanCount() == 1) {
                    return 1;
                }
                if (position == 0) {
                    return 2;
                }
                return 1;
            }
        });

        recyclerView.setLayoutManager(gridLayoutManager);
        // Load-more also goes through loadEarnInfo, so each new page refetches the income and
        // rebinds the header before the goods request runs with the current page.
        recyclerView.setOnLoadMore(() -> loadEarnInfo());
        recyclerView.setAdapter(goodsAdapter);

        recyclerView.setOnScrollListener((l, t, oldl, oldt) -> updateFloaterVisibility(l, t, oldl, oldt));

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                // Only content items get horizontal offsets; header and footer positions are left
                // untouched.
                if (position < goodsAdapter.getHeaderCount() || position >= goodsAdapter.getHeaderCount() + goodsAdapter.getContentCount()) {
                    return;
                }
                if (gridLayoutManager.getSpanCount() == 2) {
                    // With one header, content at positions 1, 3, 5 gives a remainder of 1 and
                    // gets 16dp on the left and 8dp on the right; positions 2, 4 get 8dp on the
                    // left and 16dp on the right, so the outer edges are wider than the gap
                    // between columns.
                    if (position % 2 == goodsAdapter.getHeaderCount()) {
                        outRect.left = (int) (getContext().getResources().getDisplayMetrics().density * 16);
                        outRect.right = (int) (getContext().getResources().getDisplayMetrics().density * 8);
                    } else {
                        outRect.left = (int) (getContext().getResources().getDisplayMetrics().density * 8);
                        outRect.right = (int) (getContext().getResources().getDisplayMetrics().density * 16);
                    }
                } else {
                    // In a single column, content items get no side offsets.
                    outRect.left = 0;
                    outRect.right = 0;
                }
            }
        });
    }

    /**
     * Used by the swipe gesture; setRefreshing(true) on an already-showing spinner keeps it
     * showing.
     */
    private void onRefresh() {
        onRefresh(true);
    }

    private void updateFloaterVisibility(int l, int t, int oldl, int oldt) {
        // Before the header is bound there is no goods bar to measure.
        if (goodsHeader == null) return;
        goodsHeader.getLocationOnScreen(location);
        // The floater shows once the goods bar's top on screen reaches the toolbar height. For
        // example, with a 150 px toolbar and the bar at y 140, the floater is shown; at y 300 it
        // is hidden.
        if (location[1] <= toolbarHeight) {
            floater.setVisibility(View.VISIBLE);
        } else {
            floater.setVisibility(View.GONE);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On M and above, returning to visible restores the light status bar with black.
        if (!hidden && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((BaseActivity) getActivity()).setLightStatusBar(Color.BLACK);
        }
    }

    @Override
    public void onShown() {
        // Applies the same status bar only when the fragment is marked visible to the user.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getUserVisibleHint()) {
            ((BaseActivity) getActivity()).setLightStatusBar(Color.BLACK);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // rosterSwitcher is set only by bindHeader, so no roster load happens here before the
        // header exists; the first one comes from bindHeader.
        if (rosterSwitcher != null) {
            loadRoster();
        }
    }

    private void loadEarnInfo() {
        // The task is not kept anywhere, so several income loads can run at once and each one
        // applies its result, and starts a goods load, in the order they return.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                return requestEarnInfo((String[]) objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                applyEarnInfo((String) o);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            // Goods are requested only after a 200 response with the income fields present. Any
            // other state shows the server message, and any exception, including a missing key,
            // shows the network error; both paths stop the spinner.
            protected void applyEarnInfo(String  json) {
                super.onPostExecute(json);
                try {
                    JSONObject response = new JSONObject(json);
                    if (response.getInt("state") == 200) {
                        JSONObject data = response.getJSONObject("data");
                        // Both income values are integers that formatPrice turns into display text
                        // in bindHeader.
                        int todayIncome = data.getJSONObject("profit").getJSONObject("estimate").getInt("today");
                        int totalIncome = data.getJSONObject("profit").getJSONObject("estimate").getInt("total");
                        JSONArray jsonArray = data.optJSONArray("tasks");
                        bindHeader(jsonArray, todayIncome, totalIncome);
                        loadGoods();
                    } else {
                        showToast(response.getString("msg"));
                        swipeRefresh.setRefreshing(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    swipeRefresh.setRefreshing(false);
                    showToast(R.string.error_network_fail);
                }
            }

            protected String requestEarnInfo(String... params) {
                // A plain GET with no parameters; the raw response string is parsed on the main
                // thread in applyEarnInfo.
                return NetUtil.httpGet(getActivity(), "/api/task/index", null);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * Returns early when nothing changed. Otherwise the new key and order are stored even if the
     * header isn't bound yet, so the next goods request uses them; the indicators are updated only
     * when the views exist.
     */
    public void sortGoods(String sortby, String order) {
        if (sortby.equals(sortBy) && order.equals(sortOrder)) {
            return;
        }

        sortBy = sortby;
        sortOrder = order;

        if (defaultSortView == null || priceSortView == null || salesSortView == null) { // not initialized
            return;
        }

        resetSortIndicators();

        View selectedSortView = null;
        View selectedFloaterSortView = null;
        // An unrecognised key falls back to the default control, the same as the empty key.
        switch (sortby) {
            case "price":
                selectedSortView = priceSortView;
                selectedFloaterSortView = floaterPrice;
                break;
            case "":
                selectedSortView = this.defaultSortView;
                selectedFloaterSortView = floaterDefault;
                break;
            case "sales":
                selectedSortView = salesSortView;
                selectedFloaterSortView = floaterSales;
                break;
            default:
                selectedSortView = this.defaultSortView;
                selectedFloaterSortView = floaterDefault;
                break;
        }

        selectedSortView.setSelected(true);
        ImageView selectedIndicator = selectedSortView.findViewById(R.id.iv_indicator);
        // "asc" shows the up arrow, and any other order shows the down arrow, on both bars.
        selectedIndicator.setImageResource(order.equals("asc") ? R.drawable.sort_indicator_u : R.drawable.sort_indicator_d);
        selectedFloaterSortView.setSelected(true);
        ImageView floaterIndicator = selectedFloaterSortView.findViewById(R.id.iv_indicator);
        floaterIndicator.setImageResource(order.equals("asc") ? R.drawable.sort_indicator_u : R.drawable.sort_indicator_d);
    }

    /**
     * Clears the selection and restores the neutral arrow on all six controls, so only the one
     * chosen afterwards appears selected.
     */
    private void resetSortIndicators() {
        defaultSortView.setSelected(false);
        salesSortView.setSelected(false);
        priceSortView.setSelected(false);
        floaterDefault.setSelected(false);
        floaterSales.setSelected(false);
        floaterPrice.setSelected(false);
        ImageView defaultIndicator = defaultSortView.findViewById(R.id.iv_indicator);
        defaultIndicator.setImageResource(R.drawable.sort_indicator);
        ImageView salesIndicator = salesSortView.findViewById(R.id.iv_indicator);
        salesIndicator.setImageResource(R.drawable.sort_indicator);
        ImageView priceIndicator = priceSortView.findViewById(R.id.iv_indicator);
        priceIndicator.setImageResource(R.drawable.sort_indicator);
        ImageView floaterDefaultIndicator = floaterDefault.findViewById(R.id.iv_indicator);
        floaterDefaultIndicator.setImageResource(R.drawable.sort_indicator);
        ImageView floaterSalesIndicator = floaterSales.findViewById(R.id.iv_indicator);
        floaterSalesIndicator.setImageResource(R.drawable.sort_indicator);
        ImageView floaterPriceIndicator = floaterPrice.findViewById(R.id.iv_indicator);
        floaterPriceIndicator.setImageResource(R.drawable.sort_indicator);
    }

    /**
     * Any view that is neither the default nor the price control counts as the sales control.
     */
    private void onSortClick(View v) {
        String clickedSortBy = "";
        if (v == defaultSortView) {
            clickedSortBy = "";
        } else if (v == priceSortView) {
            clickedSortBy = "price";
        } else {
            clickedSortBy = "sales";
        }

        // Clicking the current key flips its order; a different key always starts ascending. From
        // "price" asc, clicking price gives desc and clicking sales gives "sales" asc; from the
        // initial "" desc, clicking default gives asc.
        String newOrder = clickedSortBy.equals(sortBy) ? (sortOrder.equals("asc") ? "desc" : "asc") : "asc";
        sortGoods(clickedSortBy, newOrder);
        // Passing false reloads from page one without showing the spinner.
        onRefresh(false);
    }

    /**
     * Switches between one and two spans and keeps the adapter's column count and both mode icons
     * in step. The full rebind is needed because every item changes layout.
     */
    private void onModeToggle(View v) {
        int currentSpans = gridLayoutManager.getSpanCount();
        int newSpans = currentSpans == 1 ? 2 : 1;
        gridLayoutManager.setSpanCount(newSpans);
        if (currentSpans == 2) {
            goodsAdapter.setColumns(1);
            modeIcon.setImageResource(R.drawable.icon_column1);
            floaterModeIcon.setImageResource(R.drawable.icon_column1);
        } else {
            goodsAdapter.setColumns(2);
            modeIcon.setImageResource(R.drawable.icon_column2);
            floaterModeIcon.setImageResource(R.drawable.icon_column2);
        }
        goodsAdapter.notifyDataSetChanged();
    }

    /**
     * The first call builds the header, adds it to the adapter and wires its controls; later calls
     * only refresh the income texts and click handlers.
     */
    private void bindHeader(JSONArray jsonArray, int todayIncome, int totalIncome) {
        if (header == null) {
            header = LayoutInflater.from(getActivity()).inflate(R.layout.earn_header, null);
            rosterSwitcher = header.findViewById(R.id.vs_switcher);
            rosterSwitcher.setInAnimation(getActivity(), R.anim.slide_in_bottom);
            rosterSwitcher.setOutAnimation(getActivity(), R.anim.slide_out_top);
            rosterSwitcher.setFactory(() -> createRosterView());

            goodsAdapter.setHeaderView(header);

            // Runs after rosterSwitcher is set, because updateRoster reads it when the roster
            // returns.
            loadRoster();

            defaultSortView = header.findViewById(R.id.ll_default);
            priceSortView = header.findViewById(R.id.ll_price);
            salesSortView = header.findViewById(R.id.ll_sale);
            defaultSortView.setOnClickListener(v -> onSortClick(v));
            priceSortView.setOnClickListener(v -> onSortClick(v));
            salesSortView.setOnClickListener(v -> onSortClick(v));

            modeIcon = header.findViewById(R.id.iv_mode);
            modeIcon.setOnClickListener(v -> onModeToggle(v));

            // Both bars start on the default control with the down arrow, matching the initial
            // sortBy "" and order "desc".
            defaultSortView.setSelected(true);
            ImageView indicator = defaultSortView.findViewById(R.id.iv_indicator);
            indicator.setImageResource(R.drawable.sort_indicator_d);
            this.goodsHeader = header.findViewById(R.id.goods_header);

            floaterDefault.setSelected(true);
            ImageView floaterDefaultIndicator = floaterDefault.findViewById(R.id.iv_indicator);
            floaterDefaultIndicator.setImageResource(R.drawable.sort_indicator_d);
        }


        TextView tvIncome = header.findViewById(R.id.tv_income1);
        // The integer amount is formatted by SystemUtil and prefixed with the yuan sign.
        tvIncome.setText("¥" + SystemUtil.formatPrice(todayIncome));
        tvIncome = header.findViewById(R.id.tv_income2);
        tvIncome.setText("¥" + SystemUtil.formatPrice(totalIncome));

        View layout = header.findViewById(R.id.layout1);
        // Setting the listeners on each bind replaces the previous ones, so a control never holds
        // more than one.
        layout.setOnClickListener(v -> onTodayIncomeClick(v));

        layout = header.findViewById(R.id.layout2);
        layout.setOnClickListener(v -> onTotalIncomeClick(v));

        View tvRank = header.findViewById(R.id.tv_rank);
        tvRank.setOnClickListener(v -> onRankClick(v));
    }

    /**
     * Signed-in users open MyBenefitActivity with type 1 and mode 1; users without an access token
     * go to login. The total-income handler differs only in type 0.
     */
    private void onTodayIncomeClick(View v) {
        AccountManager accountManager = AccountManager.getInstance(getActivity());
        if (accountManager.loadAccount().hasAccessToken()) {
            Intent intent = new Intent(getActivity(), MyBenefitActivity.class);
            intent.putExtra("type", 1);
            intent.putExtra("mode", 1);
            startActivity(intent);
        } else {
            Intent i = new Intent(getActivity(), LoginActivity.class);
            startActivity(i);
        }
    }

    private void onTotalIncomeClick(View v) {
        AccountManager accountManager = AccountManager.getInstance(getActivity());
        if (accountManager.loadAccount().hasAccessToken()) {
            Intent intent = new Intent(getActivity(), MyBenefitActivity.class);
            intent.putExtra("type", 0);
            intent.putExtra("mode", 1);
            startActivity(intent);
        } else {
            Intent i = new Intent(getActivity(), LoginActivity.class);
            startActivity(i);
        }
    }

    private void onRankClick(View v) {
        Intent intent = new Intent(getActivity(), RankActivity.class);
        startActivity(intent);
    }

    /**
     * A pending reset empties the list and sets page back to 1 before the new items are added; a
     * non-empty result then moves page to 2.
     */
    private void appendGoods(JSONArray data) {
        if (resetPage) {
            resetPage = false;
            goodsItems.clear();
            page = 1;
        }

        if (data != null && data.length() > 0) {
            int count = goodsItems.size();
            for (int i = 0; i < data.length(); i++) {
                // Each array element is read back as a JSON string and turned into a GoodsItem by
                // Gson.
                GoodsItem item = gson.fromJson(data.optString(i), GoodsItem.class);
                goodsItems.add(item);
            }
            // If the list was empty, everything is rebound. Otherwise the insert starts at the first
            // new position after the headers and earlier items. For example, 1 header, 20 old and
            // 20 new items give an insert at 21 of 20.
            if (count == 0) {
                goodsAdapter.notifyDataSetChanged();
            } else {
                goodsAdapter.notifyItemRangeInserted(goodsAdapter.getHeaderCount() + count, data.length());
            }

            // A non-empty page leaves load-more enabled with the footer shown; a null or empty
            // page hides the footer and marks loading complete.
            recyclerView.setLoadComplete(false);
            goodsAdapter.showFooter();
            page++;
        } else {
            goodsAdapter.hideFooter();
            recyclerView.setLoadComplete(true);
        }
    }

    private void loadGoods() {
        // Stored in goodsTask so that only the most recent request applies its result.
        goodsTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                return requestGoods((String[]) objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                applyGoods((String) o);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            protected void applyGoods(String json) {
                super.onPostExecute(json);
                if (goodsTask != this) {
                    return;
                }
                // The spinner and the load-more state are both cleared before parsing, so they end
                // even when the response fails.
                swipeRefresh.setRefreshing(false);
                recyclerView.finishLoadMore();
                try {
                    JSONObject response = new JSONObject(json);
                    if (response.getInt("state") == 200) {
                        // optJSONArray gives null when "data" is absent or not an array, and
                        // appendGoods then treats that as the end of the list.
                        JSONArray jsonArray = response.optJSONArray("data");
                        appendGoods(jsonArray);
                    } else {
                        showToast(response.getString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(R.string.error_network_fail);
                }
            }

            protected String requestGoods(String... params) {
                // TreeMap keeps the parameters sorted by key: order, page, then sortby. For
                // example, "price", "asc" and page 3 give order=asc, page=3 and sortby=price.
                TreeMap<String, String> p = new TreeMap<>();
                p.put("order", sortOrder);
                if (!TextUtils.isEmpty(sortBy)) {
                    p.put("sortby", sortBy);
                }
                // Reads resetPage on the background thread; while a reset is pending, page 1 is
                // requested whatever page holds.
                p.put("page", resetPage ? "1" : String.valueOf(page));
                return NetUtil.httpGet(getActivity(), "/api/hot/all", p);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    public void scrollToTop() {
        recyclerView.scrollToPosition(2);
    }

    /**
     * One roster entry. applyRoster fills every field with optString, which yields an empty string
     * rather than null for a missing key, so getDisplayText can call isEmpty on nick.
     */
    class Data {
        String avatar;
        String nick;
        String message;

        public String getDisplayText() {
            // The first and last characters of the nick are kept, with two full-width asterisks
            // between them. For example, "abcd" with "hi" gives "a＊＊d hi", and a one-character
            // nick "a" gives "a＊＊a". An empty nick leaves only the message.
            if (nick.isEmpty()) {
                return message;
            }
            return nick.charAt(0) + "＊＊" + nick.charAt(nick.length() - 1) + " " + message;
        }
    }

    /**
     * Does nothing once the fragment has no activity. An empty list hides the roster's grandparent
     * container and stops the ticker; otherwise the first entry is shown at once and the timer is
     * restarted.
     */
    private void updateRoster() {
        if (getActivity() == null) return;
        if (rosters.size() == 0) {
            ((View) rosterSwitcher.getParent().getParent()).setVisibility(View.GONE);
            stopRoster();
            return;
        }
        ((View) rosterSwitcher.getParent().getParent()).setVisibility(View.VISIBLE);
        showNextRoster();
        // Stopping before starting leaves exactly one pending tick, even if one was already
        // queued.
        stopRoster();
        startRoster();
    }

    /**
     * Message 0 is the only tick. Each tick shows the next entry and schedules the following one,
     * so the cycle continues until stopRoster removes it or the list is empty.
     */
    private Handler rosterHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0 && rosters.size() > 0) {
                showNextRoster();
                scheduleRoster(3000);
            }
        }
    };

    public void startRoster()
    {
        scheduleRoster(3000);
    }

    public void stopRoster()
    {
        rosterHandler.removeMessages(0);
    }

    /**
     * The index of the next entry to show; showNextRoster wraps it by the list size and
     * applyRoster resets it to 0.
     */
    private int rosterIndex;

    private void showNextRoster() {
        // Guards against an index beyond the current list.
        if (rosterIndex >= rosters.size()) {
            return;
        }

        // The hidden child is filled in and then animated in by showNext. With 3 entries and index
        // 2, entry 2 is shown and the index wraps to 0.
        View child = rosterSwitcher.getNextView();
        Data data = rosters.get(rosterIndex);
        ImageView ivAvatar = child.findViewById(R.id.iv_roster_avatar);
        if (TextUtils.isEmpty(data.avatar)) {
            ivAvatar.setImageResource(R.drawable.default_avatar);
        } else {
            // Remote avatars are circle-cropped, with the default avatar shown while loading and
            // on error.
            Glide.with(this).load(data.avatar).apply(RequestOptions.circleCropTransform().placeholder(R.drawable.default_avatar).error(R.drawable.default_avatar)).into(ivAvatar);
        }
        TextView tvText = child.findViewById(R.id.tv_roster_content);
        tvText.setText(data.getDisplayText());
        rosterIndex = (rosterIndex + 1) % rosters.size();
        rosterSwitcher.showNext();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The ticker stops on every pause; onResume reloads the roster, which starts it again.
        stopRoster();
    }

    /**
     * Read by the ticker and updateRoster, and replaced only in applyRoster on the main thread.
     */
    private List<Data> rosters = new ArrayList<>();

    private void loadRoster() {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                return requestRoster((String[]) objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                applyRoster((String) o);
            }

            protected void applyRoster(String json) {
                // The list is cleared before parsing, so a failed or non-200 response leaves it
                // empty and updateRoster hides the roster. The new list is shown from its start.
                rosters.clear();
                rosterIndex = 0;
                try {
                    JSONObject response = new JSONObject(json);
                    if (response.getInt("state") == 200) {
                        JSONArray jsonArray = response.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Data data = new Data();
                            JSONObject item = jsonArray.optJSONObject(i);
                            if (item != null) {
                                data.avatar = item.optString("avatar");
                                data.nick = item.optString("nick");
                                data.message = item.optString("message");
                                rosters.add(data);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                updateRoster();
            }

            protected String requestRoster(String... params) {
                // A GET with no parameters; the response is parsed in applyRoster.
                return NetUtil.httpGet(getActivity(), "/api/message/income", null);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * Removing pending ticks first means at most one tick is ever queued.
     */
    private void scheduleRoster(long ms) {
        rosterHandler.removeMessages(0);
        rosterHandler.sendEmptyMessageDelayed(0, ms);
    }
}
