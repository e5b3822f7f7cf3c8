/*
 * Robolectric tests of the message center screen and of push messages. openMessages reaches
 * MessageActivity the way a user does, through MainActivity's account tab and its message card.
 * list, count, row and dot read the pager's pages and their rows. push broadcasts a push-service
 * text message and returns the notification the app posts for it. The first test also checks that
 * message read state survives a rebuild of the MessageUtil singleton from storage.
 */
package com.sollerix.fanli.android;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.sollerix.fanli.android.account.AccountManager;
import com.sollerix.fanli.android.activity.MainActivity;
import com.sollerix.fanli.android.activity.MessageActivity;
import com.sollerix.fanli.android.activity.RankActivity;
import com.sollerix.fanli.android.activity.WebActivity;
import com.sollerix.fanli.android.network.NetUtil;
import com.sollerix.fanli.android.utils.MessageUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessageTest extends AppTest {

    @Test
    public void messageCenterSplitsSyncsFromTimestampAndKeepsReadState() throws Exception {
        signIn();
        ActivityController<MessageActivity> screen = openMessages();
        Activity activity = screen.get();
        // Page 1 is waited for because the list loads asynchronously. Page 0 then holds 1 message
        // and page 1 holds 2.
        waitUntil(() -> count(activity, 1) == 2);
        assertEquals(1, count(activity, 0));
        View indicator = activity.findViewById(R.id.mi_indicator);
        assertTrue(shows(indicator, "收益通知") && shows(indicator, "其他消息"));
        assertTrue(shows(row(activity, 1, 0), "618大促"));
        assertEquals(View.VISIBLE, dot(activity, 1, 0));
        // Tapping the row hides its unread dot and starts WebActivity from the application
        // context, so the intent is taken from the application shadow.
        row(activity, 1, 0).performClick();
        assertEquals(View.GONE, dot(activity, 1, 0));
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/pages/activity.html?id=618", web.getStringExtra("url"));
        activity.finish();
        // The screen is torn down fully so that the next visit builds a new screen.
        screen.pause().stop().destroy();

        // A new income notice on the server: the next visit fetches only it, from the stored
        // timestamp, and the cache (read back from storage) keeps the others read.
        TreeMap<String, String> search = new TreeMap<>();
        search.put("keyword", "连衣裙");
        search.put("order", "desc");
        NetUtil.httpGet(context, "/api/search/taobao", search);
        // MessageUtil's static "instance" field is set to null, so the next getInstance builds a
        // new one, and its cache must come from storage, not from memory.
        java.lang.reflect.Field instance = MessageUtil.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Activity again = openMessages().get();
        // Page 0 goes from 1 message to 2 while page 1 stays at 2.
        waitUntil(() -> count(again, 0) == 2);
        assertEquals(2, count(again, 1));
        assertEquals(View.VISIBLE, dot(again, 0, 0));
        // Each pair is {page, position}. Only the new message at page 0, position 0 is unread.
        for (int[] old : new int[][]{{0, 1}, {1, 0}, {1, 1}}) {
            assertEquals(View.GONE, dot(again, old[0], old[1]));
        }
    }

    @Test
    public void pushRegistersTokenAndMessageNotificationOpensItsLink() throws Exception {
        AccountManager.registerXgPush(context, "1");
        // The token is read from the "device" preferences under "xg_token". Registration is
        // finished once the server knows that token.
        waitUntil(() -> server.knowsPushToken(context.getSharedPreferences("device", 0).getString("xg_token", "")));

        Notification note = push("活动", "618开抢", "{\"url\":\"https://www.rebate-app.example/pages/618.html\"}");
        assertEquals(R.drawable.push_icon, note.getSmallIcon().getResId());
        assertEquals("活动", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("618开抢", note.extras.getString(Notification.EXTRA_TEXT));
        // The tap intent opens MainActivity, and building MainActivity with it starts WebActivity
        // with the link from custom_content.
        Intent tap = shadowOf(note.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, tap).setup();
        Intent web = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.rebate-app.example/pages/618.html", web.getStringExtra("url"));

        // A screen link goes through Router; an empty title becomes the app name; custom content
        // that is not JSON still shows the notification, which then opens no link.
        note = push("", "排行榜更新", "{\"url\":\"RankActivity?tab=1\"}");
        assertEquals(context.getString(R.string.app_name), note.extras.getString(Notification.EXTRA_TITLE));
        // newIntent reuses the running MainActivity. The rank screen is started from the
        // application, and the extra's default of 0 shows that "tab=1" was really passed as 1.
        main.newIntent(shadowOf(note.contentIntent).getSavedIntent());
        Intent rank = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RankActivity.class.getName(), rank.getComponent().getClassName());
        assertEquals(1, rank.getIntExtra("tab", 0));
        // With content that is not JSON, neither the activity nor the application starts anything.
        main.newIntent(shadowOf(push("提示", "无链接", "not json").contentIntent).getSavedIntent());
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private ActivityController<MessageActivity> openMessages() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_account).performClick();
        // The looper is drained so the account tab has finished switching before cv_message is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.cv_message).performClick();
        return Robolectric.buildActivity(MessageActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** The list of page i of the message center (pages are added to the pager in order). */
    private static RecyclerView list(Activity activity, int page) {
        // Page i is the i-th child of the pager. Its list is the container's second child, at
        // index 1.
        ViewGroup container = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.vp_pager)).getChildAt(page);
        return (RecyclerView) container.getChildAt(1);
    }

    private static int count(Activity activity, int page) {
        return list(activity, page).getAdapter().getItemCount();
    }

    private static View row(Activity activity, int page, int position) {
        RecyclerView rv = list(activity, page);
        // Measuring and laying out the list binds its view holders. Without layout,
        // findViewHolderForAdapterPosition finds no holder. 320 by 2000 px leaves room for every
        // row used here.
        rv.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 320, 2000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int dot(Activity activity, int page, int position) {
        return row(activity, page, position).findViewById(R.id.v_msg_dot).getVisibility();
    }

    /** Sends a push text message the way the push service does; returns its notification. */
    private Notification push(String title, String content, String custom) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // All notifications are cancelled first, so get(0) below is the one for this push.
        manager.cancelAll();
        // setPackage makes the broadcast explicit to this app's receiver.
        context.sendBroadcast(new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE").setPackage(context.getPackageName())
                .putExtra("title", title).putExtra("content", content).putExtra("custom_content", custom));
        // Draining the main looper lets the receiver run and post the notification before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(manager).getAllNotifications().get(0);
    }
}
