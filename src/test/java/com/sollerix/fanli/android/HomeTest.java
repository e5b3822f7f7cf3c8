/*
 * Drives MainActivity and the screens it opens under Robolectric, against the test server named by
 * NetUtil.HOST_PROPERTY. The tests cover tab switching and broadcasts, home loading with one
 * failure and a retry, recommend feed paging, refresh and platform tabs, and how favourite and
 * coupon taps change with the account state. They also cover favourite broadcasts, category
 * sorting and column mode, subject pages, and the goods detail and share screens. Failures are
 * forced by pointing the host property at an unreachable port, then setting it back to
 * server.baseUrl() before a retry. The helpers at the end wait for started activities, find
 * fragments, views and texts, and force a layout, so that a RecyclerView row has a bound view
 * holder before it is read or clicked.
 */
package com.sollerix.fanli.android;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.sollerix.fanli.android.account.Account;
import com.sollerix.fanli.android.account.AccountManager;
import com.sollerix.fanli.android.activity.GoodsDetailActivity;
import com.sollerix.fanli.android.activity.LoginActivity;
import com.sollerix.fanli.android.activity.MainActivity;
import com.sollerix.fanli.android.activity.ShareGenActivity;
import com.sollerix.fanli.android.activity.SubjectActivity;
import com.sollerix.fanli.android.activity.WebActivity;
import com.sollerix.fanli.android.dialog.ShareDialog;
import com.sollerix.fanli.android.fragment.AccountFragment;
import com.sollerix.fanli.android.fragment.EarnFragment;
import com.sollerix.fanli.android.fragment.SaveFragmentV2;
import com.sollerix.fanli.android.network.NetUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTest {

    @Test
    public void tabsSwitchAndBroadcastsReachTheFragments() throws Exception {
        MainActivity main = main();
        // The fragment tagged "1" is the save tab and is the one shown at start.
        assertTrue(shown(main, "1") instanceof SaveFragmentV2);
        main.findViewById(R.id.ll_account).performClick();
        // shown returns null for a hidden fragment, so the wait confirms both that the account tab
        // appeared and that the save tab was hidden.
        waitUntil(() -> shown(main, "3") instanceof AccountFragment && shown(main, "1") == null);
        assertEquals("登录/注册", text(main, R.id.tv_username));
        signIn();
        // signIn changes the stored account, and the test relies on the user_login broadcast to
        // refresh the shown name.
        context.sendBroadcast(new Intent("com.sollerix.fanli.android.user_login"));
        waitUntil(() -> "返利小助手".equals(text(main, R.id.tv_username)));
        // The scroll_goods broadcast is expected to switch to the earn tab, tagged "2", and hide
        // the account tab.
        context.sendBroadcast(new Intent("com.sollerix.fanli.android.scroll_goods"));
        waitUntil(() -> shown(main, "2") instanceof EarnFragment && shown(main, "3") == null);

        // A "url" extra makes MainActivity open that address in WebActivity.
        Intent url = new Intent(context, MainActivity.class).putExtra("url", server.baseUrl() + "/pages/a.html");
        ActivityController<MainActivity> linked = Robolectric.buildActivity(MainActivity.class, url).setup();
        assertEquals(server.baseUrl() + "/pages/a.html", next(WebActivity.class).getStringExtra("url"));
        linked.recreate();                                              // e.g. turned: the link is not opened again
        // getNextStartedActivity returns null when nothing new was started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // putExtra changes the same intent. A value that names an activity with a query opens that
        // activity with subject_id passed as an int.
        Robolectric.buildActivity(MainActivity.class, url.putExtra("url", "SubjectActivity?subject_id=2")).setup();
        assertEquals(2, next(SubjectActivity.class).getIntExtra("subject_id", 0));
    }

    @Test
    public void homeFillsTabsBannersAndSubjectsAndRetriesAfterAFailure() {
        // Port 1 on the loopback address is used, so the home requests fail and the error view
        // appears.
        System.setProperty(NetUtil.HOST_PROPERTY, "http://127.0.0.1:1");
        MainActivity main = main();
        // The error view is taken as the parent of its retry button.
        View error = (View) main.findViewById(R.id.netRefresh).getParent(), indicator = main.findViewById(R.id.indicator);
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        assertTrue(indicator.getVisibility() != View.VISIBLE);

        // The host is set back to the test server before the retry tap, so only the retry can fill
        // the page.
        System.setProperty(NetUtil.HOST_PROPERTY, server.baseUrl());
        main.findViewById(R.id.netRefresh).performClick();
        waitUntil(() -> indicator.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, error.getVisibility());
        assertTrue(shows(indicator, "推荐") && shows(indicator, "母婴"));
        // Row 0 of the recommend list is the header with the banners and the three entry icons.
        View header = row(recommendList(main, 22), 0);
        assertEquals(3, ((ViewPager) header.findViewById(R.id.vp_banner)).getAdapter().getCount());
        for (int id : new int[]{R.id.iv_entry1, R.id.iv_entry2, R.id.iv_entry3}) {
            assertTrue(header.findViewById(id).hasOnClickListeners());
        }
    }

    @Test
    public void recommendFeedPagesRefreshesAndSwitchesTabs() throws Exception {
        MainActivity main = main();
        // The list counts goods plus header and footer, so 22 rows is the first page.
        RecyclerView list = recommendList(main, 22);
        assertEquals("立即登录", text(main, R.id.tv_title));
        assertEquals("登录领取淘宝大额优惠券", text(main, R.id.tv_action));
        // Signed out, the login bar and row 1's collect, coupon and share buttons each lead to
        // LoginActivity; next checks the class.
        for (int id : new int[]{R.id.login_layout, R.id.collect, R.id.coupon, R.id.share}) {
            (id == R.id.login_layout ? main.findViewById(id) : row(list, 1).findViewById(id)).performClick();
            next(LoginActivity.class);
        }
        // Scrolling far past the end loads the next page and grows the list from 22 to 32 rows.
        list.scrollBy(0, 100000);
        waitUntil(() -> list.getAdapter().getItemCount() == 32);
        list.scrollBy(0, 100000);
        // The drop from 32 to 31 is the footer leaving once the feed has no more pages.
        waitUntil(() -> list.getAdapter().getItemCount() == 31);

        // No swipe gesture is performed; the refresh listener is read from SwipeRefreshLayout's
        // private mListener field and called directly. The test depends on that field name in the
        // library.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.refresher))).onRefresh();
        waitUntil(() -> list.getAdapter().getItemCount() == 22);
        // section3 in the header switches the feed to the JD platform, whose first page has 11
        // rows.
        row(list, 0).findViewById(R.id.section3).performClick();
        waitUntil(() -> list.getAdapter().getItemCount() == 11);
        assertEquals("京东生鲜", ((TextView) row(list, 2).findViewById(R.id.item_shop)).getText().toString());

        list.scrollBy(0, 100000);                                     // JD's list ends, so no footer
        waitUntil(() -> list.getAdapter().getItemCount() == 10);
        // Removing the goods with platform_id 110 on the server leaves the section2 tab with
        // nothing to load.
        table("goods").removeIf(goods -> goods.get("platform_id").getAsLong() == 110);
        row(list, 0).findViewById(R.id.section2).performClick();       // Tmall, now without goods
        settle();
        list.scrollBy(0, 100000);
        list.scrollBy(0, -100000);
        // After scrolling down and back up, a single child is left: row 0, which holds the
        // platform tabs.
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void favoriteAndCouponFollowTheAccount() throws Exception {
        // Signed in with Taobao state "2", so the coupon tap goes straight out instead of to
        // authorisation.
        signInAuthorised();
        MainActivity main = main();
        RecyclerView list = recommendList(main, 22);
        assertEquals(View.GONE, main.findViewById(R.id.login_layout).getVisibility());
        row(list, 1).findViewById(R.id.collect).performClick();
        // The like count on row 1 goes from 0 to 1, and the server's favourite list then holds
        // that one item.
        waitUntil(() -> "1".equals(likes(list, 1)));
        assertEquals(1, new JSONObject(NetUtil.httpGet(context, "/api/favorite/goods/all", null)).getJSONArray("data").length());
        row(list, 1).findViewById(R.id.collect).performClick();
        waitUntil(() -> "0".equals(likes(list, 1)));
        row(list, 1).findViewById(R.id.coupon).performClick();
        // The coupon opens an intent with data, not a named activity, so next is given null; the
        // data must carry the account's relationId.
        assertTrue(next(null).getDataString().contains("relationId=2100000001"));

        // With state "1", the title asks for Taobao authorisation and the coupon opens the
        // authorisation page in WebActivity.
        setTaobaoState("1");
        main.findViewById(R.id.ll_save).performClick();
        assertEquals("淘宝授权", text(main, R.id.tv_title));
        row(list, 1).findViewById(R.id.coupon).performClick();
        assertTrue(next(WebActivity.class).getStringExtra("url").endsWith("/pages/oauth/taobao/redirect.html"));
        // The JD tab's coupon is unaffected by the Taobao state and carries unionId=10001.
        row(list, 0).findViewById(R.id.section3).performClick();
        waitUntil(() -> list.getAdapter().getItemCount() == 11);
        row(list, 1).findViewById(R.id.coupon).performClick();
        assertTrue(next(null).getDataString().contains("unionId=10001"));
    }

    @Test
    public void favoriteChangesFromElsewhereMatchRowsByUnionId() throws Exception {
        // Works on a signed-out main screen. The broadcasts name goods by union id, and each row
        // is matched against that list.
        RecyclerView list = recommendList(main(), 22);
        String first = "tb600000007919";
        // The list names rows 1 and 2 and also "jd0"; row 3 is not in it and must stay at 0.
        Intent change = new Intent("com.sollerix.fanli.android.collect_change").putExtra("union_id", "jd0," + first + ",tb600000015838");
        // The broadcast is sent twice; the counts stay at 1, so a repeated status does not add to
        // a row.
        for (int i = 0; i < 2; i++) {
            // putExtra changes the one intent, which is sent again on the second pass.
            context.sendBroadcast(change.putExtra("status", true));
            waitUntil(() -> "1".equals(likes(list, 1)));
            assertEquals("1", likes(list, 2));
            assertEquals("0", likes(list, 3));
        }
        assertEquals(R.drawable.icon_collected, drawn(row(list, 2).findViewById(R.id.iv_like)));
        // A copy keeps status true but names only the first id and sets batch to false; row 1
        // returns to 0 while row 2 keeps 1.
        context.sendBroadcast(new Intent(change).putExtra("union_id", first).putExtra("batch", false));
        waitUntil(() -> "0".equals(likes(list, 1)));
        assertEquals("1", likes(list, 2));
    }

    @Test
    public void categoryPageSortsSwitchesColumnsAndPages() throws Exception {
        MainActivity main = main();
        waitUntil(() -> shows(main.findViewById(R.id.indicator), "女装"));
        clickText(main.findViewById(R.id.indicator), "女装");
        ViewPager pager = main.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        // The selected category is pager item 1, and its page is read as the pager's child 1.
        View page = pager.getChildAt(1);
        RecyclerView list = page.findViewById(R.id.list);
        // The first page shows 9 rows, the first priced 99.
        waitUntil(() -> list.getAdapter().getItemCount() == 9 && "99".equals(price(list, 0)));
        list.scrollBy(0, 100000);
        // Scrolling to the end leaves 8 rows, with no more pages to load.
        waitUntil(() -> list.getAdapter().getItemCount() == 8);

        // Each row gives the sort view, the expected first price, the indicator image and its
        // expected drawable. A second tap on price turns the order from up (first price 39) to
        // down (first price 199).
        String[][] clicks = {{"ll_price", "39", "iv_indicator2", "sort_indicator_u"}, {"ll_price", "199", "iv_indicator2", "sort_indicator_d"},
                {"ll_sale", "89", "iv_indicator3", "sort_indicator_u"}, {"ll_default", "99", "iv_indicator1", "sort_indicator_u"}};
        for (String[] click : clicks) {
            // id turns resource names into ids, so the table can hold plain strings.
            View sort = page.findViewById(id(click[0], "id"));
            sort.performClick();
            waitUntil(() -> list.getAdapter().getItemCount() == 9 && click[1].equals(price(list, 0)));
            assertTrue(sort.isSelected());
            assertEquals(id(click[3], "drawable"), drawn(page.findViewById(id(click[2], "id"))));
        }
        // After the default sort is chosen, the price indicator is back to its neutral drawable.
        assertEquals(R.drawable.sort_indicator, drawn(page.findViewById(R.id.iv_indicator2)));
        // The mode icon switches the list to a two-column grid, whose rows use view type 2.
        page.findViewById(R.id.iv_mode).performClick();
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(2, list.getAdapter().getItemViewType(0));
        row(list, 0).performClick();
        assertTrue(next(GoodsDetailActivity.class).getBooleanExtra("isTaoBao", false));

        list.scrollBy(0, 100000);                                     // the end again, so no footer
        waitUntil(() -> list.getAdapter().getItemCount() == 8);
        // Removing every good with cid 1 leaves the category empty for the next sort.
        table("goods").removeIf(goods -> goods.get("cid").getAsLong() == 1);
        page.findViewById(R.id.ll_sale).performClick();              // a sort that now finds nothing
        settle();
        list.scrollBy(0, -100000);
        // No child is left, so this list shows no header when empty.
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void subjectIconOpensTheSubjectPagesThroughRouter() {
        RecyclerView list = recommendList(main(), 22);
        // The second header icon starts SubjectActivity. The unreachable host is set only
        // afterwards, so the subject's goods fail to load.
        row(list, 0).findViewById(R.id.iv_entry2).performClick();
        System.setProperty(NetUtil.HOST_PROPERTY, "http://127.0.0.1:1");
        SubjectActivity subject = Robolectric.buildActivity(SubjectActivity.class, next(SubjectActivity.class)).setup().get();
        // The title and the "全部" tab are shown even while the goods request fails.
        assertEquals("吃货必备", text(subject, R.id.tv_title));
        assertTrue(shows(subject.findViewById(R.id.tab_indicator), "全部"));
        // The error view belongs to the first fragment's view; tapping it retries with the host
        // restored.
        View error = subject.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.error);
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        System.setProperty(NetUtil.HOST_PROPERTY, server.baseUrl());
        error.performClick();
        waitUntil(() -> goodsCount(subject, 0) == 7);
        clickText(subject.findViewById(R.id.tab_indicator), "美食");
        // Switching to the "美食" tab loads that fragment's own 7 goods.
        waitUntil(() -> goodsCount(subject, 1) == 7);
    }

    @Test
    public void goodsDetailBuysThroughTheChainAndShareDrawsThePoster() throws Exception {
        signInAuthorised();
        MainActivity main = main();
        RecyclerView list = recommendList(main, 22);
        row(list, 1).performClick();
        Intent intent = next(GoodsDetailActivity.class);
        GoodsDetailActivity detail = Robolectric.buildActivity(GoodsDetailActivity.class, intent).setup().get();
        detail.findViewById(R.id.tv_buy).performClick();
        // The buy tap opens an intent whose data carries the goods' out_id and a relationId.
        String buy = next(null).getDataString();
        assertTrue(buy.contains(intent.getStringExtra("out_id")) && buy.contains("relationId="));

        row(list, 1).findViewById(R.id.share).performClick();
        ShareGenActivity share = Robolectric.buildActivity(ShareGenActivity.class, next(ShareGenActivity.class)).setup().get();
        assertEquals("夏季新款碎花连衣裙女", text(share, R.id.tv_goods_name));
        // The QR image is filled in later, so the test waits before sharing.
        waitUntil(() -> ((ImageView) share.findViewById(R.id.iv_qrcode)).getDrawable() != null);
        share.findViewById(R.id.tv_share).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ShareDialog && dialog.isShowing());
    }

    private static MainActivity main() {
        // setup runs the full create, start and resume sequence before the activity is returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void signInAuthorised() throws Exception {
        signIn();
        setTaobaoState("2");
    }

    /**
     * The state is saved to preferences, so screens that load the account afterwards see it.
     */
    private void setTaobaoState(String state) {
        Account account = AccountManager.getInstance(context).loadAccount();
        account.setAlibaba(state);
        account.saveToPreferences(context);
    }

    /** The activity started next, by any context; it must be of the given class. */
    static Intent next(Class<?> type) {
        // peekNextStartedActivity leaves the intent in place while the test waits;
        // getNextStartedActivity then removes it. With a null type the component is never read, so
        // intents that only carry data are accepted.
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(type == null || type.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    private static Fragment shown(MainActivity main, String tag) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
        // Returns null both for a missing fragment and for one that is present but hidden.
        return fragment != null && fragment.isVisible() ? fragment : null;
    }

    static int drawn(View image) {
        // Returns the resource id that Robolectric recorded as the source of the image's drawable.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private int id(String name, String type) {
        // getIdentifier returns 0 for an unknown name.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    private static int goodsCount(SubjectActivity subject, int page) {
        View view = subject.getSupportFragmentManager().getFragments().get(page).getView();
        // Returns -1 while the fragment has no view yet, so a waitUntil condition keeps waiting
        // instead of failing.
        return view == null ? -1 : ((RecyclerView) view.findViewById(R.id.list)).getAdapter().getItemCount();
    }

    static String price(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.tv_goods_price)).getText().toString();
    }

    /** Taps the nearest clickable ancestor of the view showing the text. */
    static void clickText(View root, String text) {
        View view = find(root, text);
        // Walks up from the matched text until a view with a click listener is found, because
        // labels inside tabs usually have none.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        // A depth-first search that returns the first TextView whose whole text equals the given
        // text; no trimming is done.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        // Returns null when no view in the tree shows the text.
        return null;
    }

    /** The recommend page's list, once it holds count rows (goods, header and footer). */
    private static RecyclerView recommendList(MainActivity main, int count) {
        // Waits for the login bar, because the recommend page is inflated after the activity is
        // set up. The list is found through the login bar's parent.
        waitUntil(() -> main.findViewById(R.id.login_layout) != null);
        RecyclerView list = ((View) main.findViewById(R.id.login_layout).getParent()).findViewById(R.id.list);
        waitUntil(() -> list.getAdapter().getItemCount() == count);
        return list;
    }

    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Forces a 320 by 470 pixel measure and layout after scrolling, so the RecyclerView binds
        // a view holder for the position; without a layout, findViewHolderForAdapterPosition would
        // return null.
        list.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(470, MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 470);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String likes(RecyclerView list, int position) {
        // Returns the like count text shown on that row.
        return ((TextView) row(list, position).findViewById(R.id.tv_like)).getText().toString();
    }
}
