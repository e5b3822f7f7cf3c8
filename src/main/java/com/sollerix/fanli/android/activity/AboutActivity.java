/*
 * Shows the app version under a toolbar titled 关于我们, reading the version name from the package
 * manager. If that lookup fails, only a stack trace is printed and the text view keeps its layout
 * text.
 */
package com.sollerix.fanli.android.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.sollerix.fanli.android.R;

/**
 * About screen: app name and version.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initToolbar("关于我们");
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.tv_version)).setText("版本 " + version);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
