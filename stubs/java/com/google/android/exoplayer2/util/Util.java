// Stand-in for ExoPlayer 2 (not on Maven Central): holds the media and play state, plays nothing.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.os.Build;

public class Util {
    /** "<applicationName>/<versionName> (Linux;Android <release>)". */
    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }
}
