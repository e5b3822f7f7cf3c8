/*
 * Shows the customer-service screen, where a tap on the copy button puts the service account text
 * on the clipboard and confirms it with a toast.
 */
package com.sollerix.fanli.android.activity;

import android.content.ClipboardManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.sollerix.fanli.android.R;

public class CustomActivity extends BaseActivity {
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom);
		initToolbar(R.string.title_custom);
		setLightStatusBar(Color.BLACK);
		findViewById(R.id.tv_copy).setOnClickListener(v -> onCopyClick(v));
	}

	private void onCopyClick(View v) {
		ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		// The same literal is passed to BaseActivity.saveLastClip below, so change the two
		// together.
		manager.setText("support-account-01");
		showToast("微信号已复制");
		BaseActivity.saveLastClip(this, "support-account-01");
	}
}
