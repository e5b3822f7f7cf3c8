/*
 * Base fragment offering logging tagged with the subclass name, short toasts, a view lookup that
 * tolerates an absent view, and overridable onShown and onRefresh hooks.
 */
package com.sollerix.fanli.android.fragment;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    protected void logMessage(String message) {
        Log.i(getClass().getName(), message);
    }

    protected void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    protected void showToast(int resId) {
        Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    public void onShown() {

    }

    public void onRefresh(boolean scroll) {
        logMessage("refresh");
    }

    /**
     * Returns null when the fragment has no view yet or anymore. The result is cast to the
     * caller's type, so a mismatched T fails at the assignment.
     */
    protected <T extends View> T findView(@IdRes int id) {
        if (getView() == null) return null;
        return getView().findViewById(id);
    }
}
