package com.sollerix.fanli.android.jd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens JD promotion links.
 */
public class JDUtil {

    /**
     * Hands the link to whatever handles it (the JD app or a browser). A context that is not an
     * Activity needs a new task to start from.
     */
    public static void openJdUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
