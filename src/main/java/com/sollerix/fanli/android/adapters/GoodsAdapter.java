/*
 * Binds a list of GoodsItem beans into RecyclerView rows inside LoadMoreAdapter's header and
 * footer framing, and opens GoodsDetailActivity when a row is tapped. The columns field does
 * double duty. getContentViewType reports it as the view type, createContentHolder picks a layout
 * from it, and bindContent resizes the cover only when it is 2. The items list is held by
 * reference, so callers that change it must call a notify method themselves.
 */
package com.sollerix.fanli.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.sollerix.fanli.android.R;
import com.sollerix.fanli.android.activity.GoodsDetailActivity;
import com.sollerix.fanli.android.beans.GoodsItem;
import com.sollerix.fanli.android.utils.SystemUtil;

import java.util.List;

public class GoodsAdapter extends LoadMoreAdapter<GoodsAdapter.ContentHolder> {
    private Context context;
    private List<GoodsItem> items;
    /**
     * Defaults to 1, so rows use the goods_item layout until setColumns changes it.
     */
    private int columns = 1;

    /**
     * Cover background tints, chosen per row at bind time. The array is public and static, so
     * every adapter instance shares it.
     */
    public static final int[] backgroundColors = new int[]{Color.parseColor("#f6f2e8"),Color.parseColor("#efe9f5"),Color.parseColor("#eaf3f8"),Color.parseColor("#f9efef")};

    public GoodsAdapter(Context context, List<GoodsItem> items){
        this.context = context;
        this.items = items;
    }

    @Override
    public int getContentCount() {
        return items.size();
    }

    @Override
    public void bindContent(final ContentHolder holder, int itemIndex) {
        final GoodsItem item = items.get(itemIndex);
        holder.shopNameText.setText(item.getShopname());
        // The icon falls through to the last drawable for any platform id that matches neither of
        // the first two constants, not just the third one.
        if(item.getPlatform_id() == GoodsItem.TMALL){
            holder.platformIcon.setImageResource(R.drawable.icon_tmall);
        }else if(item.getPlatform_id() == GoodsItem.TAOBAO){
            holder.platformIcon.setImageResource(R.drawable.icon_taobao);
        }else {
            holder.platformIcon.setImageResource(R.drawable.icon_jd);
        }
        holder.goodsNameText.setText("\u3000\u3000  "+item.getName());
        holder.priceText.setText(SystemUtil.formatPrice(item.getPromote()));
        // The strike-through flag is set on the view's own paint at every bind, so recycled
        // holders always keep it.
        holder.originalPriceText.getPaint().setStrikeThruText(true);
        // A price of zero or less hides the original-price line instead of showing a zero amount.
        if(item.getPrice() > 0){
            holder.originalPriceText.setText(item.getPlatformString()+"¥"+SystemUtil.formatPrice(item.getPrice()));
            holder.originalPriceText.setVisibility(View.VISIBLE);
        }else {
            holder.originalPriceText.setVisibility(View.GONE);
        }
        holder.soldText.setText("已售"+SystemUtil.formatWithUnit(item.getSold(),10000,"万"));
        holder.commissionText.setText("赚¥"+SystemUtil.formatPrice(item.getCommission()));
        // The coupon label shows only when a coupon exists and its break value is positive. Both
        // hidden branches reset visibility because the holder may be recycled from a row that
        // showed it.
        if(item.getCoupon() == null){
            holder.couponText.setVisibility(View.GONE);
        }else{
            int couponBreak = item.getCoupon().getBreak();
            if(couponBreak > 0){
                holder.couponText.setVisibility(View.VISIBLE);
                holder.couponText.setText("券¥"+SystemUtil.formatPrice(couponBreak));
            }else {
                holder.couponText.setVisibility(View.GONE);
            }
        }
        // In two-column mode the cover height is half of the screen width minus 64 dp. With
        // widthPixels 1080 and density 3 that is (1080 − 192) × 0.5 = 444 px. Other column counts
        // keep the layout's own height.
        if(columns == 2){
            ViewGroup.LayoutParams params = holder.coverImage.getLayoutParams();
            double diff = context.getResources().getDisplayMetrics().widthPixels - context.getResources().getDisplayMetrics().density * 64;
            params.height = (int)(diff*0.5);
        }
        // Row 5 takes backgroundColors[5 % 4], entry 1, so the tints repeat every four rows.
        holder.coverImage.setBackgroundColor(backgroundColors[itemIndex%backgroundColors.length]);
        Glide.with(context).load(item.getThumbnail()).apply(new RequestOptions().useAnimationPool(true)).into(holder.coverImage);
        // The lambda captures this bind's item, so a recycled holder gets a fresh listener for its
        // new item.
        holder.itemView.setOnClickListener(v ->{openGoodsDetail(item, v);});
    }

    private void openGoodsDetail(GoodsItem item, View v){
        Intent intent = new Intent(context,GoodsDetailActivity.class);
        intent.putExtra("out_id", item.getOut_id());
        // The boolean extra is false only when the platform id equals the third platform constant.
        // The two ids and this flag are all the detail screen receives.
        intent.putExtra("isTaoBao",item.getPlatform_id() != GoodsItem.JD);
        intent.putExtra("union_id", item.getUnion_id());
        context.startActivity(intent);
    }

    @Override
    @NonNull
    public ContentHolder createContentHolder(@NonNull ViewGroup viewGroup, int type) {
        // type here is the columns value from getContentViewType: 1 gives the goods_item layout
        // and any other value the vertical one. Views are inflated without a parent, so the root's
        // layout_ attributes from the XML are not applied.
        if(type == 1){
            return createExtraHolder(LayoutInflater.from(context).inflate(R.layout.goods_item,null));
        }else{
            return createExtraHolder(LayoutInflater.from(context).inflate(R.layout.goods_item_vertical,null));
        }
    }

    @Override
    public int getContentViewType(int pos) {
        return columns;
    }

    class ContentHolder extends RecyclerView.ViewHolder {
        ImageView platformIcon;
        ImageView coverImage;
        TextView shopNameText;
        TextView goodsNameText;
        TextView priceText;
        TextView originalPriceText;
        TextView soldText;
        TextView couponText;
        TextView commissionText;

        public ContentHolder(@NonNull View itemView) {
            super(itemView);
            platformIcon = itemView.findViewById(R.id.iv_goods_platform);
            coverImage = itemView.findViewById(R.id.iv_goods_img);
            shopNameText = itemView.findViewById(R.id.tv_goods_shop);
            goodsNameText = itemView.findViewById(R.id.tv_goods_name);
            priceText = itemView.findViewById(R.id.tv_goods_price);
            originalPriceText = itemView.findViewById(R.id.tv_goods_oriprice);
            soldText = itemView.findViewById(R.id.tv_goods_sale);
            couponText = itemView.findViewById(R.id.tv_goods_coupon);
            commissionText = itemView.findViewById(R.id.tv_goods_fee);
        }
    }

    @NonNull
    @Override
    public ContentHolder createExtraHolder(View v){
        return new ContentHolder(v);
    }

    /**
     * Changes the view type of every content row but does not notify. Rows already on screen keep
     * their old layout until the adapter is refreshed.
     */
    public void setColumns(int columns){
        this.columns = columns;
    }
}
