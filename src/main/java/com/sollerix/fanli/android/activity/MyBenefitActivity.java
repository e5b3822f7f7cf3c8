/*
 * Shows a paged list of profit records under two animated tabs, with an estimate total and a
 * settled total above them. The endpoint and title come from the intent's "type" extra. onCreate
 * also wires the load-more list, then either loads the first tab or clicks the second. switchTab
 * animates the tabs, clears the shared list, sets needsReset and calls loadProfits. loadProfits
 * fetches in the background and hands the reply's array to appendProfits, which resets or appends
 * rows and advances page.
 */
package com.sollerix.fanli.android.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;

import com.google.gson.Gson;
import com.sollerix.fanli.android.R;
import com.sollerix.fanli.android.adapters.LoadMoreAdapter;
import com.sollerix.fanli.android.adapters.ProfitAdapter;
import com.sollerix.fanli.android.beans.ProfitBean;
import com.sollerix.fanli.android.network.NetUtil;
import com.sollerix.fanli.android.utils.SystemUtil;
import com.sollerix.fanli.android.views.MyRecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyBenefitActivity extends BaseActivity {

    /**
     * Taken from the "type" extra, default 0: 0 means all profits, 1 today, 3 last month, and any
     * other value the current month. Year and month are sent only for types 2 and 3.
     */
    private int type;
    private String apiPath;

    private int mode; // 1 待入账, 2 已入账
    private View selectedTab;

    private Gson gson = new Gson();

    /**
     * Next page to request. It starts at 1, goes back to 1 on a reset, and grows by one only after
     * a reply that filled a whole page.
     */
    private int page = 1;
    /**
     * Backing list given to the adapter, which is changed in place, so every change must be
     * followed by an adapter notification.
     */
    private List<ProfitBean> profits = new ArrayList<>();
    private MyRecyclerView recyclerView;
    private ProfitAdapter adapter;

    private View incomeTabA;
    private View incomeTabB;
    private View contentA;
    private View contentB;
    /**
     * Both are set only for types other than 0 and 1; month is 1-based because Calendar months
     * start at 0.
     */
    private int month;
    private int year;
    private int estimateTotal;
    private int settledTotal;
    /**
     * Set by a tab switch. The next request asks for page 1, and the next successful reply clears
     * the list and page before adding rows. A failed reply leaves it set, so a retry still asks
     * for page 1.
     */
    private boolean needsReset = false;
    /** The latest load; an older one still in flight is dropped when it returns. */
    private AsyncTask<String, Void, String> profitsTask;
    /**
     * Comes from the last successful reply. optInt yields 0 when the key is missing, and then only
     * an empty page ends paging.
     */
    private int pageSize;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_benefit);
        type = getIntent().getIntExtra("type", 0);
        mode = getIntent().getIntExtra("mode", 1);
        if (type == 0) {
            initToolbar(R.string.title_my_benefit);
            apiPath = "/api/profit/all";
        } else if (type == 1) {
            initToolbar("今日收益数据");
            apiPath = "/api/profit/today";
        } else if (type == 3) {
            initToolbar("上月收益数据");
            apiPath = "/api/profit/month";
            // Going back one month lets Calendar roll the year: in January this gives month 12 of
            // the previous year.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH, -1);
            month = calendar.get(Calendar.MONTH) + 1;
            year = calendar.get(Calendar.YEAR);
        } else {
            initToolbar("本月收益数据");
            apiPath = "/api/profit/month";
            Calendar calendar = Calendar.getInstance();
            month = calendar.get(Calendar.MONTH) + 1;
            year = calendar.get(Calendar.YEAR);
        }
        incomeTabA = findViewById(R.id.rl_incomea);
        incomeTabB = findViewById(R.id.rl_incomeb);
        incomeTabA.setOnClickListener(v -> switchTab(v));
        incomeTabB.setOnClickListener(v -> switchTab(v));
        contentA = findViewById(R.id.contenta);
        contentB = findViewById(R.id.contentb);
        selectedTab = incomeTabA;
        setLightStatusBar(Color.BLACK);
        recyclerView = findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL,
                false));
        recyclerView.setOnLoadMore(() -> loadMore());
        adapter = new ProfitAdapter(this, profits);
        adapter.setFooterView(LoadMoreAdapter.createLoadMoreView(this));
        recyclerView.setAdapter(adapter);

        // Mode 2 opens on the second tab by simulating a click, so the first load runs through
        // switchTab once the animation ends.
        if (mode == 1) {
            loadProfits();
        } else {
            incomeTabB.performClick();
        }
    }

    private void loadMore() {
        loadProfits();
    }

    private void switchTab(View v) {
        if (selectedTab == v) {
            return;
        }

        // The bounce is 16dp in pixels, for example 48px at density 3. The animator runs from 0 to
        // that value over 400ms.
        int bounceTop = (int) (getResources().getDisplayMetrics().density * 16);
        ValueAnimator animator = ValueAnimator.ofInt(0, bounceTop);
        animator.addUpdateListener(animation -> onTabAnimationUpdate(v, bounceTop, animation));
        // selectedTab changes only here, so the update callback still sees the old tab. Starting a
        // new load also supersedes any load still in flight for the old tab.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                selectedTab = v;
                profits.clear();
                needsReset = true;
                adapter.showFooter();
                adapter.notifyDataSetChanged();
                mode = selectedTab == incomeTabA ? 1 : 2;
                loadProfits();
            }
        });
        animator.setDuration(400);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    /**
     * The old tab sinks by pos while the new tab v rises from bounceTop to 0, and each content
     * view moves half its tab's offset the other way. With bounceTop 48 and pos 30: old tab 30,
     * old content -15, new tab 18, new content -9. Integer division truncates odd values toward
     * zero.
     */
    private void onTabAnimationUpdate(View v, int bounceTop, ValueAnimator animation) {
        int pos = (int) (animation.getAnimatedValue());
        if (selectedTab != null) {
            selectedTab.setTranslationY(pos);
        }
        int newTabOffset = bounceTop - pos;
        v.setTranslationY(newTabOffset);
        if (selectedTab == incomeTabA) {
            contentA.setTranslationY(pos / -2);
            contentB.setTranslationY(newTabOffset / -2);
        } else {
            contentB.setTranslationY(pos / -2);
            contentA.setTranslationY(newTabOffset / -2);
        }
    }
    private void appendProfits(JSONArray profitArray) {
        if (needsReset) {
            needsReset = false;
            profits.clear();
            page = 1;
        }
        int prevCount = profits.size();
        int count = 0;
        int i;
        if (profitArray != null && profitArray.length() > 0) {
            for (i = 0; i < profitArray.length(); i++) {
                ProfitBean profitBean = gson.fromJson(profitArray.optString(i), ProfitBean.class);
                profits.add(profitBean);
                count++;
            }
        }
        // A list that was empty before this page, including after a reset, gets a full refresh.
        // Otherwise only the new rows are inserted, shifted by the adapter's header rows.
        if (prevCount == 0) {
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyItemRangeInserted(prevCount + adapter.getHeaderCount(), count);
        }

        // A missing, empty or short page ends paging and hides the footer. With pageSize 20, a
        // reply of 20 rows moves page from 1 to 2, while 7 rows stops loading.
        if (profitArray == null || profitArray.length() == 0 || profitArray.length() < pageSize) {
            adapter.hideFooter();
            recyclerView.setLoadComplete(true);
        } else {
            recyclerView.setLoadComplete(false);
            adapter.showFooter();
            page++;
        }
    }

    private void loadProfits() {
        profitsTask = new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {
                TreeMap<String, String> treeMap = new TreeMap<>();
                // While a reset is pending, page may still hold the old tab's value, so page 1 is
                // sent instead.
                treeMap.put("page", needsReset ? "1" : String.valueOf(page));
                if (type == 2 || type == 3) {
                    treeMap.put("year", String.valueOf(year));
                    treeMap.put("month", String.valueOf(month));
                }
                treeMap.put("type", mode == 2 ? "1" : "0");
                return NetUtil.httpGet(MyBenefitActivity.this, apiPath, treeMap);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(String result) {
                JSONObject data;
                super.onPostExecute(result);
                // A reply from a superseded request is dropped, so it cannot mix another tab's
                // rows into the list.
                if (profitsTask != this) {
                    return;
                }
                try {
                    JSONObject resultObject = new JSONObject(result);
                    if (resultObject.getInt("state") == 200) {
                        data = resultObject.getJSONObject("data");
                        // If any of these keys is missing, the code throws, which skips
                        // appendProfits and showEmptyView and shows the network error toast.
                        pageSize = data.optInt("pagesize");
                        estimateTotal = resultObject.getJSONObject("data")
                                .getJSONObject("total").getInt("estimate");
                        settledTotal = resultObject.getJSONObject("data")
                                .getJSONObject("total").getInt("settled");
                        ((TextView) findViewById(R.id.tv_incomea))
                                .setText("¥" + SystemUtil.formatPrice(estimateTotal));
                        ((TextView) findViewById(R.id.tv_incomeb))
                                .setText("¥" + SystemUtil.formatPrice(settledTotal));
                        appendProfits(data.optJSONArray("profits"));
                    } else {
                        showToast(resultObject.getString("message"));
                    }
                    // Runs after both a successful reply and a server error state, so the empty
                    // view matches the list as it now stands.
                    showEmptyView(profits.isEmpty());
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
        // The no-benefit picture is set each time. Nothing extra happens if the layout has no such
        // view.
        View emptyView = findViewById(R.id.ll_nodata);
        if (emptyView != null) {
            ((ImageView) emptyView.findViewById(R.id.iv_nodata_img)).setImageResource(
                    R.drawable.no_benefit);
            if (isShow) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }
}
