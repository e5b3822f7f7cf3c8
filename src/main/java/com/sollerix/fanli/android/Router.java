package com.sollerix.fanli.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.sollerix.fanli.android.activity.WebActivity;

/**
 * Opens a server-given link. Link form:
 * <pre>
 *   http://... or https://...          WebActivity with extra "url"
 *   ActivityName?key=value&key2=value2 com.sollerix.fanli.android.activity.ActivityName
 * </pre>
 * Query values are URL-decoded; a value that parses as an int becomes an int extra, "true" or
 * "false" a boolean extra, anything else a String extra. Unknown screens are ignored. Activities
 * start from the application context given to {@link #init(Context)}, in a new task.
 */
public class Router {

    private static final Router instance = new Router();
    private Context context;

    public static Router getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void open(String link) {
        open(link, null);
    }

    public void open(String link, Bundle extras) {
        Intent intent;
        if (link.startsWith("http://") || link.startsWith("https://")) {
            intent = new Intent(context, WebActivity.class);
            intent.putExtra("url", link);
        } else {
            int q = link.indexOf('?');
            String name = q < 0 ? link : link.substring(0, q);
            try {
                intent = new Intent(context, Class.forName(WebActivity.class.getPackage().getName() + "." + name));
            } catch (ClassNotFoundException e) {
                return;
            }
            if (q >= 0) {
                for (String pair : link.substring(q + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq <= 0) {
                        continue;
                    }
                    String key = Uri.decode(pair.substring(0, eq));
                    String value = Uri.decode(pair.substring(eq + 1));
                    if ("true".equals(value) || "false".equals(value)) {
                        intent.putExtra(key, Boolean.parseBoolean(value));
                    } else {
                        try {
                            intent.putExtra(key, Integer.parseInt(value));
                        } catch (NumberFormatException e) {
                            intent.putExtra(key, value);
                        }
                    }
                }
            }
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
