/*
 * Lets the user crop an image whose file path arrives in the "path" extra, in circle mode unless
 * the "circle" extra is false. The result is RESULT_OK with the cropped file's path when the
 * CropView listener reports completion, and RESULT_CANCELED otherwise.
 */
package com.sollerix.fanli.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.sollerix.fanli.android.R;
import com.sollerix.fanli.android.views.CropView;

public class CropActivity extends Activity {
	private CropView cropView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.crop_layout);
		setupView();
	}

	@Override
	protected void onDestroy() {
		// cropView stays null when setupView finished early because the path was missing.
		if (cropView != null) {
			cropView.release();
		}
		super.onDestroy();
	}

	private void setupView() {
		// 默认为关闭
		setResult(RESULT_CANCELED);
		String path = getIntent().getStringExtra("path");
		if (path == null || path.equals("")) {
			finish();
			return;
		}
		cropView = findViewById(R.id.cv_crop);
		cropView.setCircleMode(getIntent().getBooleanExtra("circle", true));
		cropView.setBackground(path);
		cropView.setOnCropViewListener(new CropView.OnCropViewListener() {
			@Override
			public void onCropComplete(String tempPath) {
				Intent intent = new Intent();
				intent.putExtra("path", tempPath);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		findViewById(R.id.tv_cancel).setOnClickListener(v -> onCancelClick(v));
		findViewById(R.id.tv_select).setOnClickListener(v -> onConfirmClick(v));
	}

	private void onCancelClick(View v) {
		finish();
	}

	private void onConfirmClick(View v) {
		// The OK result is only set inside the onCropComplete listener registered in setupView; if
		// it has not run, the earlier RESULT_CANCELED stands.
		cropView.crop();
		finish();
	}

}
