/*
 * Holds one user's account profile, which it fills from a server JSON object and stores in the
 * "account" SharedPreferences file. The constructor and updateFromJson copy a field only when its
 * key is present and not JSON null, so absent keys keep the current value. Only updateFromJson
 * reads the nested "alibaba" object. From it, that method derives the Taobao status string and
 * nick, and it resets both when the object is missing. saveToPreferences writes every field under
 * the same keys that AccountManager.loadAccount reads back, so any key renamed here must be
 * renamed there too.
 */
package com.sollerix.fanli.android.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 帐户结构
 *
 */
public class Account {
    /**
     * Stays 0 until set. loadAccount also returns 0 when no id has been stored, for example after
     * logout saves a blank Account.
     */
    private long id;//用户ID
    private String name;//唯一存在的英文代号
    private String nick;//昵称
    private String avatar;//头像链接
    private String phone;//手机号
    private String email;//邮箱
    private int gender;//性别
    private int level;//用户级别
    private int status;// 状态
    private int type;//类型
    private String code;//唯一邀请码
    private long inviterId;//邀请人
    private long grandInviterId;//邀请人的父id
    private int fans;//粉丝数
    private int pregnancy;  // 是否怀孕

    /**
     * Only updateFromJson and AccountManager.loadAccount assign this. An Account built by the JSON
     * constructor leaves it null until updateFromJson runs.
     */
    private String alibaba;  // 淘宝授权状态，"2"：有relation_id，"1"：无relation_id，"0"：默认，未获取数据
    private String taobaoNick;  // 淘宝昵称

    private String createdAt;//注册时间
    private String updatedAt;//更新时间
    private String accessToken;// accessToken
    private String wechat;//绑定的微信号

    public int getPregnancy() {
        return pregnancy;
    }

    public void setPregnancy(int pregnancy) {
        this.pregnancy = pregnancy;
    }

    public Account() {

    }

    /**
     * Each check pairs has() with !isNull(), so a field the server sends as JSON null is skipped
     * rather than overwritten. optInt and optLong give 0 for a value that cannot be coerced to a
     * number.
     */
    public Account(JSONObject json) {
        if (json.has("id") && !json.isNull("id"))
            this.setId(json.optLong("id"));
        if (json.has("name") && !json.isNull("name"))
            this.setName(json.optString("name"));
        if (json.has("nick") && !json.isNull("nick"))
            this.setNick(json.optString("nick"));
        if (json.has("avatar") && !json.isNull("avatar"))
            this.setAvatar(json.optString("avatar"));
        if (json.has("phone") && !json.isNull("phone"))
            this.setPhone(json.optString("phone"));
        if (json.has("email") && !json.isNull("email"))
            this.setEmail(json.optString("email"));
        if (json.has("gender") && !json.isNull("gender"))
            this.setGender(json.optInt("gender"));
        if (json.has("level") && !json.isNull("level"))
            this.setLevel(json.optInt("level"));
        if (json.has("status") && !json.isNull("status"))
            this.setStatus(json.optInt("status"));
        if (json.has("type") && !json.isNull("type"))
            this.setType(json.optInt("type"));
        if (json.has("code") && !json.isNull("code"))
            this.setCode(json.optString("code"));
        // The JSON key is snake_case ("inviter_id") while the field is camelCase. The same
        // snake_case keys are used in saveToPreferences and loadAccount.
        if (json.has("inviter_id") && !json.isNull("inviter_id"))
            this.setInviterId(json.optLong("inviter_id"));
        if (json.has("grand_inviter_id") && !json.isNull("grand_inviter_id"))
            this.setGrandInviterId(json.optLong("grand_inviter_id"));
        if (json.has("fans") && !json.isNull("fans"))
            this.setFans(json.optInt("fans"));
        if (json.has("created_at") && !json.isNull("created_at"))
            this.setCreatedAt(json.optString("created_at"));
        if (json.has("updated_at") && !json.isNull("updated_at"))
            this.setUpdatedAt(json.optString("updated_at"));

        if (json.has("access_token") && !json.isNull("access_token"))
            this.setAccessToken(json.optString("access_token"));
        if (json.has("wechat") && !json.isNull("wechat"))
            this.setWechat(json.optString("wechat"));
        // The constructor ends here without touching "alibaba". Unlike updateFromJson, a missing
        // Taobao block therefore does not reset alibaba to "0".
        if (json.has("pregnancy") && !json.isNull("pregnancy"))
            this.setPregnancy(json.optInt("pregnancy"));
    }

    public String getAlibaba() {
        return alibaba;
    }

    public void setAlibaba(String alibaba) {
        this.alibaba = alibaba;
    }

    public String getTaobaoNick() {
        return taobaoNick;
    }

    public void setTaobaoNick(String taobaoNick) {
        this.taobaoNick = taobaoNick;
    }

    public String getWechat() {
        return wechat;
    }

    public void setWechat(String wechat) {
        this.wechat = wechat;
    }

