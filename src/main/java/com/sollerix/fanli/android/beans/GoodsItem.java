/*
 * Data holder for one goods entry, with a getter and setter for every field and no checks on any
 * value. Amounts such as price, commission, profit and share are plain ints with no unit stated
 * here. isSelected is view state that starts false. getPlatformString turns platform_id into a
 * display label using the three platform constants.
 */
package com.sollerix.fanli.android.beans;

public class GoodsItem {

    /**
     * Platform codes compared against platform_id here and in RecommendBean.getPlatformString.
     */
    public static final int TAOBAO = 100;
    public static final int TMALL = 110;
    public static final int JD = 200;

    private int id;
    private String out_id;
    private String name;
    private int promote;
    private int sold;
    private int platform_id;
    private String union_id;
    private String link;
    private int commission;
    private String thumbnail;
    private String shopname;
    /**
     * Nested beans that stay null until set, so callers must check before reading them.
     */
    private OrignBean orign;
    private CouponBean coupon;
    private int price;
    private int share;
    private int profit;
    /**
     * Selection flag for the UI, not part of the goods data; every new instance starts unselected.
     */
    private boolean isSelected = false;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getOut_id() {
        return out_id;
    }

    public void setOut_id(String out_id) {
        this.out_id = out_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPromote() {
        return promote;
    }

    public void setPromote(int promote) {
        this.promote = promote;
    }

    public int getSold() {
        return sold;
    }

    public void setSold(int sold) {
        this.sold = sold;
    }

    public int getPlatform_id() {
        return platform_id;
    }

    public void setPlatform_id(int platform_id) {
        this.platform_id = platform_id;
    }

    public String getUnion_id() {
        return union_id;
    }

    public void setUnion_id(String union_id) {
        this.union_id = union_id;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public int getCommission() {
        return commission;
    }

    public void setCommission(int commission) {
        this.commission = commission;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getShopname() {
        return shopname;
    }

    public void setShopname(String shopname) {
        this.shopname = shopname;
    }

    public OrignBean getOrign() {
        return orign;
    }

    public void setOrign(OrignBean orign) {
        this.orign = orign;
    }

    public CouponBean getCoupon() {
        return coupon;
    }

    public void setCoupon(CouponBean coupon) {
        this.coupon = coupon;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getShare() {
        return share;
    }

    public void setShare(int share) {
        this.share = share;
    }

    public int getProfit() {
        return profit;
    }

    public void setProfit(int profit) {
        this.profit = profit;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * Only TMALL and JD get their own labels; TAOBAO, an unset 0 and any unknown code all fall to
     * the last branch. RecommendBean's version falls back to the JD label instead.
     */
    public String getPlatformString() {
        if (platform_id == TMALL) {
            return "天猫";
        } else if (platform_id == JD) {
            return "京东";
        } else {
            return "淘宝";
        }
    }
}
