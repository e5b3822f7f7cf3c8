/*
 * Shows the income screen: a layout with a titled toolbar and a status bar colour, with no data
 * loading of its own.
 */
package com.sollerix.fanli.android.activity;

import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.sollerix.fanli.android.R;

/**
 * 我的收益 activity
 */
public class IncomeActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_benefit);
        initToolbar(R.string.title_benefit);
        setLightStatusBar(Color.BLACK);
    }
}
