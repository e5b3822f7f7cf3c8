/*
 * Collects standalone device and formatting helpers: network identifiers, clipboard copy, a
 * permission dialog, price and unit formatting, ScrollView capture, keyword highlighting and
 * status-bar height. Each method is static and stateless, and they do not depend on each other
 * except that the dialog's two buttons route to the private handlers below it.
 */
package com.sollerix.fanli.android.utils;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.sollerix.fanli.android.R;
import com.sollerix.fanli.android.activity.BaseActivity;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class SystemUtil {

    public static String getMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        String mac = info.getMacAddress();
        // Returns "unknown" when the Wi-Fi service reports no MAC text.
        return TextUtils.isEmpty(mac) ? "unknown" : mac;
    }

    /**
     * Returns the first non-loopback address in interface enumeration order, which may be IPv4 or
     * IPv6, or "unknown" when none is found or listing fails.
     */
    public static String getIpAddress() {
        try {
            Enumeration<NetworkInterface> enInterfaces = NetworkInterface.getNetworkInterfaces();
            while (enInterfaces.hasMoreElements()) {
                NetworkInterface intf = enInterfaces.nextElement();
                Enumeration<InetAddress> enAddresses = intf.getInetAddresses();
                while (enAddresses.hasMoreElements()) {
                    InetAddress inetAddress = enAddresses.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return "unknown";
    }

    /**
     * Empty text is ignored; otherwise the clipboard is set and the same text is passed to
     * BaseActivity.saveLastClip.
     */
    public static void copyToClipboard(Context context, String words) {
        if (TextUtils.isEmpty(words)) {
            return;
        }
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        manager.setText(words);
        BaseActivity.saveLastClip(context, words);
    }


    /**
     * The dialog is not cancelable, so it closes only through one of its two buttons.
     */
    public static void showPermissionDialog(Activity context, String permissionExplain, boolean finishIfCanceled) {
        new AlertDialog.Builder(context).setTitle(R.string.request_permission)
                .setNegativeButton(R.string.cancel, (dialog, which) -> finishActivityIf(finishIfCanceled, context, dialog, which))
                .setPositiveButton(R.string.go_to_settings, (dialog, which) -> openAppSettings(context, dialog, which))
                .setMessage(permissionExplain)
                .setCancelable(false)
                .create()
                .show();
    }

    private static void finishActivityIf(boolean finishIfCanceled, Activity context, DialogInterface dialog, int which) {
        if (finishIfCanceled) {
            context.finish();
        }
    }

    private static void openAppSettings(Activity context, DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
        // The settings screen's result comes back to the activity's onActivityResult under request
        // code 777.
        context.startActivityForResult(intent, 777);
    }

    /**
     * Price is in hundredths: 1200 gives "12", 1250 gives "12.5", 1234 gives "12.34"; decimals use
     * the default locale's separator.
     */
    public static String formatPrice(int price) {
        if (price % 100 == 0) {
            return String.valueOf(price / 100);
        } else if (price % 10 == 0) {
            return String.format("%.1f", price * 1.0 / 100);
        } else {
            return String.format("%.2f", price * 1.0 / 100);
        }
    }

    /**
     * Values below divider stay plain; e.g. with divider 1000 and unit "k", 3000 gives "3k" and
     * 1500 gives "1.50k".
     */
    public static String formatWithUnit(int value, int divider, String unit) {
        if (value < divider) {
            return String.valueOf(value);
        } else if (value % divider == 0) {
            return value / divider + unit;
        } else {
            return String.format("%.2f", value * 1.0f / divider) + unit;
        }
    }

    /**
     * The view must be laid out, since a zero total child height makes createBitmap throw; RGB_565
     * has no alpha channel, so transparent areas are not preserved.
     */
    public static Bitmap captureScrollView(ScrollView scrollView) {
        int h = 0;
        Bitmap bitmap;
        for (int i = 0; i < scrollView.getChildCount(); i++) {
            h += scrollView.getChildAt(i).getHeight();
        }
        bitmap = Bitmap.createBitmap(scrollView.getWidth(), h, Bitmap.Config.RGB_565);
        final Canvas canvas = new Canvas(bitmap);
        scrollView.draw(canvas);
        return bitmap;
    }

    /**
     * Wraps each case-insensitive occurrence of keyword in a font tag of the given colour, then
     * parses the whole string as HTML, so markup already in matchedString is also interpreted.
     */
    public static Spanned highlightKeyword(String matchedString, String keyword, String color) {
        Spanned spanned;
        if (TextUtils.isEmpty(keyword)) {
            spanned = Html.fromHtml(matchedString);
        } else {
            String keyLow = keyword.toLowerCase();
            String sourceLow = matchedString.toLowerCase();
            String tagStart = "<font color=\"" + color + "\">";
            String tagEnd = "</font>";
            int loc;
            int off = 0;
            String tmp = matchedString;
            while ((loc = sourceLow.indexOf(keyLow, off)) != -1) {
                // E.g. "Abc abc" with keyword "ab" and color "#f00": the first match at 0 becomes
                // <font color="#f00">Ab</font>, and the 19-char tag plus 2 keyword chars plus
                // 7-char end tag set off to 28, so the next match found is at 30.
                tmp = tmp.substring(0, loc) + tagStart + tmp.substring(loc, loc + keyword.length()) + tagEnd + tmp.substring(loc + keyword.length());
                sourceLow = tmp.toLowerCase();
                // continue searching after the inserted tag and the keyword it wraps
                off = loc + tagStart.length() + keyword.length() + tagEnd.length();
            }
            spanned = Html.fromHtml(tmp);
        }
        return spanned;
    }

    /**
     * 获取状态栏高度
     */
    public static int getStatusBarHeight(@NonNull Context context) {
        // Reads the platform's "status_bar_height" dimension by name; if it is absent
        // getIdentifier returns 0 and getDimensionPixelSize throws Resources.NotFoundException.
        Resources res = context.getResources();
        return res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android"));
    }
}
