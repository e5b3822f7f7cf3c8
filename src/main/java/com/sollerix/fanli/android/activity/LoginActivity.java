/*
 * Runs the sign-in screen, which offers registration, phone-number login and WeChat login.
 * Registration and phone login open child screens for a result, and the screen closes as soon as
 * any of them returns with a stored account that has an access token. WeChat login sends an
 * authorization request through the WeChat SDK; the reply comes back as a new intent carrying a
 * code, which is posted to the server on a pool thread. Only a successful WeChat sign-in saves the
 * account, broadcasts the login and finishes with RESULT_OK.
 */
package com.sollerix.fanli.android.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.sollerix.fanli.android.R;
import com.sollerix.fanli.android.account.Account;
import com.sollerix.fanli.android.account.AccountManager;
import com.sollerix.fanli.android.network.DevicePreferences;
import com.sollerix.fanli.android.network.NetUtil;
import com.sollerix.fanli.android.utils.ImageUtil;

import java.util.TreeMap;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    private TextView loginText;
    private TextView wxLoginText;
    private LinearLayout regLayout;
    private AccountManager accountManager;
    private IWXAPI wxApi;
    /**
     * Authorization code from the returning WeChat intent. onNewIntent sets it just before
     * requestWxLogin, and requestSignIn reads it on the background thread.
     */
    private String wxCode;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initToolbar(R.string.title_login);
        // Stays canceled unless WeChat sign-in succeeds and sets RESULT_OK.
        setResult(RESULT_CANCELED);
        setLightStatusBar(Color.BLACK);
        ImageUtil.fitHeightToDrawable(this, findViewById(R.id.iv_bottom_bg),
                R.drawable.login_bottom);
        accountManager = AccountManager.getInstance(this);
        initViews();
    }

    private void initViews() {
        loginText = findViewById(R.id.tv_login);
        wxLoginText = findViewById(R.id.tv_wxlogin);
        regLayout = findViewById(R.id.ll_reg);
        regLayout.setOnClickListener(this::onRegClick);
        loginText.setOnClickListener(this::onPhoneLoginClick);
        wxLoginText.setOnClickListener(this::onWxLoginClick);
    }

    private void onRegClick(View view) {
        // The request code is never inspected: onActivityResult reacts the same way to whichever
        // child screen returns.
        startActivityForResult(new Intent(this, RegActivity.class), 999);
    }

    private void onPhoneLoginClick(View view) {
        startActivityForResult(new Intent(this, PhoneLoginActivity.class), 666);
    }

    private void onWxLoginClick(View view) {
        // The API object is created and registered on the first tap only, and later taps reuse it.
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
            wxApi.registerApp("YOUR_WECHAT_APP_ID");
        }
        // Without the WeChat app no request is sent; the user only sees a toast.
        if (!wxApi.isWXAppInstalled()) {
            showToast(R.string.weixin_not_installed);
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "none";
        // The transaction tags the request as a login started from this activity's local class
        // name.
        req.transaction = "login" + "|" + getLocalClassName();
        wxApi.sendReq(req);
    }

    @Override
    protected void checkClipBoard() {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The WeChat reply arrives as a new intent, and the server call starts only when both
        // flags are true; any other new intent is logged and ignored.
        boolean isFromWx = intent.getBooleanExtra("isFromWx", false);
        boolean succ = intent.getBooleanExtra("succ", false);
        showLog("onNewIntent isFromWx: " + isFromWx + " succ: " + succ);
        if (isFromWx && succ) {
            wxCode = intent.getStringExtra("code");
            requestWxLogin();
        }
    }

    private void requestWxLogin() {
        new AsyncTask<String, Object, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... params) {
                // The HTTP post runs on the pool thread, and its raw body is handed to
                // onPostExecute on the main thread.
                return requestSignIn(params);
            }

            @Override
            protected void onPostExecute(String result) {
                handleResponse(result);
            }

            // A null or non-JSON body throws inside the try, so it ends in the generic
            // network-failure toast rather than a crash.
            protected void handleResponse(String res) {
                super.onPostExecute(res);
                try {
                    JSONObject json = new JSONObject(res);
                    if (json.getInt("state") == 200) {
                        JSONObject data = json.getJSONObject("data");
                        Account account = new Account(data);
                        account.saveToPreferences(LoginActivity.this);
                        // MainActivity's receiver listens for this action and refreshes its added
                        // tab fragments.
                        sendBroadcast(new Intent("com.sollerix.fanli.android.user_login"));

                        AccountManager.registerXgPush(getApplicationContext(),
                                String.valueOf(account.getId()));
                        // This is the only place the result becomes RESULT_OK.
                        setResult(Activity.RESULT_OK);
                        finish();
                    } else if (json.getInt("state") == 402) {
                        // The WeChat account is not bound to a registered account
                        showRegOrPhoneDialog();
                    } else {
                        // Any state other than 200 or 402 shows the server's own message text.
                        showToast(json.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(R.string.error_network_fail);
                }
            }

            protected String requestSignIn(String... params) {
                // The form carries the WeChat code and this device's id.
                TreeMap<String, String> para = new TreeMap<>();
                para.put("code", wxCode);
                para.put("device", DevicePreferences.getInstance(LoginActivity.this).getDeviceId());
                return NetUtil.httpPost(LoginActivity.this, "/api/wechat/signin", para);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the result code, the screen closes once the stored account has an access token.
        // It then keeps the RESULT_CANCELED set in onCreate.
        if (accountManager.loadAccount().hasAccessToken()) {
            finish();
        }
    }

    private void showRegOrPhoneDialog() {
        new AlertDialog.Builder(this)
                .setMessage("该微信号不是示例注册账号，使用其他账号登录或者注册示例账号")
                .setNegativeButton("取消", null)
                .setPositiveButton("立即注册", this::onDialogRegClick)
                .setNeutralButton("手机号登录", this::onDialogPhoneLoginClick)
                .create()
                .show();
    }

    private void onDialogRegClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        // Unlike the bottom-row handlers, the dialog buttons use plain startActivity, so
        // onActivityResult does not run when those screens return.
        startActivity(new Intent(this, RegActivity.class));
    }

    private void onDialogPhoneLoginClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        startActivity(new Intent(this, PhoneLoginActivity.class));
    }
}
