// Stand-in for the Alibaba Baichuan SDK (not on Maven Central): the signed-in Taobao user, filled
// by AlibcLogin.
package com.ali.auth.third.core.model;

public class Session {
    public String nick;
    public String avatarUrl;
    public String openId;
    public String openSid;
    public String topAccessToken;
}