    /**
     * Returns false for both null and "". After AccountManager.logout saves a blank Account, the
     * stored token is removed, so an account loaded afterwards returns false.
     */
    public boolean hasAccessToken() {
        return !TextUtils.isEmpty(this.getAccessToken());
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Used as the preferences file name both here and in AccountManager.loadAccount. Writer and
     * reader must agree on it.
     */
    public static String PREFS_NAME = "account";

    /**
     * 保存帐号信息到配置文件
     */
    public void saveToPreferences(Context act) {
        // Writes every field, including zeros and nulls, so saving a freshly constructed Account
        // overwrites everything stored before. logout relies on this.
        SharedPreferences settings = act.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("id", this.getId());
        editor.putString("name", this.getName());
        editor.putString("nick", this.getNick());
        editor.putString("avatar", this.getAvatar());
        editor.putString("phone", this.getPhone());
        editor.putString("email", this.getEmail());
        editor.putInt("gender", this.getGender());
        editor.putInt("level", this.getLevel());
        editor.putInt("status", this.getStatus());
        editor.putInt("type", this.getType());
        editor.putString("code", this.getCode());
        editor.putLong("inviter_id", this.getInviterId());
        editor.putLong("grand_inviter_id", this.getGrandInviterId());
        editor.putInt("fans", this.getFans());
        editor.putString("created_at", this.getCreatedAt());
        editor.putString("updated_at", this.getUpdatedAt());
        // A null string passed to putString removes the key. loadAccount then falls back to its
        // own default for that key, which is null for the token.
        editor.putString("access_token", this.getAccessToken());
        editor.putString("wechat", this.getWechat());
        editor.putInt("pregnancy", this.getPregnancy());
        // These two keys use the field names rather than snake_case. loadAccount must read the
        // same "alibaba" and "taobaoNick" keys, or the status reverts to its "0" default.
        editor.putString("alibaba",this.getAlibaba());
        editor.putString("taobaoNick",this.getTaobaoNick());
        // commit() writes to disk synchronously on the calling thread before returning.
        editor.commit();
    }

    /**
     * 根据json更新这个account
     */
    public void updateFromJson(JSONObject json) {
        // Uses the same present-and-not-null rule as the constructor. A partial JSON, such as one
        // containing only "nick", changes just that field and leaves the rest of the account as it
        // was.
        if (json.has("id") && !json.isNull("id"))
            this.setId(json.optLong("id"));
        if (json.has("name") && !json.isNull("name"))
            this.setName(json.optString("name"));
        if (json.has("nick") && !json.isNull("nick"))
            this.setNick(json.optString("nick"));
        if (json.has("avatar") && !json.isNull("avatar"))
            this.setAvatar(json.optString("avatar"));
        if (json.has("phone") && !json.isNull("phone"))
            this.setPhone(json.optString("phone"));
        if (json.has("email") && !json.isNull("email"))
            this.setEmail(json.optString("email"));
        if (json.has("gender") && !json.isNull("gender"))
            this.setGender(json.optInt("gender"));
        if (json.has("level") && !json.isNull("level"))
            this.setLevel(json.optInt("level"));
        if (json.has("status") && !json.isNull("status"))
            this.setStatus(json.optInt("status"));
        if (json.has("type") && !json.isNull("type"))
            this.setType(json.optInt("type"));
        if (json.has("code") && !json.isNull("code"))
            this.setCode(json.optString("code"));
        if (json.has("inviter_id") && !json.isNull("inviter_id"))
            this.setInviterId(json.optLong("inviter_id"));
        if (json.has("grand_inviter_id") && !json.isNull("grand_inviter_id"))
            this.setGrandInviterId(json.optLong("grand_inviter_id"));
        if (json.has("fans") && !json.isNull("fans"))
            this.setFans(json.optInt("fans"));
        if (json.has("created_at") && !json.isNull("created_at"))
            this.setCreatedAt(json.optString("created_at"));
        if (json.has("updated_at") && !json.isNull("updated_at"))
            this.setUpdatedAt(json.optString("updated_at"));
        if (json.has("access_token") && !json.isNull("access_token"))
            this.setAccessToken(json.optString("access_token"));
        if (json.has("wechat") && !json.isNull("wechat"))
            this.setWechat(json.optString("wechat"));
        if (json.has("pregnancy") && !json.isNull("pregnancy"))
            this.setPregnancy(json.optInt("pregnancy"));

        // Unlike every other field, a missing or null "alibaba" does not keep the old value. It
        // resets the status to "0" and the nick to "" in the else branch below.
        if (json.has("alibaba") && !json.isNull("alibaba")) {
            // optJSONObject returns null when "alibaba" holds a non-object, such as a string. That
            // case falls to the inner else branch and is treated like no data.
            JSONObject jsonTaobao = json.optJSONObject("alibaba");
            if (jsonTaobao != null) {
                String relation_id = null;

                if (jsonTaobao.has("relation_id") && !jsonTaobao.isNull("relation_id"))
                    relation_id = jsonTaobao.optString("relation_id");

                // Example: {"relation_id":"123","nick":"n"} gives "2". A missing relation_id, a
                // null one or "" all give "1". A numeric relation_id such as 123 is turned into
                // "123" by optString and also gives "2".
                if (relation_id != null && !relation_id.isEmpty()) {
                    //这里是一个字符串，因为整形取不到为空值，无法区分
                    this.setAlibaba("2");
                } else {
                    this.setAlibaba("1");
                }
                    // optString returns "" when "nick" is absent, so taobaoNick becomes "" rather
                    // than null whenever the alibaba object exists.
                    this.setTaobaoNick(jsonTaobao.optString("nick"));
            } else {
                this.setAlibaba("0");
                this.setTaobaoNick("");
            }
        } else {
            this.setAlibaba("0");
            this.setTaobaoNick("");
        }
    }
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public long getInviterId() {
        return inviterId;
    }

    public void setInviterId(long inviterId) {
        this.inviterId = inviterId;
    }

    public long getGrandInviterId() {
        return grandInviterId;
    }

    public void setGrandInviterId(long grandInviterId) {
        this.grandInviterId = grandInviterId;
    }

    public int getFans() {
        return fans;
    }

    public void setFans(int fans) {
        this.fans = fans;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }


}
