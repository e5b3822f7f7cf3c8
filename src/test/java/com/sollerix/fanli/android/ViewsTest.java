package com.sollerix.fanli.android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.sollerix.fanli.android.activity.MyFansActivity;
import com.sollerix.fanli.android.adapters.MessageAdapter;
import com.sollerix.fanli.android.beans.MessageBean;
import com.sollerix.fanli.android.views.MyRecyclerView;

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
        int[] loads = {0};
        list.setOnLoadMore(() -> loads[0]++);

        list.scrollBy(0, 300);
        assertEquals(0, loads[0]);
        int[] expected = {1, 1, 2, 3, 3};
        for (int step = 0; step < expected.length; step++) {
            if (step == 2) {
                list.finishLoadMore();
            } else if (step == 3) {
                list.setLoadComplete(false);
            } else if (step == 4) {
                list.setLoadComplete(true);
            }
            list.scrollBy(0, -300);
            list.scrollBy(0, 5000);
            assertEquals("step " + step, expected[step], loads[0]);
        }
    }

    @Test
    public void routerOpensScreenLinksWithTypedExtras() {
        Router.getInstance().open("MyFansActivity?tab=1&all=true&nick=%E5%B0%8F%E8%BF%94");
        Intent fans = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MyFansActivity.class.getName(), fans.getComponent().getClassName());
        assertEquals(1, fans.getIntExtra("tab", 0));
        assertEquals(true, fans.getBooleanExtra("all", false));
        assertEquals("小返", fans.getStringExtra("nick"));

        Router.getInstance().open("NoSuchActivity?tab=1");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
