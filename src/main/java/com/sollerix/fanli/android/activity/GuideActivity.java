/*
 * Lists four beginner guide entries; each tap opens WebActivity on a different guide page, passed
 * as the "url" extra.
 */
package com.sollerix.fanli.android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.sollerix.fanli.android.R;

public class GuideActivity extends BaseActivity {
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		setLightStatusBar(Color.BLACK);
		initToolbar("新手引导");
		// In order, the four rows open the coupon, home, profit and invite guides.
		findViewById(R.id.ll_guide1).setOnClickListener(v -> onCouponGuideClick(v));
		findViewById(R.id.ll_guide2).setOnClickListener(v -> onHomeGuideClick(v));
		findViewById(R.id.ll_guide3).setOnClickListener(v -> onProfitGuideClick(v));
		findViewById(R.id.ll_guide4).setOnClickListener(v -> onInviteGuideClick(v));
	}

	/**
	 * Each handler builds a new Intent, so repeated taps stack new WebActivity instances.
	 */
	private void onCouponGuideClick(View v) {
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("url", "https://www.rebate-app.example/pages/guide/coupon.html");
		startActivity(intent);
	}

	private void onHomeGuideClick(View v) {
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("url", "https://www.rebate-app.example/pages/guide.html");
		startActivity(intent);
	}

	private void onProfitGuideClick(View v) {
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("url", "https://www.rebate-app.example/pages/guide/profit.html");
		startActivity(intent);
	}

	private void onInviteGuideClick(View v) {
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("url", "https://www.rebate-app.example/pages/guide/invite.html");
		startActivity(intent);
	}
}
