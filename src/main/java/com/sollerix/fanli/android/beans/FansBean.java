package com.sollerix.fanli.android.beans;

import com.google.gson.annotations.SerializedName;

/**
 * One invitee. contributed is in cents; createdAt is "yyyy-MM-dd HH:mm:ss" from the key
 * "created_at".
 */
public class FansBean {

    private long id;
    private String nick;
    private String avatar;
    private int contributed;
    @SerializedName("created_at")
    private String createdAt;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public int getContributed() {
        return contributed;
    }

    public void setContributed(int contributed) {
        this.contributed = contributed;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }
}
