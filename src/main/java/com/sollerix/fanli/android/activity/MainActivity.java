/*
 * Hosts the app's three main tabs (save, earn, account) as fragments in one container and switches
 * them by hiding and showing, not by replacing. Fragments are found by tag after recreation or
 * created fresh, all added ones are hidden, and onTabClick shows the start tab. A broadcast
 * receiver ties the tabs to app-wide events: login and logout refresh every added tab, favorite
 * changes go to the save tab, and scroll_goods jumps to the earn tab. Link extras in the starting
 * or a new intent open either a web page or a routed screen.
 */
package com.sollerix.fanli.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.tencent.bugly.beta.Beta;
import com.sollerix.fanli.android.R;
import com.sollerix.fanli.android.Router;
import com.sollerix.fanli.android.fragment.AccountFragment;
import com.sollerix.fanli.android.fragment.BaseFragment;
import com.sollerix.fanli.android.fragment.EarnFragment;
import com.sollerix.fanli.android.fragment.SaveFragmentV2;
import com.sollerix.fanli.android.network.NetUtil;

public class MainActivity extends BaseActivity {

    private static int TAB_COUNT = 3;
    /**
     * The tags are "1", "2" and "3", one per tab index. onCreate uses them to find the restored
     * fragments.
     */
    static String[] TAB_TAGS = new String[TAB_COUNT];

    static {
        for (int i = 1; i <= TAB_COUNT; i++) {
            TAB_TAGS[i - 1] = String.valueOf(i);
        }
    }

    /**
     * -1 means no tab has been shown yet; onTabClick treats that as a first show.
     */
    private int currentTab = -1;
    private FragmentManager fragmentManager;
    private BaseFragment[] fragments = new BaseFragment[TAB_COUNT];
    private View[] tabViews = new View[TAB_COUNT];
    private BroadcastReceiver userReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.sollerix.fanli.android.collect_change":
                    // The cast relies on slot 0 always holding a SaveFragmentV2, as onCreate
                    // ensures.
                    SaveFragmentV2 saveFragment = (SaveFragmentV2) fragments[0];
                    saveFragment.applyFavoriteUpdate(intent.getExtras());
                    break;

                case "com.sollerix.fanli.android.user_logout":
                case "com.sollerix.fanli.android.user_login":
                    // Only fragments already added to the manager are refreshed; a tab never
                    // opened has nothing to refresh.
                    if (fragments[2] != null && fragments[2].isAdded()) {
                        fragments[2].onRefresh(false);
                    }
                    if (fragments[0] != null && fragments[0].isAdded()) {
                        fragments[0].onRefresh(false);
                    }
                    if (fragments[1] != null && fragments[1].isAdded()) {
                        fragments[1].onRefresh(false);
                    }
                    break;

