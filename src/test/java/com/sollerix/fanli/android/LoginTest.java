/*
 * Robolectric tests that drive the WeChat login, phone login and registration screens end to end
 * against the server field from AppTest, then check what each flow leaves in stored state. The
 * WeChat SDK is never reached: wechatAnswers builds the SDK's response itself and hands it to
 * WXEntryActivity, then delivers the intent that activity starts back to the waiting screen. SMS
 * codes are requested through the screens or through NetUtil, and read back with
 * server.lastSmsCode. Each assertion on the login result goes through AccountManager's stored
 * account, so a test only passes once the screen has saved it.
 */
package com.sollerix.fanli.android;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sollerix.fanli.android.account.Account;
import com.sollerix.fanli.android.account.AccountManager;
import com.sollerix.fanli.android.activity.CodeHintActivity;
import com.sollerix.fanli.android.activity.LoginActivity;
import com.sollerix.fanli.android.activity.PhoneLoginActivity;
import com.sollerix.fanli.android.activity.RegActivity;
import com.sollerix.fanli.android.activity.StatusActivity;
import com.sollerix.fanli.android.network.DevicePreferences;
import com.sollerix.fanli.android.network.NetUtil;
import com.sollerix.fanli.android.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {

    /** WXEntryActivity gets the SDK's SendAuth.Resp; the screen gets the intent it starts. */
    private static void wechatAnswers(ActivityController<? extends Activity> screen, String type, String code) {
        // A fresh entry activity is built for every answer, so no earlier response can leave state
        // behind in it.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        // The transaction is "type|LocalClassName", for example "login|activity.LoginActivity".
        // The assertion below requires the entry to start that same screen class.
        resp.transaction = type + "|" + screen.get().getLocalClassName();
        resp.code = code;
        entry.onResp(resp);
        Intent intent = shadowOf(entry).getNextStartedActivity();
        assertEquals(screen.get().getClass().getName(), intent.getComponent().getClassName());
        // newIntent redelivers to the existing controller instead of building a new activity, so
        // open dialogs and typed fields on the screen survive the answer.
        screen.newIntent(intent);
    }

    private static void submit(Activity screen, String phone, String code, int button) {
        ((EditText) screen.findViewById(R.id.et_phone)).setText(phone);
        ((EditText) screen.findViewById(R.id.et_code)).setText(code);
        // The caller chooses the button: R.id.tv_login on the phone login screen and R.id.tv_reg
        // on registration.
        screen.findViewById(button).performClick();
    }

    /**
     * Only the side effect of the request matters here; its response is ignored. The code is then
     * read back from the server for that phone, and purpose is "signin" or "signup".
     */
    private String smsCode(String phone, String purpose) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("phone", phone);
        params.put("for", purpose);
        NetUtil.httpGet(context, "/api/phone/code", params);
        return server.lastSmsCode(phone);
    }

    private Account account() {
        return AccountManager.getInstance(context).loadAccount();
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so a later call sees the
     * following start. setup() runs the activity through create, start and resume.
     */
    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Asks for a code, corrects the phone and asks again before the first answer, so two countdowns
     * start; then ends the countdown: no timer may go on counting after that.
     */
    private static void countdownRunsOnce(Activity screen, String counter, String first, String second) throws Exception {
        TextView getCode = screen.findViewById(R.id.tv_getcode);
        // The toast count before the taps is the baseline, so only the two toasts caused by these
        // taps are waited for.
        int toasts = ShadowToast.shownToastCount();
        for (String phone : new String[]{first, second}) {
            ((EditText) screen.findViewById(R.id.et_phone)).setText(phone);
            getCode.performClick();
            Thread.sleep(200);                                      // the request has read the phone
        }
        // The countdown text is digits followed by " S", for example "59 S". While it shows, the
        // button is disabled.
        waitUntil(() -> ShadowToast.shownToastCount() == toasts + 2 && !getCode.isEnabled() && getCode.getText().toString().matches("\\d+ S"));
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
        // The counter is a private int, read by reflection: "countdownSeconds" on
        // PhoneLoginActivity and "countdown" on RegActivity. Setting it to 1 makes the next tick
        // end the countdown.
        Field left = screen.getClass().getDeclaredField(counter);
        left.setAccessible(true);
        left.setInt(screen, 1);
        waitUntil(() -> getCode.isEnabled() && getCode.getText().toString().equals("重新发送"));
        // The value at the moment the countdown ends is recorded. The sleep and looper drain that
        // follow give any second timer time to tick, and such a tick would change the field and
        // fail the assertion.
        int ended = left.getInt(screen);
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ended, left.getInt(screen));
    }

    /** Taps "立即注册" in the latest AlertDialog; its listener runs on the next main-loop turn. */
    private static void pressRegister() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wechatLoginSavesAccountBroadcastsAndRegistersPush() {
        // The click below only produces the toast that is asserted, so the SDK response is fed in
        // by wechatAnswers.
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        screen.get().findViewById(R.id.tv_wxlogin).performClick();
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
        wechatAnswers(screen, "login", "wx-seed-1");
        // This is polled rather than checked once, because the screen finishes only after the
        // login answer has been handled.
        waitUntil(() -> screen.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        // The code "wx-seed-1" must yield account id 1 with a token, a login broadcast and the
        // push account preference.
        assertEquals(1, account().getId());
        assertTrue(account().hasAccessToken());
        assertTrue(shadowOf((Application) context).getBroadcastIntents().stream()
                .anyMatch(i -> "com.sollerix.fanli.android.user_login".equals(i.getAction())));
        // For account id 1 the expected stored value is "01", not "1".
        assertEquals("01", context.getSharedPreferences("xg_push", 0).getString("account", null));
    }

    @Test
    public void wechatLoginOfUnboundOrMissingCodeStaysLoggedOut() {
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        // An unknown code leads to an AlertDialog whose positive button opens RegActivity, and
        // next() asserts that it does.
        wechatAnswers(screen, "login", "wx-stranger");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        pressRegister();
        next(screen.get(), RegActivity.class);
        // A response with a null code must produce the toast below, leave the screen open and
        // store no token.
        wechatAnswers(screen, "login", null);
        waitForToast("缺少参数code");
        assertFalse(screen.get().isFinishing());
        assertFalse(account().hasAccessToken());
    }

    @Test
    public void phoneLoginGetsCodeCountsDownAndSignsIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The phone login screen is opened from the login screen, so the result check at the end
        // can run on the same login activity.
        login.findViewById(R.id.tv_login).performClick();
        ActivityController<PhoneLoginActivity> screen = next(login, PhoneLoginActivity.class);
        PhoneLoginActivity phone = screen.get();
        TextView getCode = phone.findViewById(R.id.tv_getcode);
        getCode.performClick();
        // With an empty phone, the click only toasts and starts no countdown.
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        // SEED_PHONE is given second, so the code the server last sent for it is the one submitted
        // next.
        countdownRunsOnce(phone, "countdownSeconds", "13900000011", SEED_PHONE);

        submit(phone, SEED_PHONE, server.lastSmsCode(SEED_PHONE), R.id.tv_login);
        // The phone screen finishes after a successful sign-in, and the stored account id must
        // then be 1.
        waitUntil(phone::isFinishing);
        screen.pause();
        assertEquals(1, account().getId());
        // Back on the login screen, any result with a stored token closes it.
        shadowOf(login).receiveResult(new Intent(login, PhoneLoginActivity.class), Activity.RESULT_CANCELED, null);
        assertTrue(login.isFinishing());
    }

    @Test
    public void phoneLoginOtherState402AndWechatBind() throws Exception {
        ActivityController<PhoneLoginActivity> screen = Robolectric.buildActivity(PhoneLoginActivity.class).setup();
        PhoneLoginActivity phone = screen.get();
        // The fixed code "000000" is rejected and produces the toast below; the screen stays open
        // for the next attempt.
        submit(phone, SEED_PHONE, "000000", R.id.tv_login);
        waitForToast("验证码错误或已过期");
        // An unregistered phone with a valid signin code gets an AlertDialog that leads to
        // registration.
        submit(phone, "13900000009", smsCode("13900000009", "signin"), R.id.tv_login);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        pressRegister();
        next(phone, RegActivity.class);

        // A registered phone without WeChat is held unsaved until WeChat is bound.
        TreeMap<String, String> params = new TreeMap<>();
        params.put("phone", "13900000008");
        params.put("code", smsCode("13900000008", "signup"));
        params.put("device", DevicePreferences.getInstance(context).getDeviceId());
        NetUtil.httpPost(context, "/api/phone/signup", params);
        submit(phone, "13900000008", smsCode("13900000008", "signin"), R.id.tv_login);
        // The bind prompt is a dialog that is not an AlertDialog; its tv_ok button starts the
        // WeChat request.
        waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof AlertDialog));
        // Until WeChat is bound, no token is stored for the phone that just signed in.
        assertFalse(account().hasAccessToken());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
        // The bind answer goes to the same phone screen. After it the screen finishes, and the
        // account has the phone and the WeChat nick.
        wechatAnswers(screen, "bind", "wx-bind");
        waitUntil(phone::isFinishing);
        assertEquals("13900000008", account().getPhone());
        assertEquals("微信用户bind", new JSONObject(account().getWechat()).getString("nick"));
    }

    @Test
    public void registrationFindsInviterSignsUpBindsWechatAndOpensStatus() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.ll_reg).performClick();
        ActivityController<RegActivity> screen = next(login, RegActivity.class);
        RegActivity reg = screen.get();
        EditText inviter = reg.findViewById(R.id.et_inviter);
        // Searching with an empty inviter field only toasts.
        inviter.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("请输入邀请人的邀请码", ShadowToast.getTextOfLatestToast());
        // Typing a known code enables tv_next once the lookup returns, and tv_invite_name shows
        // the inviter.
        inviter.setText("FANLI001");
        waitUntil(() -> reg.findViewById(R.id.tv_next).isEnabled());
        assertEquals("返利小助手", text(reg, R.id.tv_invite_name));
        reg.findViewById(R.id.tv_next).performClick();
        // ll_code opens CodeHintActivity; next() takes it off the queue so the later
        // StatusActivity check sees the right intent.
        reg.findViewById(R.id.ll_code).performClick();
        next(reg, CodeHintActivity.class);

        countdownRunsOnce(reg, "countdown", "13900000006", "13900000007");
        submit(reg, "13900000007", server.lastSmsCode("13900000007"), R.id.tv_reg);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        // After tv_reg, the bind prompt's ok button is tapped. As on phone login, no token is
        // stored before WeChat answers.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
        assertFalse(account().hasAccessToken());
        wechatAnswers(screen, "bind", "wx-reg");
        waitUntil(reg::isFinishing);
        screen.pause();
        // Registration ends with RESULT_OK and starts StatusActivity.
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        next(reg, StatusActivity.class);
        // The inviter id is 1, the seed account whose code "FANLI001" was typed above.
        assertEquals(1, account().getInviterId());
        assertEquals("微信用户-reg", new JSONObject(account().getWechat()).getString("nick"));
    }
}
