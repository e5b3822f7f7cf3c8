package com.sollerix.fanli.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.sollerix.fanli.android.network.NetUtil;

/**
 * WebView with JavaScript on (the bridge of WVJBWebViewClient needs it). userAgent holds the
 * WebView's own default agent, captured when a view is created; the view itself uses that agent,
 * "|", then the NetUtil agent.
 */
public class CustomWebView extends WebView {

    public static String userAgent;

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        userAgent = getSettings().getUserAgentString();
        getSettings().setUserAgentString(userAgent + "|" + NetUtil.getUserAgent(getContext()));
        getSettings().setJavaScriptEnabled(true);
    }
}
