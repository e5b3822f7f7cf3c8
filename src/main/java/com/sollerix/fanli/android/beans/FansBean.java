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

    public String getNick() {
        return nick;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getContributed() {
        return contributed;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}
