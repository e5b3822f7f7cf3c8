/*
 * Shows a two-column grid of goods for one category and subject id, fetched page by page from the
 * subject goods endpoint. A load starts in loadGoods, either from the first refresh() or from the
 * list's load-more callback. It runs on the thread-pool executor and hands the JSON back to
 * onDataLoaded, which appends to goodsItems, the list given to the adapter. The page counter, the
 * loaded flag and goodsItems are shared between these steps, and the same results toggle the error
 * and empty views. onCreateView has to run before any result arrives, since it finds the views
 * that the result handlers touch.
 */
package com.sollerix.fanli.android.fragment;

import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.sollerix.fanli.android.R;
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

public class GoodsFragment extends BaseFragment {
    private MyRecyclerView recyclerView;
    private GoodsAdapter adapter;
    private View errorView, emptyView;
    private Gson gson = new Gson();
    /**
     * page is the next page to request; it starts at 1 and is bumped only after a non-empty
     * response.
     */
    private int page = 1, categoryId;
    /**
     * loaded turns true on the first applied response. After that, refresh() does nothing and the
     * error view stays hidden.
     */
    private boolean loaded = false;
    private String subjectId;
    private List<GoodsItem> goodsItems = new ArrayList<>();

    public GoodsFragment(int catId, String subjectId) {
        this.categoryId = catId;
        this.subjectId = subjectId;
    }

    private void setupList() {
        // goodsItems is passed to the adapter; onDataLoaded fills this same list and then notifies
        // the adapter.
        adapter = new GoodsAdapter(getContext(), goodsItems);
        adapter.setColumns(2);
        adapter.setFooterView(LoadMoreAdapter.createLoadMoreView(getContext()));
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                // Goods take one column, the footer spans both
                return i < goodsItems.size() ? 1 : 2;
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        // The list's load-more callback fetches the next page without clearing the items already
        // shown.
        recyclerView.setOnLoadMore(() -> GoodsFragment.this.loadNextPage());
        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                int pos = parent.getChildAdapterPosition(view);
                // Wider outer margins than the gap between the two columns
                if (pos >= adapter.getHeaderCount() && pos < adapter.getHeaderCount() + adapter.getContentCount()) {
                    // With no header, even positions are the left column. At density 2.0 they get
                    // 32 px left and 16 px right, odd positions the mirror, so the two inner
                    // offsets add up to 16 dp between the columns.
                    if ((pos % 2) == adapter.getHeaderCount()) {
                        outRect.left = (int) (16 * getContext().getResources().getDisplayMetrics().density);
                        outRect.right = (int) (8 * getContext().getResources().getDisplayMetrics().density);
                    } else {
                        outRect.left = (int) (8 * getContext().getResources().getDisplayMetrics().density);
                        outRect.right = (int) (16 * getContext().getResources().getDisplayMetrics().density);
                    }
                }
            }
        });
    }

    private void loadNextPage() {
        loadGoods(false);
    }

    void onDataLoaded(JSONArray array, boolean refresh) {
        loaded = true;
        if (refresh) {
            // A refresh starts over: the list is emptied and page reset, so the increment below
            // leaves page at 2 once the first page arrives.
            goodsItems.clear();
            page = 1;
        }
        if (array != null && array.length() > 0) {
            int startPos = goodsItems.size();
            for (int i = 0; i < array.length(); i++) {
                GoodsItem item = gson.fromJson(array.optString(i), GoodsItem.class);
                goodsItems.add(item);
            }
            // startPos 0 means the list was empty (first load or refresh), so the whole adapter is
            // redrawn. Otherwise only the new rows, shifted past the headers, are announced: with
            // no header, 20 items and 10 new ones, the insert starts at 20 and spans 10.
            if (startPos == 0) {
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyItemRangeInserted(adapter.getHeaderCount() + startPos, array.length());
            }
            recyclerView.setLoadComplete(false);
            adapter.showFooter();
            page++;
        } else {
            adapter.hideFooter();
            recyclerView.setLoadComplete(true);
        }

        if (goodsItems.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    void showError(boolean show) {
        // The error view appears only while nothing has ever loaded; after that, a failed load
        // keeps the existing list on screen.
        if (!loaded && show) {
            errorView.setVisibility(View.VISIBLE);
        } else {
            errorView.setVisibility(View.GONE);
        }
    }

    void loadGoods(boolean refresh) {

        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... strings) {
                TreeMap<String, String> map = new TreeMap<>();
                // A refresh asks for page 1 without touching the page field; onDataLoaded resets
                // it when the result is applied.
                map.put("page", refresh ? "1" : String.valueOf(page));
                map.put("category_id", String.valueOf(categoryId));
                map.put("subject_id", subjectId);
                return NetUtil.httpGet(getContext(), "/api/subject/goods", map);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(String result) {
                handleResult(result);
            }

            protected void handleResult(String result) {
                super.onPostExecute(result);
                // The load-more state is cleared before parsing, so a failed or malformed response
                // does not leave the list waiting.
                recyclerView.finishLoadMore();
                try {
                    JSONObject json = new JSONObject(result);
                    // Only state 200 counts as success. Other states toast the server message and,
                    // like any exception while parsing, fall through to showError(true).
                    if (json.getInt("state") == 200) {
                        JSONObject data = json.getJSONObject("data");
                        JSONArray array = data.getJSONArray("list");
                        onDataLoaded(array, refresh);
                        showError(false);
                        return;
                    }
                    showToast(json.getString("message"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                showError(true);
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void refresh() {
        // Does nothing once a response has been applied, so later calls never reload the list.
        if (!loaded) {
            loadGoods(true);
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.spec_list, container, false);

        recyclerView = view.findViewById(R.id.list);
        errorView = view.findViewById(R.id.error);
        emptyView = view.findViewById(R.id.empty);

        // Tapping the error view hides it and retries, which loads only if no data has arrived
        // yet.
        errorView.setOnClickListener(v -> onErrorClick(v));
        setupList();
        return view;
    }

    private void onErrorClick(View view) {
        showError(false);
        refresh();
    }
}
