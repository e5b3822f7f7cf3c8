/*
 * Exercises withdrawal: opening WithdrawActivity through a router link, checking the amount as it
 * is typed, posting the request and showing the history screen that follows. openWithdraw returns
 * only once the balance reads ¥68.28, so every test starts from the same balance. The history test
 * adds a row through table before opening that screen. The validation test posts a withdrawal
 * directly with NetUtil to change the server's balance behind the screen.
 */
package com.sollerix.fanli.android;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.sollerix.fanli.android.activity.WithdrawActivity;
import com.sollerix.fanli.android.activity.WithdrawHisActivity;
import com.sollerix.fanli.android.network.NetUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WalletTest extends AppTest {

    /** Opens the withdrawal screen the way a server link does, and waits for the balance. */
    private WithdrawActivity openWithdraw() throws Exception {
        signIn();
        Router.getInstance().open("WithdrawActivity");
        // The router starts the screen itself. The test builds the activity from that started
        // intent, so the extras come from the link.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        WithdrawActivity withdraw = Robolectric.buildActivity(WithdrawActivity.class, intent).setup().get();
        waitUntil(() -> "¥68.28".equals(text(withdraw, R.id.tv_balance)));   // seed: ¥78.28 settled, ¥10 paid out
        return withdraw;
    }

    private static String row(LinearLayout rows, int index, int id) {
        // Reads one field from the row at index, in the order the screen added the rows.
        return ((TextView) rows.getChildAt(index).findViewById(id)).getText().toString();
    }

    @Test
    public void withdrawalIsPostedAndShowsInTheHistory() throws Exception {
        WithdrawActivity withdraw = openWithdraw();
        ((EditText) withdraw.findViewById(R.id.et_money)).setText("20");
        assertTrue(withdraw.findViewById(R.id.tv_withdraw).isEnabled());
        withdraw.findViewById(R.id.tv_withdraw).performClick();
        // The button is disabled immediately on tap, before any reply.
        assertFalse(withdraw.findViewById(R.id.tv_withdraw).isEnabled());   // no second tap until it answers
        waitForToast("提现成功!");
        assertTrue(withdraw.isFinishing());
        Intent next = shadowOf(withdraw).getNextStartedActivity();
        assertEquals(WithdrawHisActivity.class.getName(), next.getComponent().getClassName());

        // Adds a status 2 record with no time field, which shows as the third row.
        table("withdrawals").add(JsonParser.parseString("{\"uid\":1,\"amount\":500,\"status\":2}").getAsJsonObject());
        WithdrawHisActivity history = Robolectric.buildActivity(WithdrawHisActivity.class, next).setup().get();
        assertEquals("¥78.28", text(history, R.id.tv_total));
        // Totals are unchanged by the pending ¥20: settled stays ¥78.28 and paid out stays ¥10.
        assertEquals("¥10", text(history, R.id.tv_withdraw));
        LinearLayout rows = history.findViewById(R.id.ll_data);
        waitUntil(() -> rows.getChildCount() == 3);
        assertEquals("¥20", row(rows, 0, R.id.tv_money));
        assertEquals("审核中", row(rows, 0, R.id.tv_status));
        // The new row's date is today in ISO form, as LocalDate.toString gives it.
        assertEquals(LocalDate.now().toString(), row(rows, 0, R.id.tv_date));
        assertEquals("¥10", row(rows, 1, R.id.tv_money));
        assertEquals("提现成功", row(rows, 1, R.id.tv_status));
        assertEquals("", row(rows, 2, R.id.tv_date));                   // an entry without its time
        assertEquals("提现失败", row(rows, 2, R.id.tv_status));
    }

    @Test
    public void amountIsCheckedAsTypedAndAgainByTheServer() throws Exception {
        WithdrawActivity withdraw = openWithdraw();
        EditText money = withdraw.findViewById(R.id.et_money);
        View button = withdraw.findViewById(R.id.tv_withdraw);
        // 0.5 is below the minimum. 68.29 is one fen over the ¥68.28 balance. 30000 is over the
        // maximum. 1 is valid, with an empty hint and the button enabled. So the minimum lies
        // above 0.5 and at most 1.
        String[][] cases = {{"0.5", "小于最低提现金额"}, {"68.29", "超过可提现金额"}, {"30000", "超过最高提现金额"}, {"1", ""}};
        for (String[] c : cases) {
            money.setText(c[0]);
            // Passes the typed amount as the assertion message, so a failure names the case.
            assertEquals(c[0], c[1], text(withdraw, R.id.tv_hint));
            assertEquals(c[0], c[1].isEmpty(), button.isEnabled());
        }
        money.setText("12.34");
        money.append("5");                                     // a third decimal is dropped
        assertEquals("12.34", money.getText().toString());
        money.setText(".");
        // A bare "." is completed to "0.". A leading zero before a digit is dropped, so "05"
        // becomes "5".
        assertEquals("0.", money.getText().toString());
        money.setText("05");
        assertEquals("5", money.getText().toString());
        withdraw.findViewById(R.id.iv_clear).performClick();
        assertEquals("", money.getText().toString());
        // Clearing empties the box, disables the button and hides the clear icon again.
        assertFalse(button.isEnabled() || withdraw.findViewById(R.id.iv_clear).getVisibility() == View.VISIBLE);

        withdraw.findViewById(R.id.tv_withdraw_all).performClick();
        // Withdraw-all fills in the whole balance, with two decimals.
        assertEquals("68.28", money.getText().toString());
        assertTrue(button.isEnabled());
        TreeMap<String, String> params = new TreeMap<>();
        params.put("amount", "1000");                          // meanwhile spent elsewhere
        // The direct post lowers the balance on the server, while the screen still shows 68.28 and
        // keeps the button enabled.
        NetUtil.httpPost(context, "/api/wallet/withdraw", params);
        button.performClick();
        waitForToast("可提现余额不足");
        // A rejection from the server only toasts; the screen stays open for a new amount.
        assertFalse(withdraw.isFinishing());
    }
}
