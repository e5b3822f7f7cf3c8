/*
 * Renders the account screen: name, invite code, avatar, month and today profit and fan count for
 * a user with an access token, or placeholder text and a login prompt for one without.
 * onViewCreated sizes the header from the screen width, wires the click handlers and draws from
 * the stored account. fetchAccountDetail then loads details on a background thread each time the
 * fragment resumes or is unhidden. It saves them into the account and the profit and fan fields,
 * and calls refreshUserInfo again. Most click handlers re-check the token at click time and send a
 * logged-out user to LoginActivity instead.
 */
package com.sollerix.fanli.android.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.sollerix.fanli.android.R;
import com.sollerix.fanli.android.account.Account;
import com.sollerix.fanli.android.account.AccountManager;
import com.sollerix.fanli.android.activity.AboutActivity;
import com.sollerix.fanli.android.activity.BaseActivity;
import com.sollerix.fanli.android.activity.CollectActivity;
import com.sollerix.fanli.android.activity.CustomActivity;
import com.sollerix.fanli.android.activity.GuideActivity;
import com.sollerix.fanli.android.activity.IncomeActivity;
import com.sollerix.fanli.android.activity.InviteActivity;
import com.sollerix.fanli.android.activity.LoginActivity;
import com.sollerix.fanli.android.activity.MessageActivity;
import com.sollerix.fanli.android.activity.MyBenefitActivity;
import com.sollerix.fanli.android.activity.MyFansActivity;
import com.sollerix.fanli.android.activity.ProfileActivity;
import com.sollerix.fanli.android.network.NetUtil;
import com.sollerix.fanli.android.utils.ImageUtil;
import com.sollerix.fanli.android.utils.SystemUtil;

import org.json.JSONObject;

public class AccountFragment extends BaseFragment {

