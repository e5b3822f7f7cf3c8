/*
 * Hosts one web page in a WebView with a toolbar, a SwipeRefreshLayout, a no-network layout, a
 * full-screen video container and image or file upload for page forms. onCreate reads the url
 * extra and finishes when it is empty. It then wires a page client whose callbacks drive the
 * title, close button, error layout and share menu, and a chrome client that handles full-screen
 * views, JS dialogs, progress and file chooser requests. Chooser, camera, scan and login results
 * come back through onActivityResult, which answers the pending page callback. The broadcast
 * receiver registered in onCreate is unregistered in onPause only when the activity is finishing,
 * and the WebView is destroyed there too.
 */
package com.sollerix.fanli.android.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sollerix.fanli.android.R;
import com.sollerix.fanli.android.Router;
import com.sollerix.fanli.android.account.Account;
import com.sollerix.fanli.android.account.AccountManager;
import com.sollerix.fanli.android.dialog.ShareDialog;
import com.sollerix.fanli.android.network.NetUtil;
import com.sollerix.fanli.android.views.CustomWebView;
import com.sollerix.fanli.android.views.CustomWebViewClient;
import com.sollerix.fanli.android.views.WVJBWebViewClient;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WebActivity extends BaseActivity {

    /**
     * No-network layout. onReceivedError shows it, and onPageFinished hides it when no error is
     * flagged. A tap on it reloads through onRefresh.
     */
    protected View refreshLayout;
    private CustomWebView webView;
    private Toolbar toolbar;
    private TextView titleText;
    private View closeButton;
    private ProgressBar progressBar;
    /**
     * Set by onReceivedError and cleared only by onRefresh. While it is set, onPageFinished and
     * onReceivedTitle show the failure title instead of the page title.
     */
    private boolean isShowFailed;
    private SwipeRefreshLayout swiper;
    private AccountManager accountManager;
    private CustomWebViewClient client;
    Receiver receiver = new Receiver();
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Non-null while a full-screen view from onShowCustomView sits in customViewContainer.
     * inCustomView tests it and onHideCustomView clears it.
     */
    private View mCustomView;
    private FrameLayout customViewContainer;
    private WebChromeClient mWebChromeClient;
    private static final int REQUEST_CHOOSE_FILE = 699;
    /**
     * Used both as the camera permission request code and as the capture activity's request code.
     */
    private static final int REQUEST_CAMERA = 996;
    /**
     * Pending page callback stored by onShowFileChooser. It is a raw type, so one field takes the
     * Uri[] form on API 21+ and a single Uri below. Each path that ends the request hands it a
     * result or null, because WebView waits for an answer once onShowFileChooser returns true.
     */
    private ValueCallback fileChooseCallBack;
    /**
     * File the camera app is told to write to. It is set just before the capture intent and read
     * back when REQUEST_CAMERA returns OK.
     */
    private String mCamPath;

    private static final String TAG = WebActivity.class.getName();


    /**
     * Shows a non-cancelable dialog about a denied permission. The positive button opens the
     * system application settings list under request code 1, which onActivityResult does not
     * handle. The negative button finishes the activity only when quitActivityOnCancel is true.
     */
    public static void showSetting(final Activity activity, String message, boolean quitActivityOnCancel) {

        new AlertDialog.Builder(activity)
                .setTitle(R.string.request_permission)
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    if(quitActivityOnCancel) {
                        activity.finish();
                    }
                })
                .setPositiveButton(R.string.go_to_settings, (dialog, which) -> {
                    activity.startActivityForResult(new Intent(Settings.ACTION_APPLICATION_SETTINGS), 1);
                })
                .setMessage(message)
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Lets the user choose the camera (item 0) or the gallery (item 1) for a page's image upload.
     * The result reaches fileChooseCallBack through onActivityResult. It gets null directly when
     * the dialog is cancelled or camera permission is missing.
     */
    private void showImageChoice() {
        String items[] = new String[] {
                "拍照", "从相册选择"
        };



        AlertDialog dialog = new AlertDialog.Builder(this)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent actionIntent = new Intent();
                        if(which == 0) {
                            if (ContextCompat.checkSelfPermission(WebActivity.this,
                                    Manifest.permission.CAMERA)
                                    != PackageManager.PERMISSION_GRANTED) {
                                // Permission is not granted
                                if (ActivityCompat.shouldShowRequestPermissionRationale(WebActivity.this,
                                        Manifest.permission.CAMERA)) {
                                    // Records that the rationale case has been seen.
                                    // shouldShowRequestPermissionRationale is false both before
                                    // the first request and after a permanent denial, so this flag
                                    // tells the two apart and sends the second case to the
                                    // settings dialog.
                                    getSharedPreferences("camera_permission", MODE_PRIVATE).edit().putBoolean("show", true).commit();

                                    ActivityCompat.requestPermissions(WebActivity.this,
                                            new String[]{Manifest.permission.CAMERA},
                                            REQUEST_CAMERA);


                                } else if(getSharedPreferences("camera_permission", MODE_PRIVATE).getBoolean("show", false)){
                                    showSetting(WebActivity.this, "在设置-应用-" + getApplicationContext().getString(R.string.app_name) + "-权限中开启相机权限，以正常使用更换头像等功能", false);
                                } else {

                                    // No explanation needed, we can request the permission.
                                    ActivityCompat.requestPermissions(WebActivity.this,
                                            new String[]{Manifest.permission.CAMERA},
                                            REQUEST_CAMERA);
                                }
                                // The permission answer comes later, so the page's pending upload
                                // is answered with null now rather than left open.
                                if(fileChooseCallBack != null)
                                    fileChooseCallBack.onReceiveValue(null);

                                return;
                            } else {
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // The photo is named by the current time in milliseconds inside
                                // the app's external cache directory, as in <cache>/<millis>.jpg.
                                mCamPath = getExternalCacheDir().getPath();
                                mCamPath += "/"+System.currentTimeMillis()+".jpg";
                                // EXTRA_OUTPUT makes the camera write the image to mCamPath, so
                                // onActivityResult builds the result URI from that path.
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCamPath)));
                                startActivityForResult(intent, REQUEST_CAMERA);
                            }
                        } else {
                            actionIntent.setAction(Intent.ACTION_GET_CONTENT);
                            actionIntent.setType("image/*");
                            startActivityForResult(actionIntent, REQUEST_CHOOSE_FILE);
                        }

                    }
                })
                .setCancelable(true)
                .create();
        // Back or a tap outside cancels the dialog, and the pending chooser gets null so the page
        // is not left waiting.
        dialog.setOnCancelListener(dialog1 -> {
            if(fileChooseCallBack!= null)
                fileChooseCallBack.onReceiveValue(null);
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        setLightStatusBar(Color.BLACK);
        refreshLayout = findViewById(R.id.layoutNoNet);
        if(refreshLayout != null) {
            refreshLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRefresh();
                }
            });
        }
        customViewContainer = findViewById(R.id.customViewContainer);
        // A true nobar extra hides the toolbar, but it is still installed as the support action
        // bar below.
        boolean nobar = getIntent().getBooleanExtra("nobar", false);
        accountManager = AccountManager.getInstance(this);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Color.WHITE);
        if(nobar) {
            toolbar.setVisibility(View.GONE);
        }
        toolbar.setTitle("");
        titleText = findViewById(R.id.toolbar_center_title);
        setSupportActionBar(toolbar);

        // The navigation icon steps back through history via onBackPressed. The logo becomes a
        // close button that finishes the activity outright.
        toolbar.setNavigationIcon(R.drawable.webview_back);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        toolbar.setLogo(R.drawable.close_webview);
        toolbar.setLogoDescription("关闭");
        ArrayList<View> outViews = new ArrayList<>();
        // The toolbar logo has no id, so this is how its view is found and turned into the close
        // button.
        toolbar.findViewsWithText(outViews, "关闭", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The close button starts hidden, and setCanGoBack shows it once there is history. Its
        // padding is 6dp and it shifts 16dp left, so at density 3 that is 18px of padding and a
        // translation of -48px.
        if(outViews.size()>0){
            closeButton= outViews.get(0);
            closeButton.setVisibility(View.GONE);
            closeButton.setOnClickListener(v -> finish());
            final float scale = getResources().getDisplayMetrics().density;
            int padding = (int) (6 * scale);
            closeButton.setPadding(padding, padding, padding, padding);
            closeButton.setTranslationX(-16*scale);
        }


        progressBar = findViewById(R.id.webview_progressbar);
        progressBar.bringToFront();
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setIndeterminate(false);



        String title = getIntent().getStringExtra("title");
        String url = getIntent().getStringExtra("url");
        // An empty or missing url ends the activity before the receiver is registered or the
        // WebView is set up.
        if(TextUtils.isEmpty(url)) {
            finish();
            return;
        }





        // Logout and close broadcasts finish this screen. The login broadcast is received but does
        // nothing (see Receiver).
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sollerix.fanli.android.user_logout");
        filter.addAction("com.sollerix.fanli.android.user_login");
        filter.addAction("com.sollerix.fanli.android.close_webview");
        registerReceiver(receiver, filter);

        if(!TextUtils.isEmpty(title)) {
            titleText.setText(title);
        }
        webView = findViewById(R.id.swipe_target);
        swiper = findViewById(R.id.swiper);
        swiper.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        // Swipe refresh clears the error flag and reloads with a rebuilt user agent.
        // onPageFinished or onReceivedError stops the spinner again.
        swiper.setOnRefreshListener(() -> {
            swiper.setRefreshing(true);
            onRefresh();
        });

        // The bridge client is extended here. JS calls configure the share menu, page callbacks
        // drive the title, error layout and close button, and each navigation is checked by
        // handleUrl.
        client = new CustomWebViewClient(webView, this, true) {
            @Override
            public void onJsCall(Object data, final WVJBWebViewClient.WVJBResponseCallback callback) {


                JSONObject json = (JSONObject) data;
                // The call is handled only once the options menu has items, and before that the JS
                // callback gets no response. An empty style hides items 0 and 1, share hides 0 and
                // turns 1 into the share button, and other styles leave the menu alone. In all of
                // these cases the callback gets true on the UI thread, even when style is missing
                // and the JSONException is logged.
                if(toolbar != null && toolbar.getMenu() != null && toolbar.getMenu().size() != 0) {

                    try {
                        String style = json.getString("style");
                        if(style != null) {
                            switch (style) {
                                case ""://页默认+关闭
                                    toolbar.getMenu().getItem(0).setVisible(false);
                                    toolbar.getMenu().getItem(1).setVisible(false);
                                    break;
                                case "share"://页默认+关闭+分享
                                    toolbar.getMenu().getItem(0).setVisible(false);
                                    toolbar.getMenu().getItem(1).setVisible(true);
                                    toolbar.getMenu().getItem(1).setIcon(R.drawable.icon_share);
                                    toolbar.getMenu().getItem(1).setOnMenuItemClickListener(onShare);
                                    toolbar.getMenu().getItem(1).setTitle("分享");
                                    break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(true);
                        }
                    });
                }
            }

            private void setCloseButtonVisible(boolean visible) {
                closeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
            }

            @Override
            public void setCanGoBack(boolean visible) {
                // Posting to the UI thread lets this be called from any thread, since the view may
                // only be touched on the main thread.
                runOnUiThread(() -> setCloseButtonVisible(visible));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "onPageFinished");
                swiper.setRefreshing(false);
                // With no error flagged, the page is shown and the error layout hidden. The
                // toolbar takes the page title unless the url ends with it, so a page with no
                // title of its own, whose title WebView reports as its url, keeps the title passed
                // in the intent.
                if(!isShowFailed) {
                    refreshLayout.setVisibility(View.GONE);
                    isShowFailed = false;
                    webView.setVisibility(View.VISIBLE);

                    if(webView.getUrl() != null && !webView.getUrl().endsWith(webView.getTitle()))
                        titleText.setText(webView.getTitle());
                } else {
                    titleText.setText("加载失败");
                }

                // Refreshes close-button visibility after each load, since history may have grown.
                setCanGoBack(webView.canGoBack());
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                Log.d(TAG, "onReceivedError");
                // Hides the page and shows the no-network layout. isShowFailed stays set until
                // onRefresh, so later onPageFinished calls keep the failure title.
                webView.setVisibility(View.GONE);
                isShowFailed = true;
                refreshLayout.setVisibility(View.VISIBLE);
                swiper.setRefreshing(false);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Every certificate error cancels the request instead of proceeding.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // The SDK checks split the work so handleUrl runs in one overload or the other for
                // a given API level, never in both. The request overload is called from API 24.
                if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                    handleUrl(Uri.parse(url));
                }
                setCanGoBack(webView.canGoBack());
                return super.shouldOverrideUrlLoading(view, url);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                setCanGoBack(webView.canGoBack());
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    handleUrl(request.getUrl());
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

                @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d(TAG, "onPageStarted");
            }
        };
        webView.setWebViewClient(client);
        webView.setWebChromeClient(mWebChromeClient = new WebChromeClient() {

            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                // Only one full-screen view is shown at a time, and a second request is refused by
                // telling its callback it is already hidden. An accepted view replaces the WebView
                // inside customViewContainer and forces landscape.
                if (mCustomView != null) {
                    callback.onCustomViewHidden();
                } else {
                    mCustomView = view;
                    webView.setVisibility(View.GONE);
                    customViewContainer.setVisibility(View.VISIBLE);
                    customViewContainer.addView(view);
                    customViewCallback = callback;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                // Portrait is restored before the null check, so it also happens when no custom
                // view is showing.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


                if (mCustomView == null) {
                    return;
                } else {
                    webView.setVisibility(View.VISIBLE);
                    customViewContainer.setVisibility(View.GONE);

                    // Hide the custom view.
                    mCustomView.setVisibility(View.GONE);

                    // Remove the custom view from its container.
                    customViewContainer.removeView(mCustomView);
                    // Tells the page the full-screen view is gone. mCustomView is cleared last, so
                    // inCustomView stays true until cleanup is done.
                    customViewCallback.onCustomViewHidden();

                    mCustomView = null;
                }
            }

            // Inflated on first request and reused for later videos.
            private View progressView;
            @Override
            public View getVideoLoadingProgressView() {
                if (progressView == null) {
                    progressView = LayoutInflater.from(WebActivity.this).inflate(R.layout.video_progress, null);
                }
                return progressView;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     final JsResult result) {
                // The page client draws the dialog. Returning true means WebView shows none of its
                // own and waits on result.
                client.showAlert(view, url, message, result);
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message,
                                       final JsResult result) {
                client.showConfirm(view, url, message,result);
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // A title that is the tail of the url, as WebView reports for untitled pages, is
                // ignored so the current title stays.
                if(view.getUrl().endsWith(title))
                    return;
                if(isShowFailed)
                    titleText.setText("加载失败");
                else
                    titleText.setText(title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                updateProgress(newProgress);
            }


            @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                Log.d(TAG, "onShowFileChooser " + fileChooserParams.isCaptureEnabled());
                // Kept for onActivityResult or showImageChoice to answer.
                fileChooseCallBack = filePathCallback;

                if(fileChooserParams.isCaptureEnabled()) {
                    String accept[] = fileChooserParams.getAcceptTypes();
                    if(accept != null && accept.length > 0) {
                        for (String acceptType : accept) {
                            if(acceptType.contains("image")) {
                                showImageChoice();
                                return true;
                            }
                        }
                    }
                }
                Intent intent = fileChooserParams.createIntent();
                startActivityForResult(intent, REQUEST_CHOOSE_FILE);
                return true;
            }



        });
        if(savedInstanceState != null) {
            // A pending post-login target survives recreation through onSaveInstanceState, and
            // onResume acts on it.
            client.loginTarget = savedInstanceState.getString("loginCallBack");
        }
        webView.loadUrl(url);
    }

    /**
     * Watches navigations for the account-binding authorization redirect. Its code query parameter
     * is posted to the server in the background. When state is 200, the saved account is refreshed
     * from the account detail response. The activity then finishes whatever the outcome, and the
     * navigation itself is left to super.
     */
    private void handleUrl(Uri uri) {
        if(uri.toString().startsWith("https://www.rebate-shop.example/api/alibaba/authorized")) {
            String code = uri.getQueryParameter("code");

            // The network calls run on the thread pool because they can't run on the main thread.
            // The code value is captured from handleUrl rather than passed in params.
            new AsyncTask() {

                @Override
                protected Object doInBackground(Object[] params) {
                    return bindAlibabaAccount((String[]) params);
                }

                @Override
                protected void onPostExecute(Object o) {
                    onTaskResult((String) o);

                }
                protected void onTaskResult(String result) {
                    super.onPostExecute(result);

                    finish();

                }

                // Returns an empty string in every case, so onTaskResult and the finish do not
                // depend on success.
                protected String bindAlibabaAccount(String... paras) {
                    TreeMap<String, String> parms = new TreeMap<String, String>();
                    parms.put("code", code);
                    String taobaoRes = NetUtil.httpPost(WebActivity.this, "/api/alibaba/record", parms);

                    System.out.println("taobaores2 "+taobaoRes);
                    try {
                        JSONObject taoBaoJson = new JSONObject(taobaoRes);
                        // Only a state of 200 refreshes the account. A non-JSON body or a missing
                        // field throws and is logged, leaving the stored account unchanged.
                        if(taoBaoJson.getInt("state") == 200) {
                            JSONObject account = new JSONObject(NetUtil.httpGet(WebActivity.this, "/api/account/detail", null));

                            Account savedAccount =  accountManager.loadAccount();
                            savedAccount.updateFromJson(account.getJSONObject("data"));
                            savedAccount.saveToPreferences(WebActivity.this);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return "";
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }

    }

    /**
     * The user agent is rebuilt before each reload by joining the WebView's base agent and the
     * app's network agent with '|'.
     */
    private void reload() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setUserAgentString(CustomWebView.userAgent+"|"+ NetUtil.getUserAgent(this));
        webView.reload();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onactivityResult "+resultCode);
        // Each case hands a finished activity's result back to whatever part of the page asked for
        // it.
        switch (requestCode) {
            // Code 9669 returns a result extra that is passed to client.onScanResult, but only on
            // RESULT_OK.
            case 9669:
                if (resultCode == RESULT_OK) {
                    String scanResult = data.getStringExtra("result");
                    Log.d(TAG, "onactivityResult "+scanResult);
                    client.onScanResult(scanResult);
                }
                break;
            // A cancel or missing data gives the page null. The callback is then cleared so a
            // later result can't reach a finished request.
            case REQUEST_CHOOSE_FILE:
                if(resultCode == RESULT_OK && fileChooseCallBack != null) {
                    if(data != null && data.getData() != null) {
                        // On API 21+, callbacks from onShowFileChooser take Uri[], and older ones
                        // take a single Uri.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            fileChooseCallBack.onReceiveValue(new Uri[]{data.getData()});
                        } else {
                            fileChooseCallBack.onReceiveValue(data.getData());
                        }
                    } else {
                        fileChooseCallBack.onReceiveValue(null);

                    }
                } else if (fileChooseCallBack != null) {
                    fileChooseCallBack.onReceiveValue(null);
                }
                fileChooseCallBack = null;
                break;
            case REQUEST_CAMERA:

                if(fileChooseCallBack != null) {
                    if(resultCode == RESULT_OK) {
                        // The URI is built from mCamPath, the file the capture intent was told to
                        // write.
                        Uri uri =  Uri.fromFile(new File(mCamPath));
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            fileChooseCallBack.onReceiveValue(new Uri[]{uri});
                        } else {
                            fileChooseCallBack.onReceiveValue(uri);
                        }
                    } else {
                        fileChooseCallBack.onReceiveValue(null);
                    }
                }

                fileChooseCallBack = null;
                break;
            // When the login screen returns, the stored JS response callback gets true whatever
            // the resultCode. It is then cleared so it answers at most once.
            case CustomWebViewClient.REQUEST_LOGIN:
                System.out.println("callback "+client.responseCallback);
                if(client.responseCallback != null) {
                    client.responseCallback.onResult(true);
                    client.responseCallback = null;
                }
                break;
        }
    }

    /**
     * The bar is hidden at 0 and at its max of 100 and visible in between, so progress 45 shows it
     * at 45 of 100.
     */
    public void updateProgress(int progress) {
        if (progress == progressBar.getMax() || progress == 0) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
        progressBar.setProgress(progress);
    }
    /**
     * Clears the failure flag before reloading so the next onPageFinished shows the page again.
     */
    protected void onRefresh() {
        isShowFailed = false;
        reload();
    }


    /**
     * Back first leaves full-screen video, then steps back in WebView history, and closes the
     * activity only when neither applies.
     */
    @Override
    public void onBackPressed() {
        if (inCustomView()) {
            hideCustomView();
            return;
        }
        if(webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Finishes the screen on logout or close broadcasts. Login is matched but changes nothing.
     */
    class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.sollerix.fanli.android.user_login":

                    break;
                case "com.sollerix.fanli.android.user_logout":
                    finish();
                    break;
                case "com.sollerix.fanli.android.close_webview":
                    finish();
                    break;
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        webView.onResume();
        // When a login was requested for a target and an access token now exists, the target opens
        // once. http(s) urls load in this WebView and anything else goes to Router. It is then
        // cleared so later resumes don't reopen it.
        if(accountManager.loadAccount().hasAccessToken() && !TextUtils.isEmpty(client.loginTarget)) {
            if(client.loginTarget.startsWith("http")) {
                webView.loadUrl(client.loginTarget);
            } else {
                Router.getInstance().open(client.loginTarget);
            }

            client.loginTarget = null;
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-empty target is saved, and onCreate restores it into client.loginTarget.
        if(client != null && !TextUtils.isEmpty(client.loginTarget)) {
            outState.putString("loginCallBack", client.loginTarget);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();

        // Teardown runs only when finishing. Any full-screen view is dismissed, the receiver is
        // unregistered, and the WebView is detached from its parent before destroy. webView is
        // then nulled, which onBackPressed checks.
        if(isFinishing()) {
            if(inCustomView()){
                hideCustomView();
            }
            unregisterReceiver(receiver);
            if (webView != null) {
                webView.removeAllViews();
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.destroy();
                webView = null;
            }
        }

    }



    /**
     * Reports a finished share back to the page by calling its shareCallback function with the id
     * spliced in as a literal, so id 3 runs javascript:shareCallback(3).
     */
    private ShareDialog.ShareCallback shareCallBack = new ShareDialog.ShareCallback() {
        @Override
        public void onResult(String callbackid) {
            webView.loadUrl("javascript:shareCallback("+callbackid+")");

        }
    };

    /**
     * Builds the share dialog from the page's shareData, and optString turns missing fields into
     * empty strings. Returns false when there is no share data or building the dialog throws.
     */
    MenuItem.OnMenuItemClickListener onShare = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if(client.shareData != null){
                try{
                    final JSONObject json = client.shareData;
                    ShareDialog shareDialog = new ShareDialog(WebActivity.this);
                    shareDialog.setContentView(R.layout.share_dialog);
                    shareDialog.setShareText(json.optString("title"));
                    shareDialog.setShareDescription(json.optString("desc"));
                    shareDialog.setShareTitle(json.optString("circle"));
                    shareDialog.setWebpageUrl(json.optString("link"));
                    shareDialog.setClipText(json.optString("clipData"));
                    shareDialog.setImageUrl(json.optString("imgUrl"));
                    shareDialog.setCallback(shareCallBack);
                    shareDialog.getWindow().setGravity(Gravity.BOTTOM);
                    shareDialog.show();
                    return true;
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            return false;
        }
    };

    /**
     * All menu items start hidden, and onJsCall later reveals item 1 for sharing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_base, menu);
        for(int i = 0 ; i< menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
        return true;
    }


    @Override
    protected void onStop() {
        super.onStop();

    }

    public boolean inCustomView() {
        return (mCustomView != null);
    }

    /**
     * Goes through the chrome client so the same teardown as a page-initiated exit runs, including
     * the return to portrait.
     */
    public void hideCustomView() {
        mWebChromeClient.onHideCustomView();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
