/*
 * Handles callbacks from the XG push SDK. When registration succeeds, it stores the device token
 * and posts it to the server path "/api/push/android" on the shared AsyncTask thread pool. A text
 * message triggers an app-wide broadcast and a system notification that opens MainActivity,
 * carrying the message's optional "url" from its custom JSON. The tag, click, show and unregister
 * callbacks do nothing.
 */
package com.sollerix.fanli.android.account;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;
import com.sollerix.fanli.android.R;
import com.sollerix.fanli.android.activity.MainActivity;
import com.sollerix.fanli.android.network.DevicePreferences;
import com.sollerix.fanli.android.network.NetUtil;

import java.util.TreeMap;

import org.json.JSONObject;

public class MessageReceiver extends XGPushBaseReceiver {
    /**
     * Assigned only in onRegisterResult and used there to save the token.
     */
    private DevicePreferences devicePreferences;

    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName) {

    }

    @Override
    public void onNotifactionClickedResult(Context context,
                                           XGPushClickedResult result) {

    }

    @Override
    public void onNotifactionShowedResult(Context context,
                                          XGPushShowedResult result) {

    }

    @Override
    public void onRegisterResult(Context context, int errorCode,
                                 XGPushRegisterResult result) {
        System.out.println("XG onRegisterResult " + errorCode);
        if (context == null || result == null) {
            return;
        }
        devicePreferences = DevicePreferences.getInstance(context);
        // 0 表示注册成功
        if (errorCode == 0) {
            String token = result.getToken();
            Log.d("messagereceiver", "得到的token:" + token);
            devicePreferences.saveXgToken(token);

            // THREAD_POOL_EXECUTOR lets the task run in parallel instead of queuing on the default
            // serial executor. No arguments are passed, so the token reaches the task through its
            // constructor.
            new XGRegisterTask(context, token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The HTTP result becomes the task's return value. onPostExecute is not overridden, so nothing
     * uses that value.
     */
    public static class XGRegisterTask extends AsyncTask<String, Void, String> {
        private Context context;
        private String token;

        public XGRegisterTask(Context context, String token) {
            super();
            this.context = context;
            this.token = token;
        }

        @Override
        protected String doInBackground(String... params) {
            return requestRegistration(params);
        }

        protected String requestRegistration(String... params) {
            // The map holds a single "token" entry. It is handed with the path to
            // NetUtil.httpPost, whose return value becomes the task result.
            TreeMap<String, String> map = new TreeMap<String, String>();
            map.put("token", this.token);
            return NetUtil.httpPost(context, "/api/push/android", map);
        }
    }

    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) {


    }

    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        System.out.println("xg get text msg " + message.toString());
        context.sendBroadcast(new Intent("com.sollerix.fanli.android.message_recv"));
        // The id is the current time in whole seconds cast to int, so 5,000,999 ms becomes 5,000.
        // Two messages arriving within the same second share an id, and the second notification
        // replaces the first.
        showNotification(context, message.getTitle(), message.getContent(), message.getCustomContent(), (int) (System.currentTimeMillis() / 1000L));
    }

    @Override
    public void onUnregisterResult(Context context, int errorCode) {
        if (context == null) {
            return;
        }
    }

    private void showNotification(Context context, String title, String content, String customInfo, int notifyId) {

        System.out.println("xg showNotifycation title " + title);
        System.out.println("xg showNotifycation content " + content);
        System.out.println("xg showNotifycation customContent " + customInfo);

        // A missing or empty title falls back to the app name.
        if (TextUtils.isEmpty(title)) {
            title = context.getResources().getString(R.string.app_name);
        }

        String webLink = null;
        // webLink ends up null when customInfo is empty or not valid JSON, and "" when the JSON
        // has no "url" key. In every case the notification is still shown.
        if (!TextUtils.isEmpty(customInfo)) {
            try {
                JSONObject custom = new JSONObject(customInfo);
                webLink = custom.optString("url");
            } catch (Exception e) { // 自定义内容异常，继续显示
                e.printStackTrace();
            }
        }

        // The package name serves as the channel id both for the builder and for the channel
        // created below.
        String channelId = context.getPackageName();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setBigContentTitle(title);
        style.bigText(content);
        style.setSummaryText(context.getString(R.string.app_name) + "消息");

        Intent resultIntent = new Intent();
        resultIntent.putExtra("url", webLink);
        resultIntent.setClass(context, MainActivity.class);
        // If MainActivity is already in the task, the activities above it are closed and it
        // receives this intent.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using notifyId as the request code keeps PendingIntents from different seconds separate.
        // FLAG_UPDATE_CURRENT refreshes the "url" extra when an id is reused. FLAG_IMMUTABLE
        // declares mutability, which Android 12 and later require.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.push_icon);
        builder.setContentTitle(title);
        builder.setContentText(content);
        // This priority only applies before Android O. From O on, the channel's IMPORTANCE_DEFAULT
        // governs how the notification is presented.
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setStyle(style);
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating a channel whose id already exists has no further effect, so doing it for every
        // message only matters the first time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = context.getString(R.string.app_name);
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        notificationManager.notify(notifyId, builder.build());
    }
}
