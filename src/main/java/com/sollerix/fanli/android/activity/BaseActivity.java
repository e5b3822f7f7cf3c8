/*
 * Gives every screen that extends it shared helpers: toolbar wiring, status bar colouring,
 * keyboard hiding, toasts, debug logging and the empty-view toggle. onCreate hands the context to
 * Router, so a subclass that calls super.onCreate lets Router.open start activities. Each onResume
 * runs the clipboard check. That check compares the trimmed clip text with the "last" value in the
 * "clipboard" preferences and, when the text is new, stores it and shows a dialog whose 搜索 button
 * starts SearchActivity with the text as the "key" extra. saveLastClip is static, so other code
 * can record text it copies itself and keep it from being offered.
 */
package com.sollerix.fanli.android.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.sollerix.fanli.android.R;
import com.sollerix.fanli.android.Router;

/**
 * Common base of the app's screens: the in-layout toolbar, the status bar, toasts and the
 * clipboard check that offers copied text once for a goods search.
 */
public class BaseActivity extends AppCompatActivity {
    private static final String TAG = "fanli";
    private static final String PREF_CLIP = "clipboard";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Router keeps only the application context, so calling this again from each screen just
        // sets the same context; it has to run before any Router.open call.
        Router.getInstance().init(this);
    }

    protected void initToolbar(int titleResId) {
        initToolbar(getString(titleResId));
    }

    /**
     * Both views are looked up by id and skipped when the layout lacks them, so screens without a
     * toolbar can call this too; the left view finishes the activity.
     */
    protected void initToolbar(String title) {
        TextView titleView = findViewById(R.id.toolbar_center_title);
        if (titleView != null) {
            titleView.setText(title);
        }
        View back = findViewById(R.id.toolbar_left_title);
        if (back != null) {
            back.setOnClickListener(v -> finish());
        }
    }

    public void setLightStatusBar(int color) {
        setStatusBar(color, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    public void setDarkStatusBar(int color) {
        setStatusBar(color, View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * Drawing the system bar background is required for setStatusBarColor to take effect. The
     * visibility flags are applied only from API 23, where the light-status-bar flag exists; below
     * that only the colour changes. Setting the flags replaces the earlier ones, so
     * setDarkStatusBar clears light icons set before.
     */
    private void setStatusBar(int color, int flags) {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * Lets the layout draw under a transparent status bar; this also replaces any light-status-bar
     * flag set earlier.
     */
    protected void transparentStatusBar() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /**
     * The keyboard is hidden only when some view has focus, because the window token comes from
     * that view.
     */
    protected void closeInput() {
        View focus = getCurrentFocus();
        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (focus != null && input != null) {
            input.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    protected void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    protected void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    protected void showLog(String message) {
        Log.d(TAG, message);
    }

    public void showEmptyView(boolean show) {
        View empty = findViewById(R.id.ll_nodata);
        if (empty != null) {
            empty.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running the check on every resume picks up text copied in another app while this screen
        // was in the background.
        checkClipBoard();
    }

    /** Offers clipboard text that the app did not copy itself, once, for a goods search. */
    protected void checkClipBoard() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        // No clipboard service, no clip, an empty clip or a first item without text all end the
        // check silently.
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
            return;
        }
        String text = clip.getItemAt(0).getText().toString().trim();
        String last = getSharedPreferences(PREF_CLIP, MODE_PRIVATE).getString("last", "");
        // Text equal to the stored value was already offered or was recorded through saveLastClip.
        // Because of this, copying the same title twice gives one dialog.
        if (TextUtils.isEmpty(text) || text.equals(last)) {
            return;
        }
        // The text is saved before the dialog shows, so dismissing with 取消 still marks it as
        // offered.
        saveLastClip(this, text);
        new AlertDialog.Builder(this)
                .setTitle("搜索商品")
                .setMessage(text)
                .setNegativeButton("取消", null)
                .setPositiveButton("搜索", (dialog, which) -> {
                    Intent intent = new Intent(this, SearchActivity.class);
                    intent.putExtra("key", text);
                    startActivity(intent);
                })
                .show();
    }

    /**
     * The text is trimmed as checkClipBoard trims it, so both sides compare alike. Null is stored
     * as the empty string, which never matches, because empty clip text returns earlier.
     */
    public static void saveLastClip(Context context, String text) {
        context.getSharedPreferences(PREF_CLIP, Context.MODE_PRIVATE).edit()
                .putString("last", text == null ? "" : text.trim()).apply();
    }
}
