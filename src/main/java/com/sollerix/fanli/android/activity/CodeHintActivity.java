package com.sollerix.fanli.android.activity;

import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.sollerix.fanli.android.R;

/**
 * Static help text telling where an invite code comes from, opened from the signup screen.
 */
public class CodeHintActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_hint);
        initToolbar(R.string.title_code_hint);
        setLightStatusBar(Color.BLACK);
    }
}
