/*
 * Shows a goods item's platform and number and, on the buy button, turns its union_id into a link
 * to buy through. buy checks three conditions in order. Without an access token it opens
 * LoginActivity. For a Taobao item whose account alibaba value is not "2", it starts Taobao
 * authorisation. Otherwise a background POST asks /api/goods/chain for the link, and onPostExecute
 * opens it in Taobao or JD. Each of the first two branches returns, so the user taps again after
 * logging in or authorising.
 */
package com.sollerix.fanli.android.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.sollerix.fanli.android.R;
import com.sollerix.fanli.android.account.Account;
import com.sollerix.fanli.android.account.AccountManager;
import com.sollerix.fanli.android.ali.AliUtil;
import com.sollerix.fanli.android.jd.JDUtil;
import com.sollerix.fanli.android.network.NetUtil;

import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Goods detail, started with the extras out_id, isTaoBao and union_id. Buying goes the coupon-link
 * way of the home feed: login, Taobao authorisation for Taobao goods, then /api/goods/chain.
 */
public class GoodsDetailActivity extends BaseActivity {
    private String unionId;
    private boolean isTaoBao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_detail);
        initToolbar("商品详情");
        unionId = getIntent().getStringExtra("union_id");
        isTaoBao = getIntent().getBooleanExtra("isTaoBao", false);
        ((TextView) findViewById(R.id.tv_platform)).setText(isTaoBao ? "淘宝/天猫商品" : "京东商品");
        ((TextView) findViewById(R.id.tv_out_id)).setText("商品编号：" + getIntent().getStringExtra("out_id"));
        findViewById(R.id.tv_buy).setOnClickListener(v -> buy());
    }

    private void buy() {
        Account account = AccountManager.getInstance(this).loadAccount();
        if (!account.hasAccessToken()) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        // Only the value "2" lets a Taobao buy through; any other value is passed on to
        // AliUtil.loginTaobao.
        if (isTaoBao && !account.getAlibaba().equals("2")) {
            AliUtil.loginTaobao(this, account.getAlibaba());
            return;
        }
        // Running on the thread pool keeps this request from queuing behind other AsyncTasks on
        // the serial executor.
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... strings) {
                TreeMap<String, String> params = new TreeMap<>();
                params.put("union_id", unionId);
                return NetUtil.httpPost(GoodsDetailActivity.this, "/api/goods/chain", params);
            }

            @Override
            protected void onPostExecute(String s) {
                try {
                    JSONObject object = new JSONObject(s);
                    // Only state 200 carries data.longurl; any other state shows the server's
                    // message as a toast.
                    if (object.getInt("state") == 200) {
                        String url = object.getJSONObject("data").getString("longurl");
                        if (isTaoBao) {
                            AliUtil.openTaobaoUrl(GoodsDetailActivity.this, url, null);
                        } else {
                            JDUtil.openJdUrl(GoodsDetailActivity.this, url);
                        }
                    } else {
                        showToast(object.getString("message"));
                    }
                } catch (Exception e) {
                    // A null body from NetUtil, after an IO error or a non-2xx status, makes the
                    // JSON parsing throw, so it also ends up as the network-failure toast.
                    e.printStackTrace();
                    showToast(R.string.error_network_fail);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
