// Stand-in for the Alibaba Baichuan SDK (not on Maven Central): signs a local Taobao identity in
// and out, without Taobao, and reports through the callback at once.
package com.alibaba.baichuan.trade.biz.login;

import com.ali.auth.third.core.model.Session;

import java.util.UUID;

public class AlibcLogin {
    private static final AlibcLogin INSTANCE = new AlibcLogin();
    /** The local identity, the same for every sign-in of this process. */
    private final String mOpenId = UUID.randomUUID().toString().replace("-", "");
    private Session mSession = new Session();

    public static AlibcLogin getInstance() {
        return INSTANCE;
    }

    public void showLogin(AlibcLoginCallback callback) {
        Session session = new Session();
        session.openId = mOpenId;
        session.nick = "tb_" + mOpenId.substring(0, 8);
        session.avatarUrl = "";
        session.openSid = UUID.randomUUID().toString().replace("-", "");
        session.topAccessToken = UUID.randomUUID().toString().replace("-", "");
        mSession = session;
        callback.onSuccess(0, session.openId, session.nick);
    }

    public void logout(AlibcLoginCallback callback) {
        mSession = new Session();
        callback.onSuccess(0, null, null);
    }

    public Session getSession() {
        return mSession;
    }
}
