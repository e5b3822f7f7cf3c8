/*
 * Signs a user in with a phone number and an SMS code. If the returned account has no WeChat
 * binding, the user must bind WeChat before the sign-in is stored. The get-code button runs
 * requestSmsCode, and its success starts a 60-second countdown that CountTask drives on a Timer.
 * The login button or the keyboard's GO key runs signIn. signIn either saves the account and
 * finishes, or holds the account and shows the bind dialog, whose button sends a WeChat auth
 * request. The auth result arrives through onNewIntent, which stores the code in wxAuthCode and
 * calls bindWeixin with the held account's token.
 */
package com.sollerix.fanli.android.activity;

import android.app.Dialog;
import android.content.DialogInterface;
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
import android.widget.ProgressBar;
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

import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONObject;

public class PhoneLoginActivity extends BaseActivity {

  private EditText phoneInput;
  private EditText codeInput;
  private TextView loginButton;
  private TextView getCodeButton;
  /**
   * phone and code are set from the inputs on the UI thread before each background task starts, so
   * every request uses the trimmed values from the moment of the click.
   */
  private String phone;
  private String code;
  private ProgressBar progressBar;
  private Timer timer;
  private Dialog bindDialog;
  /**
   * Seconds left before a new code can be requested. startCountdown sets it to 60, and each timer
   * tick lowers it by one on the UI thread.
   */
  private int countdownSeconds = 0;
  /**
   * Account from a sign-in that had no WeChat binding. It is kept unsaved until bindWeixin
   * succeeds, and its access token authorizes the bind request.
   */
  private Account account;
  private IWXAPI wxApi;
  /**
   * Auth code taken from the WeChat callback intent and read by the background bind request.
   */
  private String wxAuthCode;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_phone_login);
    initToolbar(R.string.title_phone_login);
    setLightStatusBar(Color.BLACK);
    initViews();
  }

  /**
   * The button is enabled only when both fields contain text. The text is not trimmed here, so a
   * field holding only spaces enables the button, but onLoginClick then rejects it with a toast.
   */
  private void updateLoginButton() {
    boolean hasInput = !TextUtils.isEmpty(phoneInput.getText().toString())
        && !TextUtils.isEmpty(codeInput.getText().toString());
    loginButton.setEnabled(hasInput);
  }

  private void initViews() {
    progressBar = findViewById(R.id.pb_loading);
    // Tints the loading spinner with the login colour so it matches the screen.
    progressBar.getIndeterminateDrawable().setColorFilter(
        getResources().getColor(R.color.loginColor),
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
        updateLoginButton();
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
        updateLoginButton();
      }
    });
    getCodeButton = findViewById(R.id.tv_getcode);
    // Fixes the button's width at its first measured width, so clearing the label while loading or
    // showing the countdown does not resize it. The listener removes itself only once the width is
    // positive, because earlier layout passes can report zero.
    getCodeButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        if (getCodeButton.getWidth() > 0) {
          getCodeButton.getLayoutParams().width = getCodeButton.getWidth();
          getCodeButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
      }
    });
    loginButton = findViewById(R.id.tv_login);
    loginButton.setOnClickListener(this::onLoginClick);
    // GO on the code field clicks the login button, so the keyboard path goes through the same
    // checks in onLoginClick.
    codeInput.setImeOptions(EditorInfo.IME_ACTION_GO);
    codeInput.setOnEditorActionListener(this::onEditorAction);
    getCodeButton.setOnClickListener(this::onGetCodeClick);
  }

  /**
   * The phone is checked before the code, so with both fields empty only the phone hint is shown.
   */
  private void onLoginClick(View view) {
    phone = phoneInput.getText().toString().trim();
    if (TextUtils.isEmpty(phone)) {
      showToast(R.string.hint_input_phone);
      return;
    }
    code = codeInput.getText().toString().trim();
    if (TextUtils.isEmpty(code)) {
      showToast(R.string.hint_input_code);
      return;
    }
    signIn();
  }

  private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    if (actionId == EditorInfo.IME_ACTION_GO) {
      loginButton.performClick();
      return true;
    }
    return false;
  }

  private void onGetCodeClick(View view) {
    phone = phoneInput.getText().toString().trim();
    if (TextUtils.isEmpty(phone)) {
      showToast(R.string.hint_input_phone);
      return;
    }
    requestSmsCode();
  }

  private void requestSmsCode() {
    new AsyncTask() {
      @Override
      protected void onPreExecute() {
        super.onPreExecute();
        // Clears the label while the progress bar shows in its place; each failure path below puts
        // the label back.
        getCodeButton.setText("");
        progressBar.setVisibility(View.VISIBLE);
      }

      @Override
      protected String doInBackground(Object[] objects) {
        return sendCodeRequest((String[])objects);
      }

      @Override
      protected void onPostExecute(Object o) {
        handleCodeResponse((String) o);
      }

      protected String sendCodeRequest(String... strings) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("phone", phone);
        params.put("for", "signin");
        return NetUtil.httpGet(PhoneLoginActivity.this, "/api/phone/code",
            params);
      }

      protected void handleCodeResponse(String response) {
        progressBar.setVisibility(View.GONE);
        // An empty response, or a body that is not valid JSON, falls through to the network-error
        // toast and restores the button. A parsed response returns early on both branches.
        if (!TextUtils.isEmpty(response)) {
          try {
            JSONObject json = new JSONObject(response);
            // State 200 starts the countdown, which keeps the label replaced until the count
            // reaches zero. Any other state shows the server's message and restores the label.
            if (json.getInt("state") == 200) {
              showToast(R.string.smscode_sent);
              startCountdown();
            } else {
              showToast(json.getString("message"));
              getCodeButton.setText(R.string.get_code);
              progressBar.setVisibility(View.GONE);
            }
            return;
          } catch (Exception exception) {
            exception.printStackTrace();
          }
        }
        getCodeButton.setText(R.string.get_code);
        progressBar.setVisibility(View.GONE);
        showToast(R.string.error_network_fail);
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
  }

  private void signIn() {
    new AsyncTask() {
      @Override
      protected void onPreExecute() {
        super.onPreExecute();
      }

      @Override
      protected String doInBackground(Object[] objects) {
        return sendSignInRequest((String[])objects);
      }

      protected String sendSignInRequest(String... strings) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("phone", phone);
        params.put("code", code);
        // The device id from DevicePreferences is sent with the phone and code in the sign-in
        // request.
        params.put("device", DevicePreferences.getInstance(PhoneLoginActivity.this).getDeviceId());
        return NetUtil.httpPost(PhoneLoginActivity.this, "/api/phone/signin", params);
      }

      @Override
      protected void onPostExecute(Object o) {
        handleSignInResponse((String) o);
      }

      protected void handleSignInResponse(String response) {
        if (!TextUtils.isEmpty(response)) {
          try {
            JSONObject json = new JSONObject(response);
            // State 200 with a non-null "wechat" key in data means the account is already bound,
            // so it is saved, broadcast, registered for push, and the activity finishes. Without
            // that key, the account is only held and the bind dialog opens. State 402 shows the
            // not-registered dialog, and any other state shows the server's message.
            if (json.getInt("state") == 200) {
              JSONObject data = json.getJSONObject("data");
              Account acc = new Account(data);
              if (data.has("wechat") && !data.isNull("wechat")) {
                acc.saveToPreferences(PhoneLoginActivity.this);
                sendBroadcast(new Intent("com.sollerix.fanli.android.user_login"));
                AccountManager.registerXgPush(getApplicationContext(),
                    String.valueOf(acc.getId()));
                finish();
              } else {
                PhoneLoginActivity.this.account = acc;
                showBindDialog();
              }
            } else if (json.getInt("state") == 402) {
              showNotRegisteredDialog();
            } else {
              showToast(json.getString("message"));
            }
            return;
          } catch (Exception exception) {
            exception.printStackTrace();
          }
        }
        showToast(R.string.error_network_fail);
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
  }

  /**
   * Restarts the count at 60 and cancels any earlier timer, so two tasks never lower the same
   * counter. The first tick runs at once: it shows "60 S" and lowers the count to 59. The tick at
   * 59 s shows "1 S" and reaches 0, and the tick at 60 s re-enables the button.
   */
  private void startCountdown() {
    countdownSeconds = 60;
    if (timer != null) {
      timer.cancel();
    }
    timer = new Timer();
    timer.scheduleAtFixedRate(new CountTask(), 0, 1000);
    codeInput.requestFocus();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The timer is stopped only when the activity is finishing, so a countdown keeps running
    // through a pause, such as while the WeChat app is in front.
    if (isFinishing() && timer != null) {
      timer.cancel();
      timer.purge();
    }
  }

  private void showBindDialog() {
    final Dialog tipDialog = new Dialog(this, R.style.custom_dialog);
    bindDialog = tipDialog;
    tipDialog.setContentView(R.layout.custom_dialog);
    WindowManager.LayoutParams layoutParams = tipDialog.getWindow().getAttributes();
    layoutParams.gravity = Gravity.CENTER;
    // Converts 90 dp to pixels with rounding. At density 3 this gives 270 px, so on a 1080 px wide
    // screen the dialog is 810 px wide.
    int margin = (int) (90 * getResources().getDisplayMetrics().density + 0.5f);
    layoutParams.width = getResources().getDisplayMetrics().widthPixels - margin;
    // Offsets the centred dialog vertically by 8% of the window height.
    layoutParams.verticalMargin = -0.08f;
    tipDialog.getWindow().setAttributes(layoutParams);
    // The dialog cannot be dismissed by back or by an outside touch; only its buttons close it.
    tipDialog.setCancelable(false);
    tipDialog.setCanceledOnTouchOutside(false);
    tipDialog.findViewById(R.id.tv_cancel).setOnClickListener(v -> dismissDialog(tipDialog, v));

    TextView messageTextView = tipDialog.findViewById(R.id.tv_dialog_message);
    messageTextView.setText(getString(R.string.hint_bind_weixin));
    TextView ok = tipDialog.findViewById(R.id.tv_ok);
    ok.setText("绑定微信");
    ok.setOnClickListener(this::onBindWeixinClick);
    tipDialog.show();
  }

  private static void dismissDialog(final Dialog dialog, View view) {
    dialog.dismiss();
  }

  private void onBindWeixinClick(View view) {
    startWeixinAuth();
  }

  private void startWeixinAuth() {
    if (wxApi == null) {
      // The API object is created and registered once, then reused for later bind attempts.
      wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
      wxApi.registerApp("YOUR_WECHAT_APP_ID");
    }
    // Without an installed WeChat app, only a toast is shown and no request is sent.
    if (!wxApi.isWXAppInstalled()) {
      showToast(R.string.weixin_not_installed);
      return;
    }
    SendAuth.Req req = new SendAuth.Req();
    req.scope = "snsapi_userinfo";
    req.state = "none";
    // Tags the request with "bind|" plus this activity's local class name.
    req.transaction = "bind|" + getLocalClassName();
    wxApi.sendReq(req);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes getIntent return this latest intent. Only an intent with both the isFromWx
    // and succ flags set starts the bind; any other intent is just logged.
    setIntent(intent);
    boolean isFromWx = intent.getBooleanExtra("isFromWx", false);
    boolean succ = intent.getBooleanExtra("succ", false);
    showLog("onNewIntent isFromWx: " + isFromWx + " succ: " + succ);
    if (isFromWx && succ) {
      wxAuthCode = intent.getStringExtra("code");
      bindWeixin();
    }
  }

  private void bindWeixin() {
    new AsyncTask() {
      @Override
      protected Object doInBackground(Object[] objects) {
        return bindInBackground((String[])objects);
      }

      @Override
      protected void onPostExecute(Object o) {
        onBindResult((String) o);
      }

      protected String bindInBackground(String... strings) {
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("code", wxAuthCode);
        // Authorizes the bind with the held account's token. account is set only on signIn's
        // unbound path, which is the only path that opens the bind dialog.
        return NetUtil.httpPostWithToken(PhoneLoginActivity.this, "/api/wechat/bind", params,
            account.getAccessToken());
      }

      protected void onBindResult(String response) {
        super.onPostExecute(response);
        if (!TextUtils.isEmpty(response)) {
          try {
            JSONObject json = new JSONObject(response);
            if (json.getInt("state") == 200) {
              // data holds the WeChat binding as a string. The account is stored only after this
              // succeeds, followed by the same broadcast and push registration that signIn uses
              // for a bound account.
              account.setWechat(json.getString("data"));
              account.saveToPreferences(PhoneLoginActivity.this);
              sendBroadcast(new Intent("com.sollerix.fanli.android.user_login"));
              AccountManager.registerXgPush(getApplicationContext(), String.valueOf(account.getId()));
              bindDialog.dismiss();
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
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
  }

  /**
   * The positive button opens RegActivity, the neutral button finishes this screen, and the
   * negative button only closes the dialog.
   */
  private void showNotRegisteredDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage("该手机号不是吉娃娃注册账号，使用其他账号登录或者注册吉娃娃账号");
    builder.setNegativeButton("取消", null);
    builder.setPositiveButton("立即注册", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        Intent intent = new Intent(PhoneLoginActivity.this, RegActivity.class);
        startActivity(intent);
      }
    });
    builder.setNeutralButton("微信号登录", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        finish();
      }
    });
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * One tick of the resend countdown, scheduled every 1000 ms by startCountdown.
   */
  class CountTask extends TimerTask {
    @Override
    public void run() {
      // run executes on the timer thread, so view changes and the decrement are posted to the UI
      // thread, where the counter is also reset.
      runOnUiThread(() -> {
        updateCountdownText();
        countdownSeconds--;
      });
    }

    private void updateCountdownText() {
      // At zero or below, the button is re-enabled with the resend label and the timer is
      // cancelled. Otherwise the button stays disabled and shows the seconds left followed by "
      // S".
      if (countdownSeconds <= 0) {
        getCodeButton.setEnabled(true);
        getCodeButton.setText(R.string.getcode_resend);
        timer.cancel();
      } else {
        getCodeButton.setEnabled(false);
        getCodeButton.setText(String.valueOf(countdownSeconds) + " S");
      }
    }
  }
}
