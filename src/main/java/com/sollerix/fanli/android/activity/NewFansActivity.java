/*
 * Shows one paged list of invitees, from the today, this-month or last-month endpoint chosen by
 * the "type" extra, with a count of the rows loaded so far. onCreate sets the endpoint and labels,
 * wires the load-more list and starts the first load. Each load sends the current page, and
 * appendFans adds the reply's rows and advances page. Nothing clears the list or checks for
 * superseded requests, so the list only grows.
 */
package com.sollerix.fanli.android.activity;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;

import com.google.gson.Gson;
import com.sollerix.fanli.android.R;
import com.sollerix.fanli.android.adapters.FansAdapter;
import com.sollerix.fanli.android.adapters.LoadMoreAdapter;
import com.sollerix.fanli.android.beans.FansBean;
import com.sollerix.fanli.android.network.NetUtil;
import com.sollerix.fanli.android.views.MyRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewFansActivity extends BaseActivity {

    private Gson gson = new Gson();

    /**
     * Next page to request. It starts at 1 and grows by one only after a reply that filled a whole
     * page.
     */
    private int page = 1;
    private List<FansBean> fansList = new ArrayList<>();
    /**
     * From the "type" extra, default 0: 0 means today, 1 this month, and any other value last
     * month.
     */
    private int type;
    private String apiPath;
    private MyRecyclerView recyclerView;
    private FansAdapter adapter;
    private TextView labelView;
    private TextView countView;
    /**
     * Page size from the last successful reply. A missing key gives 0, and then only an empty page
     * ends paging.
     */
    private int pageSize = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_fans);
        type = getIntent().getIntExtra("type", 0);
        countView = findViewById(R.id.tv_count);
        labelView = findViewById(R.id.tv_label);
        if (type == 0) {
            initToolbar(R.string.title_new_fans);
            apiPath = "/api/invitee/today";
            labelView.setText(R.string.title_new_fans);
        } else if (type == 1) {
            initToolbar("本月新增粉丝");
            labelView.setText("本月新增粉丝");
            apiPath = "/api/invitee/month";
        } else {
            labelView.setText("上月新增粉丝");
            initToolbar("上月新增粉丝");
            apiPath = "/api/invitee/last";
        }
        setLightStatusBar(Color.BLACK);
        recyclerView = findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL,
                false));
        recyclerView.setOnLoadMore(() -> loadMore());
        adapter = new FansAdapter(this, fansList);
        adapter.setFooterView(LoadMoreAdapter.createLoadMoreView(this));
        recyclerView.setAdapter(adapter);
        loadFans();
    }

    private void loadMore() {
        loadFans();
    }

    /**
     * Each array element is parsed from its JSON text into a FansBean and appended after the rows
     * already loaded.
     */
    private void appendFans(JSONArray fansArray) {
        int prevCount = fansList.size();
        int i, count = 0;
        if (fansArray != null && fansArray.length() > 0) {
            for (i = 0; i < fansArray.length(); i++) {
                FansBean fansBean = gson.fromJson(fansArray.optString(i), FansBean.class);
                fansList.add(fansBean);
                count++;
            }
        }
        // The first page gets a full refresh. Later pages insert only their rows, shifted by the
        // adapter's header rows.
        if (prevCount == 0) {
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyItemRangeInserted(prevCount + adapter.getHeaderCount(), count);
        }
        // A missing, empty or short page hides the footer and ends paging. With pageSize 20, a
        // full page of 20 rows moves page from 1 to 2.
        if (fansArray == null || fansArray.length() == 0 || fansArray.length() < pageSize) {
            adapter.hideFooter();
            recyclerView.setLoadComplete(true);
        } else {
            recyclerView.setLoadComplete(false);
            adapter.showFooter();
            page++;
        }
    }

    private void loadFans() {
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {
                TreeMap<String, String> treeMap = new TreeMap<>();
                // page only advances in appendFans, so a request after a short or failed reply
                // asks for the same page again.
                treeMap.put("page", String.valueOf(page));

                return NetUtil.httpGet(NewFansActivity.this, apiPath, treeMap);
            }

            @Override
            protected void onPostExecute(String result) {
                JSONObject data;
                super.onPostExecute(result);
                try {
                    // Any exception, including a result that is not valid JSON, shows the network
                    // error toast and skips the empty-view update.
                    JSONObject resultObject = new JSONObject(result);
                    if (resultObject.getInt("state") == 200) {
                        data = resultObject.getJSONObject("data");
                        pageSize = data.optInt("pagesize");
                        appendFans(data.optJSONArray("invitees"));

                    } else {
                        showToast(resultObject.getString("message"));
                    }
                    showEmptyView(fansList.isEmpty());
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(R.string.error_network_fail);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void showEmptyView(boolean isShow) {
        super.showEmptyView(isShow);
        View emptyView = findViewById(R.id.ll_nodata);
        if (emptyView != null) {
            ((ImageView) emptyView.findViewById(R.id.iv_nodata_img)).setImageResource(
                    R.drawable.no_fans);
            if (isShow) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
        // The count is the number of rows loaded so far, not a server total, so it rises as more
        // pages are appended. It is updated even when the empty layout is missing.
        countView.setText(String.valueOf(fansList.size()));
    }
}
