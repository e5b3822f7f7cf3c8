package com.sollerix.fanli.android;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import com.sollerix.fanli.android.account.Account;
import com.sollerix.fanli.android.account.AccountManager;
import com.sollerix.fanli.android.network.DevicePreferences;
import com.sollerix.fanli.android.network.NetUtil;
import com.sollerix.fanli.android.utils.MessageUtil;
import com.sollerix.fanli.server.StubServer;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app against the backend stand-in: a fresh stand-in on a free port
 * for each test, the app pointed at it, and the app's process-wide singletons cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final String SEED_PHONE = "13800000001";

    protected StubServer server;
    protected Context context;

    @Before
    public void startBackend() throws Exception {
        for (Class<?> type : new Class<?>[]{AccountManager.class, DevicePreferences.class, MessageUtil.class}) {
            java.lang.reflect.Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        server = StubServer.start(0);
        System.setProperty(NetUtil.HOST_PROPERTY, server.baseUrl());
        context = RuntimeEnvironment.getApplication();
        Router.getInstance().init(context);
    }

    @After
    public void stopBackend() {
        server.stop();
        System.clearProperty(NetUtil.HOST_PROPERTY);
    }

    /** Signs the seeded user in by phone code, through the app's own NetUtil and Account. */
    protected Account signIn() throws Exception {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("phone", SEED_PHONE);
        params.put("for", "signin");
        NetUtil.httpGet(context, "/api/phone/code", params);
        params.remove("for");
        params.put("code", server.lastSmsCode(SEED_PHONE));
        params.put("device", DevicePreferences.getInstance(context).getDeviceId());
        JSONObject data = new JSONObject(NetUtil.httpPost(context, "/api/phone/signin", params)).getJSONObject("data");
        Account account = new Account(data);
        account.saveToPreferences(context);
        return account;
    }

    private Object backend() throws Exception {
        java.lang.reflect.Field field = StubServer.class.getDeclaredField("backend");
        field.setAccessible(true);
        return field.get(server);
    }

    /** One of the stand-in's tables, to change its state where the seed lacks a case. */
    @SuppressWarnings("unchecked")
    protected List<JsonObject> table(String name) throws Exception {
        Object backend = backend();
        java.lang.reflect.Field field = backend.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (List<JsonObject>) field.get(backend);
    }

    /**
     * Runs the steps while the stand-in holds every reply back (it answers one request at a time),
     * so that their requests are all in flight together; then waits until the replies are handled.
     */
    protected <T> T withRepliesHeld(Callable<T> steps) throws Exception {
        T result;
        synchronized (backend()) {
            result = steps.call();
        }
        settle();
        return result;
    }

    /** Taps each tab in turn and lets its switch animation end, while the replies are held. */
    protected void switchTabsWithRepliesHeld(Activity activity, int... tabs) throws Exception {
        withRepliesHeld(() -> {
            for (int tab : tabs) {
                activity.findViewById(tab).performClick();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            }
            return null;
        });
    }

    /** Waits until no AsyncTask runs and the main looper has handled their results. */
    protected static void settle() throws InterruptedException {
        Thread.sleep(100);      // a task handed to a waiting worker counts as active only once it runs
        waitUntil(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (and so the AsyncTasks' results) until the condition holds, at most 10 s. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void waitForToast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The activity's rv_list, measured and laid out so that its rows exist. */
    protected static RecyclerView list(Activity activity) {
        RecyclerView rv = activity.findViewById(R.id.rv_list);
        int size = View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY);
        rv.measure(size, size);
        rv.layout(0, 0, 600, 600);
        return rv;
    }

    /** The text of view id in the row at position of the activity's rv_list. */
    protected static String rowText(Activity activity, int position, int id) {
        list(activity).scrollToPosition(position);
        return ((TextView) list(activity).findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** True when some visible TextView under the view shows exactly this text. */
    protected static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
