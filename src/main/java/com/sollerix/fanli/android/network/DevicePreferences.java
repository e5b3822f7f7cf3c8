package com.sollerix.fanli.android.network;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Per-install values kept in the "device" preferences: a random device id, made on first use
 * and renewed at logout, and the XG push token.
 */
public class DevicePreferences {
    private static DevicePreferences instance;
    private SharedPreferences prefs;

    private DevicePreferences(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("device", Context.MODE_PRIVATE);
    }

    public static synchronized DevicePreferences getInstance(Context context) {
        if (instance == null) {
            instance = new DevicePreferences(context);
        }
        return instance;
    }

    public synchronized String getDeviceId() {
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = resetNewId();
        }
        return id;
    }

    public synchronized String resetNewId() {
        String id = UUID.randomUUID().toString().replace("-", "");
        prefs.edit().putString("device_id", id).apply();
        return id;
    }

    public void saveXgToken(String token) {
        prefs.edit().putString("xg_token", token).apply();
    }
}
