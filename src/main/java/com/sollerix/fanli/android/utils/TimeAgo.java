/*
 * Turns a past Date into a short localised "time ago" string. It takes the milliseconds elapsed
 * since now and walks ascending thresholds, returning the first matching string resource. Some
 * bands use a fixed string and others prefix a whole-unit count; months count as 30 days and years
 * as 360.
 */
package com.sollerix.fanli.android.utils;

import android.content.Context;

import com.sollerix.fanli.android.R;

import java.util.Date;

/**
 * @description: 显示时间的辅助类
 */
public class TimeAgo {
    Context context;

    public TimeAgo(Context context) {
        this.context = context;
    }

    /**
     * Dates in the future give a negative diff and land in the first branch, "just now".
     */
    public String formatTimeAgo(Date date) {
        Date now = new Date();
        long diff = now.getTime() - date.getTime();
        long diffMinutes = diff / (60 * 1000);
        long diffHours = diff / (60 * 60 * 1000);
        long diffDays = diff / (24 * 60 * 60 * 1000);
        if (diff < 1 * 60 * 1000) {
            return context.getResources().getString(R.string.just_now);
        } else if (diff < 2 * 60 * 1000) {
            return context.getResources().getString(R.string.a_min_ago);
        } else if (diff < 50 * 60 * 1000) {
            return diffMinutes + context.getString(R.string.mins_ago);
        } else if (diff < 90 * 60 * 1000) {
            return context.getString(R.string.a_hour_ago);
        } else if (diff < 24 * 60 * 60 * 1000) {
            return diffHours + context.getString(R.string.hours_ago);
        } else if (diff < 48 * 60 * 60 * 1000) {
            return context.getString(R.string.yesterday);
        } else if (diff < 7 * 24 * 60 * 60 * 1000) {
            // 2 to 6 days show the day count; 24 to 48 hours read as yesterday.
            return diffDays + context.getString(R.string.days_ago);
        } else if (diff < 2 * 7 * 24 * 60 * 60 * 1000) {
            // 7 to 13 days always give diffDays / 7 = 1 with the singular string; 14 to 29 days
            // give 2 to 4 with the plural.
            return diffDays / 7 + context.getString(R.string.week_ago);
        } else if (diff < 30L * 24 * 60 * 60 * 1000) {
            return diffDays / 7 + context.getString(R.string.weeks_ago);
        } else if (diff < 12L * 30 * 24 * 60 * 60 * 1000) {
            // 30 to 359 days give 1 to 11 months; dividing years by 360 continues that scale, e.g.
            // 400 days gives 1.
            return diffDays / 30 + context.getString(R.string.months_ago);
        } else {
            return diffDays / 360 + context.getString(R.string.years_ago);
        }
    }

}
