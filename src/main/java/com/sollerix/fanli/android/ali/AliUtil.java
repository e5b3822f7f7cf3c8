/*
 * Static helpers that hand shopping links to the Alibaba trade SDK, send the user to a login
 * screen or an in-app web page, and link an Alibaba login to the app's account. loginTaobao shows
 * the SDK login and, on success, passes the SDK session to bindTaobaoAccount. That method either
 * opens the OAuth redirect page at once or first posts the session fields to the backend on a
 * background thread. In the second case it opens the page only when the JSON reply's state is 200.
 * Network calls go through NetUtil inside AsyncTasks, so their results come back on the UI thread
 * in onPostExecute. The class keeps no fields, so no state is shared between calls.
 */
package com.sollerix.fanli.android.ali;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ali.auth.third.core.model.Session;
import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.model.OpenType;
import com.alibaba.baichuan.trade.biz.context.AlibcTradeResult;
import com.alibaba.baichuan.trade.biz.core.taoke.AlibcTaokeParams;
import com.alibaba.baichuan.trade.biz.login.AlibcLogin;
import com.alibaba.baichuan.trade.biz.login.AlibcLoginCallback;
import com.sollerix.fanli.android.account.AccountManager;
import com.sollerix.fanli.android.activity.LoginActivity;
import com.sollerix.fanli.android.activity.WebActivity;
import com.sollerix.fanli.android.network.NetUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class AliUtil {

    /**
     * The trade callbacks in openTaobaoUrl report through this tag; loginTaobao logs under its own
     * tag instead.
     */
    private static void logMessage(String msg) {
        Log.i("AliUtill", msg);
    }

    /**
     * The result of the open is only logged, so callers get no success or failure signal back and
     * the user sees nothing on failure.
     */
    public static void openTaobaoUrl(Activity activity, String url, String pid) {
        AlibcShowParams showParams = new AlibcShowParams();
        showParams.setOpenType(OpenType.Native);
        Map<String, String> trackParams = new HashMap<>();
        trackParams.put("isv_code", "appisvcode");
        // The three fields start blank and only the pid is filled below, and only when the caller
        // supplies one.
        AlibcTaokeParams taokeParams = new AlibcTaokeParams("", "", "");
        if (pid != null) {
            taokeParams.setPid(pid);
        }
        AlibcTrade.openByUrl(activity, "", url, null,
                new WebViewClient(), new WebChromeClient(), showParams, taokeParams, trackParams,
                new AlibcTradeCallback() {
                    @Override
                    public void onTradeSuccess(AlibcTradeResult tradeResult) {
                        logMessage("taobao " + tradeResult);
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        logMessage("taobao " + code + " " + msg);
                    }
                });
    }

    /**
     * Chooses the screen by login state: with no access token in the stored account the user goes
     * to LoginActivity, otherwise to WebActivity with the shop page in the "url" extra.
     */
    public static void openTaobaoPage(Context context) {
        Intent intent;
        if (!AccountManager.getInstance(context).loadAccount().hasAccessToken()) {
            intent = new Intent(context, LoginActivity.class);
        } else {
            intent = new Intent(context, WebActivity.class);
            intent.putExtra("url", "https://www.rebate-shop.example/pages/taobao/index.html");
        }
        // NEW_TASK lets this start from a non-Activity context such as the application context;
        // starting an activity from one without this flag throws.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Runs on THREAD_POOL_EXECUTOR rather than the default serial executor, so this request does
     * not queue behind other AsyncTasks.
     */
    public static void fetchChainInfo(final Activity activity, String chainId) {
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... strings) {
                TreeMap<String, String> params = new TreeMap<String, String>();
                params.put("value", "");
                return NetUtil.httpGet(activity, "/api/chain/taobao", null);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Unlike openTaobaoPage this sets no NEW_TASK flag, so context must be one that can start
     * activities without it, such as an Activity.
     */
    private static void openOauthRedirect(Context context) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", "https://www.rebate-shop.example/pages/oauth/taobao/redirect.html");
        context.startActivity(intent);
    }

    /**
     * Any alibabaStatus other than "1", null included, leads to the POST below; in that case the
     * redirect page opens only after the server answers with state 200.
     */
    private static void bindTaobaoAccount(Context context, Session session, String alibabaStatus){
        if ("1".equals(alibabaStatus)) {
            openOauthRedirect(context);
        } else {
            new AsyncTask<String, String, String>() {
                @Override
                protected String doInBackground(String... strings) {
                    // TreeMap keeps the form fields sorted by key, so NetUtil always receives them
                    // in the same order.
                    TreeMap<String, String> params = new TreeMap<>();
                    params.put("nick", session.nick);
                    params.put("avatar", session.avatarUrl);
                    params.put("openId", session.openId);
                    params.put("openSid", session.openSid);
                    params.put("token", session.topAccessToken);
                    params.put("refresh", session.topAccessToken);
                    return NetUtil.httpPost(context, "/api/alibaba/bind", params);
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);

                    // A null or non-JSON reply, or one missing the state or message key, throws
                    // here and lands in the catch, which shows the generic failure toast.
                    try {
                        JSONObject obj = new JSONObject(s);
                        // Only state 200 counts as success; any other state shows the server's own
                        // message as the toast text.
                        if (obj.getInt("state") == 200) {
                            openOauthRedirect(context);
                        } else {
                            Toast.makeText(context, obj.getString("message"), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, "绑定淘宝失败", Toast.LENGTH_LONG).show();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    /**
     * Shows the Alibaba login. On success, alibabaStatus (Account.getAlibaba()) is passed unchanged
     * to bindTaobaoAccount, where "1" means skip the bind.
     */
    public static void loginTaobao(final Context context, String alibabaStatus) {
        // getSession is read inside onSuccess, after the login has completed, not captured before
        // showLogin is called.
        AlibcLogin alibcLogin = AlibcLogin.getInstance();
        alibcLogin.showLogin(new AlibcLoginCallback() {
            @Override
            public void onSuccess(int loginResult, String openId, String userNick) {
                Log.i("TBAUTH", "获取淘宝用户信息: " + loginResult + " " + openId);
                bindTaobaoAccount(context, alibcLogin.getSession(), alibabaStatus);
            }

            @Override
            public void onFailure(int code, String msg) {
                Log.i("TBAUTH", "获取淘宝用户信息: " + code + " " + msg);
                // The user sees only a generic toast; the SDK's code and message go to the log.
                Toast.makeText(context, "登录失败", Toast.LENGTH_LONG).show();
            }
        });
    }
}
