/*
 * Drives the search screen through Robolectric: hot words, typed-in hints, history, result paging,
 * sorting, filtering, column switching and restoring the chosen tab. Replies arrive
 * asynchronously, so each step is followed by waitUntil polling until the result adapter's counts
 * reach the expected values. The search helper fills et_search and taps toolbar_right_title. The
 * page, results and count helpers find a channel's fragment by tag: channel 0 is SEARCH_TB and any
 * other value is SEARCH_JD. If that fragment has not been added yet, findFragmentByTag returns
 * null and getView throws.
 */
package com.sollerix.fanli.android;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollerix.fanli.android.activity.MainActivity;
import com.sollerix.fanli.android.activity.SearchActivity;
import com.sollerix.fanli.android.adapters.GoodsAdapter;
import com.sollerix.fanli.android.network.NetUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends AppTest {

    @Test
    public void hotWordsHintsAndHistoryLeadToResults() throws Exception {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.searcher).performClick();
        // Builds the search screen from the intent that HomeTest.next returns for SearchActivity,
        // so the test enters the screen the way the click on searcher does.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, HomeTest.next(SearchActivity.class)).setup().get();
        // Hot words must be on screen before typing, so the hint and history checks below start
        // from a loaded screen.
        waitUntil(() -> shows(search.findViewById(R.id.tfl_container), "蓝牙耳机"));
        ((EditText) search.findViewById(R.id.et_search)).setText("坚果");
        View hints = search.findViewById(R.id.ll_hint);
        waitUntil(() -> shows(hints, "每日坚果混合装750g"));
        HomeTest.clickText(hints, "每日坚果混合装750g");
        // Picking a hint copies its full text into the search box.
        assertEquals("每日坚果混合装750g", text(search, R.id.et_search));
        // The hint search has exactly one result in channel 0, and the reward dialog is awaited in
        // the same poll.
        waitUntil(() -> count(search, 0) == 1 && ShadowDialog.getLatestDialog() != null);

        // Either channel's reply may carry the day's reward; the dialog shows for whichever does.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("每日搜索奖励", ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
        assertEquals("+0.5元", ((TextView) dialog.findViewById(R.id.tv_dialog_message)).getText().toString());
        // After 3000 ms of main-looper time the reward dialog must have closed by itself, with no
        // tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertFalse(dialog.isShowing());

        // Points the network host at port 1 on loopback. The second screen's hot words, history
        // and hints must appear without any reply from the host used so far.
        System.setProperty(NetUtil.HOST_PROPERTY, "http://127.0.0.1:1");
        SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
        waitUntil(() -> shows(again.findViewById(R.id.tfl_container), "蓝牙耳机"));
        // History keeps the term picked on the first screen, although that screen was a different
        // activity instance.
        assertTrue(shows(again.findViewById(R.id.ll_history), "每日坚果混合装750g"));
        ((EditText) again.findViewById(R.id.et_search)).setText("坚果");
        waitUntil(() -> shows(again.findViewById(R.id.ll_hint), "每日坚果混合装750g"));
    }

    @Test
    public void resultsSortFilterSwitchColumnsAndPage() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        search(search, "旗舰店");
        // The adapter holds one item besides the 10 content rows, so getItemCount is 11 while
        // getContentCount is 10.
        waitUntil(() -> count(search, 0) == 10 && results(search, 0).getAdapter().getItemCount() == 11);
        results(search, 0).scrollBy(0, 100000);
        // Scrolling to the end loads a second page of one row. The extra item is gone, so content
        // and total are both 11.
        waitUntil(() -> count(search, 0) == 11 && results(search, 0).getAdapter().getItemCount() == 11);

        View page = page(search, 0);
        // The first price tap sorts ascending, with 49.9 first and the up indicator. The second
        // tap sorts descending, with 199 first and the down indicator. Each tap reloads from page
        // one, so the count returns to 10.
        String[][] clicks = {{"49.9", "sort_indicator_u"}, {"199", "sort_indicator_d"}};
        for (String[] click : clicks) {
            page.findViewById(R.id.ll_price).performClick();
            waitUntil(() -> count(search, 0) == 10 && click[0].equals(HomeTest.price(results(search, 0), 0)));
            // The indicator is resolved by drawable name, so the check compares resource ids
            // rather than bitmaps.
            assertEquals(context.getResources().getIdentifier(click[1], "drawable", context.getPackageName()),
                    HomeTest.drawn(page.findViewById(R.id.ll_price).findViewById(R.id.iv_indicator)));
        }
        withRepliesHeld(() -> {                                  // a new sort while the next page is on its way
            results(search, 0).scrollBy(0, 100000);
            page.findViewById(R.id.ll_sale).performClick();
            return null;
        });
        // Exactly 10 rows means the page that was in flight was not appended to the re-sorted
        // list.
        assertEquals(10, count(search, 0));
        page.findViewById(R.id.iv_mode).performClick();
        assertEquals(2, ((GridLayoutManager) results(search, 0).getLayoutManager()).getSpanCount());
        // In the two-column mode the first item's view type is 2.
        assertEquals(2, results(search, 0).getAdapter().getItemViewType(0));

        search(search, "京东超市");
        search.findViewById(R.id.result_jd).performClick();
        // The JD channel has its own fragment and returns one result for this key.
        waitUntil(() -> count(search, 1) == 1);
        View jd = page(search, 1);
        ((View) jd.findViewById(R.id.iv_switch).getParent()).performClick();
        waitUntil(() -> count(search, 1) == 2);
        assertFalse(jd.findViewById(R.id.tv_switch).isSelected());
        assertEquals(R.drawable.coupon_unchecked, HomeTest.drawn(jd.findViewById(R.id.iv_switch)));
    }

    @Test
    public void emptyInputToastsAndAnEmptyResultFallsBackToTheHotList() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // A key of only spaces counts as empty. It toasts, and the result panel stays GONE.
        search(search, "   ");
        assertEquals("请输入要搜索的内容", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, search.findViewById(R.id.ll_search_result).getVisibility());

        search(search, "没有这种东西");
        RecyclerView list = results(search, 0);
        // A search with no matches still shows 10 rows and one header, so the list falls back to
        // other goods.
        waitUntil(() -> count(search, 0) == 10);
        assertEquals(1, ((GoodsAdapter) list.getAdapter()).getHeaderCount());
        list.scrollBy(0, 100000);
        // The fallback list pages too: one scroll to the end adds another 10 rows.
        waitUntil(() -> count(search, 0) == 20);

        ((EditText) search.findViewById(R.id.et_search)).setText("坚果");
        waitUntil(() -> shows(search.findViewById(R.id.ll_hint), "每日坚果混合装750g"));
        HomeTest.clickText(search.findViewById(R.id.ll_hint), "每日坚果混合装750g");
        // The same RecyclerView instance is reused. When a real result arrives, the fallback
        // header is removed (header count 0).
        waitUntil(() -> count(search, 0) == 1);
        assertEquals(0, ((GoodsAdapter) list.getAdapter()).getHeaderCount());
    }

    @Test
    public void secondTabOpensHighlightedSurvivesRecreationAndLeaving() throws Exception {
        // The "tab" extra of 1 opens the screen on the JD channel.
        Intent intent = new Intent(context, SearchActivity.class).putExtra("tab", 1);
        ActivityController<SearchActivity> screen = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        for (int pass = 0; pass < 2; pass++) {
            // Pass 0 checks the first launch and pass 1 checks after recreate, so the selected tab
            // must survive a configuration change.
            SearchActivity search = pass == 0 ? screen.get() : screen.recreate().get();
            assertTrue(search.findViewById(R.id.result_jd).isSelected() && !search.findViewById(R.id.result_taobao).isSelected());
            assertEquals(View.VISIBLE, search.findViewById(R.id.jingdong_idc).getVisibility());
            assertEquals(View.INVISIBLE, search.findViewById(R.id.taobao_idc).getVisibility());
        }
        search(screen.get(), "京东超市");
        waitUntil(() -> count(screen.get(), 1) == 1);                  // the restored page still searches JD

        withRepliesHeld(() -> {                                         // a search answered after the screen has gone
            search(screen.get(), "旗舰店");
            // Tears the screen down inside the held block. There is no assertion afterwards, so
            // the test fails only if the late reply throws against the destroyed screen.
            return screen.pause().stop().destroy();
        });
    }

    private static void search(SearchActivity search, String key) {
        ((EditText) search.findViewById(R.id.et_search)).setText(key);
        // Sets the text first, because the tap reads whatever et_search holds at that moment.
        search.findViewById(R.id.toolbar_right_title).performClick();
    }

    private static View page(SearchActivity search, int channel) {
        return search.getSupportFragmentManager().findFragmentByTag(channel == 0 ? "SEARCH_TB" : "SEARCH_JD").getView();
    }

    private static RecyclerView results(SearchActivity search, int channel) {
        return page(search, channel).findViewById(R.id.rv_list);
    }

    private static int count(SearchActivity search, int channel) {
        // Counts only content rows. getItemCount also includes header and footer items, which is
        // the 10 versus 11 difference checked above.
        return ((GoodsAdapter) results(search, channel).getAdapter()).getContentCount();
    }
}