    private TextView usernameView;
    private TextView codeView;
    private TextView monthView;
    private TextView todayView;
    private TextView fansView;
    /**
     * Profits are integer amounts in hundredths that refreshUserInfo divides by 100. All five
     * counters start at 0 and change only inside a successful parseResponse.
     */
    private int monthProfit;
    private int todayProfit;
    private int fansCount;
    private int directFans;
    private int grandFans;
    private TextView copyView;
    private ImageView avatarView;
    private ImageView bgImage;
    private AccountManager accountManager;
    private View infoLayout;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, null);
        // Set here, before onViewCreated runs, because refreshUserInfo and every click handler
        // read accounts through it.
        accountManager = AccountManager.getInstance(getActivity());
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // findView resolves through getView(), so these lookups rely on the layout returned from
        // onCreateView already being the fragment's view.
        monthView = findView(R.id.tv_month);
        todayView = findView(R.id.tv_today);
        fansView = findView(R.id.tv_fans);
        usernameView = findView(R.id.tv_username);
        codeView = findView(R.id.tv_code);
        copyView = findView(R.id.tv_copy);
        infoLayout = findView(R.id.ll_info);
        findView(R.id.cv_invite).setOnClickListener(this::openInvite);
        findView(R.id.cv_message).setOnClickListener(this::openMessage);
        findView(R.id.ll_month).setOnClickListener(this::openMonthBenefit);
        findView(R.id.ll_today).setOnClickListener(this::openTodayBenefit);
        findView(R.id.ll_fans).setOnClickListener(this::openFans);
        findView(R.id.ll_benefit).setOnClickListener(this::openBenefit);
        // A view holds a single click listener, so these two calls replace the ones set for
        // ll_month and ll_today above. Those cells open MyBenefitActivity rather than
        // IncomeActivity.
        findView(R.id.ll_month).setOnClickListener(this::openMonthBenefitList);
        findView(R.id.ll_today).setOnClickListener(this::openTodayBenefitList);
        findView(R.id.ll_guide).setOnClickListener(this::openGuide);

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        bgImage = findView(R.id.iv_account_bg);
        ImageUtil.fitHeightToDrawable(getActivity(), bgImage, R.drawable.account_bg);
        // Pull the benefit card up over the header and push the info block down by the same amount
        View v = findView(R.id.cv_benefit);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        // The margin scales with screen width. For example, 1080 px gives 1080 * 16 / 125 = 138
        // after integer division, and the card is then shifted up by 138 px.
        int topMargin = screenWidth * 16 / 125;
        params.topMargin = -topMargin;
        int infoTopMargin = topMargin;
        // Before KitKat the info block gets 12 dp less, rounded to pixels. At density 2.0 that is
        // (int) 24.5 = 24, so 138 becomes 114.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            infoTopMargin -= (int) (getResources().getDisplayMetrics().density * 12 + 0.5f);
        }
        ((ViewGroup.MarginLayoutParams) findView(R.id.ll_info).getLayoutParams()).topMargin = infoTopMargin;
        // Logs the margin in dp: the int is divided by a float density, so 138 px at density 3.0
        // logs 46.0.
        logMessage("" + topMargin / getResources().getDisplayMetrics().density);

        avatarView = findView(R.id.iv_avatar);
        // The avatar is a square sized from the screen width, for example 1080 * 14 / 75 = 201 px
        // on each side.
        avatarView.getLayoutParams().width = avatarView.getLayoutParams().height = screenWidth * 14 / 75;
        refreshUserInfo();
        // The posted call runs on this thread's message queue only after onViewCreated returns, so
        // the scroll view becomes visible after the setup above is done.
        new Handler().post(this::showScroll);
        findView(R.id.ll_aboutus).setOnClickListener(this::openAbout);
        findView(R.id.ll_custom).setOnClickListener(this::openCustom);
        findView(R.id.ll_collect).setOnClickListener(this::openCollect);
    }

    /**
     * Like the other guarded handlers, this reloads the account on each click, so a login or
     * logout after the last render is respected.
     */
    private void openInvite(View view) {
        Account account = accountManager.loadAccount();
        if (account.hasAccessToken()) {
            startActivity(new Intent(getActivity(), InviteActivity.class));
        } else {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        }
    }

    private void openMessage(View view) {
        Account account = accountManager.loadAccount();
        if (account.hasAccessToken()) {
            startActivity(new Intent(getActivity(), MessageActivity.class));
        } else {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        }
    }

    private void openMonthBenefit(View view) {
        Account account = accountManager.loadAccount();
        if (!account.hasAccessToken()) {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        } else {
            startActivity(new Intent(getActivity(), IncomeActivity.class));
        }
    }

    private void openTodayBenefit(View view) {
        Account account = accountManager.loadAccount();
        if (!account.hasAccessToken()) {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        } else {
            startActivity(new Intent(getActivity(), IncomeActivity.class));
        }
    }

    private void openFans(View view) {
        Account account = accountManager.loadAccount();
        if (!account.hasAccessToken()) {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        } else {
            // The counts come from the last successful fetch and are 0 if none has completed yet.
            Intent intent = new Intent(getActivity(), MyFansActivity.class);
            intent.putExtra("ca", directFans);
            intent.putExtra("cb", grandFans);
            startActivity(intent);
        }
    }

    private void openBenefit(View view) {
        Account account = accountManager.loadAccount();
        if (!account.hasAccessToken()) {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        } else {
            startActivity(new Intent(getActivity(), IncomeActivity.class));
        }
    }

    private void openMonthBenefitList(View view) {
        Account account = accountManager.loadAccount();
        if (!account.hasAccessToken()) {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        } else {
            Intent intent = new Intent(getActivity(), MyBenefitActivity.class);
            // The month and today lists differ only in these pairs: month sends type 2, mode 1 and
            // today sends type 1, mode 2. MyBenefitActivity interprets them.
            intent.putExtra("type", 2);
            intent.putExtra("mode", 1);
            startActivity(intent);
        }
    }

    private void openTodayBenefitList(View view) {
        Account account = accountManager.loadAccount();
        if (!account.hasAccessToken()) {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        } else {
            Intent intent = new Intent(getActivity(), MyBenefitActivity.class);
            intent.putExtra("type", 1);
            intent.putExtra("mode", 2);
            startActivity(intent);
        }
    }

    private void openGuide(View view) {
        startActivity(new Intent(getActivity(), GuideActivity.class));
    }

    private void showScroll() {
        findView(R.id.sv_scroll).setVisibility(View.VISIBLE);
    }

    private void openAbout(View view) {
        startActivity(new Intent(getActivity(), AboutActivity.class));
    }

    private void openCustom(View view) {
        startActivity(new Intent(getActivity(), CustomActivity.class));
    }

    private void openCollect(View view) {
        Account account = accountManager.loadAccount();
        if (account.hasAccessToken()) {
            startActivity(new Intent(getActivity(), CollectActivity.class));
        } else {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        }
    }

    /**
     * Draws the header from the stored account plus the cached counters. It is called on view
     * creation, on onRefresh and after each fetch, so it must stay cheap and use no network.
     */
    private void refreshUserInfo() {
        Account account = accountManager.loadAccount();
        if (account.hasAccessToken()) {
            usernameView.setText(account.getNick());
            codeView.setText("邀请码：" + account.getCode());
            copyView.setVisibility(View.VISIBLE);
            // The lambda captures this Account instance, so the code copied is the one shown by
            // this render.
            copyView.setOnClickListener(v -> copyInviteCode(account, v));
            // For example, 12345 formats as "¥123.45". String.format uses the default locale, so
            // the decimal separator can differ by device.
            monthView.setText("¥" + String.format("%.2f", monthProfit / 100.0));
            todayView.setText("¥" + String.format("%.2f", todayProfit / 100.0));
            fansView.setText(fansCount + "人");
            if (TextUtils.isEmpty(account.getAvatar())) {
                avatarView.setImageResource(R.drawable.default_avatar);
            } else {
                // Glide crops the image to a circle and shows the default avatar both while
                // loading and if the load fails.
                Glide.with(this)
                        .load(account.getAvatar())
                        .apply(RequestOptions.circleCropTransform()
                                .placeholder(R.drawable.default_avatar)
                                .error(R.drawable.default_avatar))
                        .into(avatarView);
            }
        } else {
            monthView.setText("/");
            todayView.setText("/");
            fansView.setText("/");
            usernameView.setText("登录/注册");
            codeView.setText("立即登录 >");
            copyView.setVisibility(View.GONE);
            avatarView.setImageResource(R.drawable.default_avatar);
        }
        // Set in both branches. openProfile re-checks the token when clicked and picks
        // ProfileActivity or LoginActivity.
        infoLayout.setOnClickListener(this::openProfile);
    }

    private void copyInviteCode(Account account, View v) {
        SystemUtil.copyToClipboard(getActivity(), account.getCode());
        showToast(R.string.code_copy_succ);
    }

    private void openProfile(View view) {
        Account account = accountManager.loadAccount();
        if (account.hasAccessToken()) {
            Intent intent = new Intent(getActivity(), ProfileActivity.class);
            startActivity(intent);
        } else {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Only on unhiding: the status bar is recolored on API 23 and above, and fresh details are
        // fetched.
        if (!hidden) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ((BaseActivity) getActivity()).setLightStatusBar(Color.BLACK);

            }
            fetchAccountDetail();
        }
    }

    @Override
    public void onShown() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The recolor is skipped unless the fragment is also marked visible to the user.
            if (getUserVisibleHint()) {
                ((BaseActivity) getActivity()).setLightStatusBar(Color.BLACK);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both onResume and unhiding start a fetch, so each of these events issues its own
        // request.
        fetchAccountDetail();
    }

    @Override
    public void onRefresh(boolean refresh) {
        // Redraws from cached values without a network call; the refresh flag is not used.
        refreshUserInfo();
        Account account = accountManager.loadAccount();
        System.out.println("account " + account.hasAccessToken());
    }

    /**
     * Does nothing when logged out, so the last drawn values stay until refreshUserInfo runs.
     */
    private void fetchAccountDetail() {
        Account account = accountManager.loadAccount();
        if (account.hasAccessToken()) {
            new AsyncTask<String, Integer, String>() {

                @Override
                protected String doInBackground(String... strings) {
                    return fetchDetail();
                }

                @Override
                protected void onPostExecute(String s) {
                    // onPostExecute runs on the main thread, which is why parsing and view updates
                    // happen here and not in doInBackground.
                    parseResponse(s);
                }

                protected void parseResponse(String s) {
                    super.onPostExecute(s);
                    // Any exception, such as a missing key, is only printed. Fields assigned
                    // before the failing key keep their new values, and refreshUserInfo is
                    // skipped.
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        Account account = accountManager.loadAccount();
                        JSONObject data = jsonObject.getJSONObject("data");
                        account.updateFromJson(data);
                        account.saveToPreferences(getActivity());
                        fansCount = data.getInt("fans");
                        directFans = data.getInt("fans");
                        grandFans = data.getInt("grandfans");
                        // From here on, data refers to the profit object. Today's figure is read
                        // from "settled" and the month figure from "estimate".
                        data = data.getJSONObject("profit");
                        todayProfit = data.getJSONObject("settled").getInt("today");
                        monthProfit = data.getJSONObject("estimate").getInt("month");
                        refreshUserInfo();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                protected String fetchDetail(String... strings) {
                    // A GET request to a relative API path, made from the background thread with a
                    // null third argument.
                    return NetUtil.httpGet(getActivity(), "/api/account/detail", null);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
