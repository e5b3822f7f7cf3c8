package com.sollerix.fanli.android.views;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebViewClient carrying a small JavaScript bridge.
 * <ul>
 * <li>Page to app: the page navigates to {@code wvjbscheme://message?<encodeURIComponent(json)>}
 * with json {"data": {...}, "callbackId": "cb1"}. shouldOverrideUrlLoading swallows that URL and
 * passes data (a JSONObject, empty when absent) to {@link #onMessage}, by default
 * {@link #onJsCall}, with a callback.</li>
 * <li>App to page: {@code callback.onResult(x)} loads
 * {@code javascript:WVJB._handle({"callbackId":"cb1","data":x})}; {@link #send} does the same
 * without a callbackId.</li>
 * <li>onPageFinished defines, unless the page has its own, {@code WVJB.call(data, cb)} (sends a
 * message, cb gets the answer) and {@code WVJB._handle(m)} (runs the callback of m.callbackId,
 * or {@code WVJB.onMessage} when there is none).</li>
 * </ul>
 */
public class WVJBWebViewClient extends WebViewClient {

    private static final String SCHEME = "wvjbscheme://message?";
    private static final String BRIDGE_JS = "javascript:(function(){if(window.WVJB)return;"
            + "window.WVJB={n:0,cbs:{},"
            + "call:function(d,cb){var id='cb'+(++WVJB.n);if(cb)WVJB.cbs[id]=cb;"
            + "location.href='" + SCHEME + "'+encodeURIComponent(JSON.stringify({data:d,callbackId:id}));},"
            + "_handle:function(m){var cb=m.callbackId?WVJB.cbs[m.callbackId]:WVJB.onMessage;"
            + "delete WVJB.cbs[m.callbackId];if(cb)cb(m.data);}};})()";

    protected final WebView webView;

    public WVJBWebViewClient(WebView webView) {
        this.webView = webView;
    }

    /**
     * Default handler of the page's messages: answers null.
     */
    public void onJsCall(Object data, WVJBResponseCallback callback) {
        callback.onResult(null);
    }

    protected void onMessage(JSONObject data, WVJBResponseCallback callback) {
        onJsCall(data, callback);
    }

    /**
     * Sends data to the page's WVJB.onMessage. Safe to call from any thread.
     */
    protected void send(Object data) {
        answer(null, data);
    }

    private void answer(String callbackId, Object data) {
        JSONObject message = new JSONObject();
        try {
            message.put("callbackId", callbackId);
            message.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String js = "javascript:WVJB._handle(" + message + ")";
        webView.post(() -> webView.loadUrl(js));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!url.startsWith(SCHEME)) {
            return super.shouldOverrideUrlLoading(view, url);
        }
        try {
            JSONObject message = new JSONObject(Uri.decode(url.substring(SCHEME.length())));
            JSONObject data = message.optJSONObject("data");
            String callbackId = message.optString("callbackId", null);
            onMessage(data != null ? data : new JSONObject(), result -> answer(callbackId, result));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        view.loadUrl(BRIDGE_JS);
    }

    public interface WVJBResponseCallback {
        void onResult(Object data);
    }
}
