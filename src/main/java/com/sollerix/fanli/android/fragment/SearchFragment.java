/*
 * Shows a paged goods list for a search keyword, with sort, coupon-only and one-or-two-column
 * controls, and switches to a hot-goods list when a search finds nothing. loadGoods and
 * loadHotGoods each start a thread-pool AsyncTask, and appendGoods parses the result with Gson
 * into goodsItems, the list GoodsAdapter displays. Paging state is shared: pageIndex is the next
 * page, resetPending makes the next request ask for page 1 and makes appendGoods clear first, and
 * noResult routes loadGoods to the hot list. onViewCreated must run before any load, since it
 * creates recyclerView, goodsAdapter and the layout manager.
 */
package com.sollerix.fanli.android.fragment;

import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.sollerix.fanli.android.R;
import com.sollerix.fanli.android.activity.SearchActivity;
import com.sollerix.fanli.android.adapters.GoodsAdapter;
import com.sollerix.fanli.android.adapters.LoadMoreAdapter;
import com.sollerix.fanli.android.beans.GoodsItem;
import com.sollerix.fanli.android.network.NetUtil;
import com.sollerix.fanli.android.views.MyRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFragment extends BaseFragment {
  /**
   * Next page to request: set to 1 when a reset result arrives, and raised by one after each full
   * page.
   */
  private int pageIndex = 1;
  private String keyword;
  private Gson gson = new Gson();
  private MyRecyclerView recyclerView;
  private GoodsAdapter goodsAdapter;
  private List<GoodsItem> goodsItems = new ArrayList<>();
  /**
   * When true, the next request asks for page 1, and appendGoods clears goodsItems before adding
   * and then sets this back to false.
   */
  private boolean resetPending = false;
  /**
   * Page size from the last search response; at 0 only an empty page ends paging.
   */
  private int pageSize = 0;
  /** The latest search or hot-list load; an older one still in flight is dropped when it returns. */
  private AsyncTask<String, Integer, String> loadTask;

  private View salesSortView;
  private View priceSortView;
  private GridLayoutManager gridLayoutManager;

  ImageView modeButton;
  private View noDataView;
  /**
   * "" means default order and is not sent; "price" and "sales" are sent as sortby.
   */
  private String sortBy = "";
  private String sortOrder = "desc";
  private View defaultSortView;
  /**
   * Sends coupon=1 while true; it starts true, matching the coupon text being selected in
   * onViewCreated.
   */
  private boolean couponOnly = true;
  /**
   * True after a search whose list came back empty; loadGoods then fetches hot goods until a call
   * with fromSelect clears it.
   */
  private boolean noResult = false;
  /**
   * 0 selects the first search endpoint; any other value selects the second.
   */
  private int channelType;

  /** For the framework, which restores the channel from the arguments. */
  public SearchFragment() {
  }

  /**
   * The value is also kept in the arguments, so a fragment rebuilt through the empty constructor
   * gets it back in onCreate.
   */
  public SearchFragment(int channelType) {
    this.channelType = channelType;
    Bundle arguments = new Bundle();
    arguments.putInt("channelType", channelType);
    setArguments(arguments);
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    channelType = getArguments().getInt("channelType");
  }

  @Nullable @Override
  public View onCreateView(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.search_content, null);
  }

  /**
   * A new field starts ascending, and tapping the current field flips its order. With price
   * ascending, tapping price gives price descending, and then tapping sales gives sales ascending.
   * Either way the list reloads from page 1.
   */
  private void onSortClick(View view) {
    String target = "";
    if (view == defaultSortView) {
      target = "";
    } else if (view == priceSortView) {
      target = "price";
    } else {
      target = "sales";
    }
    String order = "asc";
    if (target.equals(sortBy)) {
      order = sortOrder.equals("asc") ? "desc" : "asc";
    }
    updateSort(target, order);
    loadGoods(keyword, false, true);
  }

  /**
   * Uses the current sort, coupon and paging fields; no keyword is sent.
   */
  private void loadHotGoods() {
    loadTask = new AsyncTask<String, Integer, String>() {
      @Override
      protected void onPreExecute() {
        super.onPreExecute();
      }

      @Override
      protected String doInBackground(String... strings) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("order", sortOrder);
        if (!TextUtils.isEmpty(sortBy)) {
          params.put("sortby", sortBy);
        }
        if (couponOnly) {
          params.put("coupon", "1");
        }
        params.put("page",
            resetPending ? "1" : String.valueOf(pageIndex));
        return NetUtil.httpGet(getActivity(), "/api/hot/all", params);
      }

      @Override
      protected void onPostExecute(String result) {
        handleHotResponse(result);
      }

      protected void handleHotResponse(String result) {
        super.onPostExecute(result);
        // A superseded load, or one that returns after the screen has gone, changes nothing.
        if (loadTask != this || getActivity() == null) {
          return;
        }
        ((SearchActivity) getActivity()).searching = false;
        recyclerView.finishLoadMore();
        try {
          JSONObject jsonObject = new JSONObject(result);
          // A non-200 state shows the server's msg and leaves the list as it is.
          if (jsonObject.getInt("state") != 200) {
            showToast(jsonObject.getString("msg"));
            return;
          }
          // A missing data array comes back null, which appendGoods treats as the end of the list.
          JSONArray hotItems = jsonObject.optJSONArray("data");
          appendGoods(hotItems);
        } catch (Exception e) {
          e.printStackTrace();
          showToast(R.string.error_network_fail);
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * A reset empties the visible list before the request returns. A call with fromSelect clears
   * noResult, so a new search runs instead of the hot list.
   */
  public synchronized void loadGoods(String keyword, boolean fromSelect,
      boolean reset) {
    if (fromSelect && noResult) {
      noResult = false;
    }
    if (reset) {
      goodsItems.clear();
      recyclerView.setLoadComplete(false);
      goodsAdapter.showFooter();
      goodsAdapter.notifyDataSetChanged();
    }
    // In no-result mode, paging and resets go to the hot list, and the keyword field is not
    // updated.
    if (noResult) {
      resetPending = reset;
      loadHotGoods();
      return;
    }
    resetPending = reset;
    this.keyword = keyword;
    // Replacing loadTask makes any earlier task still in flight drop its result when it returns.
    loadTask = new AsyncTask<String, Integer, String>() {
      @Override
      protected void onPreExecute() {
        super.onPreExecute();
      }

      @Override
      protected String doInBackground(String... strings) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("keyword", keyword);
        params.put("page", resetPending ?
            "1" : String.valueOf(pageIndex));
        params.put("order", sortOrder);
        if (!TextUtils.isEmpty(sortBy)) {
          params.put("sortby", sortBy);
        }
        if (couponOnly) {
          params.put("coupon", "1");
        }
        // channelType picks the endpoint, and the rest of the parameters are identical for both.
        return NetUtil.httpGet(getActivity(),
            channelType == 0 ? "/api/search/taobao": "/api/search/jingdong", params);
      }

      @Override
      protected void onPostExecute(String result) {
        handleSearchResponse(result);
      }

      protected void handleSearchResponse(String result) {
        super.onPostExecute(result);
        if (loadTask != this || getActivity() == null) {
          return;
        }
        ((SearchActivity) getActivity()).searching = false;
        recyclerView.finishLoadMore();
        try {
          JSONObject jsonObject = new JSONObject(result);
          // Unlike the hot list, this response gets no state check; a missing data object throws
          // into the catch.
          jsonObject = jsonObject.getJSONObject("data");
          JSONObject profitObj = jsonObject.optJSONObject("profit");
          if (profitObj != null) {
            ((SearchActivity) getActivity()).showProfitDialog(profitObj);
          }
          // optInt gives 0 when pagesize is absent, which turns off the short-page check in
          // appendGoods.
          pageSize = jsonObject.optInt("pagesize");
          JSONArray goodsArray = jsonObject.optJSONArray("goods");
          appendGoods(goodsArray);
          // Decided after appending, so a reset that returns nothing marks no result, while an
          // empty later page on a non-empty list does not.
          setNoResult(goodsItems.isEmpty());
        } catch (Exception e) {
          e.printStackTrace();
          showToast(R.string.error_network_fail);
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * The no-data view becomes the list header only while the result is empty. loadHotGoods starts
   * before noResult turns true, and the hot request reads only the sort, coupon and page fields.
   */
  public void setNoResult(boolean empty) {
    if (empty) {
      goodsAdapter.setHeaderView(noDataView);
    } else {
      goodsAdapter.setHeaderView(null);
    }
    // The hot list loads only on the change to no result, so repeated empty results do not refetch
    // it.
    if (!noResult && empty) {
      loadHotGoods();
    }
    noResult = empty;
  }

  /**
   * The new values are stored before the view check, so a sort set before onViewCreated still
   * applies to the next request, although the indicators are not redrawn then.
   */
  public void updateSort(String sortBy, String sortOrder) {
    if (sortBy.equals(this.sortBy) && sortOrder.equals(this.sortOrder)) {
      return;
    }
    this.sortBy = sortBy;
    this.sortOrder = sortOrder;
    if (defaultSortView == null || priceSortView == null || salesSortView == null) {
      return;
    }
    resetSortIndicators();
    View target = defaultSortView;
    // An unknown field leaves the default view highlighted.
    switch (sortBy) {
      case "":
        target = defaultSortView;
        break;
      case "price":
        target = priceSortView;
        break;
      case "sales":
        target = salesSortView;
        break;
    }
    target.setSelected(true);
    ((ImageView) target.findViewById(R.id.iv_indicator)).setImageResource(
        sortOrder.equals("asc") ? R.drawable.sort_indicator_u :
            R.drawable.sort_indicator_d);
  }

  @Override public void onViewCreated(@NonNull View view,
      @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    noDataView = LayoutInflater.from(getActivity())
        .inflate(R.layout.search_no_data, null);
    defaultSortView = findView(R.id.ll_default);
    priceSortView = findView(R.id.ll_price);
    salesSortView = findView(R.id.ll_sale);
    defaultSortView.setOnClickListener(v -> onSortClick(v));
    priceSortView.setOnClickListener(v -> onSortClick(v));
    salesSortView.setOnClickListener(v -> onSortClick(v));
    modeButton = findView(R.id.iv_mode);
    modeButton.setOnClickListener(v -> onModeToggle(v));
    // This starting highlight matches the initial state: default field, descending.
    defaultSortView.setSelected(true);
    ((ImageView) defaultSortView.findViewById(R.id.iv_indicator)).setImageResource(
        R.drawable.sort_indicator_d);
    // 优惠券
    ImageView couponIconView = findView(R.id.iv_switch);
    TextView couponText = findView(R.id.tv_switch);
    couponText.setSelected(true);
    // The click goes on the icon's parent, so a tap anywhere in that container toggles the filter.
    View couponWrapperView = (View) couponIconView.getParent();
    couponWrapperView.setOnClickListener(v -> onCouponToggle(couponIconView, couponText, v));
    recyclerView = findView(R.id.rv_list);
    recyclerView.setOnLoadMore(() -> loadNextPage());
    goodsAdapter = new GoodsAdapter(getActivity(), goodsItems);
    goodsAdapter.setFooterView(LoadMoreAdapter.createLoadMoreView(getActivity()));
    recyclerView.setAdapter(goodsAdapter);
    // Spacing applies only to goods items in two-column mode. position % 2 == headerCount picks
    // the left column: with no header the even positions, with one header the odd ones. Left items
    // get 16dp outside and 8dp inside, e.g. 48 px and 24 px at density 3, and right items get the
    // mirror image.
    recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
      @Override public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
          @NonNull RecyclerView parent,
          @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position >= goodsAdapter.getHeaderCount() && position < goodsAdapter.getHeaderCount()
            + goodsAdapter.getContentCount() && gridLayoutManager.getSpanCount() == 2) {
          if (position % 2 == goodsAdapter.getHeaderCount()) {
            outRect.left = (int) (16 * getResources().getDisplayMetrics().density);
            outRect.right = (int) (8 * getResources().getDisplayMetrics().density);
          } else {
            outRect.left = (int) (8 * getResources().getDisplayMetrics().density);
            outRect.right = (int) (16 * getResources().getDisplayMetrics().density);
          }
        }
      }
    });
    // Starts as a one-column vertical list. The decoration above reads
    // this field only at layout time, after it is assigned here.
    gridLayoutManager = new GridLayoutManager(getActivity(), 1, GridLayoutManager.VERTICAL, false);
    // In two-column mode the no-data header and the footer after the goods each take the full
    // width of 2 spans; every other item takes one.
    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        if (noResult && position < goodsAdapter.getHeaderCount()
            && gridLayoutManager.getSpanCount() > 1) {
          return 2;
        }
        if (gridLayoutManager.getSpanCount() > 1 && position >= goodsAdapter.getHeaderCount()
            + goodsItems.size()) {
          return 2;
        }
        return 1;
      }
    });
    recyclerView.setLayoutManager(gridLayoutManager);
  }

  /**
   * Flips the filter, updates its icon and text state, and reloads from page 1.
   */
  private void onCouponToggle(ImageView couponIconView, TextView couponText,
      View v) {
    couponOnly = !couponOnly;
    if (couponOnly) {
      couponIconView.setImageResource(R.drawable.coupon_checked);
    } else {
      couponIconView.setImageResource(R.drawable.coupon_unchecked);
    }
    couponText.setSelected(couponOnly);
    resetPending = true;
    loadGoods(keyword, false, true);
  }

  private void loadNextPage() {
    loadGoods(keyword, false, false);
  }

  /**
   * Switches the span count between 1 and 2 and tells the adapter the column count; the full
   * notify rebinds every item for the new layout.
   */
  private void onModeToggle(View view) {
    int span = gridLayoutManager.getSpanCount();
    gridLayoutManager.setSpanCount(span == 1 ? 2 : 1);
    if (span == 2) {
      goodsAdapter.setColumns(1);
      modeButton.setImageResource(R.drawable.icon_column1);
    } else {
      goodsAdapter.setColumns(2);
      modeButton.setImageResource(R.drawable.icon_column2);
    }
    goodsAdapter.notifyDataSetChanged();
  }

  /**
   * Parses each element's string form with Gson into a GoodsItem. A null or empty array hides the
   * footer and stops paging. A page shorter than pageSize does the same; otherwise pageIndex
   * advances. With pageSize 20, a reset result of 20 items moves pageIndex from 1 to 2 and keeps
   * the footer, and a following result of 7 items ends paging.
   */
  private void appendGoods(JSONArray goodsArray) {
    if (resetPending) {
      resetPending = false;
      goodsItems.clear();
      pageIndex = 1;
    }
    if (goodsArray == null || goodsArray.length() <= 0) {
      goodsAdapter.hideFooter();
      recyclerView.setLoadComplete(true);
      return;
    }
    // Insert positions are shifted by the header count: with 20 items and one header, 20 new items
    // fill adapter positions 21 to 40.
    int start = goodsItems.size();
    for (int i = 0; i < goodsArray.length(); i++) {
      GoodsItem item = gson.fromJson(goodsArray.optString(i),
          GoodsItem.class);
      goodsItems.add(item);
    }
    // A start of 0 covers the clear above, so a full refresh is used instead of a range insert.
    if (start == 0) {
      goodsAdapter.notifyDataSetChanged();
    } else {
      goodsAdapter.notifyItemRangeInserted(goodsAdapter.getHeaderCount() + start, goodsArray.length());
    }
    if (pageSize > 0 && goodsArray.length() < pageSize) {
      goodsAdapter.hideFooter();
      recyclerView.setLoadComplete(true);
    } else {
      recyclerView.setLoadComplete(false);
      goodsAdapter.showFooter();
      pageIndex ++;
    }
  }

  /**
   * Sets all three sort views back to unselected with the neutral arrow; updateSort then marks a
   * single one.
   */
  private void resetSortIndicators() {
    defaultSortView.setSelected(false);
    salesSortView.setSelected(false);
    priceSortView.setSelected(false);
    ((ImageView) defaultSortView.findViewById(R.id.iv_indicator)).setImageResource(
        R.drawable.sort_indicator);
    ((ImageView) salesSortView.findViewById(R.id.iv_indicator)).setImageResource(
        R.drawable.sort_indicator);
    ((ImageView) priceSortView.findViewById(R.id.iv_indicator)).setImageResource(
        R.drawable.sort_indicator);
  }
}
