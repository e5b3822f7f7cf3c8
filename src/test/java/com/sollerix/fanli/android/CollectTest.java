/*
 * A Robolectric test of CollectActivity, reached from the account tab. Three favorites are added
 * through the API first. In normal mode tapping a row opens the goods detail; in edit mode it
 * toggles the row's check mark. The test covers deleting with nothing selected, a single delete
 * and its broadcast, select-all toggling, and deleting everything, which ends in the empty view
 * and an empty server list.
 */
package com.sollerix.fanli.android;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.sollerix.fanli.android.activity.CollectActivity;
import com.sollerix.fanli.android.activity.GoodsDetailActivity;
import com.sollerix.fanli.android.activity.MainActivity;
import com.sollerix.fanli.android.network.NetUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CollectTest extends AppTest {

    @Test
    public void favoritesListManageSelectAndDelete() throws Exception {
        signIn();
        for (String id : new String[]{"17", "2", "1"}) {
            TreeMap<String, String> params = new TreeMap<>();
            params.put("goods_id", id);
            params.put("union_id", id);
            // A state of 200 in the reply body is how this API reports success.
            assertEquals(200, new JSONObject(NetUtil.httpPost(context, "/api/favorite/goods/append", params)).getInt("state"));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_account).performClick();
        waitUntil(() -> main.findViewById(R.id.ll_collect) != null);
        main.findViewById(R.id.ll_collect).performClick();
        CollectActivity collect = Robolectric.buildActivity(CollectActivity.class, HomeTest.next(CollectActivity.class)).setup().get();
        RecyclerView list = collect.findViewById(R.id.rv_list);
        waitUntil(() -> list.getAdapter().getItemCount() == 3);
        HomeTest.row(list, 2).performClick();
        // The extra defaults to true when it is missing, so the test passes only if false was
        // actually sent.
        assertFalse(HomeTest.next(GoodsDetailActivity.class).getBooleanExtra("isTaoBao", true));

        // The right title switches the list into edit mode and now reads "完成".
        collect.findViewById(R.id.toolbar_right_title).performClick();
        assertEquals("完成", text(collect, R.id.toolbar_right_title));
        collect.findViewById(R.id.tv_delete).performClick();
        // With no selection, the delete only shows a toast.
        assertEquals("请选择要删除的商品", ShadowToast.getTextOfLatestToast());

        // In edit mode a tap toggles the row's check instead of opening the detail.
        HomeTest.row(list, 0).performClick();
        assertEquals(R.drawable.icon_checked, checkIcon(list, 0));
        assertEquals(R.drawable.icon_unchecked, checkIcon(list, 1));
        collect.findViewById(R.id.tv_delete).performClick();
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        Intent change = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        // A single delete broadcasts its change with batch set to false.
        assertTrue(change.getStringExtra("union_id").startsWith("tb") && !change.getBooleanExtra("batch", true));

        collect.findViewById(R.id.tv_select_all).performClick();
        // The second tap on select-all clears the selection, so a third tap is needed to select
        // everything again.
        collect.findViewById(R.id.tv_select_all).performClick();
        assertEquals(R.drawable.icon_unchecked, checkIcon(list, 0));
        collect.findViewById(R.id.tv_select_all).performClick();
        assertEquals(R.drawable.icon_checked, checkIcon(list, 1));
        // A one-element array lets the anonymous observer record a call the test can read
        // afterwards.
        boolean[] notified = {false};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notified[0] = true;
            }
        });
        collect.findViewById(R.id.tv_delete).performClick();
        waitUntil(() -> list.getAdapter().getItemCount() == 0);
        // Deleting everything has to fire onChanged, meaning a full data-set change rather than
        // per-item removals.
        assertTrue(notified[0]);
        assertEquals(View.VISIBLE, collect.findViewById(R.id.ll_nodata).getVisibility());
        assertEquals(View.GONE, collect.findViewById(R.id.toolbar_right_title).getVisibility());
        // The server is checked as well, to confirm the deletes reached the backend and not just
        // the adapter.
        assertEquals(0, new JSONObject(NetUtil.httpGet(context, "/api/favorite/goods/all", null)).getJSONArray("data").length());
    }

    private static int checkIcon(RecyclerView list, int position) {
        View check = HomeTest.row(list, position).findViewById(R.id.iv_check);
        // A hidden icon maps to 0, which is not a drawable id, so hidden and unchecked icons are
        // never confused.
        return check.getVisibility() == View.VISIBLE ? HomeTest.drawn(check) : 0;
    }
}
