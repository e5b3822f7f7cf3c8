/*
 * Robolectric tests of the profile screen and the screens it opens: avatar selection, cropping and
 * upload, gender and stage, the date picker's day clamping, Taobao binding state, and logout. Rows
 * are opened by clicking the parent of a labelled view, and results are passed between shadowed
 * activities by hand with receiveResult. Assertions read the stored account through
 * AccountManager, or the text the screens show.
 */
package com.sollerix.fanli.android;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.sollerix.fanli.android.account.Account;
import com.sollerix.fanli.android.account.AccountManager;
import com.sollerix.fanli.android.activity.CropActivity;
import com.sollerix.fanli.android.activity.MainActivity;
import com.sollerix.fanli.android.activity.ProfileActivity;
import com.sollerix.fanli.android.activity.SelectSexActivity;
import com.sollerix.fanli.android.activity.StatusActivity;
import com.sollerix.fanli.android.activity.WebActivity;
import com.sollerix.fanli.android.network.DevicePreferences;
import com.sollerix.fanli.android.network.NetUtil;
import com.sollerix.fanli.android.utils.MessageUtil;
import com.sollerix.fanli.android.views.picker.DatePicker;
import com.sollerix.fanli.android.views.picker.WheelView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTest {

    private Account account() {
        return AccountManager.getInstance(context).loadAccount();
    }

    /** Taps the row holding the view and builds the screen it starts. */
    private static <T extends Activity> T openRow(Activity from, int id, Class<T> type) {
        ((View) from.findViewById(id).getParent()).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void avatarIsPickedCroppedUploadedAndSaved() throws Exception {
        signIn();
        // Camera and storage permissions are granted up front so that the avatar row goes straight
        // to the image selector.
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ((View) profile.findViewById(R.id.iv_avatar).getParent()).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        // The image selector hands on the file the system picker gives it.
        Activity selector = Robolectric.buildActivity(MultiImageSelectorActivity.class, pick.intent).setup().get();
        File photo = new File(context.getCacheDir(), "photo.png");
        // A real 60 by 40 PNG is written, so the cropper gets a decodable image.
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", photo);
        ShadowActivity.IntentForResult chooser = shadowOf(selector).getNextStartedActivityForResult();
        // The system picker's result is given to the selector as a file Uri, and the selector's
        // own result is then passed on to the profile screen.
        shadowOf(selector).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf(profile).receiveResult(pick.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());

        // After a pick, the profile screen starts CropActivity for a result. The tv_select button
        // finishes the cropper with the result that is passed back.
        ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        CropActivity cropper = Robolectric.buildActivity(CropActivity.class, crop.intent).setup().get();
        cropper.findViewById(R.id.tv_select).performClick();
        shadowOf(profile).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        waitForToast("更换头像成功");
        // After upload, the stored avatar is the server's file URL for account 1.
        assertEquals(server.baseUrl() + "/files/avatar-1-1.png", account().getAvatar());
    }

    @Test
    public void genderAndStageAreSavedAndShown() throws Exception {
        signIn();
        ActivityController<ProfileActivity> screen = Robolectric.buildActivity(ProfileActivity.class).setup();
        ProfileActivity profile = screen.get();
        // The WeChat row shows the seed account's nick "小返".
        assertEquals("小返", text(profile, R.id.tv_wechat));
        SelectSexActivity sex = openRow(profile, R.id.tv_sex, SelectSexActivity.class);
        sex.findViewById(R.id.ll_lady).performClick();
        sex.findViewById(R.id.tv_save).performClick();
        waitUntil(sex::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());

        StatusActivity status = openRow(profile, R.id.tv_status, StatusActivity.class);
        // When opened from the profile, StatusActivity's button reads "保存" and finishing starts no
        // next screen, unlike after registration.
        assertEquals("保存", text(status, R.id.tv_next));
        status.findViewById(R.id.ll_born).performClick();
        status.findViewById(R.id.tv_next).performClick();
        waitUntil(status::isFinishing);
        assertNull(shadowOf(status).getNextStartedActivity());

        // Pausing and resuming makes the profile screen show the saved values again.
        screen.pause().resume();
        assertEquals("女", text(profile, R.id.tv_sex));
        assertEquals("宝贝已出生", text(profile, R.id.tv_status));
    }

    /** Turns the wheels to the date, then the month wheel to toMonth (months 0-based). */
    private static void pick(DatePicker picker, int year, int month, int day, int toMonth) {
        ((WheelView) picker.findViewById(R.id.year)).setCurrentItem(year - 1901);
        ((WheelView) picker.findViewById(R.id.month)).setCurrentItem(month);
        ((WheelView) picker.findViewById(R.id.day)).setCurrentItem(day - 1);
        ((WheelView) picker.findViewById(R.id.month)).setCurrentItem(toMonth);
    }

    @Test
    public void datePickerSetsDayToLastDayOfShorterMonth() {
        StatusActivity status = Robolectric.buildActivity(StatusActivity.class).setup().get();
        status.findViewById(R.id.ll_choose_time).performClick();
        DatePicker picker = (DatePicker) ShadowDialog.getLatestDialog();
        // A drag of exactly half an item returns and moves the wheel by one item at most.
        WheelView years = picker.findViewById(R.id.year);
        int before = years.getCurrentItem();
        // 20 dp converted to pixels; at density 1 this is 20 px.
        float half = 20 * years.getResources().getDisplayMetrics().density;
        years.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 100, 0));
        years.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 100 - half, 0));
        assertTrue(Math.abs(years.getCurrentItem() - before) <= 1);
        // 31 January 2023 moved to February gives 28. 31 March moved to April gives 30. In 2024,
        // February keeps 29.
        pick(picker, 2023, 0, 31, 1);
        assertEquals(28, picker.getSelectedDay());
        pick(picker, 2023, 2, 31, 3);
        assertEquals(30, picker.getSelectedDay());
        pick(picker, 2024, 0, 31, 1);
        picker.findViewById(R.id.positive_button).performClick();
        // The positive button writes the chosen date to tv_time as yyyy-MM-dd.
        assertEquals("2024-02-29", text(status, R.id.tv_time));
        years.setCurrentItem(2023 - 1901);                              // 29 February, then a common year
        assertEquals(28, picker.getSelectedDay());
    }

    @Test
    public void taobaoLinkBindsAndSetsTheAlibabaState() throws Exception {
        signIn();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("未绑定", text(profile, R.id.tv_taobao));
        ((View) profile.findViewById(R.id.tv_taobao).getParent()).performClick();
        // The Taobao link starts WebActivity only after a request returns, so the start is polled
        // for.
        waitUntil(() -> shadowOf(profile).peekNextStartedActivity() != null);
        Intent web = shadowOf(profile).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").endsWith("/pages/oauth/taobao/redirect.html"));

        // The account detail now gives a Taobao identity without relation id: state "1".
        Account account = account();
        // The account detail is applied directly with updateFromJson, so the Alibaba state can be
        // checked without any screen.
        account.updateFromJson(new JSONObject(NetUtil.httpGet(context, "/api/account/detail", null)).getJSONObject("data"));
        assertEquals("1", account.getAlibaba());
        assertTrue(account.getTaobaoNick().startsWith("tb_"));
        // None: state "0" (an authorised identity, "2", is checked in AccountTest).
        account.updateFromJson(new JSONObject("{\"alibaba\":null}"));
        assertEquals("0", account.getAlibaba());
        assertEquals("", account.getTaobaoNick());
    }

    @Test
    public void logoutClearsAccountMessagesAndDeviceAndTheTabShowsLoggedOut() throws Exception {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_account).performClick();
        waitUntil(() -> text(main, R.id.tv_username).equals("返利小助手"));
        // The timestamp is set first, so that the assertion after logout shows it was cleared.
        MessageUtil.getInstance(context).setTimestamp("2024-01-01 00:00:00");
        String device = DevicePreferences.getInstance(context).getDeviceId();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.tv_logout).performClick();
        assertTrue(profile.isFinishing());
        assertFalse(account().hasAccessToken());
        assertNull(MessageUtil.getInstance(context).getTimestamp());
        // Logout replaces the device id, so it must differ from the one read before.
        assertNotEquals(device, DevicePreferences.getInstance(context).getDeviceId());
        // MainActivity was open during logout. Its account tab must show the logged-out name
        // without being rebuilt.
        waitUntil(() -> text(main, R.id.tv_username).equals("登录/注册"));
    }
}
