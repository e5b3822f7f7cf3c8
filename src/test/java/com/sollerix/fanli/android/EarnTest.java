/*
 * Robolectric tests of the earn tab (fragment tag "2") and RankActivity. openEarn builds
 * MainActivity, stores it in main for the assertions that follow, and waits for the tab's header
 * and first goods page. The tests cover the estimate totals and their entries, the roster ticker,
 * the floating sort bar, sorting, paging and pull-to-refresh, and the weekly and all-time
 * rankings. Several tests use AppTest.withRepliesHeld to check that a reply arriving after the
 * user has switched views is dropped.
 */
package com.sollerix.fanli.android;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sollerix.fanli.android.activity.InviteActivity;
import com.sollerix.fanli.android.activity.LoginActivity;
import com.sollerix.fanli.android.activity.MainActivity;
import com.sollerix.fanli.android.activity.MyBenefitActivity;
import com.sollerix.fanli.android.activity.RankActivity;
import com.sollerix.fanli.android.utils.SystemUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EarnTest extends AppTest {

    private MainActivity main;

    /** Opens the earn tab as the user does and waits for the header and the first goods page. */
    private Fragment openEarn() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_earn).performClick();
        // The fragment is added only after the tab click has been handled, so the test waits for
        // it.
        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("2") != null);
        Fragment earn = main.getSupportFragmentManager().findFragmentByTag("2");
        // 12 adapter items mark both the header and the first goods page as loaded.
        waitUntil(() -> list(earn).getAdapter().getItemCount() == 12);
        return earn;
    }

    private static RecyclerView list(Fragment earn) {
        return list(earn.getView());
    }

    private static RecyclerView list(View parent) {
        // The RecyclerView is measured and laid out at 600×600 so that view holders exist for the
        // rows in view.
        RecyclerView rv = parent.findViewById(R.id.rv_list);
        int size = MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY);
        rv.measure(size, size);
        rv.layout(0, 0, 600, 600);
        return rv;
    }

    private static String text(RecyclerView rv, int position, int id) {
        // This throws if the position has no view holder, that is, if the row is not laid out.
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private static String price(Fragment earn, int position) {
        return text(list(earn), position, R.id.tv_goods_price);
    }

    /** Both roster slots (Robolectric's ViewAnimator shadow does not move the slot the code fills next). */
    private static String roster(Fragment earn) {
        ViewSwitcher switcher = earn.getView().findViewById(R.id.vs_switcher);
        // Both slots are joined with "|" so assertions hold whichever slot is showing.
        return ((TextView) switcher.getChildAt(0).findViewById(R.id.tv_roster_content)).getText() + "|"
                + ((TextView) switcher.getChildAt(1).findViewById(R.id.tv_roster_content)).getText();
    }

    @Test
    public void earnTabShowsEstimatesTickerAndOpensTheDetailScreens() throws Exception {
        signIn();
        Fragment earn = openEarn();
        int today = 0;
        // Today's total counts only the estimates whose time falls on today's date. Near midnight
        // some fall on yesterday, so the total is computed rather than fixed.
        for (int[] credit : new int[][]{{200, 80}, {120, 258}, {60, 990}, {10, 174}}) {  // seed: user 1's estimates
            today += LocalDateTime.now().minusMinutes(credit[0]).toLocalDate().equals(LocalDate.now()) ? credit[1] : 0;
        }
        assertEquals("¥" + SystemUtil.formatPrice(today), text(main, R.id.tv_income1));
        // 15.02 is the four estimates together: 80+258+990+174 = 1502.
        assertEquals("¥15.02", text(main, R.id.tv_income2));
        assertEquals("9.9", price(earn, 1));

        waitUntil(() -> roster(earn).contains("阳＊＊妈 获得返利¥8.70"));
        // Moving the clock 3 s forward advances the ticker far enough that the first entry is no
        // longer in either slot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(roster(earn).contains("返＊＊手 获得返利¥1.74") && !roster(earn).contains("阳"));

        // layout1 opens the benefit screen with type 1 and layout2 with type 0.
        for (int[] entry : new int[][]{{R.id.layout1, 1}, {R.id.layout2, 0}}) {
            main.findViewById(entry[0]).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(MyBenefitActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(entry[1], next.getIntExtra("type", -1));
        }
        main.findViewById(R.id.tv_rank).performClick();
        assertEquals(RankActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        assertEquals(View.GONE, earn.getView().findViewById(R.id.floater).getVisibility());
        // The floater stays GONE while the header is on screen.
        list(earn).scrollBy(0, 1500);                                  // the sort bar floats once its header is gone
        assertEquals(View.VISIBLE, earn.getView().findViewById(R.id.floater).getVisibility());
        assertTrue(((GridLayoutManager) list(earn).getLayoutManager()).findFirstVisibleItemPosition() > 2);
        context.sendBroadcast(new Intent("com.sollerix.fanli.android.scroll_goods"));
        shadowOf(Looper.getMainLooper()).idle();
        // The scroll_goods broadcast brings the list back to position 2.
        assertEquals(2, ((GridLayoutManager) list(earn).getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void rosterShowsAnEntryWhoseUserHasNoNick() throws Exception {
        // The nick is removed from every user, so the roster text has to be built without one.
        table("users").forEach(user -> user.remove("nick"));
        Fragment earn = openEarn();
        waitUntil(() -> roster(earn).contains("获得返利¥8.70"));
    }

    @Test
    public void sortFlipsColumnsPagingAndPullToRefresh() throws Exception {
        Fragment earn = openEarn();
        // With no one signed in the estimate reads "¥0", and its entry leads to LoginActivity
        // instead.
        assertEquals("¥0", text(main, R.id.tv_income1));
        main.findViewById(R.id.layout1).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("79", price(earn, 2));   // default: best sellers first

        View header = list(earn).findViewHolderForAdapterPosition(0).itemView;
        View floater = earn.getView().findViewById(R.id.floater);
        // The header and the floater share one sort state, as the selection checks on both bars
        // show.
        header.findViewById(R.id.ll_price).performClick();            // a new key starts ascending
        waitUntil(() -> "24.9".equals(price(earn, 2)));
        assertTrue(floater.findViewById(R.id.ll_price).isSelected() && !header.findViewById(R.id.ll_default).isSelected());
        floater.findViewById(R.id.ll_price).performClick();           // the same key flips
        waitUntil(() -> "799".equals(price(earn, 1)));
        header.findViewById(R.id.ll_sale).performClick();
        waitUntil(() -> "199".equals(price(earn, 1)));

        floater.findViewById(R.id.iv_mode).performClick();
        // The mode button switches the grid to 2 columns.
        assertEquals(2, ((GridLayoutManager) list(earn).getLayoutManager()).getSpanCount());

        // Each scroll loads a page of 10 rows.
        for (int count : new int[]{22, 32}) {                          // pages of 10; page 4 is empty
            list(earn).scrollBy(0, 100000);
            waitUntil(() -> list(earn).getAdapter().getItemCount() == count);
        }
        list(earn).scrollBy(0, 100000);
        // The empty fourth page removes the footer, which takes the count from 32 down to 31.
        waitUntil(() -> list(earn).getAdapter().getItemCount() == 31);

        SwipeRefreshLayout refresher = earn.getView().findViewById(R.id.srl_refresher);
        // The listener is read by reflection so a refresh can be started without a drag gesture.
        // mListener is the library's own field.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresher)).onRefresh();
        // The refreshing state is set before any reply arrives.
        assertTrue(refresher.isRefreshing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        waitUntil(() -> !refresher.isRefreshing());
        assertEquals(12, list(earn).getAdapter().getItemCount());
        // After refreshing, the list is back to one page and still uses the price sort that was
        // chosen.
        assertEquals("199", price(earn, 1));

        withRepliesHeld(() -> {                                       // a new sort while page 2 is on its way
            list(earn).scrollBy(0, 100000);
            floater.findViewById(R.id.ll_default).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return null;
        });
        // The reply to the stale page-2 request is dropped, so only the new sort's first page is
        // left.
        assertEquals(12, list(earn).getAdapter().getItemCount());
    }

    @Test
    public void rankingListsWeekAndAllTimeWithTopMarksAndInvites() throws Exception {
        signIn();
        RankActivity rank = Robolectric.buildActivity(RankActivity.class).setup().get();
        // The user's own rank row becomes visible only once the ranking reply has been handled.
        waitUntil(() -> rank.findViewById(R.id.rl_myrank).getVisibility() == View.VISIBLE);
        String week = text(rank, R.id.tv_my_money);
        assertTrue(rank.findViewById(R.id.tv_week_rank).isSelected());
        rank.findViewById(R.id.tv_total_rank).performClick();
        waitUntil(() -> "我的累积佣金93.3元".equals(text(rank, R.id.tv_my_money)));
        assertFalse(rank.findViewById(R.id.tv_week_rank).isSelected());
        assertEquals("超过80%的用户", text(rank, R.id.tv_my_rank));
        RecyclerView rv = list(rank.getWindow().getDecorView());
        // Five ranked users plus a spacer row make 6 items.
        assertEquals(6, rv.getAdapter().getItemCount());       // users 1, 4, 2, 5, 3 and the spacer
        assertEquals("ID:1", text(rv, 0, R.id.tv_id));
        assertEquals("¥93.3", text(rv, 0, R.id.tv_price));
        ImageView mark = rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_rank123);
        assertEquals(R.drawable.rank1, shadowOf(mark.getDrawable()).getCreatedFromResId());
        // From the fourth row on, the medal is hidden and the rank is shown as a number.
        assertEquals(View.GONE, rv.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.rl_rank123).getVisibility());
        assertEquals("4", text(rv, 3, R.id.tv_rankn));

        rank.findViewById(R.id.tv_week_rank).performClick();
        waitUntil(() -> week.equals(text(rank, R.id.tv_my_money)));
        int weekRows = rv.getAdapter().getItemCount();
        // The all-time request is sent and the view is switched back to weekly before either reply
        // arrives. The row count must then match the weekly list, so the late all-time reply is
        // ignored.
        withRepliesHeld(() -> {                                 // all-time, then week again, before either answers
            rank.findViewById(R.id.tv_total_rank).performClick();
            rank.findViewById(R.id.tv_week_rank).performClick();
            return null;
        });
        assertEquals(weekRows, list(rank.getWindow().getDecorView()).getAdapter().getItemCount());
        rank.findViewById(R.id.tv_invite).performClick();
        assertEquals(InviteActivity.class.getName(), shadowOf(rank).getNextStartedActivity().getComponent().getClassName());
    }
}
