/*
 * Shows a bottom-anchored dialog that shares content to a WeChat friend chat or the WeChat
 * timeline. Setters fill the share fields; clipText and dialogTitle are read when the dialog is
 * created, the rest only when a target is tapped. A tap starts a thread that posts the scene name
 * to a Handler. On the Handler's thread the dialog picks the image path when an image was set, or
 * else the text/webpage message path. The message path may first load a thumbnail through Glide
 * and re-enter itself. Each tap reports its target as JSON to an optional ShareCallback.
 */
package com.sollerix.fanli.android.dialog;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.sollerix.fanli.android.R;
import com.sollerix.fanli.android.activity.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class ShareDialog extends Dialog implements View.OnClickListener {

    /**
     * Default title, replaced by setDialogTitle. refreshTitle only reaches the view once a content
     * view has been set.
     */
    private String dialogTitle = "分享到";

    private View cancelView;
    private LinearLayout wxLayout;
    private LinearLayout circleLayout;
    private TextView titleView;

    private String clipText;
    private String shareText;
    private String shareDescription;
    private String imageUrl;
    private String webpageUrl;
    private String shareTitle;
    private String transactionTag;

    private Bitmap thumbnail;
    /**
     * A non-null image sends the share down the image path; otherwise thumbnail is used as the
     * message preview and is filled lazily.
     */
    private Bitmap image;

    private ShareCallback callback;

    private IWXAPI wxApi;

    public ShareDialog(Context context) {
        super(context, R.style.custom_dialog);
    }

    public void setClipText(String clipText) {
        this.clipText = clipText;
    }

    public void setDialogTitle(String title) {
        this.dialogTitle = title;
        refreshTitle();
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setCallback(ShareCallback callback) {
        this.callback = callback;
    }

    /**
     * Builds a JSON string such as {"to":"friend","caller":"user"} for the callback, and does
     * nothing when no callback is set. It runs at tap time, so it records the chosen target, not
     * the outcome in WeChat.
     */
    private void reportResult(String to, String caller) {
        if (callback != null) {
            JSONObject result = new JSONObject();
            try {
                result.put("to", to);
                result.put("caller", caller);
            } catch (Exception e) {
                e.printStackTrace();
            }
            callback.onResult(result.toString());
        }
    }

    public void setShareText(String shareText) {
        this.shareText = shareText;
    }

    public void setShareDescription(String shareDescription) {
        this.shareDescription = shareDescription;
    }

    public void setWebpageUrl(String webpageUrl) {
        this.webpageUrl = webpageUrl;
    }

    public void setShareTitle(String shareTitle) {
        this.shareTitle = shareTitle;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both share paths use this API object for the install check and for sendReq, so it must
        // exist before any tap is handled.
        wxApi = WXAPIFactory.createWXAPI(getContext(), "YOUR_WECHAT_APP_ID");

        cancelView = findViewById(R.id.tv_share_cancel);
        wxLayout = findViewById(R.id.ll_wx);
        circleLayout = findViewById(R.id.ll_circle);
        titleView = findViewById(R.id.tv_share_title);

        //复制到剪切板
        if (!TextUtils.isEmpty(clipText)) {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

            clipboard.setText(clipText);
            BaseActivity.saveLastClip(getContext(), clipText);
        }

        titleView.setText(dialogTitle);

        cancelView.setOnClickListener(this);
        wxLayout.setOnClickListener(this);
        circleLayout.setOnClickListener(this);

        // Full width, content height and bottom gravity make the dialog sit as a sheet along the
        // screen's bottom edge.
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
        attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        attributes.gravity = Gravity.BOTTOM;
        onWindowAttributesChanged(attributes);
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_share_cancel:
                dismiss();
                break;
            case R.id.ll_wx:
                //分享到微信好友
                new Thread(new LoadThread("WXSceneSession")).start();
                dismiss();
                reportResult("friend", "user");
                break;
            case R.id.ll_circle:
                //分享到微信朋友圈
                reportResult("timeline", "user");
                new Thread(new LoadThread("WXSceneTimeline")).start();
                dismiss();
                break;
        }
    }

    /**
     * Carries the scene name ("WXSceneSession" or "WXSceneTimeline") from the tap to
     * postToHandler.
     */
    class LoadThread implements Runnable {
        private String scene;

        public LoadThread(String scene) {
            this.scene = scene;
        }

        @Override
        public void run() {
            postToHandler(scene);
        }
    }


    /**
     * 构造一个用于请求的唯一标识。
     *
     * @param type 分享的消息类型——文本、图片或网页
     * @return 唯一字符串
     */
    private String createTransactionId(String type) {
        // The type is followed by the current time in milliseconds; a null type gives the
        // milliseconds alone.
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * 将Bitmap按指定格式和质量保存到本地路径
     *
     * @return 是否保存成功
     */
    public static boolean saveBitmap(Context context, String filename, Bitmap bitmap,
                                     int quality, Bitmap.CompressFormat type) {

        // Returns false whenever opening, writing or compressing throws. Otherwise success is
        // whatever bitmap.compress returned.
        boolean saved = false;
        File file = new File(filename);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            saved = bitmap.compress(type, quality, stream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return saved;
    }

    private void shareImage(String scene) {

        if (this.image == null || image.isRecycled()) {
            Toast.makeText(getContext(), "分享失败", Toast.LENGTH_SHORT).show();
            return;
        }

        WXImageObject imageObj = new WXImageObject();

        try {
            // A fixed file name, so each image share overwrites the previous file. If the external
            // cache directory is unavailable, the resulting exception lands in the catch below and
            // shows the failure toast.
            String filePath = getContext().getExternalCacheDir().getPath() + "/share_image";
            boolean result = saveBitmap(getContext(), filePath, this.image,
                    100, Bitmap.CompressFormat.JPEG);
            File newFile = new File(filePath);
            // A failed save can leave a partial file, so both decide success here.
            if (!result || !newFile.exists()) {
                Toast.makeText(getContext(), "分享失败", Toast.LENGTH_SHORT).show();
                return;
            }
            imageObj.imagePath = filePath;
        } catch (Exception e1) {
            e1.printStackTrace();
            Toast.makeText(getContext(), "分享失败", Toast.LENGTH_SHORT).show();
            return;
        }

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imageObj;

        // scaleThumbnail makes a 200-px-wide copy, and toThumbData shrinks that copy to 150 px and
        // may recycle it, leaving this.image itself untouched.
        msg.thumbData = toThumbData(scaleThumbnail(this.image), false);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = createTransactionId("img");
        req.message = msg;
        // Any scene name other than the two listed leaves req.scene at its default value.
        switch (scene) {
            case "WXSceneTimeline":
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                break;
            case "WXSceneSession":
                req.scene = SendMessageToWX.Req.WXSceneSession;
                break;
        }

        if (!wxApi.isWXAppInstalled()) {
            Toast.makeText(getContext(), "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
            return;
        }
        wxApi.sendReq(req);
    }

    /**
     * 缩放位图并压缩为JPEG字节数组
     */
    public static byte[] toThumbData(Bitmap srcBitmap, boolean needRecycle) {
        // Width is fixed at 150 and height follows the aspect ratio in integer math: 300x600
        // becomes 150x300. The input is recycled whenever a new bitmap is produced, so callers
        // must not reuse it.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(srcBitmap, 150, srcBitmap.getHeight() * 150 / srcBitmap.getWidth(), true);
        byte[] result = null;
        if (srcBitmap != thumbBmp) {
            srcBitmap.recycle();
        }
        // Tries quality 90, 80, down to 10 until the JPEG is under 32000 bytes. If even 10 is too
        // large, the loop ends and the quality-10 bytes are returned.
        int quality = 90;
        while (quality > 0) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            thumbBmp.compress(Bitmap.CompressFormat.JPEG, quality, bos);
            result = bos.toByteArray();
            try {
                bos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (result.length < 32 * 1000) {//压缩到32000字节以内为止
                break;
            }
            quality -= 10;
        }
        thumbBmp.recycle();
        return result;
    }

    private void shareMessage(String scene) {
        WXMediaMessage msg = new WXMediaMessage();
        // The thumbnail comes from one of three sources in turn: an existing unrecycled bitmap, a
        // download from imageUrl, or the bundled small_logo.
        if (thumbnail == null || thumbnail.isRecycled()) {
            if (!TextUtils.isEmpty(imageUrl)) {
                // The load is asynchronous. Each callback sets thumbnail and calls shareMessage
                // again, which then takes the else branch. Because toThumbData may recycle
                // thumbnail, a later share finds it recycled and loads it again.
                Glide.with(getContext())
                        .asBitmap()
                        .load(imageUrl)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                thumbnail = scaleThumbnail(resource);
                                System.out.println("Glide onResourceReady2");
                                shareMessage(scene);
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                                System.out.println("Glide onLoadFailed2");
                                thumbnail = scaleThumbnail(((BitmapDrawable) getContext()
                                        .getResources().getDrawable(R.drawable.small_logo)).getBitmap());
                                shareMessage(scene);
                            }
                        });
                // Returning here means the message is built and sent only by the re-entrant call
                // from the Glide callback.
                return;
            }

            BitmapDrawable bd = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.small_logo);
            thumbnail = scaleThumbnail(bd.getBitmap());
            msg.thumbData = toThumbData(this.thumbnail, false);
        } else {
            msg.thumbData = toThumbData(this.thumbnail, false);
        }


        SendMessageToWX.Req req = new SendMessageToWX.Req();


        // An empty webpageUrl sends shareText as a plain text object; otherwise a webpage object
        // with the link is sent.
        if (TextUtils.isEmpty(webpageUrl)) {
            req.transaction = createTransactionId("text");
            WXTextObject textObj = new WXTextObject();
            textObj.text = this.shareText;
            msg.mediaObject = textObj;
        } else {
            req.transaction = createTransactionId("webpage");
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = webpageUrl;
            msg.mediaObject = webpage;
        }
        req.message = msg;
        // When a tag is set, it is appended after a "|", as in "webpage" plus milliseconds, then
        // "|", then the tag.
        if (!TextUtils.isEmpty(transactionTag)) {
            req.transaction += "|" + transactionTag;
        }

        // The timeline prefers shareTitle and falls back to shareText. A friend chat always uses
        // shareText as the title.
        switch (scene) {
            case "WXSceneTimeline":
                if (!TextUtils.isEmpty(shareTitle)) {
                    msg.title = shareTitle;
                } else {
                    msg.title = shareText;
                }
                msg.description = shareDescription;
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                break;
            case "WXSceneSession":
                msg.title = shareText;
                msg.description = shareDescription;
                req.scene = SendMessageToWX.Req.WXSceneSession;
                break;
        }
        if (!wxApi.isWXAppInstalled()) {
            Toast.makeText(getContext(), "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
            return;
        }
        wxApi.sendReq(req);
    }

    /**
     * Handler() binds to the Looper of the thread that constructs the dialog, so every share step
     * after a tap runs there. A non-null image picks shareImage.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String scene = (String) msg.obj;
            if (image == null) {
                shareMessage(scene);
            } else {
                shareImage(scene);
            }
        }
    };

    private void postToHandler(String scene) {
        Message message = Message.obtain();
        message.obj = scene;
        handler.sendMessage(message);
    }

    private Bitmap scaleThumbnail(Bitmap bitmap) {
        // Scales and center-crops to 200 px wide with proportional height: 400x300 becomes
        // 200x150.
        return ThumbnailUtils.extractThumbnail(bitmap, 200, bitmap.getHeight() * 200 / bitmap.getWidth());
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Keeps the title view showing dialogTitle whenever a layout is installed.
        refreshTitle();
    }

    @Override
    public void setContentView(@NonNull View view, @Nullable ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        refreshTitle();
    }

    private void refreshTitle() {
        TextView textView = findViewById(R.id.tv_share_title);
        // The title view can be missing before a content view is set, as when setDialogTitle is
        // called early.
        if (textView != null) {
            textView.setText(dialogTitle);
        }
    }

    /**
     * Receives the JSON string built in reportResult.
     */
    public interface ShareCallback {
        void onResult(String result);
    }
}
