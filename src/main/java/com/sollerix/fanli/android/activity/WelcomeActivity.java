/*
 * Splash screen that shows its layout for 1.5 seconds, then opens MainActivity and finishes itself
 * with no transition animation. Clipboard checking from BaseActivity is switched off here.
 */
package com.sollerix.fanli.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.sollerix.fanli.android.R;

public class WelcomeActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Back during the splash finishes it, and then the main screen stays closed.
                if (!isFinishing()) {
                    openMainActivity(true);
                }
            }
        },1500);
    }

    @Override
    protected void checkClipBoard() {
        //启动页不检测粘贴板
    }

    /**
     * A true finishSplash removes the splash from the back stack, so back from the main screen
     * doesn't return to it. overridePendingTransition(0, 0) drops the exit animation.
     */
    private void openMainActivity(boolean finishSplash) {
        Intent mainIntent = new Intent(WelcomeActivity.this ,
                MainActivity.class);
        startActivity(mainIntent);
        if(finishSplash) {
            finish();
            overridePendingTransition(0, 0);
        }
    }
}
