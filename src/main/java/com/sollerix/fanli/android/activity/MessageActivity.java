/*
 * Shows the message center as two swipeable pages, income notices and other messages, each a list
 * with an empty-state view behind it. Messages first load from MessageUtil's local store and are
 * split by type into two lists that the two adapters hold by reference, so refreshGroups can
 * refill them and notify. A sync request then fetches messages since the stored timestamp, saves
 * them as unread and regroups. When the screen finishes, every message is marked read and the
 * whole list is written back.
 */
package com.sollerix.fanli.android.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.sollerix.fanli.android.R;
import com.sollerix.fanli.android.adapters.MessageAdapter;
import com.sollerix.fanli.android.beans.MessageBean;
import com.sollerix.fanli.android.network.NetUtil;
import com.sollerix.fanli.android.utils.MessageUtil;
import com.sollerix.fanli.android.views.MyRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageActivity extends BaseActivity {

    /**
     * Title index matches the group index: page 0 shows type-1 messages and page 1 shows all
     * others.
     */
    private static final String[] TITLES = {"收益通知", "其他消息"};

    private Gson gson = new Gson();
    private MagicIndicator magicIndicator;
    private ViewPager viewPager;
    /**
     * Each two-slot array is indexed by page, so slot i of every array belongs to the same page.
     */
    private MyRecyclerView[] recyclerViews = new MyRecyclerView[2];
    private MessageAdapter[] adapters = new MessageAdapter[2];
    /**
     * The flat list of all stored messages, which onPause marks read and writes back; the grouped
     * lists hold the same objects.
     */
    private List<MessageBean> messages = new ArrayList<>();
    /**
     * Raw generic array: each slot is filled with an ArrayList in initLists before anything reads
     * it.
     */
    private List<MessageBean>[] groupedMessages = new List[2];
    private FrameLayout[] containers = new FrameLayout[2];
    private View[] emptyViews = new View[2];
    private MessageUtil messageUtil;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        initToolbar("消息中心");
        setLightStatusBar(Color.BLACK);
        messageUtil = MessageUtil.getInstance(this);
        // initIndicator sets the pager adapter before initLists fills containers. That works only
        // because the pages are instantiated later, at layout.
        initIndicator();
        initLists();
    }

    /**
     * The stored list is reloaded and split into the two groups in place, because the adapters
     * keep references to these exact lists.
     */
    private void refreshGroups() {
        messages.clear();
        messages.addAll(messageUtil.getMessages());
        groupedMessages[0].clear();
        groupedMessages[1].clear();
        for (MessageBean message : messages) {
            // Only type 1 goes to the first page; any other type value, unknown ones included,
            // lands on the second.
            if (message.getType() == 1) {
                groupedMessages[0].add(message);
            } else{
                groupedMessages[1].add(message);
            }
        }
        adapters[0].notifyDataSetChanged();
        adapters[1].notifyDataSetChanged();

        for (int i = 0; i < 2; i++) {
            // Example: with three type-1 messages and none of other types, page 0 shows its list
            // and page 1 shows only the empty view.
            if (groupedMessages[i].isEmpty()) {
                emptyViews[i].setVisibility(View.VISIBLE);
                recyclerViews[i].setVisibility(View.GONE);
            } else {
                emptyViews[i].setVisibility(View.GONE);
                recyclerViews[i].setVisibility(View.VISIBLE);
            }
        }
    }

    private void initLists() {
        for (int i = 0; i < adapters.length; i++) {
            groupedMessages[i] = new ArrayList<>();
            // The first adapter gets 1 as its third argument and the second gets 0.
            adapters[i] = new MessageAdapter(this, groupedMessages[i], 1-i);
        }
        for (int i = 0; i < recyclerViews.length; i++) {
            recyclerViews[i] = new MyRecyclerView(this);
            // A grid with one span lays the list out as a single vertical column.
            recyclerViews[i].setLayoutManager(new GridLayoutManager(this, 1, RecyclerView.VERTICAL, false));
            ((SimpleItemAnimator) recyclerViews[i].getItemAnimator()).setSupportsChangeAnimations(false);
            recyclerViews[i].addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    // Each row gets a 7dp gap above it; at density 3.0 that is 21 pixels.
                    outRect.top = (int) (7 * getResources().getDisplayMetrics().density);
                }
            });
            recyclerViews[i].setAdapter(adapters[i]);
            containers[i] = new FrameLayout(this);
            // The empty view is added first, so the list sits on top of it; refreshGroups shows
            // exactly one of them per page.
            emptyViews[i] = LayoutInflater.from(this).inflate(R.layout.no_data_layout, null);
            ((TextView) (emptyViews[i].findViewById(R.id.tv_nodata_text))).setText("暂无消息");
            emptyViews[i].setBackgroundColor(getResources().getColor(R.color.common_bg));
            containers[i].addView(emptyViews[i], new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            containers[i].addView(recyclerViews[i], new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Cached messages appear at once, and the network sync refreshes them afterwards.
        refreshGroups();
        syncMessages();
    }

    private void initIndicator() {
        viewPager = findViewById(R.id.vp_pager);
        // A limit of 2 keeps both pages instantiated, so neither list view is torn down on swipe.
        viewPager.setOffscreenPageLimit(2);
        magicIndicator = findViewById(R.id.mi_indicator);
        CommonNavigator commonNavigator = new CommonNavigator(this);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public IPagerTitleView getTitleView(Context context, final int i) {
                SimplePagerTitleView titleView = new ColorTransitionPagerTitleView(context);
                titleView.setText(TITLES[i]);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                titleView.setGravity(Gravity.CENTER);
                // Each title takes half the screen width, for example 540 pixels on a
                // 1080-pixel-wide display, so the two tabs span the full width.
                titleView.setWidth(getResources().getDisplayMetrics().widthPixels / 2);
                titleView.setNormalColor(Color.parseColor("#505358"));
                titleView.setSelectedColor(Color.parseColor("#f58295"));
                titleView.setOnClickListener(view -> onTitleClick(i, view));
                return titleView;
            }

            private void onTitleClick(int pagerIndex, View view) {
                viewPager.setCurrentItem(pagerIndex);
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                indicator.setColors(Color.parseColor("#f58295"));
                // The underline is 4dp high and, in wrap-content mode, as wide as the title text.
                indicator.setLineHeight(4 * getResources().getDisplayMetrics().density);
                indicator.setMode(LinePagerIndicator.MODE_WRAP_CONTENT);
                return indicator;
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        magicIndicator.setNavigator(commonNavigator);
        ViewPagerHelper.bind(magicIndicator, viewPager);
        viewPager.setAdapter(new MessagePagerAdapter());
    }

    class MessagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return containers.length;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            // Each page's key object is its container view itself, so an identity check is enough.
            return view == o;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The same container is re-added each time, and destroyItem removes it, so a page's
            // views are built once and reused.
            container.addView(containers[position]);
            return containers[position];
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }

    private void syncMessages() {
        new AsyncTask<String, Object, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... params) {
                return requestSync(params);
            }

            @Override
            protected void onPostExecute(String result) {
                handleResponse(result);
            }

            protected void handleResponse(String res) {
                super.onPostExecute(res);
                try {
                    JSONObject json = new JSONObject(res);
                    if (json.getInt("state") == 200) {
                        JSONObject data = json.getJSONObject("data");
                        // A missing array still leads to saveMessages with an empty list, so the
                        // latest value is still stored.
                        JSONArray messagesArray = data.optJSONArray("messages");
                        String latest = data.optString("latest");
                        List<MessageBean> messages = new ArrayList<>();
                        if (messagesArray != null) {
                            for (int i = 0; i < messagesArray.length(); i++) {
                                MessageBean message =
                                        gson.fromJson(messagesArray.optString(i), MessageBean.class);
                                // Every freshly synced message is saved as unread; it is marked
                                // read only when the screen finishes.
                                message.setUnread(true);
                                messages.add(message);
                            }
                        }
                        // After the save, the merged store is reloaded in full, so the lists show
                        // old and new messages together.
                        messageUtil.saveMessages(messages, latest);
                        MessageActivity.this.messages.clear();
                        MessageActivity.this.messages.addAll(messageUtil.getMessages());
                        refreshGroups();
                    } else{
                        showToast(json.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(R.string.error_network_fail);
                }
            }

            protected String requestSync(String... params) {
                TreeMap<String, String> para = new TreeMap<>();
                // With no stored timestamp the from parameter is left out of the request.
                String timestamp = messageUtil.getTimestamp();
                if (!TextUtils.isEmpty(timestamp)) {
                    para.put("from", timestamp);
                }
                return NetUtil.httpGet(MessageActivity.this, "/api/message/sync", para);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Read state is written back only when the screen is finishing, not on every pause.
        if (isFinishing()) {
            for (int i = 0; i < messages.size(); i++) {
                messages.get(i).setUnread(false);
            }
            System.out.println("WTF messages_update " + messages.size());
            System.out.println("WTF messages_update2 " + groupedMessages[0].size() + " " + groupedMessages[1].size());
            // The full list, with every unread flag cleared, replaces the stored messages.
            messageUtil.replaceMessages(messages);
        }
    }
}
