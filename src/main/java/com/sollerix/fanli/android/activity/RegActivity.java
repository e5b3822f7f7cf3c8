/*
 * Registers a phone account. A Next button, enabled only after the server accepts an inviter
 * lookup, advances a ViewSwitcher. The get-code button requests a signup SMS and starts a
 * 60-second countdown, driven by a Timer whose ticks run on the UI thread. Register posts the
 * phone, SMS code, inviter code and device id; on success it builds an Account without saving it
 * and shows a WeChat bind dialog. The WeChat authorisation result comes back through onNewIntent,
 * and submitWechatBind posts it with the new account's token. A successful bind saves the account,
 * announces the login and finishes the activity. The fields phone, smsCode and inviterCode are set
 * on the UI thread and read by the background tasks.
 */
package com.sollerix.fanli.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.sollerix.fanli.android.R;
import com.sollerix.fanli.android.account.Account;
import com.sollerix.fanli.android.account.AccountManager;
import com.sollerix.fanli.android.network.DevicePreferences;
import com.sollerix.fanli.android.network.NetUtil;

import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONObject;

public class RegActivity extends BaseActivity {
    private TextView codeButton;
    private TextView regButton;
    private TextView nextButton;
    /**
     * Only one timer is kept, and startCountdown cancels the previous one before making a new one.
     */
    private Timer countdownTimer;

    private EditText phoneInput;
    private EditText codeInput;
    private ProgressBar loadingBar;

    /**
     * Seconds left before a resend is allowed. It is changed only inside runOnUiThread and in
     * onCreate/startCountdown, all on the UI thread.
     */
    private int countdown;

