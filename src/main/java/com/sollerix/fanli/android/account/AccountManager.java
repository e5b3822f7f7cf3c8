/*
 * Keeps one process-wide instance that reads the stored account back from the preferences file
 * Account.saveToPreferences writes, and carries out logout. loadAccount supplies defaults for
 * absent keys: 0 for numbers, null for most strings, "0" for alibaba and "" for taobaoNick. The
 * last two match the reset state updateFromJson produces. logout clears the stored account and
 * message cache, unbinds the push account, resets the device id, broadcasts a logout intent and
 * logs out of the Alibaba trade SDK.
 */
package com.sollerix.fanli.android.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.alibaba.baichuan.trade.biz.login.AlibcLogin;
import com.alibaba.baichuan.trade.biz.login.AlibcLoginCallback;
import com.tencent.android.tpush.XGPushManager;
import com.sollerix.fanli.android.network.DevicePreferences;
import com.sollerix.fanli.android.utils.MessageUtil;

public class AccountManager {
    private static AccountManager instance = null;

    /**
     * This is the context from the first getInstance call. It is used for every later preferences
     * read and for logout.
     */
    private Context context;

    private AccountManager(Context context) {
        super();
        this.context = context;
    }

    public static AccountManager getInstance(Context context) {
        // The lock on the class ensures that concurrent first calls create only one instance.
        // Later calls return that instance and ignore their context argument.
        synchronized (AccountManager.class) {
            if (instance == null) {
                instance = new AccountManager(context);
            }
            return instance;
        }
    }

    /**
     * 从配置文件里读取登录信息
     *
     */
    public Account loadAccount() {

        // Returns a new Account on each call. Changes made to it are not stored until the caller
        // invokes saveToPreferences.
        Account account = new Account();
        SharedPreferences settings = context.getSharedPreferences(
                Account.PREFS_NAME, Context.MODE_PRIVATE);

        account.setId(settings.getLong("id", 0));
        account.setName(settings.getString("name", null));
        account.setNick(settings.getString("nick", null));
        account.setAvatar(settings.getString("avatar", null));
        account.setPhone(settings.getString("phone", null));
        account.setEmail(settings.getString("email", null));
        account.setGender(settings.getInt("gender", 0));
        account.setLevel(settings.getInt("level", 0));
        account.setStatus(settings.getInt("status", 0));
        account.setType(settings.getInt("type", 0));
        account.setCode(settings.getString("code", null));
        account.setInviterId(settings.getLong("inviter_id", 0));
        account.setGrandInviterId(settings.getLong("grand_inviter_id", 0));
        account.setFans(settings.getInt("fans", 0));
        account.setCreatedAt(settings.getString("created_at", null));
        account.setUpdatedAt(settings.getString("updated_at", null));
        account.setAccessToken(settings.getString("access_token", null));
        account.setWechat(settings.getString("wechat", null));
        account.setPregnancy(settings.getInt("pregnancy", 0));
        // These defaults equal the "no data" values updateFromJson sets, so a never-saved or
        // logged-out account reads as status "0" with an empty nick.
        account.setAlibaba(settings.getString("alibaba", "0"));
        account.setTaobaoNick(settings.getString("taobaoNick",""));
        return account;

    }

    /**
     * 登出帐号
     * 功能： 清除帐号信息相关缓存，注销推送和淘宝登录
     */
    public void logout() {
        Account account = new Account();
        // Saving a blank Account sets the numeric keys to 0 and removes the string keys. The next
        // loadAccount then returns defaults and hasAccessToken() is false.
        account.saveToPreferences(context);
        MessageUtil.getInstance(context).clear();
        // Passing null skips the one-character padding in registerXgPush, so registerPush receives
        // a null account.
        registerXgPush(context.getApplicationContext(), null);
        DevicePreferences.getInstance(context).resetNewId();
        context.sendBroadcast(new Intent("com.sollerix.fanli.android.user_logout"));
        AlibcLogin alibcLogin = AlibcLogin.getInstance();
        // The callback only prints its outcome. All local state above is already cleared whether
        // the Alibaba logout succeeds or fails.
        alibcLogin.logout(new AlibcLoginCallback() {
            @Override
            public void onSuccess(int loginResult, String openId, String nick) {
                System.out.println("logout ali succ");
            }

            @Override
            public void onFailure(int code, String msg) {
                System.out.println("logout ali onFailure");
            }
        });
    }

    /**
     * Returns immediately when context is null. Otherwise it binds the push SDK to the given user
     * id.
     */
    public static void registerXgPush(Context context, String userId) {
        System.out.println("XG regXG");
        if (context == null) {
            return;
        }
        String account = userId;
        // Pads a one-character id with a leading zero: "7" becomes "07". Null, "" and ids such as
        // "12" pass through unchanged.
        if(!(userId==null) &&(userId.length()== 1)){
            account = "0"+userId;
        }
        XGPushManager.registerPush(context, account);
    }

}
