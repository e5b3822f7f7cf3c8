/*
 * Builds a share poster for one goods item from intent extras and a QR code of its union_id link.
 * onCreate fills the text views, loads the image with Glide and starts loadLink. Prices arrive as
 * integer extras and pass through SystemUtil.formatPrice. The background POST to /api/goods/chain
 * returns data.longurl, which is encoded into the QR view. Tapping share snapshots the ll_poster
 * view into a bitmap and hands it to ShareDialog, so a tap before the link arrives shares a poster
 * without the QR code.
 */
package com.sollerix.fanli.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sollerix.fanli.android.R;
import com.sollerix.fanli.android.beans.GoodsItem;
import com.sollerix.fanli.android.dialog.ShareDialog;
import com.sollerix.fanli.android.network.NetUtil;
import com.sollerix.fanli.android.utils.QRCodeUtil;
import com.sollerix.fanli.android.utils.SystemUtil;

import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Share poster of one goods: image, name and prices from the extras, plus a QR code of the user's
 * goods link from /api/goods/chain. The poster is shared as a bitmap through ShareDialog.
 */
public class ShareGenActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_gen);
        initToolbar("分享商品");
        Intent intent = getIntent();
        // platform_id picks the shop prefix: GoodsItem.JD gives 京东, GoodsItem.TMALL gives 天猫, and
        // any other value, including the default 0, gives 淘宝.
        int platform = intent.getIntExtra("platform_id", 0);
        ((TextView) findViewById(R.id.tv_goods_name)).setText(intent.getStringExtra("goodsName"));
        ((TextView) findViewById(R.id.tv_shop_name)).setText(
                (platform == GoodsItem.JD ? "京东 " : platform == GoodsItem.TMALL ? "天猫 " : "淘宝 ") + intent.getStringExtra("shopName"));
        ((TextView) findViewById(R.id.tv_promote)).setText("券后价 ¥" + SystemUtil.formatPrice(intent.getIntExtra("promote", 0)));
        ((TextView) findViewById(R.id.tv_price)).setText("原价 ¥" + SystemUtil.formatPrice(intent.getIntExtra("price", 0)));
        ((TextView) findViewById(R.id.tv_coupon)).setText("券 ¥" + SystemUtil.formatPrice(intent.getIntExtra("couponPrice", 0)));
        ((TextView) findViewById(R.id.tv_commission)).setText("分享后好友购买，预计赚 ¥" + SystemUtil.formatPrice(intent.getIntExtra("commission", 0)));
        Glide.with(this).load(intent.getStringExtra("image")).into((ImageView) findViewById(R.id.iv_goods));
        findViewById(R.id.tv_share).setOnClickListener(v -> sharePoster());
        // The link request starts while the poster is shown and does not wait for the share
        // button.
        loadLink(intent.getStringExtra("union_id"));
    }

    private void loadLink(String unionId) {
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... strings) {
                TreeMap<String, String> params = new TreeMap<>();
                params.put("union_id", unionId);
                return NetUtil.httpPost(ShareGenActivity.this, "/api/goods/chain", params);
            }

            @Override
            protected void onPostExecute(String s) {
                try {
                    JSONObject object = new JSONObject(s);
                    if (object.getInt("state") == 200) {
                        String url = object.getJSONObject("data").getString("longurl");
                        // The QR side is 120 dp converted to pixels, e.g. 360 px on a screen of
                        // density 3.0.
                        int size = (int) (120 * getResources().getDisplayMetrics().density);
                        ((ImageView) findViewById(R.id.iv_qrcode)).setImageBitmap(QRCodeUtil.encodeQRCode(url, size, null, 0));
                    } else {
                        // Any state other than 200 leaves the QR view empty and shows the server's
                        // message.
                        showToast(object.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(R.string.error_network_fail);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The snapshot is taken at tap time, so it holds whatever the poster shows at that moment.
     */
    private void sharePoster() {
        ShareDialog shareDialog = new ShareDialog(this);
        shareDialog.setContentView(R.layout.share_dialog);
        View poster = findViewById(R.id.ll_poster);
        // The bitmap takes the poster's laid-out size, so the poster must already be measured,
        // since createBitmap rejects a width or height of 0. RGB_565 has no alpha channel and uses
        // half the memory of ARGB_8888.
        Bitmap bitmap = Bitmap.createBitmap(poster.getWidth(), poster.getHeight(), Bitmap.Config.RGB_565);
        // Drawing the view onto a canvas backed by the bitmap renders the poster as it is
        // currently shown.
        poster.draw(new Canvas(bitmap));
        shareDialog.setImage(bitmap);
        shareDialog.show();
    }
}
