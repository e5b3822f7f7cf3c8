package com.sollerix.fanli.android.beans;

/**
 * One row of the rank list. commission is in cents.
 */
public class RankBean {

    private long id;
    private String nick;
    private String avatar;
    private int fans;
    private int commission;

    public long getId() {
        return id;
    }

    public String getNick() {
        return nick;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getFans() {
        return fans;
    }

    public int getCommission() {
        return commission;
    }
}
