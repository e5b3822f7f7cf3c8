/*
 * Renders a sortable, pageable list of goods for one classification id, switchable between one and
 * two columns, with pull-to-refresh. The sort buttons and the column switch change sortBy/order or
 * the grid span count. Each sort change, refresh or visibility change goes through loadData, which
 * fetches a page from the classification goods endpoint on the thread-pool executor. Results pass
 * through handleResult to onDataLoaded, which fills goodsItems, the list handed to the adapter,
 * and advances page. loadTask records the most recent request, so responses from superseded
 * requests are ignored; sortBy, order, page and loaded are shared between the UI handlers and
 * these loads.
 */
package com.sollerix.fanli.android.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollerix.fanli.android.R;
import com.sollerix.fanli.android.adapters.GoodsAdapter;
import com.sollerix.fanli.android.adapters.LoadMoreAdapter;
import com.sollerix.fanli.android.beans.GoodsItem;
import com.sollerix.fanli.android.databinding.IndexViewBinding;
import com.sollerix.fanli.android.network.NetUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class IndexView extends BaseView {
    private int classId;
    private IndexViewBinding binding;
    private GoodsAdapter adapter;
    /**
     * An empty sortBy means the default sort. order starts as desc, matching the down arrow that
     * bindListeners shows on the default button.
     */
    private String sortBy = "", order = "desc";
    private int page = 1;
    /** The latest load; an older one still in flight is dropped when it returns. */
    private AsyncTask<String, Void, String> loadTask;
    private List<GoodsItem> goodsItems = new ArrayList<GoodsItem>();
    /**
     * loaded turns true on the first applied response; until then any focus change triggers a
     * load.
     */
    private boolean loaded = false;
    /**
     * Kept as a field because the span lookup, the item decoration and the column toggle all read
     * its current span count.
     */
    private GridLayoutManager layoutManager;

    public IndexView(Context context, int classId) {
        super(context);
        this.classId = classId;
        // The binding must exist before bindListeners and initList, which reach every view through
        // it.
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.index_view, null);
        binding = DataBindingUtil.bind(contentView);
        setContentView(contentView);
        bindListeners();
        initList();
    }

    private void resetSortIndicators() {
        binding.sortDefault.setSelected(false);
        binding.sortSales.setSelected(false);
        binding.sortPrice.setSelected(false);
        binding.sortDefaultIndicator.setImageResource(R.drawable.sort_indicator);
        binding.sortPriceIndicator.setImageResource(R.drawable.sort_indicator);
        binding.sortSalesIndicator.setImageResource(R.drawable.sort_indicator);
    }

    public void setSort(String sortby, String order) {
        // An unchanged sort returns early without touching the indicators.
        if (sortby.equals(this.sortBy) && order.equals(this.order)) {
            return;
        }
        this.sortBy = sortby;
        this.order = order;
        // The new sort is stored before this check, so the next request uses it even if the
        // indicator views are missing.
        if (binding.sortDefault == null || binding.sortPrice == null || binding.sortSales == null) return;

        resetSortIndicators();
        View v;
        // Any key other than price or sales, including the empty default, marks the default
        // button. An order of asc shows the up arrow and anything else the down arrow.
        switch (sortby) {
            case "price":
                v = binding.sortPrice;
                binding.sortPriceIndicator.setImageResource(order.equals("asc") ? R.drawable.sort_indicator_u : R.drawable.sort_indicator_d);
                break;
            case "sales":
                v = binding.sortSales;
                binding.sortSalesIndicator.setImageResource(order.equals("asc") ? R.drawable.sort_indicator_u : R.drawable.sort_indicator_d);
                break;
            default:
                v = binding.sortDefault;
                binding.sortDefaultIndicator.setImageResource(order.equals("asc") ? R.drawable.sort_indicator_u : R.drawable.sort_indicator_d);
        }
        v.setSelected(true);
    }

    private void onSortClick(View v) {
        String sortby;
        if (v == binding.sortDefault) {
            sortby = "";
        } else if (v == binding.sortPrice) {
            sortby = "price";
        } else {
            sortby = "sales";
        }
        // Clicking the active sort again flips its direction
        String order = "asc";
        if (sortby.equals(this.sortBy)) {
            order = this.order.equals("asc") ? "desc" : "asc";
        }
        setSort(sortby, order);
        // Each tap reloads from page 1 under the new sort.
        loadData(true);
    }

    /**
     * The old span count picks the branch. 2 to 1 sets setColumns(1) and the one-column
     * icon; 1 to 2 sets 2 and the two-column icon. Every row is rebound after the change.
     */
    private void onColumnToggle(View view) {
        final int spans = layoutManager.getSpanCount();
        layoutManager.setSpanCount(spans == 1 ? 2 : 1);
        if (spans == 2) {
            adapter.setColumns(1);
            binding.columnSwitch.setImageResource(R.drawable.icon_column1);
        } else {
            adapter.setColumns(2);
            binding.columnSwitch.setImageResource(R.drawable.icon_column2);
        }
        adapter.notifyDataSetChanged();
    }

    private void bindListeners() {

        binding.sortDefault.setOnClickListener((view) -> onSortClick(view));
        binding.sortPrice.setOnClickListener((view) -> onSortClick(view));
        binding.sortSales.setOnClickListener((view) -> onSortClick(view));

        binding.columnSwitch.setOnClickListener((view) -> onColumnToggle(view));

        // Initial highlight: default sort, descending, matching the field initialisers.
        binding.sortDefault.setSelected(true);
        binding.sortDefaultIndicator.setImageResource(R.drawable.sort_indicator_d);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        // Any visibility change, shown or hidden, reloads from page 1.
        loadData(true);
    }

    private void initList() {
        binding.swipeRefresh.setColorSchemeColors(getContext().getResources().getColor(R.color.colorPrimary));
        binding.swipeRefresh.setOnRefreshListener(() -> refreshData());

        adapter = new GoodsAdapter(getContext(), goodsItems);
        adapter.setFooterView(LoadMoreAdapter.createLoadMoreView(getContext()));
        binding.goodsList.setOnLoadMore(() -> loadMore());

        // Starts with a single span; onColumnToggle switches between 1 and 2.
        layoutManager = new GridLayoutManager(getContext(), 1, GridLayoutManager.VERTICAL, false);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                // Every item takes one span; the footer takes the whole row.
                return i >= adapter.getHeaderCount() + adapter.getContentCount() ? layoutManager.getSpanCount() : 1;
            }
        });
        binding.goodsList.setLayoutManager(layoutManager);
        binding.goodsList.setAdapter(adapter);
        binding.goodsList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                int pos = parent.getChildAdapterPosition(view);
                // Side margins only in two-column mode; the first row is pulled up a little
                if (pos >= adapter.getHeaderCount() && pos < adapter.getHeaderCount() + adapter.getContentCount()) {
                    // In two-column mode with no header, even positions are the left cell and get
                    // 16 dp left and 8 dp right, odd ones the mirror. One-column mode clears the
                    // side offsets so rows reach both edges.
                    if (layoutManager.getSpanCount() == 2) {
                        if ((pos % 2) == adapter.getHeaderCount()) {
                            outRect.left = (int) (16 * getContext().getResources().getDisplayMetrics().density);
                            outRect.right = (int) (8 * getContext().getResources().getDisplayMetrics().density);
                        } else {
                            outRect.left = (int) (8 * getContext().getResources().getDisplayMetrics().density);
                            outRect.right = (int) (16 * getContext().getResources().getDisplayMetrics().density);
                        }
                    } else {
                        outRect.right = 0;
                        outRect.left = 0;
                    }
                }
                // The second cell of the first row gets the same -8 dp top as the first cell
                // below, keeping both top cells level; at density 3.0 that is -24 px.
                if (layoutManager.getSpanCount() == 2 && pos == adapter.getHeaderCount() + 1) {
                    outRect.top = -(int) (8 * getContext().getResources().getDisplayMetrics().density);
                }
                if (pos == adapter.getHeaderCount()) {
                    outRect.top = -(int) (8 * getContext().getResources().getDisplayMetrics().density);
                }
            }
        });
    }

    private void refreshData() {
        // Pull-to-refresh runs the same path as becoming visible: the base handler, then a reload
        // of page 1.
        onVisibilityChanged(true);
    }

    private void loadMore() {
        loadData(false);
    }

    @Override
    public void onFocusChanged(boolean focus) {
        // Loads when nothing has loaded yet, whatever the focus, or whenever focus is gained;
        // losing focus after data exists does nothing.
        if (!loaded || focus) {
            binding.swipeRefresh.setRefreshing(true);
            loadData(true);
        }
    }

    private void onDataLoaded(JSONArray array, boolean refresh) {
        loaded = true;
        // On refresh the old rows are cleared and announced at once, before the new page is added.
        // page restarts, so the increment below sets it to 2.
        if (refresh) {
            goodsItems.clear();
            adapter.notifyDataSetChanged();
            page = 1;
        }
        // A missing goods array (optJSONArray gives null) or an empty one ends paging: the footer
        // is hidden and further load-more is marked complete.
        if (array != null && array.length() > 0) {
            int startPos = goodsItems.size();
            for (int i = 0; i < array.length(); i++) {
                GoodsItem item = gson.fromJson(array.optString(i), GoodsItem.class);
                goodsItems.add(item);
            }

            if (startPos == 0) {
                adapter.notifyDataSetChanged();
            } else {
                // Rows are inserted after the headers: with 1 header, 20 existing items and 10 new
                // ones, the range starts at 21 and spans 10.
                adapter.notifyItemRangeInserted(adapter.getHeaderCount() + startPos, array.length());
            }
            binding.goodsList.setLoadComplete(false);
            adapter.showFooter();
            page++;
        } else {
            adapter.hideFooter();
            binding.goodsList.setLoadComplete(true);
        }
    }

    private void loadData(boolean refresh) {
        // Assigning loadTask before executing makes this the only task whose result will be
        // applied.
        loadTask = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... strings) {
                TreeMap<String, String> map = new TreeMap<>();
                map.put("id", String.valueOf(classId));
                map.put("order", order);
                // sortby is sent only when non-empty, so the default sort sends just the order.
                if (!TextUtils.isEmpty(sortBy)) {
                    map.put("sortby", sortBy);
                }
                // A refresh always asks for page 1; otherwise page holds the next page to fetch.
                map.put("page", refresh ? "1" : String.valueOf(page));
                return NetUtil.httpGet(getContext(), "/api/home/classification/goods", map);
            }

            @Override
            protected void onPostExecute(String result) {
                handleResult(result);
            }

            protected void handleResult(String result) {
                super.onPostExecute(result);
                // A response from a superseded request is dropped here, before it can stop the
                // spinner or change the list; the newer request handles those.
                if (loadTask != this) {
                    return;
                }
                binding.swipeRefresh.setRefreshing(false);
                binding.goodsList.finishLoadMore();
                try {
                    JSONObject json = new JSONObject(result);
                    // A non-200 state toasts the server message; any exception, in parsing or in
                    // onDataLoaded, shows the network-failure text instead.
                    if (json.getInt("state") == 200) {
                        JSONObject data = json.getJSONObject("data");
                        onDataLoaded(data.optJSONArray("goods"), refresh);
                    } else {
                        showToast(json.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(R.string.error_network_fail);
                }
            }
        };
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
