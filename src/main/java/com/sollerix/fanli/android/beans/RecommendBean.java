/*
 * Data holder for a recommended product. Only favorites and favorited have setters, so everything
 * else is filled from outside this class, and bannerPos is a public field with no accessors. Two
 * helpers give a fixed value when an optional part is missing: getCouponPrice returns 0 without a
 * coupon and getFirstImage returns null without banners.
 */
package com.sollerix.fanli.android.beans;

import java.util.List;

public class RecommendBean {
    private int id;
    private boolean favorited;
    private List<String> banners;
    private CouponBean coupon;
    private String out_id;
    private String name;
    private Shop shop;
    private int price;
    private int promote;
    private int profit;
    private int commission;
    private int sold;
    private int share;
    private int favorites;
    private int platform_id;
    private String union_id;
    /**
     * Public and mutable, starting at 0; nothing here bounds it against the size of banners.
     */
    public int bannerPos = 0;

    public int getId() {
        return id;
    }

    public boolean isFavorited() {
        return favorited;
    }

    public List<String> getBanners() {
        return banners;
    }

    public CouponBean getCoupon() {
        return coupon;
    }

    public String getOutId() {
        return out_id;
    }

    public String getName() {
        return name;
    }

    public Shop getShop() {
        return shop;
    }

    public int getPrice() {
        return price;
    }

    public int getPromote() {
        return promote;
    }

    public int getProfit() {
        return profit;
    }

    public int getCommission() {
        return commission;
    }

    public int getSold() {
        return sold;
    }

    public int getShare() {
        return share;
    }

    public int getFavorites() {
        return favorites;
    }

    public void setFavorites(int favorites) {
        this.favorites = favorites;
    }

    public int getPlatform() {return platform_id;}

    /**
     * Every code other than TAOBAO and TMALL, including an unset 0, shows the JD label.
     */
    public String getPlatformString() {
        if (this.platform_id == GoodsItem.TAOBAO) {
            return "淘宝";
        } else if (this.platform_id == GoodsItem.TMALL) {
            return "天猫";
        } else {
            return "京东";
        }
    }

    public String getUnionId() {
        return union_id;
    }

    public void setFavorited(boolean favorited) {
        this.favorited = favorited;
    }

    /**
     * A missing coupon gives 0 instead of null, so the result can go straight into arithmetic.
     */
    public int getCouponPrice() {
        if (coupon == null) {
            return 0;
        }
        return coupon.getBreak();
    }

    public String getFirstImage() {
        // A null list and an empty list both yield null, so callers must handle a missing image;
        // otherwise the first banner is returned.
        if (banners == null || banners.isEmpty()) return null;
        return banners.get(0);
    }
}
