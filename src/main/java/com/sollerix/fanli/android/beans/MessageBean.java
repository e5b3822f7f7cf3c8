package com.sollerix.fanli.android.beans;

/**
 * Push or synced message. unread is set by the client and kept when the bean is cached as JSON.
 * The natural order is newest first: created_at ("yyyy-MM-dd HH:mm:ss") descending, then id
 * descending.
 */
public class MessageBean implements Comparable<MessageBean> {

    private long id;
    private int type;
    private String title;
    private String message;
    private String icon;
    private String link;
    private String created_at;
    private boolean unread;

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getIcon() {
        return icon;
    }

    public String getLink() {
        return link;
    }

    public String getCreated_at() {
        return created_at;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    @Override
    public int compareTo(MessageBean o) {
        int c = String.valueOf(o.created_at).compareTo(String.valueOf(created_at));
        return c != 0 ? c : Long.compare(o.id, id);
    }
}
