/*
 * Shows the user's task records as a paged list, with a header holding the total income.
 * loadHistory fetches the current page on a background thread. appendTasks adds the parsed items,
 * then either marks loading complete or advances page so the list's load-more callback can call
 * loadHistory again. The empty view follows whether any tasks have been collected so far.
 */
package com.sollerix.fanli.android.activity;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.gson.Gson;
import com.sollerix.fanli.android.R;
import com.sollerix.fanli.android.adapters.LoadMoreAdapter;
import com.sollerix.fanli.android.adapters.TaskAdapter;
import com.sollerix.fanli.android.beans.TaskBean;
import com.sollerix.fanli.android.network.NetUtil;
import com.sollerix.fanli.android.utils.SystemUtil;
import com.sollerix.fanli.android.views.MyRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskHisActivity extends BaseActivity {
	private MyRecyclerView recyclerView;
	private Gson gson = new Gson();
	private List<TaskBean> tasks = new ArrayList<TaskBean>();
	private TaskAdapter adapter;
	/**
	 * Next page to request, starting at 1; only appendTasks advances it, and only after a full
	 * page.
	 */
	private int page = 1;
	private TextView incomeView;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_history);

		initToolbar("任务记录");
		setLightStatusBar(Color.BLACK);
		initRecyclerView();
		loadHistory();
	}


	// 加载任务记录
	private void loadHistory() {
		new AsyncTask<String, Integer, String>() {
			@Override
			protected String doInBackground(String[] params) {
				return requestHistory(params);
			}

			@Override
			protected void onPostExecute(String result) {
				onHistoryLoaded(result);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			protected void onHistoryLoaded(String result) {
				super.onPostExecute(result);
				try {
					JSONObject jobj = new JSONObject(result);
					if (jobj.getInt("state") == 200) {
						JSONObject jData = jobj.getJSONObject("data");
						appendTasks(jData.getJSONArray("tasks"), jData.optInt("pagesize"));
						// profit defaults to 0 when absent, so the header then shows the formatted
						// zero.
						incomeView.setText("¥" + SystemUtil.formatPrice(jData.optInt("profit")));
					}
					else
						showToast(jobj.getString("message"));

					// Checked against the whole collected list, so a failed later page keeps
					// earlier rows and hides the empty view.
					showEmptyView(tasks.isEmpty());
				} catch (Exception e) {
					e.printStackTrace();
					showToast(R.string.error_network_fail);
				}
			}

			protected String requestHistory(String... params) {
				TreeMap<String, String> args = new TreeMap<>();
				args.put("page", String.valueOf(page));
				return NetUtil.httpGet(TaskHisActivity.this, "/api/task/all", args);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// 解析Json，显示列表
	private void appendTasks(JSONArray tasks, int pageSize) {
		// An empty or missing array means no more pages: the footer is hidden and load-more stops,
		// without changing page.
		if (tasks == null || tasks.length() == 0) {
			adapter.hideFooter();
			recyclerView.setLoadComplete(true);
			return;
		}
		for (int i=0; i<tasks.length(); i++)
			this.tasks.add(gson.fromJson(tasks.optString(i), TaskBean.class));
		adapter.notifyDataSetChanged();
		// A short page ends paging: with a pageSize of 10, 7 items stop here, while 10 items move
		// page from 1 to 2. If pagesize is absent it reads as 0, so paging only stops on an empty
		// page.
		if (tasks.length() < pageSize) {
			adapter.hideFooter();
			recyclerView.setLoadComplete(true);
		}
		else {
			adapter.showFooter();
			recyclerView.setLoadComplete(false);
			page++;
		}
	}

	// 初始化列表
	private void initRecyclerView() {
		recyclerView = findViewById(R.id.rv_list);
		((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
		// A vertical grid with a single span lays rows out as a plain list.
		recyclerView.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
		recyclerView.setOnLoadMore(() -> loadHistory());
		adapter = new TaskAdapter(this, tasks);
		recyclerView.setAdapter(adapter);

		View headerView = LayoutInflater.from(this).inflate(R.layout.task_his_header, null);
		incomeView = headerView.findViewById(R.id.tv_task_income);

		adapter.setHeaderView(headerView);
		adapter.setFooterView(LoadMoreAdapter.createLoadMoreView(this));
	}

	@Override
	public void showEmptyView(boolean show) {
		View llEmpty = findViewById(R.id.ll_nodata);
		// findViewById returns null when the layout lacks the view, and then nothing happens.
		if (llEmpty != null)
			llEmpty.setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
