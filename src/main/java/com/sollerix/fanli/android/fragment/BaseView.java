/*
 * A plain holder, not an Android View, that pairs a Context with an optional content view. It
 * gives subclasses a Gson instance, toast helpers and empty visibility and focus hooks.
 */
package com.sollerix.fanli.android.fragment;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.gson.Gson;

public class BaseView {

    private Context context;
    private View contentView;
    protected Gson gson = new Gson();

    BaseView(Context context) {
        this.context = context;
    }

    public View getContentView() {
        // Until setContentView is called, each call builds a new empty FrameLayout that is not
        // stored, so two calls return different views.
        if (contentView == null) {
            return new FrameLayout(context);
        }
        return contentView;
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    public Context getContext() {
        return context;
    }

    protected void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    protected void showToast(int resId) {
        Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    public void onVisibilityChanged(boolean visible) {

    }

    public void onFocusChanged(boolean focused) {

    }
}
