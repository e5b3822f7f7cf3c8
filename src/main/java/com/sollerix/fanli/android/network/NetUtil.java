/*
 * Every public call ends in execute. It sets a User-Agent of the form fanli-android/<versionName>,
 * adds the token header when the token is non-empty, and runs the request synchronously on one
 * shared OkHttpClient, so callers must be off the main thread. GET parameters go into the query
 * and POST parameters into a form body, and null values are dropped in both. getRequest also
 * stores each successful body in the "net_cache" preferences under a key of path plus encoded
 * query. getCachedHints and getCachedHotWords rebuild that key from the same path and parameters
 * to read the body back.
 */
package com.sollerix.fanli.android.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.sollerix.fanli.android.account.AccountManager;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Blocking HTTP calls to the API host. Each returns the response body, or null on an IO error
 * or a non-2xx status. The stored access token goes in the "token" header.
 */
public class NetUtil {
    /**
     * Default base URL; paths are appended as they are, so they must start with a slash.
     */
    public static final String HOST = "https://www.rebate-shop.example";
    /** A system property that points the calls at another host, e.g. http://127.0.0.1:8080 */
    public static final String HOST_PROPERTY = "fanli.api.host";
    private static final String PREFS_CACHE = "net_cache";

    /**
     * One client serves all calls, so connections are pooled. A connect may take 15 s and a read
     * 30 s before failing, and execute turns that failure into null.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    public static String httpGet(Context ctx, String path, TreeMap<String, String> params) {
        return execute(ctx, new Request.Builder().url(buildUrl(path, params)), storedToken(ctx));
    }

    public static String httpPost(Context ctx, String path, TreeMap<String, String> params) {
        return post(ctx, path, params, storedToken(ctx));
    }

    /**
     * Sends the given token instead of the stored one; a null or empty token sends no token
     * header.
     */
    public static String httpPostWithToken(Context ctx, String path, TreeMap<String, String> params, String token) {
        return post(ctx, path, params, token);
    }

    /** GET that also keeps a successful body for getCachedHints / getCachedHotWords. */
    public static String getRequest(Context ctx, String path, TreeMap<String, String> params) {
        String body = httpGet(ctx, path, params);
        // Only a non-null body, meaning a 2xx reply, is cached, so a failed call keeps the older
        // cached copy.
        if (body != null) {
            cache(ctx).edit().putString(cacheKey(path, params), body).apply();
        }
        return body;
    }

    /**
     * Same as httpPost; POST replies are never cached.
     */
    public static String postRequest(Context ctx, String path, TreeMap<String, String> params) {
        return httpPost(ctx, path, params);
    }

    /**
     * Returns the body cached by getRequest for /api/search/hint with this keyword as its only
     * parameter, or null if there is none; a call with extra parameters was cached under a
     * different key.
     */
    public static String getCachedHints(Context ctx, String keyword) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("keyword", keyword);
        return cache(ctx).getString(cacheKey("/api/search/hint", params), null);
    }

    /**
     * Matches a getRequest on /api/search/hot made with no parameters, or with only null values,
     * since both give a key with no query.
     */
    public static String getCachedHotWords(Context ctx) {
        return cache(ctx).getString(cacheKey("/api/search/hot", null), null);
    }

    /**
     * A failed package lookup falls back to the bare name instead of failing the request.
     */
    public static String getUserAgent(Context ctx) {
        try {
            return "fanli-android/" + ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "fanli-android";
        }
    }

    private static String post(Context ctx, String path, TreeMap<String, String> params, String token) {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // A key whose value is null is left out of the form entirely.
                if (e.getValue() != null) {
                    form.add(e.getKey(), e.getValue());
                }
            }
        }
        // buildUrl gets no params here, so POST parameters never appear in the query.
        return execute(ctx, new Request.Builder().url(buildUrl(path, null)).post(form.build()), token);
    }

    private static String execute(Context ctx, Request.Builder builder, String token) {
        builder.header("User-Agent", getUserAgent(ctx));
        // TextUtils.isEmpty covers both null and "", so calls without a token go out without the
        // header.
        if (!TextUtils.isEmpty(token)) {
            builder.header("token", token);
        }
        // try-with-resources closes the response and frees the connection on every path, including
        // the early null return.
        try (Response response = client.newCall(builder.build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            return response.body().string();
        } catch (Exception e) {
            // Timeouts, IO errors and failures while reading the body all return null here, the
            // same as a non-2xx status.
            e.printStackTrace();
            return null;
        }
    }

    private static HttpUrl buildUrl(String path, TreeMap<String, String> params) {
        HttpUrl.Builder url = HttpUrl.get(System.getProperty(HOST_PROPERTY, HOST) + path).newBuilder();
        if (params != null) {
            // TreeMap iterates in key order, so the same parameters always give the same query,
            // e.g. {page=2, keyword=x} gives keyword=x&page=2, which keeps cacheKey stable.
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getValue() != null) {
                    url.addQueryParameter(e.getKey(), e.getValue());
                }
            }
        }
        return url.build();
    }

    private static String cacheKey(String path, TreeMap<String, String> params) {
        HttpUrl url = buildUrl(path, params);
        // The key leaves out scheme and host, so a cached body is still found after the host
        // property changes; /api/search/hint with keyword "red shoe" gives
        // /api/search/hint?keyword=red%20shoe.
        return url.encodedQuery() == null ? url.encodedPath() : url.encodedPath() + "?" + url.encodedQuery();
    }

    private static String storedToken(Context ctx) {
        // The account is looked up on every request rather than the token being kept here.
        return AccountManager.getInstance(ctx).loadAccount().getAccessToken();
    }

    private static SharedPreferences cache(Context ctx) {
        return ctx.getSharedPreferences(PREFS_CACHE, Context.MODE_PRIVATE);
    }
}
