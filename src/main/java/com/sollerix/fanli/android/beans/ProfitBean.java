package com.sollerix.fanli.android.beans;

import com.google.gson.annotations.SerializedName;

/**
 * One profit record: who contributed it and how much, in cents. createdAt is
 * "yyyy-MM-dd HH:mm:ss" from the key "created_at".
 */
public class ProfitBean {

    private Contributor contributor;
    private int contributed;
    @SerializedName("created_at")
    private String createdAt;

    public Contributor getContributor() {
        return contributor;
    }

    public int getContributed() {
        return contributed;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public static class Contributor {

        private long id;
        private String nick;
        private String avatar;

        public long getId() {
            return id;
        }

        public String getNick() {
            return nick;
        }

        public String getAvatar() {
            return avatar;
        }
    }
}
