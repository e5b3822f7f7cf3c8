package com.sollerix.fanli.android.beans;

import com.google.gson.annotations.SerializedName;

/**
 * Coupon of a goods row. The amount comes in cents under the JSON key "break", a Java keyword,
 * so the field has another name.
 */
public class CouponBean {

    @SerializedName("break")
    private int breakPrice;
    private String url;

    public int getBreak() {
        return breakPrice;
    }

    public String getUrl() {
        return url;
    }
}
