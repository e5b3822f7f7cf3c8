/*
 * Shows withdrawal history: two totals taken from the launching intent, then one inflated row per
 * record fetched from the server. loadHistory posts on a pool thread and hands the reply to
 * renderRecords on the main thread. renderRecords appends to items and to the layout. Whether
 * items is empty then decides the empty view.
 */
package com.sollerix.fanli.android.activity;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.sollerix.fanli.android.R;
import com.sollerix.fanli.android.network.NetUtil;
import com.sollerix.fanli.android.utils.SystemUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WithdrawHisActivity extends BaseActivity {
    /**
     * Only grows; each rendered record is added here, and the empty view depends on whether any
     * were added.
     */
    private List<Item> items = new ArrayList();
    private int income;
    private int outcome;

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_withdraw_his);
        this.initToolbar("提现记录");
        // Both default to 0 when the screen starts without these extras.
        this.income = this.getIntent().getIntExtra("income", 0);
        this.outcome = this.getIntent().getIntExtra("outcome", 0);
        this.setLightStatusBar(Color.BLACK);
        this.showSummary();
        this.loadHistory();
    }

    private void showSummary() {
        ((TextView)this.findViewById(R.id.tv_total)).setText("¥" + SystemUtil.formatPrice(this.income));
        ((TextView)this.findViewById(R.id.tv_withdraw)).setText("¥" + SystemUtil.formatPrice(this.outcome));
    }

    /**
     * Does nothing for a null array and skips entries that are not objects. Missing fields become
     * 0 or "" through opt*, so a record without "status" shows as status 0.
     */
    private void renderRecords(JSONArray records) {
        LinearLayout llData = this.findViewById(R.id.ll_data);
        if (records != null) {
            for(int i = 0; i < records.length(); ++i) {
                JSONObject detail = records.optJSONObject(i);
                if (detail != null) {
                    WithdrawHisActivity.Item item = new WithdrawHisActivity.Item();
                    item.amount = detail.optInt("amount");
                    item.createdAt = detail.optString("created_at");
                    item.status = detail.optInt("status");
                    this.items.add(item);
                    // Inflated with no parent; each row is added to ll_data below.
                    View itemView = LayoutInflater.from(this).inflate(R.layout.withdraw_his_item, null);
                    // Show only the date part of "date time"
                    int index = item.createdAt.indexOf(' ');
                    ((TextView)itemView.findViewById(R.id.tv_date)).setText(index < 0 ? item.createdAt : item.createdAt.substring(0, index));
                    ((TextView)itemView.findViewById(R.id.tv_money)).setText("¥" + SystemUtil.formatPrice(item.amount));
                    String status = "";
                    // Status 0 and 1 each have their own label, and any other value gets the third
                    // label.
                    if (item.status == 0) {
                        status = "审核中";
                    } else if (item.status == 1) {
                        status = "提现成功";
                    } else {
                        status = "提现失败";
                    }

                    ((TextView)itemView.findViewById(R.id.tv_status)).setText(status);
                    llData.addView(itemView);
                }
            }

        }
    }

    /**
     * Posts with no parameters on a pool thread; the reply is handled by handleHistoryResponse on
     * the main thread.
     */
    private void loadHistory() {
        (new AsyncTask() {
            protected void onPreExecute() {
                super.onPreExecute();
            }

            protected String requestHistory(String... params) {
                return NetUtil.httpPost(WithdrawHisActivity.this,"/api/withdraw/history", null);
            }

            protected void handleHistoryResponse(String response) {
                // Runs AsyncTask's default onPostExecute before parsing.
                super.onPostExecute(response);

                try {
                    JSONObject responseJSON = new JSONObject(response);
                    int status = responseJSON.getInt("state");
                    if (status == 200) {
                        JSONObject data = responseJSON.getJSONObject("data");
                        // A missing "data" or "list" throws, so the catch shows the toast and
                        // skips the empty-view update.
                        JSONArray records = data.getJSONArray("list");
                        WithdrawHisActivity.this.renderRecords(records);
                    } else {
                        String message = responseJSON.getString("message");
                    }

                    // Runs after both the 200 and non-200 branches. A non-200 reply on a fresh
                    // screen therefore shows the empty view.
                    WithdrawHisActivity.this.showEmptyView(items.isEmpty());
                } catch (Exception e) {
                    e.printStackTrace();
                    WithdrawHisActivity.this.showToast(R.string.error_network_fail);
                }

            }

            protected Object doInBackground(Object[] params) {
                return this.requestHistory((String[])params);
            }

            protected void onPostExecute(Object response) {
                this.handleHistoryResponse((String)response);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * One parsed record. amount goes through formatPrice like the other money values, and status
     * picks the label in renderRecords.
     */
    class Item {
        int amount;
        String createdAt;
        int status;
    }
}
