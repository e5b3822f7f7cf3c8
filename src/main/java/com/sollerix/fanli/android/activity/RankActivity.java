/*
 * Shows a leaderboard with a weekly tab and an all-time tab, chosen by the server path in apiPath.
 * Tab clicks and swipe-to-refresh set reloading and call loadRank. loadRank runs a request on the
 * thread pool, and its result fills the signed-in user's own rank panel and passes the list to
 * appendRankItems. appendRankItems edits rankList, which RankAdapter shares, and then notifies the
 * adapter. Only the most recently started request may touch the UI.
 */
package com.sollerix.fanli.android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.sollerix.fanli.android.R;
import com.sollerix.fanli.android.Router;
import com.sollerix.fanli.android.account.Account;
import com.sollerix.fanli.android.account.AccountManager;
import com.sollerix.fanli.android.adapters.RankAdapter;
import com.sollerix.fanli.android.beans.RankBean;
import com.sollerix.fanli.android.network.NetUtil;
import com.sollerix.fanli.android.utils.ImageUtil;
import com.sollerix.fanli.android.utils.SystemUtil;
import com.sollerix.fanli.android.views.MyRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RankActivity extends BaseActivity {
    private TextView weekRankView;
    private TextView totalRankView;

    private SwipeRefreshLayout refresher;
    private MyRecyclerView recyclerView;

    private RankAdapter adapter;
    private Gson gson = new Gson();
    /**
     * The adapter holds this same list, so it is edited in place and the adapter is notified
     * afterwards rather than being given a new list.
     */
    private List<RankBean> rankList = new ArrayList<>();
    /**
     * When true, the next appendRankItems replaces the list instead of extending it, and it is
     * reset to false after every append.
     */
    private boolean reloading = false;
    /** The latest load; an older one still in flight is dropped when it returns. */
    private AsyncTask<String, Integer, String> rankTask;
    /**
     * The background request reads this when it runs, and updateTabSelection treats any value
     * other than the weekly path as the all-time tab.
     */
    private String apiPath = "/api/rank/week";

    //我的排名点击跳转的action
    private String action;

    //邀请按钮
    private TextView inviteButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rank);
        // The placeholder view is hidden below KitKat and shown on KitKat and later, before
        // transparentStatusBar is applied.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT){
            findViewById(R.id.v_placeholder).setVisibility(View.GONE);
        }else{
            findViewById(R.id.v_placeholder).setVisibility(View.VISIBLE);
        }
        transparentStatusBar();
        ImageUtil.fitHeightToDrawable(this, findViewById(R.id.iv_banner), R.drawable.rank_banner);
        initViews();
        // The first load runs with reloading false, but the list is empty, so it behaves like a
        // reload.
        loadRank();
    }

    private View createSpacerView() {
        View view = new View(this);
        view.setBackgroundColor(Color.TRANSPARENT);
        // The footer is 70dp of transparent space; at density 3.0 that is 210 px, so the last row
        // can scroll clear of the bottom edge.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (70 * getResources().getDisplayMetrics().density)));
        return view;
    }

    private void updateTabSelection() {
        if (apiPath.equals("/api/rank/week")) {
            weekRankView.setSelected(true);
            totalRankView.setSelected(false);
        } else {
            weekRankView.setSelected(false);
            totalRankView.setSelected(true);
        }
    }

    private void initViews() {
        weekRankView = findViewById(R.id.tv_week_rank);
        totalRankView = findViewById(R.id.tv_total_rank);
        weekRankView.setSelected(true);
        weekRankView.setOnClickListener((View view) -> {onWeekRankClick(view);});
        totalRankView.setOnClickListener((View view) -> {onTotalRankClick(view);});
        findViewById(R.id.iv_back).setOnClickListener((View view) -> {onBackClick(view);});
        recyclerView = findViewById(R.id.rv_list);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        // A grid with one column gives a plain vertical list.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        adapter = new RankAdapter(this, rankList);
        // The footer is added through the adapter, and appendRankItems offsets insert positions by
        // the adapter's header count.
        adapter.setFooterView(createSpacerView());
        recyclerView.setAdapter(adapter);
        refresher = findViewById(R.id.srl_refresher);
        refresher.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        refresher.setOnRefreshListener(() -> { refreshRank(); });
        inviteButton = findViewById(R.id.tv_invite);
        inviteButton.setOnClickListener(this::onInviteClick);
    }

    private void onWeekRankClick(View view) {
        apiPath = "/api/rank/week";
        // reloading must be set before loadRank so the new tab's rows replace the old ones. The
        // tab highlight changes at once, before any response arrives.
        reloading = true;
        loadRank();
        updateTabSelection();
    }

    private void onTotalRankClick(View view) {
        apiPath = "/api/rank/all";
        reloading = true;
        loadRank();
        updateTabSelection();
    }

    private void onBackClick(View view) {
        finish();
    }

    private void refreshRank() {
        // The spinner is also shown for programmatic refreshes, and onPostExecute turns it off
        // only for the current task.
        refresher.setRefreshing(true);
        reloading = true;
        loadRank();
    }

    private void onInviteClick(View v){
        // action is set only after a successful load for a signed-in user, so before that, or when
        // it is empty, the local invite screen opens.
        if(!TextUtils.isEmpty(action)){
            Router.getInstance().open(action);
        }else{
            startActivity(new Intent(this,InviteActivity.class));
        }
    }

    private void appendRankItems(JSONArray data) {
        if (reloading) {
            // After a clear, oldSize below is 0, so a reload always takes the full-refresh branch.
            rankList.clear();
        }
        int oldSize = rankList.size();
        int appendCount = 0;
        if (data != null && data.length() > 0) {
            for (int i = 0; i < data.length(); ++i) {
                RankBean bean = gson.fromJson(data.optString(i), RankBean.class);
                rankList.add(bean);
                ++appendCount;
            }
        }
        // A reload that returns no rows still notifies, so the old rows disappear from the screen.
        if (appendCount > 0 || reloading) {
            if (oldSize == 0) {
                adapter.notifyDataSetChanged();
            } else {
                // Example: with 20 rows, 1 header and 10 new rows, the insert starts at adapter
                // position 21 with a count of 10.
                adapter.notifyItemRangeInserted(oldSize + adapter.getHeaderCount(), appendCount);
            }
        }
        reloading = false;
    }

    private void loadRank() {
        // Each call replaces rankTask, so an earlier task that finishes later returns early at the
        // identity check in onPostExecute.
        rankTask = new AsyncTask<String, Integer, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... strings) {
                return NetUtil.httpGet(RankActivity.this, apiPath, null);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (rankTask != this) {
                    return;
                }
                refresher.setRefreshing(false);
                try {
                    // A null or unparseable response throws here, and the catch below shows the
                    // network-failure toast.
                    JSONObject json = new JSONObject(s);
                    int state = json.getInt("state");
                    if (state == 200) {
                        JSONObject data = json.getJSONObject("data");
                        Account account = AccountManager.getInstance(RankActivity.this).loadAccount();
                        // The personal panel is filled only when an access token exists. A missing
                        // key in "rank" throws, which also skips the list update below.
                        if (account.hasAccessToken()) {
                            JSONObject rankData = data.getJSONObject("rank");
                            TextView moneyView = findViewById(R.id.tv_my_money);
                            moneyView.setText("我的累积佣金" + SystemUtil.formatPrice(rankData.getInt("commission")) + "元");
                            TextView rankView = findViewById(R.id.tv_my_rank);
                            // The server's position value is shown as the percentage of users this
                            // user has passed.
                            rankView.setText("超过" + rankData.getInt("position") + "%的用户");
                            action = rankData.getString("action");
                            findViewById(R.id.rl_myrank).setVisibility(View.VISIBLE);
                            System.out.println("rankData "+rankData.toString());
                        } else {
                            findViewById(R.id.rl_myrank).setVisibility(View.GONE);
                        }
                        // The list is appended only after the personal panel succeeds.
                        appendRankItems(data.getJSONArray("list"));
                    } else {
                        showToast(json.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(R.string.error_network_fail);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
