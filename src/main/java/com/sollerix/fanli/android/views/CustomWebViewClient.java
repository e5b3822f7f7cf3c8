package com.sollerix.fanli.android.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.sollerix.fanli.android.activity.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's web client. Bridge messages it handles before onJsCall:
 * <ul>
 * <li>{"action": "login", "url": target}: keeps target in loginTarget (opened after login) and
 * the callback in responseCallback, and starts LoginActivity with request code 969; the host
 * answers the callback when that result arrives.</li>
 * <li>{"style": "share", "title", "desc", "circle", "link", "clipData", "imgUrl"}: the message
 * becomes shareData, then goes on to onJsCall.</li>
 * </ul>
 * Other messages go straight to onJsCall.
 */
public class CustomWebViewClient extends WVJBWebViewClient {

    public static final int REQUEST_LOGIN = 969;

    protected final Activity activity;
    /** Pending post-login target: a URL or a Router link. */
    public String loginTarget;
    /** Bridge callback waiting for the login result. */
    public WVJBResponseCallback responseCallback;
    /** Share data of the page, for the share dialog. */
    public JSONObject shareData;

    /**
     * The flag's meaning is not visible in the app's code; it is accepted and not used.
     */
    public CustomWebViewClient(CustomWebView webView, Activity activity, boolean flag) {
        super(webView);
        this.activity = activity;
    }

    @Override
    protected void onMessage(JSONObject data, WVJBResponseCallback callback) {
        if ("login".equals(data.optString("action"))) {
            loginTarget = data.optString("url");
            responseCallback = callback;
            activity.startActivityForResult(new Intent(activity, LoginActivity.class), REQUEST_LOGIN);
            return;
        }
        if ("share".equals(data.optString("style"))) {
            shareData = data;
        }
        onJsCall(data, callback);
    }

    /**
     * Passes a scanned code to the page as {"action": "scan", "result": result}.
     */
    public void onScanResult(String result) {
        try {
            send(new JSONObject().put("action", "scan").put("result", result));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Told whether the WebView has history to go back through. Nothing to do here.
     */
    public void setCanGoBack(boolean canGoBack) {
    }

    /**
     * Shows message with one OK button, which confirms result.
     */
    public void showAlert(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm())
                .show();
    }

    /**
     * Shows message with OK (confirms result) and Cancel (cancels it).
     */
    public void showConfirm(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> result.cancel())
                .show();
    }
}