                case "com.sollerix.fanli.android.scroll_goods":
                    if (currentTab != 1) {
                        onTabClick(tabViews[1]);
                        // The switch is committed now, so a never-shown earn tab has its list.
                        fragmentManager.executePendingTransactions();
                    }
                    EarnFragment earnFragment = (EarnFragment) fragments[1];
                    earnFragment.scrollToTop();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        transparentStatusBar();
        fragmentManager = getSupportFragmentManager();
        initTabs();
        // The tab extra indexes tabViews directly, so it must be 0, 1 or 2.
        int initTab = getIntent().getIntExtra("tab", 0);
        if (savedInstanceState != null) {
            // After recreation the saved tab wins over the intent extra, and the framework has
            // already re-added the old fragments under their tags.
            initTab = savedInstanceState.getInt("currentTab");
            for (int i = 0; i < TAB_COUNT; i++) {
                fragments[i] = (BaseFragment) fragmentManager.findFragmentByTag(TAB_TAGS[i]);
            }
        }
        // Slots not restored get new fragments, which are added only when their tab is first
        // shown.
        if (fragments[0] == null) {
            fragments[0] = new SaveFragmentV2();
        }
        if (fragments[1] == null) {
            fragments[1] = new EarnFragment();
        }
        if (fragments[2] == null) {
            fragments[2] = new AccountFragment();
        }
        // Hiding every restored fragment first leaves onTabClick to show exactly one.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (Fragment fragment : fragments) {
            if (fragment.isAdded()) {
                transaction.hide(fragment);
            }
        }
        transaction.commit();
        // currentTab is still -1 here, so this takes the first-show path even when initTab equals
        // a restored tab.
        onTabClick(tabViews[initTab]);
        IntentFilter userFilter = new IntentFilter();
        userFilter.addAction("com.sollerix.fanli.android.user_login");
        userFilter.addAction("com.sollerix.fanli.android.user_logout");
        userFilter.addAction("com.sollerix.fanli.android.profile_change");
        userFilter.addAction("com.sollerix.fanli.android.scroll_goods");
        userFilter.addAction("com.sollerix.fanli.android.collect_change");
        registerReceiver(userReceiver, userFilter);
        // A recreated activity has already opened its intent's link.
        if (savedInstanceState == null) {
            handleUrlIntent();
        }
        // Asks the Bugly library to check for an app update.
        Beta.checkUpgrade(false, true);
        // Favorite sync: the response is discarded, and execute() uses AsyncTask's serial
        // executor, unlike the pool executor used by the other screens.
        new AsyncTask<String, Object, String>() {
            @Override
            protected String doInBackground(String... params) {
                return syncFavorites(params);
            }

            protected String syncFavorites(String... params) {
                return NetUtil.httpGet(MainActivity.this,
                        "/api/favorite/goods/sync", null);
            }
        }.execute();
    }

    private void initTabs() {
        tabViews[0] = findViewById(R.id.ll_save);
        tabViews[1] = findViewById(R.id.ll_earn);
        tabViews[2] = findViewById(R.id.ll_account);
        for (int i = 0; i < tabViews.length; i++) {
            tabViews[i].setOnClickListener(this::onTabClick);
            tabViews[i].setTag(i);
            tabViews[i].setSelected(false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleUrlIntent();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("currentTab", currentTab);
    }

    private void onTabClick(View view) {
        // The tag is the tab index set in initTabs.
        int position = (int) view.getTag();
        // Example: on tab 0, tapping the account tab deselects 0, pauses the video, hides fragment
        // 0, adds or shows fragment 2 and sets currentTab to 2. Tapping the current tab skips this
        // block and only refreshes.
        if (currentTab < 0 || position != currentTab) {
            if (currentTab >= 0) {
                tabViews[currentTab].setSelected(false);
            }
            // Leaving tab 0 pauses the recommend video in SaveFragmentV2.
            if (currentTab == 0 && fragments[0].isAdded()) {
                SaveFragmentV2 saveFragment = (SaveFragmentV2) fragments[0];
                saveFragment.stopRecommendPlayback(false);
            }
            view.setSelected(true);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (currentTab >= 0) {
                transaction.hide(fragments[currentTab]);
            }
            if (!fragments[position].isAdded()) {
                // The first show adds the fragment with its tag so a later recreation can find it.
                transaction.add(R.id.fl_fragment_container, fragments[position], TAB_TAGS[position]);
            } else {
                transaction.show(fragments[position]);
            }
            transaction.commit();
            currentTab = position;
        }
        // It runs even when the tab did not change, so each tap re-notifies the visible fragment.
        refreshCurrentFragment();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        } else {
            // Back sends the whole task to the background instead of finishing, so the activity
            // and its fragments stay alive.
            moveTaskToBack(true);
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            // When finishing, the receiver is released here; onDestroy covers the non-finishing
            // case, so it is unregistered exactly once.
            unregisterReceiver(userReceiver);
        }
        if (fragments[0] != null && fragments[0].isAdded()) {
            SaveFragmentV2 saveFragment = (SaveFragmentV2) fragments[0];
            // Playback is paused on every pause; isFinishing() is passed so the fragment knows
            // when the activity is going away.
            saveFragment.stopRecommendPlayback(isFinishing());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroyed without finishing, e.g. to be recreated: onPause left the receiver registered.
        if (!isFinishing()) {
            unregisterReceiver(userReceiver);
        }
    }

    private void handleUrlIntent() {
        String url = getIntent().getStringExtra("url");
        if (!TextUtils.isEmpty(url)) {
            // The "http" prefix also matches https links, which open in WebActivity; anything else
            // goes to the Router.
            if (url.startsWith("http")) {
                Intent webIntent = new Intent(this, WebActivity.class);
                webIntent.putExtra("url", url);
                startActivity(webIntent);
            } else {
                Router.getInstance().open(url);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshCurrentFragment();
    }

    private void refreshCurrentFragment() {
        if (currentTab >= 0
                && fragments[currentTab] != null
                && fragments[currentTab].isAdded()) {
            // onShown goes only to the visible, added fragment, both on resume and after each tab
            // tap.
            fragments[currentTab].onShown();
        }
    }
}
