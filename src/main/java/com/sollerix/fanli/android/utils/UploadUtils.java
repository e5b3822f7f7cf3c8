/*
 * Uploads a local file to a URL with an HTTP PUT labelled image/png, using a freshly built OkHttp
 * client with long timeouts. The call blocks until the server answers and reports true only for a
 * 2xx status; any error yields false.
 */
package com.sollerix.fanli.android.utils;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UploadUtils {
    public static boolean uploadImage(String url, String filePath) {

        MediaType mediaType = MediaType.parse("image/png; charset=utf-8");

        File file = new File(filePath);
        // The file is streamed as the request body when the call executes, not read here.
        Request request = new Request.Builder()
                .url(url)
                .put(RequestBody.create(mediaType, file))
                .build();

        try {
            OkHttpClient mOkHttpClient = new OkHttpClient.Builder().connectTimeout(600, TimeUnit.SECONDS).readTimeout(200,
                    TimeUnit.SECONDS).writeTimeout(600, TimeUnit.SECONDS).build();
            // execute() is synchronous, so this must run off the Android main thread.
            Response response = mOkHttpClient.newCall(request).execute();
            // isSuccessful covers status codes 200 to 299; any other status returns false.
            if (response.isSuccessful()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception E) {
            E.printStackTrace();
            return false;
        }
    }
}
