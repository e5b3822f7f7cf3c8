// Stand-in for Tencent XG push (not on Maven Central): registration records the account and hands
// this install's token to the app's receiver (a FEEDBACK broadcast within the app's package).
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class XGPushManager {
    private static final String PREFS_NAME = "xg_push";

    /** Registers this device for push, bound to account (null for none). */
    public static void registerPush(Context context, String account) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        prefs.edit().putString("token", token).putString("account", account).apply();
        context.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_FEEDBACK)
                .setPackage(context.getPackageName())
                .putExtra(XGPushBaseReceiver.EXTRA_ERROR_CODE, 0)
                .putExtra(XGPushBaseReceiver.EXTRA_TOKEN, token));
    }
}
