/*
 * Robolectric tests of the profit screens: MyBenefitActivity's pending and settled tabs, its month
 * and today variants opened from the account tab, IncomeActivity, and TaskHisActivity. Expected
 * totals are computed from CREDITS relative to the current time, so they stay correct in any
 * month. addRows enlarges StubServer's tables through AppTest.table so a second page exists, and
 * pageOn scrolls to the end and waits for the given item count.
 */
package com.sollerix.fanli.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;


import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sollerix.fanli.android.activity.IncomeActivity;
import com.sollerix.fanli.android.activity.MainActivity;
import com.sollerix.fanli.android.activity.MyBenefitActivity;
import com.sollerix.fanli.android.activity.TaskHisActivity;
import com.sollerix.fanli.android.utils.SystemUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BenefitTest extends AppTest {

    /** Seed: user 1's credits as {minutes ago, amount, settled}. */
    private static final long[][] CREDITS = {{50000, 1990, 1}, {20000, 3980, 1}, {30000, 118, 1}, {9000, 240, 1},
            {4000, 1500, 1}, {200, 80, 0}, {120, 258, 0}, {60, 990, 0}, {10, 174, 0}};

    /**
     * The sum includes the credits with the given settled flag whose time, counted back from now,
     * falls in the month. For example, pending credits 80+258+990+174 make 1502 when all four fall
     * in this month.
     */
    private static String total(YearMonth month, int settled) {
        return "¥" + SystemUtil.formatPrice((int) Arrays.stream(CREDITS).filter(c -> c[2] == settled
                && YearMonth.from(LocalDateTime.now().minusMinutes(c[0])).equals(month)).mapToLong(c -> c[1]).sum());
    }

    /** Adds copies of a row to one of the stand-in's tables: its seed is too small for a second page. */
    private void addRows(String name, int count, String json) throws Exception {
        // The list returned is the server's live table, so rows added here show up in its later
        // replies.
        List<JsonObject> rows = table(name);
        while (count-- > 0) {
            // Each row is parsed anew, so the copies are separate objects.
            rows.add(JsonParser.parseString(json).getAsJsonObject());
        }
    }



    private static void pageOn(Activity activity, int count) {
        // Scrolling far past the end brings the last row into view, which is what triggers loading
        // the next page.
        list(activity).scrollBy(0, 100000);
        waitUntil(() -> list(activity).getAdapter().getItemCount() == count);
    }

    @Test
    public void profitListPagesAndSwitchesBetweenPendingAndSettled() throws Exception {
        signIn();
        // These rows are settled and dated in 2001, so they sort after every seed row and add 2000
        // to the settled total.
        addRows("profits", 20, "{\"uid\":1,\"from\":5,\"amount\":100,\"settled\":1,\"created_at\":\"2001-01-01 08:00:00\"}");
        Intent intent = new Intent(context, MyBenefitActivity.class).putExtra("type", 0).putExtra("mode", 1);
        MyBenefitActivity benefit = Robolectric.buildActivity(MyBenefitActivity.class, intent).setup().get();
        // Four items are the four pending credits. That is fewer than a page, so no footer row
        // follows.
        waitUntil(() -> list(benefit).getAdapter().getItemCount() == 4);    // a short page: no footer
        assertEquals("收益明细", text(benefit, R.id.toolbar_center_title));
        assertEquals("¥15.02", text(benefit, R.id.tv_incomea));
        // 98.28 is the seeded settled credits, 1990+3980+118+240+1500 = 7828, plus the 2000 added.
        assertEquals("¥98.28", text(benefit, R.id.tv_incomeb));
        assertEquals("阳光宝妈", rowText(benefit, 0, R.id.tv_nick));
        assertEquals("¥1.74", rowText(benefit, 0, R.id.tv_money));

        benefit.findViewById(R.id.rl_incomeb).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // 21 items are 20 rows plus the footer, so a page here holds 20 rows.
        waitUntil(() -> list(benefit).getAdapter().getItemCount() == 21);   // a full page and the footer
        // The newest settled credit is the one from 4000 minutes ago, for 1500, which shows as
        // "¥15".
        assertEquals("¥15", rowText(benefit, 0, R.id.tv_money));
        assertEquals("ID:1", rowText(benefit, 0, R.id.tv_id));
        // 25 items are the 5 seeded plus 20 added settled rows. The short second page drops the
        // footer.
        pageOn(benefit, 25);
        assertEquals("2001/01/01", rowText(benefit, 24, R.id.tv_time));

        // Back and forth while the first tab's load is still in flight: the settled page alone.
        switchTabsWithRepliesHeld(benefit, R.id.rl_incomea, R.id.rl_incomeb);
        // Only the settled tab's page is shown, which means the pending reply that arrived late
        // was not merged in.
        assertEquals(21, list(benefit).getAdapter().getItemCount());
    }

    @Test
    public void accountTabOpensBenefitScreensWithTheirMonthAndEmptyView() throws Exception {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_account).performClick();
        // The account tab's entries are created only after the switch, so the test waits for them
        // before clicking.
        waitUntil(() -> main.findViewById(R.id.ll_benefit) != null);
        main.findViewById(R.id.ll_benefit).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(IncomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("我的收益", text(Robolectric.buildActivity(IncomeActivity.class, next).setup().get(), R.id.toolbar_center_title));

        main.findViewById(R.id.ll_month).performClick();
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(2, next.getIntExtra("type", 0));
        for (int type : new int[]{2, 3}) {                   // this month, then last month
            // The same intent is reused with type overridden: 2 is this month and 3 is last month.
            MyBenefitActivity month = Robolectric.buildActivity(MyBenefitActivity.class, next.putExtra("type", type)).setup().get();
            waitUntil(() -> !"¥0.00".equals(text(month, R.id.tv_incomea)));   // the layout's placeholder
            assertEquals(type == 2 ? "本月收益数据" : "上月收益数据", text(month, R.id.toolbar_center_title));
            // minusMonths(type - 2) is 0 months for type 2 and 1 month for type 3.
            assertEquals(total(YearMonth.now().minusMonths(type - 2), 0), text(month, R.id.tv_incomea));
            assertEquals(total(YearMonth.now().minusMonths(type - 2), 1), text(month, R.id.tv_incomeb));
        }

        main.findViewById(R.id.ll_today).performClick();
        next = shadowOf(main).getNextStartedActivity();
        MyBenefitActivity today = Robolectric.buildActivity(MyBenefitActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));   // opens on the settled tab
        waitUntil(() -> today.findViewById(R.id.ll_nodata).getVisibility() == View.VISIBLE);
        assertEquals("今日收益数据", text(today, R.id.toolbar_center_title));
        // Every seeded settled credit is at least 4000 minutes old, so today's settled list comes
        // out empty.
        assertEquals(0, list(today).getAdapter().getItemCount());
    }

    @Test
    public void taskHistoryShowsTheIncomeAndPagesOn() throws Exception {
        signIn();
        // The 25 added rows at 50 each come to 1250, which the header shows as ¥12.5.
        addRows("tasks", 25, "{\"uid\":1,\"reason\":\"每日搜索奖励\",\"note\":\"搜索「坚果」\",\"settled\":50,\"created_at\":\"2001-01-01 08:00:00\"}");
        TaskHisActivity tasks = Robolectric.buildActivity(TaskHisActivity.class).setup().get();
        // The items are the header, a 20-row page and the footer.
        waitUntil(() -> list(tasks).getAdapter().getItemCount() == 22);     // header, 20 rows, footer
        assertEquals("¥12.5", text(tasks, R.id.tv_task_income));
        assertEquals("每日搜索奖励¥0.5", rowText(tasks, 1, R.id.tv_task_title));
        assertEquals("2001/01/01", rowText(tasks, 1, R.id.tv_task_time));
        // 26 items are the header and all 25 rows, with the footer gone after the last page.
        pageOn(tasks, 26);
    }
}
