/*
 * Drives a two-tab search screen. A keyword that is typed, or picked from hints, history or hot
 * tags, goes through search() to both result fragments, one per tab; the fragments share one
 * container and are switched with hide/show transactions. Typing sends hint lookups through
 * afterTextChanged, and hintCache keeps the results per key. The textChangeEnabled flag lets
 * search() write a key into the box without starting a lookup. Each search is added to a
 * SharedPreferences history string, which refreshHistory draws as at most five rows, and hot words
 * fill the tag flow layout through tagAdapter.
 */
package com.sollerix.fanli.android.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.sollerix.fanli.android.R;
import com.sollerix.fanli.android.beans.TagBean;
import com.sollerix.fanli.android.fragment.SearchFragment;
import com.sollerix.fanli.android.network.NetUtil;
import com.sollerix.fanli.android.utils.SystemUtil;
import com.sollerix.fanli.android.views.flowlayout.FlowLayout;
import com.sollerix.fanli.android.views.flowlayout.TagAdapter;
import com.sollerix.fanli.android.views.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity {
    /**
     * Each tab view has an indicator that is visible only while its tab is the current one.
     */
    private View taobaoTab, taobaoIndicator, jdTab, jdIndicator;
    /**
     * Holds 0 for the taobao tab or 1 for the jd tab and indexes both fragments and fragmentTags;
     * onCreate replaces -1 before any use.
     */
    private int currentTab = -1;
    private EditText searchInput;
    private LinearLayout hintContainer, hotContainer, historyContainer;
    /**
     * search() clears this flag before calling setText, so the afterTextChanged that follows skips
     * the hint request; the watcher sets it back to true after every change, so only that one
     * change is suppressed.
     */
    private boolean textChangeEnabled = true;
    private TagFlowLayout tagLayout;

    private Gson gson = new Gson();
    private List<TagBean> tagBeans = new ArrayList<>();
    private FragmentManager fragmentManager;
    /**
     * Tags used to find the fragments again after the activity is recreated; index i matches
     * fragments[i].
     */
    private String fragmentTags[] = {"SEARCH_TB", "SEARCH_JD"};
    private SearchFragment fragments[] = new SearchFragment[2];
    /**
     * Keyed by trimmed input text; a key seen before reuses its list instead of going to the
     * network.
     */
    private Map<String, List<String>> hintCache = new HashMap<>();

    /**
     * The adapter wraps the tagBeans list itself, so showHotWords can append to that list and call
     * notifyDataChanged to show new tags.
     */
    private TagAdapter<TagBean> tagAdapter = new TagAdapter<TagBean>(tagBeans) {
        @Override
        public View getView(FlowLayout parent, int position, TagBean tagBean) {
            TextView textview = new TextView(SearchActivity.this);
            textview.setClickable(true);
            textview.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            textview.setTextColor(Color.parseColor("#19191A"));
            textview.setGravity(Gravity.CENTER);
            // Values longer than 16 characters keep their first 16 plus "...", so a 20-character
            // value shows as 19 characters.
            if (tagBean.getValue().length() > 16)
                textview.setText(tagBean.getValue().substring(0, 16) + "...");
            else
                textview.setText(tagBean.getValue());

            textview.setSingleLine();
            textview.setBackgroundResource(R.drawable.search_tag_bg);
            return textview;

        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        transparentStatusBar();
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT){
            findViewById(R.id.v_placeholder).setVisibility(View.GONE);
        }
        fragmentManager = getSupportFragmentManager();
        // Defaults to tab 0 when the intent has no "tab" extra; a saved state overrides it below.
        currentTab = getIntent().getIntExtra("tab", 0);

        // After recreation the fragment manager has already restored the fragments, so they are
        // looked up by tag instead of being added a second time.
        if (savedInstanceState != null) {
            currentTab = savedInstanceState.getInt("currentTab");
            for (int i = 0; i < 2; ++i) {
                fragments[i] = (SearchFragment) fragmentManager.findFragmentByTag(fragmentTags[i]);
            }
        }

        // A fragment not found (on first start, or when the lookup fails) is created with its tab
        // index.
        if (fragments[0] == null) {
            fragments[0] = new SearchFragment(0);
        }

        if (fragments[1] == null) {
            fragments[1] = new SearchFragment(1);
        }

        initViews();

        // Every fragment is added if needed and then hidden, and only the current tab is shown in
        // the same transaction. currentTab must be 0 or 1 because it indexes this two-element
        // array.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i = 0; i < fragments.length; ++i) {
            Fragment fragment = fragments[i];
            if (!fragment.isAdded()) {
                transaction.add(R.id.ll_search_result, fragment, fragmentTags[i]);
            }

            transaction.hide(fragment);
        }
        transaction.show(fragments[currentTab]);
        transaction.commit();

        // A key in the intent starts a search at once with searchInputFocus false, so the key is
        // written into the box. Otherwise the keyword panel is filled with hot words and history
        // and the input takes focus.
        String key = getIntent().getStringExtra("key");
        if (!TextUtils.isEmpty(key)) {
            search(key, false, false);
        } else {
            loadHotWords();
            refreshHistory();
            searchInput.requestFocus();
        }
    }

    /**
     * search() checks this flag and returns at once while it is true. It is public, and this class
     * only ever sets it to true.
     */
    public boolean searching = false;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored so that onCreate prefers it over the intent's "tab" extra.
        outState.putInt("currentTab", currentTab);
    }

    /**
     * Shows the "reason" field as the title and "settled" formatted as "+" followed by the price
     * and 元. The dialog can't be cancelled and closes itself after 3000 ms. Its width is the
     * screen width minus 100dp: a 1080px screen at density 3 gives 1080 - 300 = 780px.
     */
    public void showProfitDialog(JSONObject settle) {
        final Dialog dialog = new Dialog(this, R.style.custom_dialog);

        dialog.setContentView(R.layout.profit_dialog);
        Window win = dialog.getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = getResources().getDisplayMetrics().widthPixels - (int) (100 * getResources().getDisplayMetrics().density);
        win.setAttributes(lp);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        TextView title = dialog.findViewById(R.id.tv_dialog_title);
        title.setText(settle.optString("reason"));
        TextView message = dialog.findViewById(R.id.tv_dialog_message);
        message.setText("+" + SystemUtil.formatPrice(settle.optInt("settled")) + "元");

        dialog.show();
        // The Handler is bound to the calling thread's looper; dismissDialog checks isShowing, so
        // a dialog that is already closed is left alone.
        new Handler().postDelayed(() -> dismissDialog(dialog), 3000);
    }

    private static void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    // History is stored newline-separated, most recent first, without duplicates
    private void saveHistory(String key) {
        // The key moves to the front and earlier copies are dropped: stored "b\na\nc" with key "a"
        // becomes "a\nb\nc". The stored list has no size cap. commit() writes synchronously, so
        // refreshHistory reads the new value.
        SharedPreferences preference = getSharedPreferences("search_his", Context.MODE_PRIVATE);
        String datas = preference.getString("data", "");
        if (TextUtils.isEmpty(datas)) {
            preference.edit().putString("data", key).commit();
        } else {
            String[] strs = datas.split("\n");
            StringBuilder builder = new StringBuilder();
            builder.append(key);
            for (int i = 0; i < strs.length; ++i) {
                if (!strs[i].equals(key)) {
                    builder.append("\n");
                    builder.append(strs[i]);
                }
            }
            preference.edit().putString("data", builder.toString()).commit();
        }

        refreshHistory();
    }


    /**
     * Hides the history section when nothing is stored; otherwise it rebuilds the rows from the
     * saved string.
     */
    private void refreshHistory() {
        SharedPreferences preference = getSharedPreferences("search_his", Context.MODE_PRIVATE);
        String datas = preference.getString("data", "");
        if (TextUtils.isEmpty(datas)) {
            findViewById(R.id.ll_history).setVisibility(View.GONE);
            return;
        } else {
            findViewById(R.id.ll_history).setVisibility(View.VISIBLE);
        }

        String[] strs = datas.split("\n");
        historyContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        // 48dp rounded to pixels: at density 2.75 that is 132.5, truncated to 132.
        int childHeight = (int) (48 * getResources().getDisplayMetrics().density + 0.5);
        // Only the first five entries, which are the most recent, are shown.
        for (int i = 0; i < strs.length && i < 5; ++i) {
            View itemView = inflater.inflate(R.layout.search_his_item, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, childHeight);
            historyContainer.addView(itemView, params);
            String key = strs[i];
            TextView keywordView = itemView.findViewById(R.id.tv_keyword);
            keywordView.setText(key);
            // Each row's lambda captures its own key, so a click searches that row's entry.
            itemView.setOnClickListener((view) -> onHistoryClick(key, view));
        }
    }

    private void onHistoryClick(String key, View view) {
        search(key, false, true);
    }

    private void clearHistory() {
        // Clears every value in "search_his", and "data" is the only key this class writes there.
        getSharedPreferences("search_his", Context.MODE_PRIVATE).edit().clear().commit();
        refreshHistory();
    }


    /**
     * The list is cached before display, empty lists included; an empty result hides the hint
     * container.
     */
    private void storeAndShowHints(String key, List<String> hints) {
        hintCache.put(key, hints);
        if (hints.size() == 0) {
            hintContainer.setVisibility(View.GONE);
        } else {
            showHintList(hints);
        }
    }


    /**
     * An empty key hides the hints. A cached key is shown at once. Any other key is fetched in the
     * background, first from NetUtil's cached hints and then from "/api/search/hint" with a
     * "keyword" parameter.
     */
    private void requestHints(String key) {
        if (TextUtils.isEmpty(key)) {
            hintContainer.setVisibility(View.GONE);
        } else {
            if (hintCache.containsKey(key)) {
                showHintList(hintCache.get(key));
            } else {
                new AsyncTask<String, String, String>() {

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }

                    @Override
                    protected String doInBackground(String... args) {
                        String response = NetUtil.getCachedHints(SearchActivity.this, key);
                        if (response != null) {
                            return response;
                        }

                        TreeMap<String, String> map = new TreeMap<>();
                        map.put("keyword", key);
                        return NetUtil.getRequest(SearchActivity.this, "/api/search/hint", map);
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        super.onPostExecute(s);
                        // A state other than 200 leaves the hint list as it is and caches nothing.
                        // Parse errors, including those from a null response, are caught and
                        // logged.
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            if (jsonObject.getInt("state") != 200) {
                                return;
                            }

                            JSONArray array = jsonObject.getJSONArray("data");
                            List<String> hints = new ArrayList<>();
                            for (int i = 0; i < array.length(); ++i) {
                                JSONObject sub = array.getJSONObject(i);
                                hints.add(sub.getString("value"));
                            }
                            storeAndShowHints(key, hints);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Replaces the container's contents: each hint becomes a 51dp row followed by a 1px divider,
     * with 16dp horizontal padding and end ellipsis.
     */
    private void showHintList(List<String> hints) {
        hintContainer.removeAllViews();
        hintContainer.setVisibility(View.VISIBLE);
        int height = (int) (51 * getResources().getDisplayMetrics().density + 0.5);
        int hPadding = (int) (16 * getResources().getDisplayMetrics().density + 0.5);
        for (int i = 0; i < hints.size(); ++i) {
            final String content = hints.get(i);
            final TextView tv = new TextView(this);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setSingleLine(true);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setTextColor(Color.parseColor("#929292"));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            tv.setPadding(hPadding, 0, hPadding, 0);
            tv.setText(content);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
            hintContainer.addView(tv, params);

            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
            View divider = createDivider();
            hintContainer.addView(divider, params);

            // Clicking a hint searches its text, with searchInputFocus false so the text is
            // written into the box.
            tv.setOnClickListener((vv) -> onHintClick(content, vv));
        }
    }


    private void onHintClick(String key, View view) {
        search(key, false, true);
    }

    private View createDivider() {
        View view = new View(this);
        view.setBackgroundColor(Color.parseColor("#e6e6e6"));
        return view;
    }


    /**
     * Trims the input and shows a toast when nothing is left. searchInputFocus is true because the
     * text is already in the box and must not be rewritten.
     */
    private void onSearchClick(View rightTitle) {
        String key = searchInput.getText().toString().trim();
        if (TextUtils.isEmpty(key)) {
            showToast("请输入要搜索的内容");
        } else {
            search(key, true, true);
        }
    }

    /**
     * Does nothing when the tab is already current; otherwise it closes the keyboard, moves the
     * highlight and swaps fragments with a left-slide animation.
     */
    private void showTaobaoTab(View view) {
        if (currentTab == 0) return;

        closeInput();
        taobaoTab.setSelected(true);
        jdTab.setSelected(false);
        jdIndicator.setVisibility(View.INVISIBLE);
        taobaoIndicator.setVisibility(View.VISIBLE);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The animations are set before hide/show so that they apply to those operations.
        transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.hide(fragments[1]).show(fragments[0]);
        transaction.commit();

        currentTab = 0;
    }

    /**
     * The mirror of showTaobaoTab, with right-slide animations.
     */
    private void showJdTab(View view) {
        if (currentTab == 1) return;

        closeInput();
        taobaoTab.setSelected(false);
        jdTab.setSelected(true);
        jdIndicator.setVisibility(View.VISIBLE);
        taobaoIndicator.setVisibility(View.INVISIBLE);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        transaction.hide(fragments[0]).show(fragments[1]);
        transaction.commit();
        currentTab = 1;
    }


    /**
     * Must run after currentTab is settled and before any search(), which needs searchInput and
     * hintContainer.
     */
    private void initViews() {
        View rightTitle = findViewById(R.id.toolbar_right_title);
        taobaoTab = findViewById(R.id.result_taobao);
        taobaoIndicator = findViewById(R.id.taobao_idc);
        jdTab = findViewById(R.id.result_jd);
        jdIndicator = findViewById(R.id.jingdong_idc);
        // The highlight follows the tab shown first, from the extra or the saved state.
        taobaoTab.setSelected(currentTab == 0);
        jdTab.setSelected(currentTab == 1);
        taobaoIndicator.setVisibility(currentTab == 0 ? View.VISIBLE : View.INVISIBLE);
        jdIndicator.setVisibility(currentTab == 1 ? View.VISIBLE : View.INVISIBLE);
        taobaoTab.setOnClickListener((view) -> showTaobaoTab(view));
        jdTab.setOnClickListener((view) -> showJdTab(view));
        rightTitle.setOnClickListener((view) -> onSearchClick(view));

        hintContainer = findViewById(R.id.ll_hint);
        searchInput = findViewById(R.id.et_search);
        // The keyboard's search action goes to the same handler as the toolbar's right title,
        // through performClick.
        searchInput.setOnEditorActionListener((tv, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                rightTitle.performClick();
                return true;
            }
            return false;
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (textChangeEnabled) {
                    requestHints(s.toString().trim());
                }
                textChangeEnabled = true;
            }
        });
        findViewById(R.id.iv_clear).setOnClickListener(view -> onClearInput(view));
        findViewById(R.id.toolbar_left_title).setOnClickListener(view -> onBackClick(view));

        tagLayout = findViewById(R.id.tfl_container);
        // At most one tag can be selected, so onTagSelected gets a set with one position.
        tagLayout.setMaxSelectCount(1);
        tagLayout.setAdapter(tagAdapter);
        tagLayout.setOnSelectListener(set -> onTagSelected(set));

        historyContainer = findViewById(R.id.ll_his_container);
        hotContainer = findViewById(R.id.ll_hot);
        findViewById(R.id.tv_clear).setOnClickListener(view -> onClearHistoryClick(view));
    }

    private void onClearInput(View view) {
        searchInput.setText("");
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    /**
     * The set holds positions in tagBeans; the first one supplies the keyword.
     */
    private void onTagSelected(Set set) {
        int firstIndex = (int) set.iterator().next();
        search(tagBeans.get(firstIndex).getValue(), false, true);
    }

    private void onClearHistoryClick(View view) {
        // Only the positive button clears the history; cancelling or dismissing keeps it.
        new AlertDialog.Builder(this).setMessage("确认删除全部历史记录？").setCancelable(true)
                .setNegativeButton("取消", (dialog, which) -> onCancelClear(dialog, which))
                .setPositiveButton("确认", (dialog, which) -> onConfirmClear(dialog, which))
                .create().show();
    }

    private static void onCancelClear(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onConfirmClear(DialogInterface dialog, int which) {
        clearHistory();
        dialog.dismiss();
    }

    /**
     * searchInputFocus false means the key came from outside the box: it is written in with the
     * watcher suppressed and the cursor placed at the end. The keyboard, hints and keyword panel
     * are then hidden and the results and tab group shown. After the history is saved, both
     * fragments load the key, so either tab shows the same query.
     */
    private void search(String key, boolean searchInputFocus, boolean needLoad) {
        if (searching) return;
        searching = true;
        if (!searchInputFocus) {
            textChangeEnabled = false;
            searchInput.setText(key);
            searchInput.setSelection(key.length());
        }
        closeInput();
        hintContainer.setVisibility(View.GONE);
        findViewById(R.id.ll_keyword).setVisibility(View.GONE);
        findViewById(R.id.ll_search_result).setVisibility(View.VISIBLE);
        findViewById(R.id.group_layout).setVisibility(View.VISIBLE);
        saveHistory(key);
        // Every new key leaves the hot-list mode of an earlier empty search.
        fragments[0].loadGoods(key, true, needLoad);
        fragments[1].loadGoods(key, true, needLoad);
    }

    /**
     * Uses NetUtil's cached hot words when they are non-empty, and otherwise "/api/search/hot". A
     * state other than 200 or a parse failure hides the hot section.
     */
    private void loadHotWords() {
        new AsyncTask<String, String, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... args) {
                String response = NetUtil.getCachedHotWords(SearchActivity.this);
                if (!TextUtils.isEmpty(response)) {
                    return response;
                }
                return NetUtil.getRequest(SearchActivity.this, "/api/search/hot", null);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.getInt("state") != 200) {
                        hotContainer.setVisibility(View.GONE);
                        return;
                    }

                    JSONArray array = jsonObject.getJSONArray("data");
                    showHotWords(array);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    hotContainer.setVisibility(View.GONE);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Each array element is read as a string and parsed by Gson into a TagBean, which is appended
     * to tagBeans, the adapter's list.
     */
    private void showHotWords(JSONArray array) {
        if (array == null || array.length() == 0) {
            hotContainer.setVisibility(View.GONE);
            return;
        }

        hotContainer.setVisibility(View.VISIBLE);
        for (int i = 0; i < array.length(); ++i) {
            tagBeans.add(gson.fromJson(array.optString(i), TagBean.class));
        }
        tagAdapter.notifyDataChanged();
    }
}
