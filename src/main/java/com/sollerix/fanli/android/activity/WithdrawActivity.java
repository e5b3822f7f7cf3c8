/*
 * Runs the withdrawal screen: it loads the wallet balance, checks a typed amount against limits
 * and the balance, and posts the withdrawal. loadBalance fetches on a pool thread and then fills
 * balance, income and outcome on the main thread. Every text change passes through MoneyFilter and
 * the TextWatcher, which calls updateWithdrawState; that method converts the text to cents and
 * sets the button and the hint. submitWithdraw converts the amount the same way and posts it. On
 * success it opens the history screen with income and outcome, then closes this screen.
 */
package com.sollerix.fanli.android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.sollerix.fanli.android.R;
import com.sollerix.fanli.android.network.NetUtil;
import com.sollerix.fanli.android.utils.SystemUtil;

import java.math.BigDecimal;
import java.util.TreeMap;

import org.json.JSONObject;

public class WithdrawActivity extends BaseActivity
{
    /**
     * Held in cents, since updateWithdrawState compares it with the amount times 100. It stays 0
     * until the balance reply arrives, so until then any amount of a cent or more is refused as
     * above the available balance.
     */
    private int balance = 0;
    /**
     * income and outcome come from the balance reply, with optInt giving 0 when a key is missing.
     * They are only passed on as extras to the history screen.
     */
    private int income;
    private int outcome;

    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_withdraw);
        initToolbar("提现");
        setLightStatusBar(Color.BLACK);

        // initViews must run before the next line, because it assigns withdrawButton.
        this.initViews();
        this.withdrawButton.setOnClickListener((view) -> {
            this.submitWithdraw(view);
        });

        // Started last, after balanceText exists, because the reply writes into it.
        this.loadBalance();
    }

    private void loadBalance()
    {
        (new AsyncTask()
        {

            // Raw AsyncTask: doInBackground passes the request to requestBalance on a pool thread,
            // and onPostExecute passes the parsing to parseBalance on the main thread.
            protected void onPreExecute()
            {
                super.onPreExecute();
            }

            protected String requestBalance(String... params)
            {
                // GET with no parameters; the reply string goes straight to onPostExecute.
                return NetUtil.httpGet(WithdrawActivity.this, "/api/wallet/balance", null);
            }

            protected void parseBalance(String s)
            {
                // Runs AsyncTask's default onPostExecute before parsing.
                super.onPostExecute(s);

                try{
                    JSONObject obj = new JSONObject(s);
                    int status = obj.getInt("state");
                    // Fields change only when state is 200; any other state keeps the earlier
                    // values.
                    if(status == 200){
                        JSONObject data = obj.getJSONObject("data");
                        // getInt throws if "balance" is missing, so the catch then also skips
                        // income, outcome and the label.
                        WithdrawActivity.this.balance = data.getInt("balance");
                        WithdrawActivity.this.balanceText.setText("¥" + SystemUtil.formatPrice(WithdrawActivity.this.balance));
                        WithdrawActivity.this.income = data.optInt("income");
                        WithdrawActivity.this.outcome = data.optInt("outcome");
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

            }

            protected Object doInBackground(Object[] params)
            {
                return this.requestBalance((String[])params);
            }

            protected void onPostExecute(Object result)
            {
                this.parseBalance((String)result);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }


    private EditText amountInput;
    private View clearButton;
    private TextView withdrawButton;
    private TextView balanceText;
    private TextView hintText;
    /**
     * Binds the views and their click listeners. It also attaches the input filter and a watcher
     * so that each edit re-validates the amount.
     */
    private void initViews()
    {
        this.findViewById(R.id.tv_withdraw_all).setOnClickListener((view) -> {
            this.fillAllAmount(view);
        });
        this.balanceText = this.findViewById(R.id.tv_balance);
        this.hintText = this.findViewById(R.id.tv_hint);
        this.findViewById(R.id.tv_withdraw_his).setOnClickListener((view) -> {
            this.openHistory(view);
        });
        this.withdrawButton = this.findViewById(R.id.tv_withdraw);
        this.amountInput = this.findViewById(R.id.et_money);
        this.clearButton = this.findViewById(R.id.iv_clear);
        this.clearButton.setOnClickListener((view) -> {
            this.clearAmount(view);
        });
        // Limits typing to two decimal places and refuses a non-digit right after a trailing dot.
        this.amountInput.setFilters(new InputFilter[]{ new WithdrawActivity.MoneyFilter()});
        this.amountInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Normalises a lone dot, shows the clear button only while there is text, then
            // re-validates.
            public void afterTextChanged(Editable e) {
                // Typing "." into an empty field gives "0.". The setText call runs this watcher
                // again for "0.", and then the outer call goes on.
                if(e.toString().equals(".")){
                    WithdrawActivity.this.amountInput.setText("0.");
                    // Puts the cursor after "0." so that digits typed next go after the dot.
                    WithdrawActivity.this.amountInput.setSelection(2);
                }
                if (e.length() > 0) {
                    WithdrawActivity.this.clearButton.setVisibility(View.VISIBLE);
                } else {
                    WithdrawActivity.this.clearButton.setVisibility(View.GONE);
                }
                WithdrawActivity.this.updateWithdrawState();
            }
        });
    }

    /**
     * An InputFilter returns "" to refuse the typed text, or null to accept it unchanged.
     */
    class MoneyFilter implements InputFilter {
        /**
         * Returns true for empty text, which is what a deletion passes as source.
         */
        private boolean isDigitsOnly(CharSequence text) {
            for(int i = 0; i < text.length(); ++i) {
                if(!Character.isDigit(text.charAt(i))) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Refuses an edit when the text already has two or more digits after the dot and the
         * cursor is within the last two places. For "12.34" (dot at 2, length 5), dstart 5 gives 0
         * < 3, so it is refused; dstart 2, before the dot, gives 3, so it is allowed. A deletion
         * returns "", which equals the deletion itself.
         */
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Reject input past the second decimal place
            if(dest.toString().indexOf(".") != -1 && dest.length() - dest.toString().indexOf(".") > 2 && dest.length() - dstart < 3) {
                return "";
            } else {
                System.out.println("checkit " + source + " " + dest);
                // Only when the text ends with "." is a non-digit refused; "5." plus "." returns
                // "". Everything else returns null and is kept.
                return dest.toString().endsWith(".") && !this.isDigitsOnly(source)?"":null;
            }
        }
    }

    /**
     * Setting the text fires the watcher, so the full balance is checked like typed input.
     */
    private void fillAllAmount(View view) {
        amountInput.setText(SystemUtil.formatPrice(balance));
    }

    /**
     * Passes the income and outcome from the last balance reply, which are 0 if none has arrived.
     */
    private void openHistory(View view) {
        Intent intent=new Intent(this, WithdrawHisActivity.class);
        intent.putExtra("income", this.income);
        intent.putExtra("outcome", this.outcome);
        startActivity(intent);
    }

    /**
     * Empty text hides the clear button through the watcher. The failed parse then disables
     * withdrawing.
     */
    private void clearAmount(View view) {
        amountInput.setText("");
    }

    /**
     * Converts the text to cents, then checks it in order: the 2000000 maximum, then the balance,
     * then the 100 minimum. The first check that fails sets the hint and disables the button.
     */
    private void updateWithdrawState() {
        String amountString=amountInput.getText().toString();
        try {
            // Empty text throws NumberFormatException and falls to the catch, which disables the
            // button and clears the hint.
            double amountf=Float.parseFloat(amountString);
            // Amounts are compared in cents
            int money = BigDecimal.valueOf(amountf * 100 + 0.5).intValue();
            System.out.println("checkEnable " + money + " " + amountString);
            if(money > 2000000){
                withdrawButton.setEnabled(false);
                this.hintText.setText("超过最高提现金额");
            } else if(money > this.balance){
                withdrawButton.setEnabled(false);
                this.hintText.setText("超过可提现金额");
            } else if(money < 100){
                withdrawButton.setEnabled(false);
                this.hintText.setText("小于最低提现金额");
            } else {
                withdrawButton.setEnabled(true);
                hintText.setText("");
            }
        } catch(Exception e) {
            e.printStackTrace();
            withdrawButton.setEnabled(false);
            hintText.setText("");
        }
        // Drops one leading zero unless the text is "0" or starts with "0.". setText fires the
        // watcher again, so "005" becomes "05" and then "5".
        if (amountString.startsWith("0")&&!amountString.startsWith("0.")&&!amountString.equals("0")){
            amountInput.setText(amountString.substring(1));
        }
    }

    /**
     * Checks only emptiness and the 100 to 2000000 cent range here, then posts the amount in
     * cents.
     */
    private void submitWithdraw(View view) {
        String amountStr = this.amountInput.getText().toString();
        if(TextUtils.isEmpty(amountStr)) {
            this.showToast("请输入提现金额");
            return;
        }
        double amountf=Float.parseFloat(amountStr);
        amountf*=100;
        amountf+=0.5;
        // Same rounding as updateWithdrawState. It is final so that the background task can
        // capture it.
        final int money =BigDecimal.valueOf(amountf).intValue();
        if(money < 100 || money > 2000000) {
            this.showToast("金额超出限制");
        } else {
            (new AsyncTask() {
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Disabled until the answer comes, so a second tap cannot post it twice.
                    withdrawButton.setEnabled(false);
                }

                // Sends the amount as whole cents under "amount"; a TreeMap keeps parameters
                // ordered by key.
                protected String requestWithdraw(String... params) {
                    TreeMap<String, String> mapParams = new TreeMap();
                    mapParams.put("amount", String.valueOf(money));
                    return NetUtil.httpPost(WithdrawActivity.this,"/api/wallet/withdraw", mapParams);
                }

                protected void handleWithdrawResult(String result) {
                    // Re-enabled first, so the button comes back whatever the reply is.
                    withdrawButton.setEnabled(true);
                    try {
                        JSONObject obj = new JSONObject(result);
                        int status = obj.getInt("state");
                        // On success it opens the history screen with the pre-withdrawal income
                        // and outcome, then finishes so Back does not return here.
                        if(status == 200) {
                            WithdrawActivity.this.showToast("提现成功!");
                            Intent intent=new Intent(WithdrawActivity.this, WithdrawHisActivity.class);
                            intent.putExtra("income", WithdrawActivity.this.income);
                            intent.putExtra("outcome", WithdrawActivity.this.outcome);
                            WithdrawActivity.this.startActivity(intent);
                            WithdrawActivity.this.finish();
                        } else {
                            WithdrawActivity.this.showToast(obj.getString("message"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        WithdrawActivity.this.showToast(R.string.error_network_fail);
                    }
                }

                protected Object doInBackground(Object[] params) {
                    return this.requestWithdraw((String[])params);
                }

                protected void onPostExecute(Object result) {
                    this.handleWithdrawResult((String)result);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
    }
}
