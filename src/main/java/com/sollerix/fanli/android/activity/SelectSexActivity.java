/*
 * Lets the user pick one of two gender layouts and save the choice. A tap marks the layout as
 * selected and enables the save button; saving posts the choice to "/api/account/setgender" on a
 * background thread. On state 200 the stored Account is updated and a profile-change broadcast is
 * sent only when the gender differs, and then the screen closes. Other states show the server's
 * message, and empty or unparsable responses show a network-failure toast.
 */
package com.sollerix.fanli.android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.sollerix.fanli.android.R;
import com.sollerix.fanli.android.account.Account;
import com.sollerix.fanli.android.account.AccountManager;
import com.sollerix.fanli.android.network.NetUtil;

import java.util.TreeMap;

import org.json.JSONObject;

public class SelectSexActivity extends BaseActivity {
    private LinearLayout gentleLayout;
    private LinearLayout ladyLayout;
    /**
     * Null until the first tap, then one of the two layouts; gentleLayout maps to gender 1 and the
     * other layout to 2.
     */
    private View selectedView = null;
    private TextView saveButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sex);
        gentleLayout = findViewById(R.id.ll_gentle);
        ladyLayout = findViewById(R.id.ll_lady);
        saveButton = findViewById(R.id.tv_save);

        gentleLayout.setOnClickListener((view) -> onSexSelected(view));
        ladyLayout.setOnClickListener((view)-> onSexSelected(view));

        initToolbar(R.string.title_sex);
        setLightStatusBar(Color.BLACK);
        saveButton.setOnClickListener((v) -> onSaveClick(v));
    }


    private void onSaveClick(View view) {
        // Saving without a selection only shows a hint toast.
        if (selectedView == null) {
            showToast(R.string.hint_select_sex);
            return;
        }

        new AsyncTask<String, String, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... args) {
                TreeMap<String, String> map = new TreeMap<>();
                map.put("gender", selectedView == gentleLayout ? "1" : "2");
                return NetUtil.postRequest(SelectSexActivity.this, "/api/account/setgender", map);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // The return below skips the network-failure toast for any response that parses,
                // whether it succeeded or not.
                if (!TextUtils.isEmpty(s)) {
                    try {
                        JSONObject response = new JSONObject(s);
                        if (response.getInt("state") == 200) {
                            showToast(R.string.save_succ);
                            Account account = AccountManager.getInstance(SelectSexActivity.this).loadAccount();
                            // Uses the same mapping as the request, so the local account matches
                            // what was sent.
                            int gender = selectedView == gentleLayout ? 1 : 2;
                            if (gender != account.getGender()) {
                                account.setGender(gender);
                                account.saveToPreferences(SelectSexActivity.this);
                                sendBroadcast(new Intent("com.sollerix.fanli.android.profile_change"));
                            }
                            SelectSexActivity.this.finish();
                        } else {
                            showToast(response.getString("message"));
                        }
                        return;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                showToast(R.string.error_network_fail);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Tapping the selected layout again does nothing; the previous selection is cleared, so at
     * most one layout is selected.
     */
    private void onSexSelected(View view) {
        if (selectedView == view) {
            return;
        }

        if (selectedView != null) {
            selectedView.setSelected(false);
        }
        selectedView = view;
        selectedView.setSelected(true);
        saveButton.setEnabled(true);
    }
}
