/*
 * Checks reusable views and helpers outside any app screen: MyRecyclerView's load-more trigger,
 * ImageUtil height fitting, NumericWheelAdapter labels and Router link parsing. The view tests
 * place their views in a bare Activity and call measure and layout by hand, so that scrolling and
 * getHeight work on a laid-out view.
 */
package com.sollerix.fanli.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.sollerix.fanli.android.activity.MyFansActivity;
import com.sollerix.fanli.android.adapters.MessageAdapter;
import com.sollerix.fanli.android.beans.MessageBean;
import com.sollerix.fanli.android.utils.ImageUtil;
import com.sollerix.fanli.android.views.MyRecyclerView;
import com.sollerix.fanli.android.views.picker.NumericWheelAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ViewsTest extends AppTest {

    @Test
    public void listLoadsMoreOnceAtTheEndUntilToldAndNeverWhenComplete() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // 30 rows in a 320 by 500 list leave content below the fold, so a scroll can reach the
        // end.
        MyRecyclerView list = new MyRecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        List<MessageBean> rows = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            rows.add(new MessageBean());
        }
        list.setAdapter(new MessageAdapter(host, rows, 0));
        host.setContentView(list);
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 500);
        // A one-element array, so the lambda can increment the count.
        int[] loads = {0};
        list.setOnLoadMore(() -> loads[0]++);

        // A 300-pixel scroll stays short of the end, so no load fires.
        list.scrollBy(0, 300);
        assertEquals(0, loads[0]);
        // Expected totals per step. Step 0 reaches the end and loads (1). Step 1 reaches it again
        // with that load unfinished, so there is no new load (1). Step 2 follows finishLoadMore
        // and loads (2). Step 3 follows setLoadComplete(false) and loads again (3). Step 4 follows
        // setLoadComplete(true) and stays at 3.
        int[] expected = {1, 1, 2, 3, 3};
        for (int step = 0; step < expected.length; step++) {
            if (step == 2) {
                list.finishLoadMore();
            } else if (step == 3) {
                list.setLoadComplete(false);
            } else if (step == 4) {
                list.setLoadComplete(true);
            }
            // Scrolls back up first, so each step arrives at the end anew rather than staying
            // there.
            list.scrollBy(0, -300);
            list.scrollBy(0, 5000);
            assertEquals("step " + step, expected[step], loads[0]);
        }
    }

    @Test
    public void heightFollowsTheDrawableOnAViewAlreadyLaidOut() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(host);
        View banner = new View(host);
        root.addView(banner, new FrameLayout.LayoutParams(300, 10));
        host.setContentView(root);
        int spec = View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY);
        // Pass 0 lays the banner out at 10 pixels high. Pass 1 fits it after that, so the helper
        // must work on a view that already has a size.
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 1) {
                ImageUtil.fitHeightToDrawable(host, banner, R.drawable.rank_banner);
            }
            root.measure(spec, spec);
            root.layout(0, 0, 320, 320);
        }
        Drawable drawable = host.getResources().getDrawable(R.drawable.rank_banner);
        // Height scales with the 300-pixel width and uses integer division. A 600 by 200 drawable
        // would give 300 × 200 / 600 = 100.
        assertEquals(300 * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth(), banner.getHeight());
    }

    @Test
    public void dayOfYearWheelLabelsEveryDay() {
        NumericWheelAdapter days = new NumericWheelAdapter(1, 366);
        // Index 0 maps to the minimum value 1, padded to two digits. Index 365 maps to 366, which
        // keeps three digits.
        assertEquals("01", days.getItem(0));
        assertEquals("366", days.getItem(365));
    }

    @Test
    public void routerOpensScreenLinksWithTypedExtras() {
        // Query values become typed extras: "1" becomes an int, "true" becomes a boolean, and the
        // percent-encoded text is decoded to a string.
        Router.getInstance().open("MyFansActivity?tab=1&all=true&nick=%E5%B0%8F%E8%BF%94");
        Intent fans = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MyFansActivity.class.getName(), fans.getComponent().getClassName());
        assertEquals(1, fans.getIntExtra("tab", 0));
        assertEquals(true, fans.getBooleanExtra("all", false));
        assertEquals("小返", fans.getStringExtra("nick"));

        Router.getInstance().open("NoSuchActivity?tab=1");
        // An unknown screen name starts nothing, and does not throw.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