    private String phone;
    /**
     * Holds the SMS code for signup, and onNewIntent later overwrites it with the WeChat
     * authorisation code for the bind request.
     */
    private String smsCode;
    /**
     * The untrimmed inviter text from the last lookup. It is sent as "invitation" at signup
     * whether or not that lookup succeeded.
     */
    private String inviterCode;
    private EditText inviterInput;
    private IWXAPI wxApi;
    /**
     * Set by a successful signup and read by submitWechatBind for its access token. It is saved to
     * preferences only after the bind succeeds.
     */
    private Account account;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        countdown = 0;
        setContentView(R.layout.activity_reg);
        initToolbar(R.string.title_reg);
        setLightStatusBar(Color.BLACK);
        initViews();
    }

    private void updateRegButtonState() {
        // Checks the untrimmed text, so a field holding only spaces enables the button, but
        // onRegClick still rejects it after trimming.
        regButton.setEnabled(!(TextUtils.isEmpty(phoneInput.getText().toString()) ||
                TextUtils.isEmpty(codeInput.getText().toString())));
    }

    private void initViews() {
        loadingBar = findViewById(R.id.pb_loading);
        loadingBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary),
                PorterDuff.Mode.SRC_IN);
        phoneInput = findViewById(R.id.et_phone);
        codeInput = findViewById(R.id.et_code);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateRegButtonState();
            }
        });
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateRegButtonState();
            }
        });
        codeButton = findViewById(R.id.tv_getcode);
        // Fixes the button's width at its first measured size, so swapping between the label, the
        // empty spinner state and "N S" does not resize it. The listener removes itself once the
        // width is non-zero.
        codeButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (codeButton.getWidth() > 0) {
                    codeButton.getLayoutParams().width = codeButton.getWidth();
                    codeButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
        regButton = findViewById(R.id.tv_reg);
        regButton.setOnClickListener((View view) -> { onRegClick(view); });
        codeInput.setImeOptions(EditorInfo.IME_ACTION_GO);
        codeInput.setOnEditorActionListener((TextView view, int actionId, KeyEvent event) -> { return onCodeEditorAction(view, actionId, event); });
        codeButton.setOnClickListener((View view) -> { onGetCodeClick(view); });
        nextButton = findViewById(R.id.tv_next);
        // Next stays disabled until an inviter lookup returns state 200.
        nextButton.setEnabled(false);
        nextButton.setOnClickListener((View view) -> { onNextClick(view); } );
        TextView label1 = findViewById(R.id.tv_label1);
        TextView label2 = findViewById(R.id.tv_label2);
        // Gives label2 the measured height of label1, once and only after label1 has a non-zero
        // height.
        label1.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (label1.getHeight() > 0) {
                    label2.getLayoutParams().height = label1.getHeight();
                    label1.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
        inviterInput = findViewById(R.id.et_inviter);
        inviterInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        inviterInput.setOnEditorActionListener((TextView view, int actionId, KeyEvent event) -> { return onInviterEditorAction(view, actionId, event); });
        inviterInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit that leaves 8 or more characters starts a silent lookup. Typing a
                // 10-character code fires requests at lengths 8, 9 and 10, and their results may
                // arrive in any order.
                if (editable.length() >= 8) {
                    queryInviter(false);
                }
            }
        });
        findViewById(R.id.ll_code).setOnClickListener(this::onCodeHintClick);
    }

    private void onRegClick(View view) {
        // The trimmed phone is stored in a field because the signup task reads it on a background
        // thread.
        phone = phoneInput.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            showToast(R.string.hint_input_phone);
            return;
        }
        smsCode = codeInput.getText().toString().trim();
        if (TextUtils.isEmpty(smsCode)) {
            showToast(R.string.hint_input_code);
            return;
        }
        submitSignup();
    }

    private boolean onCodeEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_GO) {
            // The keyboard's Go action reuses the register button's click handling.
            regButton.performClick();
            return true;
        }
        return false;
    }

    private void onGetCodeClick(View view) {
        // requestSmsCode reads this field from its background thread, so it must be set first.
        phone = phoneInput.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            showToast(R.string.hint_input_phone);
            return;
        }
        requestSmsCode();
    }

    private void onNextClick(View view) {
        ViewSwitcher vs = findViewById(R.id.vs_switcher);
        // showNext moves to the switcher's next child.
        vs.showNext();
    }

    private boolean onInviterEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            // An explicit search shows the server's rejection message, while the automatic lookup
            // stays silent.
            queryInviter(true);
            return true;
        }
        return false;
    }

    private void onCodeHintClick(View view) {
        startActivity(new Intent(RegActivity.this, CodeHintActivity.class));
    }

    private void queryInviter(boolean showRejection) {
        inviterCode = inviterInput.getText().toString();
        // The automatic path only calls this with 8 or more characters, so this hint appears only
        // for an explicit search on an empty field.
        if (TextUtils.isEmpty(inviterCode)) {
            showToast(R.string.hint_input_inviter);
            return;
        }
        new AsyncTask<String, Integer, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String[] params) {
                TreeMap<String, String> args = new TreeMap<>();
                args.put("identification", inviterCode);
                return NetUtil.httpGet(RegActivity.this, "/api/invitation/query", args);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // An empty response or a parse failure skips to the bottom, which hides the
                // inviter panel and leaves Next in its current state.
                if (!TextUtils.isEmpty(s)) {
                    try {
                        JSONObject json = new JSONObject(s);
                        int state = json.getInt("state");
                        if (state == 200) {
                            findViewById(R.id.ll_inviter).setVisibility(View.VISIBLE);
                            JSONObject data = json.getJSONObject("data");
                            TextView nameView = findViewById(R.id.tv_invite_name);
                            nameView.setText(data.getString("name"));
                            String avatarUrl = data.getString("avatar");
                            ImageView avatarView = findViewById(R.id.iv_avatar);
                            if (TextUtils.isEmpty(avatarUrl)) {
                                avatarView.setImageResource(R.drawable.default_avatar);
                            } else {
                                Glide.with(RegActivity.this)
                                        .load(avatarUrl)
                                        .apply(RequestOptions.circleCropTransform().error(R.drawable.default_avatar)).into(avatarView);
                            }
                            // A later lookup that the server rejects disables Next again.
                            nextButton.setEnabled(true);
                            closeInput();
                        } else {
                            findViewById(R.id.ll_inviter).setVisibility(View.GONE);
                            nextButton.setEnabled(false);
                            if (showRejection) {
                                showToast(json.getString("message"));
                            }
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                findViewById(R.id.ll_inviter).setVisibility(View.GONE);
                showToast(R.string.error_network_fail);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void requestSmsCode() {
        new AsyncTask<String, Integer, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The label is cleared so the spinner shows in its place, and the width frozen in
                // initViews keeps the button from collapsing.
                codeButton.setText("");
                loadingBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(String[] params) {
                TreeMap<String, String> args = new TreeMap<>();
                args.put("phone", phone);
                args.put("for", "signup");
                return NetUtil.httpGet(RegActivity.this, "/api/phone/code", args);
            }

            @Override
            protected void onPostExecute(String s) {
                // The spinner is hidden first on every path, and the label is restored only on
                // failure because a successful send lets the countdown overwrite it.
                loadingBar.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(s)) {
                    try {
                        JSONObject json = new JSONObject(s);
                        int state = json.getInt("state");
                        if (state == 200) {
                            showToast(R.string.smscode_sent);
                            startCountdown();
                        } else {
                            showToast(json.getString("message"));
                            codeButton.setText(R.string.get_code);
                            loadingBar.setVisibility(View.GONE);
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                codeButton.setText(R.string.get_code);
                loadingBar.setVisibility(View.GONE);
                showToast(R.string.error_network_fail);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startCountdown() {
        // Cancelling the old timer keeps two tasks from decrementing the same counter.
        countdown = 60;
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = new Timer();
        // The first tick runs at once and then one runs every 1000 ms. Ticks show "60 S" down to
        // "1 S", and the 61st tick, about 60 s in, shows the resend label and cancels the timer.
        countdownTimer.scheduleAtFixedRate(new CountTask(), 0, 1000);
        // Focus moves to the code field so the user can type the SMS code next.
        codeInput.requestFocus();
    }

    /**
     * Each tick posts a redraw and the decrement to the UI thread. At 0 or below, the button is
     * re-enabled with the resend label and the timer is cancelled.
     */
    class CountTask extends TimerTask {
        @Override
        public void run() {
            // The update runs before the decrement on the UI thread, so the value shown is the one
            // before the decrement.
            runOnUiThread(() -> {
                updateCountdownView();
                --countdown;
            });
        }

        private void updateCountdownView() {
            if (countdown <= 0) {
                codeButton.setEnabled(true);
                codeButton.setText(R.string.getcode_resend);
                // Cancelling from inside the task's own run is allowed by Timer and stops further
                // ticks.
                countdownTimer.cancel();
            } else {
                codeButton.setEnabled(false);
                codeButton.setText(String.valueOf(countdown) + " S");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The timer is stopped only when the activity is finishing, so a paused activity keeps
        // counting. purge drops the cancelled tasks from the timer's queue.
        if (isFinishing() && countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer.purge();
        }
    }

    private void submitSignup() {
        new AsyncTask<String, Integer, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String[] params) {
                TreeMap<String, String> args = new TreeMap<>();
                args.put("phone", phone);
                args.put("code", smsCode);
                args.put("invitation", inviterCode);
                // The device id goes with the signup together with the phone, code and inviter
                // code.
                args.put("device", DevicePreferences.getInstance(RegActivity.this).getDeviceId());
                return NetUtil.httpPost(RegActivity.this, "/api/phone/signup", args);
            }

            @Override
            protected void onPostExecute(String response) {
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject json = new JSONObject(response);
                        int state = json.getInt("state");
                        if (state == 200) {
                            JSONObject data = json.getJSONObject("data");
                            // The response's data object becomes the Account, which supplies the
                            // token for the later WeChat bind.
                            account = new Account(data);
                            showBindWeixinDialog();
                        } else {
                            showToast(json.getString("message"));
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                showToast(R.string.error_network_fail);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showBindWeixinDialog() {
        Dialog bindDialog = new Dialog(this, R.style.custom_dialog);
        bindDialog.setContentView(R.layout.custom_dialog);
        WindowManager.LayoutParams lp = bindDialog.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;

        int width = getResources().getDisplayMetrics().widthPixels;
        // The margin is 90dp rounded to pixels. On a 1080 px screen at density 3.0 it is 270,
        // giving a dialog width of 810.
        int margin = (int) (90 * getResources().getDisplayMetrics().density + 0.5F);
        lp.width = width - margin;
        // A negative vertical margin offsets the centred dialog by 8% of the window height.
        lp.verticalMargin = -0.08f;
        bindDialog.getWindow().setAttributes(lp);
        // Back presses and outside touches are ignored, so only the two dialog buttons close it.
        bindDialog.setCancelable(false);
        bindDialog.setCanceledOnTouchOutside(false);
        bindDialog.findViewById(R.id.tv_cancel).setOnClickListener((View view) -> { onDialogCancel(bindDialog, view); });
        TextView contentTextView = bindDialog.findViewById(R.id.tv_dialog_message);
        contentTextView.setText(getString(R.string.hint_bind_weixin));
        TextView sureButton = bindDialog.findViewById(R.id.tv_ok);
        sureButton.setText("绑定微信");
        sureButton.setOnClickListener((View view) -> { onDialogConfirm(bindDialog, view); });
        bindDialog.show();
    }

    private static void onDialogCancel(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private void onDialogConfirm(Dialog dialog, View view) {
        // The dialog is dismissed after the auth request starts, including when WeChat is not
        // installed.
        startWeixinAuth();
        dialog.dismiss();
    }

    private void startWeixinAuth() {
        // The WeChat API is created and registered once, on first use.
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
            wxApi.registerApp("YOUR_WECHAT_APP_ID");
        }
        if (!wxApi.isWXAppInstalled()) {
            showToast(R.string.weixin_not_installed);
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "none";
        // The transaction tags the request as a bind started by this activity's local class.
        req.transaction = "bind|" + getLocalClassName();
        wxApi.sendReq(req);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this result intent instead of the one that
        // started the activity.
        setIntent(intent);
        boolean isFromWx = intent.getBooleanExtra("isFromWx", false);
        boolean succ = intent.getBooleanExtra("succ", false);
        showLog("onNewIntent isFromWx: " + isFromWx + " succ: " + succ);
        // A bind is submitted only when the intent both comes from WeChat and reports success;
        // otherwise the intent is only logged.
        if (isFromWx && succ) {
            smsCode = intent.getStringExtra("code");
            submitWechatBind();
        }
    }

    private void submitWechatBind() {
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String[] params) {
                TreeMap<String, String> args = new TreeMap<>();
                args.put("code", smsCode);
                // The bind is authorised with the token from the signup response, so it depends on
                // submitSignup having succeeded first.
                return NetUtil.httpPostWithToken(RegActivity.this, "/api/wechat/bind", args, account.getAccessToken());
            }

            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject json = new JSONObject(response);
                        int state = json.getInt("state");
                        if (state == 200) {
                            account.setWechat(json.getString("data"));
                            // The account is saved before the login broadcast and push
                            // registration, so receivers see it already stored.
                            account.saveToPreferences(RegActivity.this);
                            sendBroadcast(new Intent("com.sollerix.fanli.android.user_login"));
                            AccountManager.registerXgPush(getApplicationContext(), String.valueOf(account.getId()));
                            startActivity(new Intent(RegActivity.this, StatusActivity.class));
                            setResult(RESULT_OK);
                            // The activity finishes after opening StatusActivity and setting
                            // RESULT_OK for whoever started it.
                            finish();
                        } else {
                            showToast(json.getString("message"));
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                showToast(R.string.error_network_fail);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * This screen overrides the base class's clipboard check with an empty body, so no clipboard
     * check runs here.
     */
    @Override
    protected void checkClipBoard() {
        //do nothing
    }

}
