/*
 * Shows the user's favourited goods in a one-column list, with a manage mode for selecting items
 * and removing them. Every network result lands in goodsList, the same list object the adapter was
 * built on, so changes to it must be followed by an adapter notify call. onResume and each
 * successful delete set needRefresh and call loadCollection, so the next appendGoods clears the
 * list before adding the fresh rows. Selection survives a reload only through selectedUnionIds,
 * which onResume fills from the old rows and appendGoods uses to mark matching new ones.
 */
package com.sollerix.fanli.android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.gson.Gson;
import com.sollerix.fanli.android.R;
import com.sollerix.fanli.android.adapters.CollectAdapter;
import com.sollerix.fanli.android.beans.GoodsItem;
import com.sollerix.fanli.android.network.NetUtil;
import com.sollerix.fanli.android.views.MyRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 收藏 activity
 */
public class CollectActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect);
        initToolbar(R.string.title_collect);
        setLightStatusBar(Color.BLACK);
        initViews();
    }

    private MyRecyclerView recyclerView;
    private CollectAdapter adapter;
    /**
     * True while the toolbar reads "完成" and the bottom bar may show; onManageClick flips it and
     * showEmptyView reads it.
     */
    private boolean editMode;
    private Gson gson = new Gson();
    /**
     * When true, the next appendGoods empties goodsList before adding, so a reload replaces the
     * rows instead of appending to them.
     */
    private boolean needRefresh = false;
    /** The latest load; an older one still in flight is dropped when it returns. */
    private AsyncTask<String, Void, String> collectionTask;
    /**
     * Shared by reference with CollectAdapter, so it is cleared and refilled in place and never
     * reassigned.
     */
    private List<GoodsItem> goodsList = new ArrayList<GoodsItem>();
    private TextView toolbarRightTitle;
    private View bottomBar;
    private View selectAllView;
    private View deleteView;

    private void initViews() {
        selectAllView = findViewById(R.id.tv_select_all);
        deleteView = findViewById(R.id.tv_delete);
        selectAllView.setOnClickListener(v -> onSelectAllClick(v));
        deleteView.setOnClickListener(v -> onDeleteSelected(v));
        toolbarRightTitle = findViewById(R.id.toolbar_right_title);
        toolbarRightTitle.setText("管理");
        toolbarRightTitle.setOnClickListener(v -> onManageClick(v));
        recyclerView = findViewById(R.id.rv_list);
        // Adds 24dp below the last row only; at density 2.0 that is 48px. The position is checked
        // against goodsList, so the list must match what the adapter shows.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                int pos = parent.getChildAdapterPosition(view);
                //最后一个
                if (pos == goodsList.size() - 1) {
                    outRect.bottom = (int) (24 * getResources().getDisplayMetrics().density);
                }
            }
        });
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        // A GridLayoutManager with span count 1 lays items out as a plain vertical list.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1, RecyclerView.VERTICAL, false));
        adapter = new CollectAdapter(this, goodsList);
        recyclerView.setAdapter(adapter);
        bottomBar = findViewById(R.id.ll_bottom);
        ViewCompat.setElevation(bottomBar, 10 * getResources().getDisplayMetrics().density);
    }

    /**
     * Selects all rows unless every row is already selected, in which case it clears them all.
     * With 3 rows and 2 selected, allSelected ends false and all 3 become selected; pressed again,
     * all 3 are cleared. On an empty list nothing changes.
     */
    private void onSelectAllClick(View v) {
        boolean allSelected = true;
        for (int i = 0; i < goodsList.size(); i++) {
            if (!goodsList.get(i).isSelected()) {
                allSelected = false;
                break;
            }
        }
        for (int i = 0; i < goodsList.size(); i++) {
            goodsList.get(i).setSelected(!allSelected);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds comma-separated id and union_id lists from the selected rows. For selected ids 7 and
     * 9, ids grows to "7,9," and then becomes "7,9". With nothing selected it shows a toast and
     * sends nothing.
     */
    private void onDeleteSelected(View v) {
        StringBuilder ids = new StringBuilder();
        StringBuilder unionIds = new StringBuilder();
        for (int i = 0; i < goodsList.size(); i++) {
            if (goodsList.get(i).isSelected()) {
                ids.append(goodsList.get(i).getId());
                ids.append(",");
                unionIds.append(goodsList.get(i).getUnion_id());
                unionIds.append(",");
            }
        }
        if (ids.length() == 0) {
            showToast("请选择要删除的商品");
            return;
        }
        // Safe only because the empty case returned above, so at least one trailing comma is
        // present to drop.
        ids.deleteCharAt(ids.length() - 1);
        unionIds.deleteCharAt(unionIds.length() - 1);
        new AsyncTask<String, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(String s) {
                handleResult(s);
            }

            protected void handleResult(String s) {
                super.onPostExecute(s);
                try {
                    JSONObject object = new JSONObject(s);
                    int status = object.getInt("state");
                    if (status == 200) {
                        // 收藏有改变, 刷新
                        needRefresh = true;
                        loadCollection();
                    } else {
                        showToast(object.getString("message"));
                    }
                    // Runs before the reload returns, so it reflects goodsList as it was when the
                    // delete answer arrived.
                    showEmptyView(goodsList.isEmpty());
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(R.string.error_network_fail);
                }
            }

            @Override
            protected String doInBackground(String... params) {
                TreeMap<String, String> parameter = new TreeMap<String, String>();
                parameter.put("goods_id", ids.toString());
                // Announces the removed union_ids with batch=false. The broadcast goes out on the
                // background thread before the POST, whatever the server then answers.
                Intent intent = new Intent("com.sollerix.fanli.android.collect_change");
                intent.putExtra("batch", false);
                intent.putExtra("union_id", unionIds.toString());
                sendBroadcast(intent);
                return NetUtil.httpPost(CollectActivity.this, "/api/favorite/goods/remove", parameter);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Toggles manage mode: the toolbar label, the bottom bar's visibility and the adapter's
     * selection mode all follow editMode.
     */
    private void onManageClick(View v) {
        editMode = !editMode;
        if (editMode) {
            toolbarRightTitle.setText("完成");
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            toolbarRightTitle.setText("管理");
            bottomBar.setVisibility(View.GONE);
        }
        adapter.setSelectionMode(editMode);
    }

    /**
     * 加载收藏项
     */
    private void loadCollection() {
        // Stored in collectionTask before it starts, so handleResult can tell whether a newer call
        // has replaced it.
        collectionTask = new AsyncTask<String, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(String s) {
                handleResult(s);
            }

            protected void handleResult(String s) {
                super.onPostExecute(s);
                // Only the task held in collectionTask may touch the list; an overlapping older
                // response returns here without changing anything.
                if (collectionTask != this) {
                    return;
                }
                try {
                    JSONObject object = new JSONObject(s);
                    int status = object.getInt("state");
                    if (status == 200) {
                        JSONArray data = object.getJSONArray("data");
                        appendGoods(data);
                    } else {
                        showToast(object.getString("message"));
                    }
                    // Hides the manage button and bottom bar when the list ended up empty,
                    // including after an error answer.
                    showEmptyView(goodsList.size() == 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(R.string.error_network_fail);
                }
            }

            @Override
            protected String doInBackground(String... params) {
                return NetUtil.httpGet(CollectActivity.this, "/api/favorite/goods/all", null);
            }
        };
        collectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Parses each array element with Gson into a GoodsItem, restores selection from
     * selectedUnionIds and appends it. A null or empty array adds nothing, but a refresh still
     * clears the list first.
     */
    private void appendGoods(JSONArray array) {
        if (needRefresh) {
            needRefresh = false;
            goodsList.clear();
        }
        int offset = goodsList.size();
        int inserted = 0;
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                GoodsItem item = gson.fromJson(array.optString(i), GoodsItem.class);
                // Restores selection across reloads, matched by union_id rather than by position.
                if (selectedUnionIds.contains(item.getUnion_id())) {
                    item.setSelected(true);
                }
                goodsList.add(item);
                inserted++;
            }
        }
        if (inserted > 0 || offset == 0) {
            // When the list started empty the whole adapter is refreshed. Otherwise only the new
            // range is reported, starting at offset plus getHeaderCount(). For example, 5 existing
            // items and 3 new ones report 3 items.
            if (offset == 0) {
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyItemRangeInserted(adapter.getHeaderCount() + offset, inserted);
            }
        }
    }

    /**
     * A TreeSet of union_ids that were selected when onResume last ran; appendGoods reads it for
     * each parsed item.
     */
    Set<String> selectedUnionIds = new TreeSet<>();

    @Override
    public void showEmptyView(boolean isEmpty) {
        if (isEmpty) {
            toolbarRightTitle.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            findViewById(R.id.ll_nodata).setVisibility(View.VISIBLE);
        } else {
            toolbarRightTitle.setVisibility(View.VISIBLE);
            if (editMode) {
                bottomBar.setVisibility(View.VISIBLE);
            } else {
                bottomBar.setVisibility(View.GONE);
            }
            findViewById(R.id.ll_nodata).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The selection is saved before loadCollection, because the refresh will clear the
        // GoodsItem objects that hold it.
        needRefresh = true;
        selectedUnionIds.clear();
        for (int i = 0; i < goodsList.size(); i++) {
            if (goodsList.get(i).isSelected()) {
                selectedUnionIds.add(goodsList.get(i).getUnion_id());
            }
        }
        loadCollection();
    }
}
