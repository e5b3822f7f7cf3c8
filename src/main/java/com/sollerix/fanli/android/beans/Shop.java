/*
 * Read-only holder for a shop's name, out_id and platform_id; here platform_id is a String, unlike
 * the int codes in the goods beans.
 */
package com.sollerix.fanli.android.beans;

public class Shop {
    private String name;
    private String out_id;
    private String platform_id;

    public String getName() {
        return name;
    }

    public String getOutId() {
        return out_id;
    }

    public String getPlatformId() {
        return platform_id;
    }
}
