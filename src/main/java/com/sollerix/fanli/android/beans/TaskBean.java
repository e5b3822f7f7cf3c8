/*
 * Data holder for one task record, with a getter and setter for every field. Gson fills remark
 * from the JSON key "note" because of the SerializedName annotation. The other fields map by their
 * own names.
 */
package com.sollerix.fanli.android.beans;

import com.google.gson.annotations.SerializedName;

public class TaskBean {

    /**
     * The Java field can be renamed freely; changing the annotation's value changes which JSON key
     * fills it.
     */
    @SerializedName("note")
    private String remark;
    private String reason;
    private int settled;
    private int estimate;
    /**
     * Kept as the raw string; nothing here parses or checks it.
     */
    private String created_at;

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public int getSettled() {
        return settled;
    }

    public void setSettled(int settled) {
        this.settled = settled;
    }

    public int getEstimate() {
        return estimate;
    }

    public void setEstimate(int estimate) {
        this.estimate = estimate;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }
}
