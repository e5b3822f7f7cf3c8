/*
 * Robolectric tests of MainActivity's account tab, run against the StubServer backend that AppTest
 * starts fresh for each test. When logged out, the tab shows its sign-in prompts and every gated
 * entry leads to LoginActivity. After signIn, the tab loads the account detail, stores it in the
 * saved Account, refreshes on the login broadcast, copies the invite code, and opens each entry
 * with its extras. accountTab builds the screen, and open clicks one entry and checks which
 * activity that click started.
 */
package com.sollerix.fanli.android;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.sollerix.fanli.android.account.Account;
import com.sollerix.fanli.android.account.AccountManager;
import com.sollerix.fanli.android.activity.AboutActivity;
import com.sollerix.fanli.android.activity.CollectActivity;
import com.sollerix.fanli.android.activity.CustomActivity;
import com.sollerix.fanli.android.activity.GuideActivity;
import com.sollerix.fanli.android.activity.IncomeActivity;
import com.sollerix.fanli.android.activity.InviteActivity;
import com.sollerix.fanli.android.activity.LoginActivity;
import com.sollerix.fanli.android.activity.MainActivity;
import com.sollerix.fanli.android.activity.MessageActivity;
import com.sollerix.fanli.android.activity.MyBenefitActivity;
import com.sollerix.fanli.android.activity.MyFansActivity;
import com.sollerix.fanli.android.activity.ProfileActivity;
import com.sollerix.fanli.android.network.NetUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {

    /** MainActivity as the splash starts it, switched to the account tab. */
    private static MainActivity accountTab() {
        // setup() drives the activity through create, start and resume, the same as a normal
        // launch.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_account).performClick();
        // Idling runs the work the tab switch posted to the main looper, so the tab's views are in
        // place before the caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static Intent open(Activity activity, int id, Class<?> screen) {
        activity.findViewById(id).performClick();
        // This takes the intent off the recorded queue, so each call checks only the latest start.
        // If the click started nothing, the value is null and the next line throws instead of
        // failing the assertion.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void loggedOutTabPromptsAndEveryGatedEntryOpensLogin() {
        MainActivity main = accountTab();
        assertEquals("登录/注册", text(main, R.id.tv_username));
        assertEquals("立即登录 >", text(main, R.id.tv_code));
        assertEquals("/", text(main, R.id.tv_fans));
        // Each of these entries needs an account, so with no one signed in every one of them has
        // to lead to LoginActivity.
        for (int id : new int[]{R.id.cv_invite, R.id.cv_message, R.id.ll_month, R.id.ll_today, R.id.ll_fans,
                R.id.ll_benefit, R.id.ll_collect, R.id.ll_info}) {
            open(main, id, LoginActivity.class);
        }
        // The guide is the exception: it opens without signing in.
        open(main, R.id.ll_guide, GuideActivity.class);
    }

    @Test
    public void loggedInTabShowsDetailCopiesCodeAndOpensEntries() throws Exception {
        signIn();
        MainActivity main = accountTab();
        // The fans count appears only once the detail reply has been handled, so it serves as the
        // signal that loading is done.
        waitUntil(() -> text(main, R.id.tv_fans).equals("2人"));
        // The expected amounts come from the same endpoint in cents and are divided by 100. For
        // example, 1502 is formatted as "¥15.02".
        JSONObject profit = new JSONObject(NetUtil.httpGet(context, "/api/account/detail", null)).getJSONObject("data")
                .getJSONObject("profit");
        assertEquals(String.format("¥%.2f", profit.getJSONObject("settled").getInt("today") / 100.0), text(main, R.id.tv_today));
        assertEquals(String.format("¥%.2f", profit.getJSONObject("estimate").getInt("month") / 100.0), text(main, R.id.tv_month));
        assertEquals("返利小助手", text(main, R.id.tv_username));
        assertEquals("邀请码：FANLI001", text(main, R.id.tv_code));
        // The detail stores the Taobao state: seed user 1 is authorised ("2").
        Account account = AccountManager.getInstance(context).loadAccount();
        assertEquals("2", account.getAlibaba());
        assertEquals("tb小返", account.getTaobaoNick());

        // A login broadcast refreshes the tab, and the access token stays out of the log.
        account.setNick("小返2");
        account.saveToPreferences(context);
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.out is swapped for a buffer so everything printed while the broadcast is handled
        // can be searched for the token. The finally block puts the real stream back even if the
        // broadcast throws.
        System.setOut(new PrintStream(log, true));
        try {
            context.sendBroadcast(new Intent("com.sollerix.fanli.android.user_login"));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.setOut(out);
        }
        assertEquals("小返2", text(main, R.id.tv_username));
        assertFalse(log.toString().contains(account.getAccessToken()));

        main.findViewById(R.id.tv_copy).performClick();
        assertEquals("邀请码已复制", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("FANLI001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        Intent fans = open(main, R.id.ll_fans, MyFansActivity.class);
        // Both extras are joined into one string so one assertion checks them both, and a missing
        // extra reads as 0.
        assertEquals("2/1", fans.getIntExtra("ca", 0) + "/" + fans.getIntExtra("cb", 0));
        Intent month = open(main, R.id.ll_month, MyBenefitActivity.class);
        // The month entry sends type 2 with mode 1, while the today entry below sends the reverse,
        // 1 and 2.
        assertEquals("2/1", month.getIntExtra("type", 0) + "/" + month.getIntExtra("mode", 0));
        Intent today = open(main, R.id.ll_today, MyBenefitActivity.class);
        assertEquals("1/2", today.getIntExtra("type", 0) + "/" + today.getIntExtra("mode", 0));
        open(main, R.id.cv_invite, InviteActivity.class);
        open(main, R.id.cv_message, MessageActivity.class);
        open(main, R.id.ll_collect, CollectActivity.class);
        open(main, R.id.ll_guide, GuideActivity.class);
        open(main, R.id.ll_custom, CustomActivity.class);
        open(main, R.id.ll_info, ProfileActivity.class);
    }

    @Test
    public void aboutAndBenefitScreensOpenFromAccountTab() throws Exception {
        signIn();
        MainActivity main = accountTab();
        // The intent the click started is passed to buildActivity, so the screen is created with
        // the same extras the tab sent.
        View about = Robolectric.buildActivity(AboutActivity.class, open(main, R.id.ll_aboutus, AboutActivity.class))
                .setup().get().getWindow().getDecorView();
        assertTrue(shows(about, "示例返利") && shows(about, "版本 1.0"));
        View income = Robolectric.buildActivity(IncomeActivity.class, open(main, R.id.ll_benefit, IncomeActivity.class))
                .setup().get().getWindow().getDecorView();
        assertTrue(shows(income, "我的收益"));
    }
}
