/*
 * Drives WebActivity through Robolectric's ShadowWebView. There is no page engine, so the test
 * calls the captured WebViewClient and WebChromeClient callbacks directly. open builds the screen
 * for a url and stores the controller and WebView in the fields screen and view, which secondPage,
 * navigate and the tests all read, so open must run first. The tests cover the user agent, title,
 * error and refresh views, back navigation, bridge messages for sharing and login, the
 * authorization redirect, JavaScript alerts and confirms, and the file chooser.
 */
package com.sollerix.fanli.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sollerix.fanli.android.account.Account;
import com.sollerix.fanli.android.account.AccountManager;
import com.sollerix.fanli.android.activity.LoginActivity;
import com.sollerix.fanli.android.activity.WebActivity;
import com.sollerix.fanli.android.dialog.ShareDialog;
import com.sollerix.fanli.android.network.NetUtil;
import com.sollerix.fanli.android.views.CustomWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebTest extends AppTest {
    /**
     * Reassigned on every open call; the second open in the first test replaces both fields.
     */
    private ActivityController<WebActivity> screen;
    private WebView view;

    @Test
    public void pageLoadsWithAgentAndTitleRefreshesGoesBackAndCloses() throws Exception {
        String url = server.baseUrl() + "/pages/notice.html";
        WebActivity web = open(url);
        ShadowWebView page = shadowOf(view);
        assertEquals(url, page.getLastLoadedUrl());
        // The user agent joins the web view's own string and NetUtil's agent with a "|".
        assertEquals(CustomWebView.userAgent + "|" + NetUtil.getUserAgent(web), view.getSettings().getUserAgentString());
        page.getWebChromeClient().onReceivedTitle(view, "平台公告");
        assertEquals("平台公告", text(web, R.id.toolbar_center_title));
        SwipeRefreshLayout swiper = web.findViewById(R.id.swiper);
        // SwipeRefreshLayout keeps its listener in the private field mListener. Reading it by
        // reflection lets the test fire a refresh without a touch gesture.
        Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. The error shows layoutNoNet.
        page.getWebViewClient().onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", url);   // the load fails
        assertEquals(View.VISIBLE, web.findViewById(R.id.layoutNoNet).getVisibility());
        ((SwipeRefreshLayout.OnRefreshListener) refresh.get(swiper)).onRefresh();
        assertEquals(1, page.getReloadInvocations());
        // One reload and a visible spinner. They clear only when secondPage reports the page
        // finished.
        assertTrue(swiper.isRefreshing());

        View close = secondPage(url);                                   // the reload succeeds
        assertEquals(View.GONE, web.findViewById(R.id.layoutNoNet).getVisibility());
        assertEquals(View.VISIBLE, view.getVisibility());
        assertFalse(swiper.isRefreshing());
        assertEquals(View.VISIBLE, close.getVisibility());
        // With two history entries the first back goes back inside the WebView; the second back
        // finishes the screen.
        web.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(web.isFinishing());
        web.onBackPressed();
        assertTrue(web.isFinishing());
        web = open(url);
        // The close button finishes the screen directly, whatever the history holds.
        secondPage(url).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void bridgeSharesWithPageDataAndAsksForLoginThenOpensTarget() throws Exception {
        WebActivity web = open(server.baseUrl() + "/pages/activity.html?id=618");
        navigate(bridge("{\"style\":\"share\",\"title\":\"618好券\",\"desc\":\"限时\",\"circle\":\"圈\","
                + "\"link\":\"https://www.rebate-app.example/618\",\"clipData\":\"口令618\",\"imgUrl\":\"\"}", "cb1"));
        // The bridge answers a share message at once by loading WVJB._handle with the callback id
        // and true.
        assertEquals("javascript:WVJB._handle({\"callbackId\":\"cb1\",\"data\":true})", shadowOf(view).getLastLoadedUrl());
        Toolbar toolbar = web.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().getItem(1).isVisible());
        // Menu item 1 appears after the share message. Tapping it copies clipData to the clipboard
        // and shows ShareDialog.
        toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(1).getItemId(), 0);
        ShareDialog share = (ShareDialog) ShadowDialog.getLatestDialog();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("口令618", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        share.findViewById(R.id.ll_wx).performClick();
        // Picking ll_wx tells the page through shareCallback, with the target "friend" and the
        // caller "user".
        assertEquals("javascript:shareCallback({\"to\":\"friend\",\"caller\":\"user\"})", shadowOf(view).getLastLoadedUrl());

        String target = server.baseUrl() + "/pages/task.html";
        navigate(bridge("{\"action\":\"login\",\"url\":\"" + target + "\"}", "cb2"));
        // The login action starts LoginActivity for a result and keeps the target url.
        ShadowActivity.IntentForResult login = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        signIn();
        // The result arrives while the screen is paused. The bridge callback is answered right
        // away, but the target url loads only on resume.
        screen.pause();
        shadowOf(web).receiveResult(login.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:WVJB._handle({\"callbackId\":\"cb2\",\"data\":true})", shadowOf(view).getLastLoadedUrl());
        screen.resume();
        assertEquals(target, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void taobaoCodeIsRecordedThenAccountRefreshedAndScreenClosed() throws Exception {
        Account account = signIn();
        // The account starts at "1". The test reads a fresh copy from AccountManager afterwards,
        // so the new "2" must have been saved, not only set in memory.
        account.setAlibaba("1");
        account.saveToPreferences(context);
        WebActivity web = open(server.baseUrl() + "/pages/oauth/taobao/redirect.html");
        // The client intercepts the authorized url carrying the code. The screen then finishes on
        // its own, which waitUntil awaits.
        navigate("https://www.rebate-shop.example/api/alibaba/authorized?code=tb5e1f0a77");
        waitUntil(web::isFinishing);
        assertEquals("2", AccountManager.getInstance(context).loadAccount().getAlibaba());
    }

    @Test
    public void alertConfirmAndFileChooserAnswerThePage() {
        WebActivity web = open(server.baseUrl() + "/pages/notice.html");
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        List<Object> answers = new ArrayList<>();
        // The ResultReceiver records the JsResult's outcome. The alert has no negative button, and
        // confirming it records true.
        chrome.onJsAlert(view, "", "已领取", new JsResult(result -> answers.add(result.getResult())));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(true), answers);
        JsResult asked = new JsResult(answers::add);
        chrome.onJsConfirm(view, "", "确定吗", asked);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the confirm cancels its JsResult.
        assertTrue(shadowOf(asked).wasCancelled());

        answers.clear();
        // The answers list now takes the file chooser callback's value, so index 0 is the gallery
        // answer and index 1 is the camera answer.
        chrome.onShowFileChooser(view, answers::add, imageChooser());
        choose(1);
        ShadowActivity.IntentForResult pick = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Uri photo = Uri.parse("content://media/external/images/1");
        shadowOf(web).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        // The picked Uri is answered as a one-element array.
        assertArrayEquals(new Uri[]{photo}, (Uri[]) answers.get(0));
        // Taking a photo without the camera permission asks for it and answers the page with null.
        chrome.onShowFileChooser(view, answers::add, imageChooser());
        choose(0);
        assertEquals(Manifest.permission.CAMERA, shadowOf(web).getLastRequestedPermission().requestedPermissions[0]);
        // Index 1 holds the camera attempt's answer, which is null because the permission was only
        // requested.
        assertNull(answers.get(1));
    }

    private WebActivity open(String url) {
        // The url goes in the "url" extra; setup runs the screen through create, start and resume.
        screen = Robolectric.buildActivity(WebActivity.class, new Intent(context, WebActivity.class).putExtra("url", url)).setup();
        view = screen.get().findViewById(R.id.swipe_target);
        return screen.get();
    }

    /** The page goes on to a second page; returns the toolbar's close button. */
    private View secondPage(String url) {
        // Two history entries make back navigation possible and the close button visible.
        // onPageFinished plus an idle lets the screen update its views. close.get(0) throws if no
        // view with the content description "关闭" is found.
        shadowOf(view).pushEntryToHistory(url);
        shadowOf(view).pushEntryToHistory(url + "?next");
        shadowOf(view).getWebViewClient().onPageFinished(view, url + "?next");
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> close = new ArrayList<>();
        screen.get().findViewById(R.id.toolbar).findViewsWithText(close, "关闭", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return close.get(0);
    }

    private static String bridge(String data, String callbackId) {
        // The data is put into the JSON unquoted, so it must already be valid JSON. The whole
        // object is URI-encoded after the query mark.
        return "wvjbscheme://message?" + Uri.encode("{\"data\":" + data + ",\"callbackId\":\"" + callbackId + "\"}");
    }

    /** The page navigates to url, as the WebView engine reports it. */
    private void navigate(String url) {
        // A dynamic proxy stands in for WebResourceRequest. getUrl returns the given url, every
        // boolean method returns true, and all other methods return null.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl")
                        ? Uri.parse(url) : method.getReturnType() == boolean.class ? Boolean.TRUE : null);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Accepts images with capture enabled. createIntent gives ACTION_GET_CONTENT, the action the
     * gallery pick is checked against.
     */
    private static WebChromeClient.FileChooserParams imageChooser() {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return true; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
    }

    private static void choose(int item) {
        // The chooser dialog is the appcompat AlertDialog, unlike the android.app dialogs for
        // alert and confirm. Item 0 leads to the camera and item 1 to the gallery.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
