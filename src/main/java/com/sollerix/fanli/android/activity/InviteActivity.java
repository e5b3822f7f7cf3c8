/*
 * Shows invitation posters in a paged carousel and lets the user share the current poster as an
 * image or share an invite link. loadPosters fetches the poster URLs, QR-code URL, invite code,
 * rule and header. showPosters then fills posterUrls, sizes and builds one QR bitmap, and only
 * then attaches PosterAdapter, which inflates each poster page once and caches it in posterViews.
 * Both share actions open a ShareDialog; the poster share renders the cached view of the current
 * page into a bitmap.
 */
package com.sollerix.fanli.android.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.sollerix.fanli.android.R;
import com.sollerix.fanli.android.account.AccountManager;
import com.sollerix.fanli.android.dialog.ShareDialog;
import com.sollerix.fanli.android.network.NetUtil;
import com.sollerix.fanli.android.utils.QRCodeUtil;
import com.sollerix.fanli.android.utils.ScalePageTransformer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InviteActivity extends BaseActivity {
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite);
		initToolbar("邀请好友");
		setLightStatusBar(Color.BLACK);
		initViews();
		loadPosters();
	}

	private ViewPager viewPager;
	private List<String> posterUrls = new ArrayList<>();
	/**
	 * One inflated page per poster, indexed like posterUrls; null until showPosters sizes it, and
	 * kept after destroyItem.
	 */
	private View[] posterViews;
	private PosterAdapter posterAdapter = new PosterAdapter();
	/**
	 * qrcodeUrl, shareCode, inviteRule and shareHeader are filled from the poster response before
	 * any page is built.
	 */
	private String qrcodeUrl;
	private String shareCode;
	private String inviteRule;
	private String shareHeader;
	private int qrSize;
	private Bitmap qrBitmap;

	private void initViews() {
		ViewCompat.setElevation(findViewById(R.id.ll_bottom),
				20 * getResources().getDisplayMetrics().density);
		viewPager = findViewById(R.id.vp_pager);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewPager.getLayoutParams();
		// Converts 72dp to pixels and rounds to the nearest one: at density 1.5, 108 + 0.5 = 108.5
		// becomes 108.
		params.leftMargin = (int) (72 * getResources().getDisplayMetrics().density + 0.5f);
		params.rightMargin = (int) (72 * getResources().getDisplayMetrics().density + 0.5f);
		viewPager.setPageTransformer(false, new ScalePageTransformer(false));
		findViewById(R.id.tv_share_poster).setOnClickListener(v -> onSharePosterClick(v));
		findViewById(R.id.tv_share_link).setOnClickListener(v -> onShareLinkClick(v));
	}

	private void onSharePosterClick(View v) {
		// Relies on the cached view of the current page, which exists only after showPosters has
		// set the adapter, so until the posters load there is nothing to share.
		if (posterViews == null) {
			return;
		}
		ShareDialog shareDialog=new ShareDialog(this);
		shareDialog.setContentView(R.layout.share_dialog);
		// Snapshots the share area of the current page at its laid-out size. createBitmap rejects
		// a zero width or height, so the page must have been laid out. RGB_565 drops the alpha
		// channel.
		View view = posterViews[viewPager.getCurrentItem()].findViewById(R.id.rl_share_content);
		//从view中获取Bitmap
		//为bitmap新建一个画布，将图像填充进画布中
		Bitmap bitmap= Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		shareDialog.setImage(bitmap);
		shareDialog.show();
	}

	private void onShareLinkClick(View v) {
		ShareDialog shareDialog=new ShareDialog(this);
		shareDialog.setContentView(R.layout.share_dialog);
		// The link shared is qrcodeUrl from the poster response, while the invite code in the text
		// comes from the stored account.
		String code = AccountManager.getInstance(this).loadAccount().getCode();
		shareDialog.setWebpageUrl(qrcodeUrl);
		shareDialog.setShareText(getResources().getString(R.string.app_name)+"App下载邀请");
		shareDialog.setShareDescription("【省钱助手】先领券再购买，邀请码【"+code+"】，注册领取优惠券");
		shareDialog.setShareTitle("【省钱助手】先领券再购买，邀请码【"+code+"】，注册领取优惠券");
		Bitmap thumb = ((BitmapDrawable) getResources().getDrawable(R.mipmap.ic_launcher)).getBitmap();
		// Scales and centre-crops the launcher icon to a 200x200 thumbnail for the share card.
		Bitmap thumbBitmap  = ThumbnailUtils.extractThumbnail(thumb, 200, 200);
		shareDialog.setThumbnail(thumbBitmap);
		shareDialog.show();
	}

	/**
	 * On state 200, "qrcode" and "code" are read with getString, so if either is missing the catch
	 * shows the network-failure toast. "rule" and "header" use optString and fall back to an empty
	 * string.
	 */
	private void loadPosters() {
		AsyncTask<String,Void,String> task=new AsyncTask<String, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(String s) {
				handleResult(s);
			}

			protected void handleResult(String s) {
				super.onPostExecute(s);
				try {
					JSONObject object = new JSONObject(s);
					int status = object.getInt("state");
					if (status==200) {
						JSONObject data = object.getJSONObject("data");
						JSONArray posters = data.getJSONArray("posters");
						qrcodeUrl = data.getString("qrcode");
						shareCode = data.getString("code");
						inviteRule = data.optString("rule");
						shareHeader = data.optString("header");
						showPosters(posters);
					} else {
						showToast(object.getString("message"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					showToast(R.string.error_network_fail);
				}
			}

			@Override
			protected String doInBackground(String... params) {
				return NetUtil.httpGet(InviteActivity.this, "/api/poster/all", null);
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void showPosters(JSONArray posters) {
		for (int i = 0; i <posters.length(); i++) {
			posterUrls.add(posters.optJSONObject(i).optString("url"));
		}
		posterViews = new View[posters.length()];
		float density = getResources().getDisplayMetrics().density;
		// One quarter of the screen width after removing 93dp on each side: at 1080px and density
		// 3, (1080 − 558) / 4 = 130.5, truncated to 130.
		qrSize = (int) (((getResources().getDisplayMetrics().widthPixels - 93 * 2 * density) / 4));
		showLog("qrsize " + qrSize);
		// 生成二维码
		Bitmap logo=((BitmapDrawable) getResources().getDrawable(R.mipmap.ic_launcher)).getBitmap();
		// Built once and set on every page, so qrSize and qrBitmap must exist before setAdapter
		// below triggers instantiateItem.
		qrBitmap = QRCodeUtil.encodeQRCodeStyled(qrcodeUrl, qrSize, "UTF-8", "H", "0", Color.BLACK, Color.WHITE, null, logo, 0.3f);
		viewPager.setPageMargin((int) (16 * density));
		// The offscreen limit equals the page count, so the pager keeps all pages attached rather
		// than destroying distant ones.
		viewPager.setOffscreenPageLimit(posters.length());
		viewPager.setAdapter(posterAdapter);
		// Opens on the middle poster: with 5 posters, 5 >> 1 = 2; with 4 posters, it is also 2.
		viewPager.setCurrentItem((posters.length() >> 1), false);
	}

	/**
	 * Pages are the entries of posterUrls; each page object is its view itself, so
	 * isViewFromObject compares by identity.
	 */
	class PosterAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return posterUrls.size();
		}

		@Override
		public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
			return object==view;
		}

		@NonNull
		@Override
		public Object instantiateItem(@NonNull ViewGroup container, int position) {
			System.out.println("instantiateItem " + position);
			// Maps the pager position into the posterUrls range to find the cached view.
			int index = position % posterUrls.size();
			if (posterViews[index] == null) {
				View view = LayoutInflater.from(InviteActivity.this).inflate(R.layout.layout_poster, null);
				container.addView(view);
				((TextView)view.findViewById(R.id.tv_code)).setText(shareCode);
				((ImageView)view.findViewById(R.id.iv_qrcode)).setImageBitmap(qrBitmap);
				view.findViewById(R.id.iv_qrcode).getLayoutParams().width = view.findViewById(R.id.iv_qrcode).getLayoutParams().height = qrSize;
				showLog("qrBitmap" + qrBitmap + " " + shareCode);
				posterViews[index] = view;
				// The poster image arrives asynchronously and is set on the cached view at the
				// same index once Glide delivers it.
				Glide.with(InviteActivity.this).asBitmap().load(posterUrls.get(index)).into(
						new SimpleTarget<Bitmap>() {
							@Override
							public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
								((ImageView)posterViews[index].findViewById(R.id.iv_poster)).setImageBitmap(resource);
							}
						});
			}
			return posterViews[index];
		}

		@Override
		public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
			// Removes the page from the container but leaves it in posterViews.
			container.removeView(posterViews[position % posterUrls.size()]);
		}
	}
}
