/*
 * Shows two paged invitee lists, one from the children endpoint and one from the grandson
 * endpoint, behind two animated tabs, each tab showing a total. onCreate wires the tabs and list
 * and starts loadCounts for both totals. It then loads the first tab, or clicks the second when
 * the "tab" extra is not 1. switchTab animates, clears the shared list, sets needsReset and calls
 * loadFans. loadFans picks its endpoint from selectedTab and hands the reply's array to
 * appendFans. The totals load in a separate request that only touches the two count views.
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

public class MyFansActivity extends BaseActivity {

    private Gson gson = new Gson();

    /**
     * Next page to request. It is reset to 1 when a reset reply arrives and advanced only after a
     * full page.
     */
    private int page = 1;
    private List<FansBean> fansList = new ArrayList<>();
    /**
     * Set by a tab switch so the next request asks for page 1 and the next successful reply clears
     * the list first. A failed reply leaves it set.
     */
    private boolean needsReset = false;
    /** The latest load; an older one still in flight is dropped when it returns. */
    private AsyncTask<String, Void, String> fansTask;
    private View selectedTab;
    private View childrenTab;
    private View grandsonTab;
    private View childrenContent;
    private View grandsonContent;
    private MyRecyclerView recyclerView;
    private FansAdapter adapter;
    /**
     * Both stay 0 until loadCounts succeeds.
     */
    private int childrenCount;
    private int grandsonCount;
    private int pageSize = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_fans);
        initToolbar(R.string.title_my_fans);

        childrenTab = findViewById(R.id.rl_fansa);
        grandsonTab = findViewById(R.id.rl_fansb);
        childrenTab.setOnClickListener(v -> switchTab(v));
        grandsonTab.setOnClickListener(v -> switchTab(v));
        selectedTab = childrenTab;
        childrenContent = findViewById(R.id.contenta);
        grandsonContent = findViewById(R.id.contentb);
        updateCounts();
        setLightStatusBar(Color.BLACK);
        recyclerView = findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL,
                false));
        recyclerView.setOnLoadMore(() -> loadMore());
        adapter = new FansAdapter(this, fansList);
        adapter.setFooterView(LoadMoreAdapter.createLoadMoreView(this));
        recyclerView.setAdapter(adapter);
        loadCounts();
        // Any "tab" value other than 1 simulates a click on the second tab, so that tab's first
        // load runs when the animation ends.
        if (getIntent().getIntExtra("tab", 1) == 1) {
            loadFans();
        } else {
            grandsonTab.performClick();
        }
    }

    private void loadMore() {
        loadFans();
    }

    private void switchTab(View v) {
        if (selectedTab == v) {
            return;
        }

        int bounceTop = (int) (getResources().getDisplayMetrics().density * 16);
        ValueAnimator animator = ValueAnimator.ofInt(0, bounceTop);
        animator.addUpdateListener(animation -> onTabAnimationUpdate(v, bounceTop, animation));
        // selectedTab changes only at the end of the animation, after which the list is emptied
        // and a fresh load replaces any load still in flight.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                selectedTab = v;
                fansList.clear();
                needsReset = true;
                adapter.showFooter();
                adapter.notifyDataSetChanged();
                loadFans();
            }
        });
        animator.setDuration(400);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    /**
     * Same motion as the benefit screen: the old tab sinks from 0 to bounceTop, the new tab rises
     * from bounceTop to 0, and each content view moves half as far in the opposite direction.
     * selectedTab is set in onCreate before any click can arrive.
     */
    private void onTabAnimationUpdate(View v, int bounceTop, ValueAnimator animation) {
        int pos = (int) (animation.getAnimatedValue());
        selectedTab.setTranslationY(pos);
        int newTabOffset = bounceTop - pos;
        v.setTranslationY(newTabOffset);
        if (selectedTab == childrenTab) {
            childrenContent.setTranslationY(pos / -2);
            grandsonContent.setTranslationY(newTabOffset / -2);
        } else {
            grandsonContent.setTranslationY(pos / -2);
            childrenContent.setTranslationY(newTabOffset / -2);
        }
    }

    private void appendFans(JSONArray fansArray) {
        if (needsReset) {
            needsReset = false;
            fansList.clear();
            page = 1;
        }
        int prevCount = fansList.size();
        int i, count = 0;
        if (fansArray != null && fansArray.length() > 0) {
            for (i = 0; i < fansArray.length(); i++) {
                FansBean fansBean = gson.fromJson(fansArray.optString(i), FansBean.class);
                fansList.add(fansBean);
                count++;
            }
        }
        // An empty list before this page gets a full refresh. Otherwise the new rows are inserted
        // after the adapter's header rows.
        if (prevCount == 0) {
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyItemRangeInserted(prevCount + adapter.getHeaderCount(), count);
        }
        // Paging ends on a missing, empty or short page. For example, pageSize 10 with 10 rows
        // moves page from 1 to 2, while 4 rows stops loading.
        if (fansArray == null || fansArray.length() == 0 || fansArray.length() < pageSize) {
            adapter.hideFooter();
            recyclerView.setLoadComplete(true);
        } else {
            recyclerView.setLoadComplete(false);
            adapter.showFooter();
            page++;
        }
    }

    private void updateCounts() {
        ((TextView) findViewById(R.id.tv_counta)).setText(String.valueOf(childrenCount));
        ((TextView) findViewById(R.id.tv_countb)).setText(String.valueOf(grandsonCount));
    }

    private void loadFans() {
        // Each call replaces fansTask, so only the newest request's reply is applied.
        fansTask = new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {
                TreeMap<String, String> treeMap = new TreeMap<>();
                // While a reset is pending, page may still hold the previous tab's value, so page
                // 1 is sent instead.
                treeMap.put("page", needsReset ? "1" : String.valueOf(page));

                // selectedTab is read when the request runs. After a switch it is already the new
                // tab, because loadFans is only called once the animation has ended.
                return NetUtil.httpGet(MyFansActivity.this, selectedTab == childrenTab ?
                                "/api/invitee/children" : "/api/invitee/grandson",
                        treeMap);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(String result) {
                JSONObject data;
                super.onPostExecute(result);
                // Drops replies from superseded requests so rows from the other tab never reach
                // the list.
                if (fansTask != this) {
                    return;
                }
                try {
                    JSONObject resultObject = new JSONObject(result);
                    if (resultObject.getInt("state") == 200) {
                        data = resultObject.getJSONObject("data");
                        pageSize = data.optInt("pagesize");
                        appendFans(data.optJSONArray("invitees"));

                    } else {
                        showToast(resultObject.getString("message"));
                    }
                    // Runs after both success and a server error state. An exception skips it and
                    // shows the network error toast instead.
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
    }

    /**
     * Fetches both totals without parameters in a task that no tab switch replaces. On a non-200
     * state or any exception the counts stay as they were, and only a stack trace is printed.
     */
    private void loadCounts() {
        new AsyncTask<Object, Object, Object>() {

            @Override
            protected String doInBackground(Object[] params) {
                return NetUtil.httpGet(MyFansActivity.this, "/api/invitee/total", null);
            }

            @Override
            protected void onPostExecute(Object o) {
                JSONObject object;
                try {
                    object = new JSONObject((String) o);
                    if (object.getInt("state") == 200) {
                        JSONObject data = object.getJSONObject("data");
                        childrenCount = data.getInt("children");
                        grandsonCount = data.getInt("grandson");
                        updateCounts();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
