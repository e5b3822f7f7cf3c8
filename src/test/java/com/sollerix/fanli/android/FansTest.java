/*
 * Drives the fan and invite screens under Robolectric against the test server, always after
 * signIn. The first test opens MyFansActivity from the account tab and checks the first-level
 * list, the second-level list and a fast switch between the two tabs. The second test opens
 * NewFansActivity once for each of its three types and works out the expected count from two join
 * times. The third test decodes the invite poster's QR code with ZXing and checks that each share
 * button opens a dialog which, with WeChat absent, shows a toast and closes.
 */
package com.sollerix.fanli.android;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sollerix.fanli.android.activity.InviteActivity;
import com.sollerix.fanli.android.activity.MainActivity;
import com.sollerix.fanli.android.activity.MyFansActivity;
import com.sollerix.fanli.android.activity.NewFansActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FansTest extends AppTest {



    @Test
    public void fansListsBothLevelsWithTheirCounts() throws Exception {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_account).performClick();
        waitUntil(() -> main.findViewById(R.id.ll_fans) != null);
        main.findViewById(R.id.ll_fans).performClick();
        MyFansActivity fans = Robolectric.buildActivity(MyFansActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Both conditions are given to waitUntil together, so the row asserts below never run
        // against a list that is filled while the first-level count is not, or the other way
        // round.
        waitUntil(() -> list(fans).getAdapter().getItemCount() == 2 && "2".equals(text(fans, R.id.tv_counta)));
        // The second-level count is already shown on the first tab; it matches the single row that
        // appears after switching.
        assertEquals("1", text(fans, R.id.tv_countb));
        assertEquals("阳光宝妈", rowText(fans, 0, R.id.tv_nick));                // newest first
        assertEquals("¥1.74", rowText(fans, 0, R.id.tv_money));
        assertEquals("ID:2", rowText(fans, 1, R.id.tv_id));

        fans.findViewById(R.id.rl_fansb).performClick();
        // Advances the main looper's clock by 400 ms, so work that the tab click posted with a
        // delay up to then has run before the wait starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // A count of 1 alone is not enough: row 0 must also have a view type other than -2 before
        // its text fields are read.
        waitUntil(() -> list(fans).getAdapter().getItemCount() == 1 && list(fans).getAdapter().getItemViewType(0) != -2);
        assertEquals("吃货阿杰", rowText(fans, 0, R.id.tv_nick));
        assertEquals("¥3.2", rowText(fans, 0, R.id.tv_money));

        // Back and forth while the first tab's load is still in flight: the second level alone.
        switchTabsWithRepliesHeld(fans, R.id.rl_fansa, R.id.rl_fansb);
        // Two rows here would mean the first tab's reply had still been applied after the switch.
        assertEquals(1, list(fans).getAdapter().getItemCount());
    }

    @Test
    public void newFansOfTodayThisMonthAndLastMonth() throws Exception {
        signIn();
        String[] titles = {"今日新增粉丝", "本月新增粉丝", "上月新增粉丝"};
        // Types 0, 1 and 2 index titles: today, this month (minusMonths(0)) and last month
        // (minusMonths(1)).
        for (int type = 0; type < 3; type++) {
            int count = 0;
            // The two join times are 30 minutes ago and 57600 minutes, which is 40 days, ago.
            for (LocalDateTime at : new LocalDateTime[]{LocalDateTime.now().minusMinutes(30), LocalDateTime.now().minusMinutes(57600)}) {
                // Type 0 counts a time whose date is today, and types 1 and 2 count a time whose
                // month matches. For example, on day 5 of a month that follows a 30-day month, 40
                // days back lands two months earlier, so it counts for neither type 1 nor type 2.
                // The 30-minute time misses type 0 only when the test runs in the first 30 minutes
                // after midnight.
                count += (type == 0 ? at.toLocalDate().equals(LocalDate.now())   // seed: users 3 and 2 joined then
                        : YearMonth.from(at).equals(YearMonth.now().minusMonths(type - 1))) ? 1 : 0;
            }
            // count changes inside the loop, so it is copied into a final local that the waitUntil
            // lambda can capture.
            int expected = count;
            Intent intent = new Intent(context, NewFansActivity.class).putExtra("type", type);
            NewFansActivity fans = Robolectric.buildActivity(NewFansActivity.class, intent).setup().get();
            waitUntil(() -> list(fans).getAdapter().getItemCount() == expected && text(fans, R.id.tv_count).equals("" + expected));
            assertEquals(titles[type], text(fans, R.id.tv_label));
            // The no-data view is expected only when the expected count is zero.
            assertEquals(expected == 0 ? View.VISIBLE : View.GONE, fans.findViewById(R.id.ll_nodata).getVisibility());
        }
    }

    @Test
    @Config(qualifiers = "w1200dp-h1900dp-xxhdpi")   // a QR code large enough to read back
    public void invitePostersCarryTheCodeAndShareToWeChat() throws Exception {
        signIn();
        InviteActivity invite = withRepliesHeld(() -> {               // no poster to share before they load
            InviteActivity screen = Robolectric.buildActivity(InviteActivity.class).setup().get();
            screen.findViewById(R.id.tv_share_poster).performClick();
            // A null latest dialog shows that the share click opened nothing while the replies
            // were held.
            assertNull(ShadowDialog.getLatestDialog());
            return screen;
        });
        ViewPager pager = invite.findViewById(R.id.vp_pager);
        waitUntil(() -> pager.getAdapter() != null);
        // The pager holds three posters and starts on the middle one, index 1.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // The code text and QR image are read from the pager's first child view.
        View page = pager.getChildAt(0);
        assertEquals("FANLI001", ((TextView) page.findViewById(R.id.tv_code)).getText().toString());
        Bitmap qr = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap();
        // The code is drawn with no quiet zone (margin "0"): add a white border and read it as a pure
        // code, since ZXing's finder search misses some clean codes.
        int side = qr.getWidth() + 80;
        int[] pixels = new int[side * side];
        Arrays.fill(pixels, Color.WHITE);
        // The offset 40 * side + 40 puts the code's top-left corner at row 40, column 40, and the
        // stride side keeps each copied row in line with the wider buffer.
        qr.getPixels(pixels, 40 * side + 40, side, 0, 0, qr.getWidth(), qr.getHeight());
        // decode throws if no code is found, which fails the test.
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(side, side, pixels))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
        // The decoded link is the server's invite page carrying the invite code shown on the
        // poster.
        assertEquals(server.baseUrl() + "/pages/invite.html?code=FANLI001", link);

        // The poster and link buttons go through the same dialog flow.
        for (int button : new int[]{R.id.tv_share_poster, R.id.tv_share_link}) {
            // Runs pending main-looper work before each click, including what the previous pass
            // left.
            shadowOf(Looper.getMainLooper()).idle();
            invite.findViewById(button).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // Clears recorded toasts, so the wait below matches a toast raised by this click and
            // not by the first pass.
            ShadowToast.reset();
            dialog.findViewById(R.id.ll_wx).performClick();
            waitForToast("您还未安装微信客户端");
            // The dialog is expected to be closed after WeChat is found missing.
            assertTrue(!dialog.isShowing());
        }
    }
}
