/*
 * RecyclerView adapter for collected goods, built on LoadMoreAdapter's content and extra-row
 * hooks. It keeps the caller's list, so changes the caller makes show on the next bind. In
 * selection mode each row shows a check icon, and a tap toggles the item instead of opening its
 * detail screen. The toggle is sent back as a partial change whose payload is the item. The
 * payload overload of onBindViewHolder then sends it to bindPayload, which redraws only the icon;
 * an empty payload list means a full bind.
 */
package com.sollerix.fanli.android.adapters;

import android.content.Context;
import android.content.Intent;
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

public class CollectAdapter extends LoadMoreAdapter
{
    private Context context;
    private List<GoodsItem> goodsItems;
    /**
     * Set to 1 in the constructor and returned as the view type. The two-column image height
     * applies only when it is 2.
     */
    private int spanCount;
    private boolean selectionMode = false;
    public CollectAdapter(Context context, List<GoodsItem> goodsItems)
    {
        this.spanCount = 1;
        this.context = context;
        this.goodsItems = goodsItems;
    }

    /**
     * Does nothing if the mode is unchanged; otherwise it rebinds every row so that each check
     * icon shows or hides.
     */
    public void setSelectionMode(boolean selectionMode){
        if(this.selectionMode == selectionMode) return;
        this.selectionMode = selectionMode;
        notifyDataSetChanged();
    }

    @Override
    public int getContentViewType(int position) {
        return this.spanCount;
    }

    @Override
    public int getContentCount() {
        return this.goodsItems.size();
    }

    /**
     * Inflated with no parent; the holder looks up every child view once.
     */
    public ContentHolder inflateContentHolder(ViewGroup viewGroup, int viewType) {
        return this.newHolder(LayoutInflater.from(this.context).inflate(R.layout.collect_item, null));
    }

    @Override
    public RecyclerView.ViewHolder createContentHolder(ViewGroup parent, int viewType) {
        return this.inflateContentHolder(parent, viewType);
    }

    @Override
    public void bindContent(RecyclerView.ViewHolder holder, int position) {
        this.bindContent((ContentHolder)holder, position);
    }

    /**
     * An empty payload list falls back to the two-argument full bind. Otherwise the first payload
     * is the GoodsItem sent by onItemClick, and only the check icon is redrawn from its selected
     * flag.
     */
    public void bindPayload(@NonNull ContentHolder contentHolder, int index, @NonNull List<Object> payloads)
    {
        if(payloads.isEmpty()){
            onBindViewHolder(contentHolder, index);
        }else{
            GoodsItem item = (GoodsItem) payloads.get(0);
            if(this.selectionMode){
                contentHolder.checkIcon.setVisibility(View.VISIBLE);
                if(item.isSelected()){
                    contentHolder.checkIcon.setImageResource(R.drawable.icon_checked);
                }else{
                    contentHolder.checkIcon.setImageResource(R.drawable.icon_unchecked);
                }
            }else {
                contentHolder.checkIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills every field of one row from goodsItems at position i, including the selection icon, so
     * that a full bind matches a payload bind.
     */
    public void bindContent(ContentHolder holder, int i){
        final GoodsItem item = this.goodsItems.get(i);
        holder.shopText.setText(item.getShopname());

        // TMALL and TAOBAO have their own icons, and any other platform id gets the JD icon.
        if (item.getPlatform_id() == GoodsItem.TMALL) {
            holder.platformIcon.setImageResource(R.drawable.icon_tmall);
        } else if (item.getPlatform_id() == GoodsItem.TAOBAO) {
            holder.platformIcon.setImageResource(R.drawable.icon_taobao);
        } else {
            holder.platformIcon.setImageResource(R.drawable.icon_jd);
        }

        holder.nameText.setText("　　  "+item.getName());
        holder.priceText.setText(SystemUtil.formatPrice(item.getPromote()));
        // Strike-through is set on every bind because holders are reused.
        holder.originalPriceText.getPaint().setStrikeThruText(true);
        // The original price is hidden when it is zero or negative.
        if (item.getPrice() > 0) {
            holder.originalPriceText.setText(item.getPlatformString() + "¥" + SystemUtil.formatPrice(item.getPrice()));
            holder.originalPriceText.setVisibility(View.VISIBLE);
        } else {
            holder.originalPriceText.setVisibility(View.GONE);
        }

        holder.saleText.setText("已售" + SystemUtil.formatWithUnit(item.getSold(), 10000, "万"));
        holder.feeText.setText("赚¥" + SystemUtil.formatPrice(item.getCommission()));
        // The coupon label is hidden when there is no coupon or its break value is not positive.
        if (item.getCoupon() == null) {
            holder.couponText.setVisibility(View.GONE);
        } else {
            int couponBreak = item.getCoupon().getBreak();
            if (couponBreak > 0) {
                holder.couponText.setVisibility(View.VISIBLE);
                holder.couponText.setText("券¥" + SystemUtil.formatPrice(couponBreak));
            } else {
                holder.couponText.setVisibility(View.GONE);
            }
        }

        if (this.spanCount == 2) {
            ViewGroup.LayoutParams lp = holder.goodsImage.getLayoutParams();
            // Half of the screen width less 64dp. On a 1080px-wide screen with density 3, that is
            // (1080 − 192) × 0.5 = 444px.
            lp.height = (int)((this.context.getResources().getDisplayMetrics().widthPixels - 64.0F * this.context.getResources().getDisplayMetrics().density) * 0.5D);
        }

        // Cycles GoodsAdapter's colors by position, so position i uses index i modulo the array
        // length behind the loading image.
        holder.goodsImage.setBackgroundColor(GoodsAdapter.backgroundColors[i % GoodsAdapter.backgroundColors.length]);
        Glide.with(this.context).load(item.getThumbnail()).apply((new RequestOptions()).useAnimationPool(true)).into(holder.goodsImage);
        // Captures the item and the position at bind time for the click handler.
        holder.itemView.setOnClickListener((view) -> {
            this.onItemClick(item, i, view);
        });

        if(this.selectionMode){
            holder.checkIcon.setVisibility(View.VISIBLE);
            if(item.isSelected()){
                holder.checkIcon.setImageResource(R.drawable.icon_checked);
            }else{
                holder.checkIcon.setImageResource(R.drawable.icon_unchecked);
            }
        }else {
            holder.checkIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder createExtraHolder(View view) {
        return this.newHolder(view);
    }

    /**
     * Sends every bind with payloads to bindPayload. The cast holds for extra rows too, because
     * createExtraHolder also builds a ContentHolder.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int index, @NonNull List list)
    {
        bindPayload((ContentHolder) holder, index, list);
    }

    /**
     * Outside selection mode a tap opens the detail screen; inside it, a tap flips the item's
     * selected flag and sends a partial change.
     */
    private void onItemClick(GoodsItem item, int index, View view) {
        if(!selectionMode) {
            Intent intent = new Intent(this.context, GoodsDetailActivity.class);
            intent.putExtra("out_id", item.getOut_id());
            // true for any platform except JD.
            intent.putExtra("isTaoBao", item.getPlatform_id() != GoodsItem.JD);
            intent.putExtra("union_id", item.getUnion_id());
            this.context.startActivity(intent);
        }else{
            item.setSelected(!item.isSelected());
            // Passing the item as payload makes bindPayload redraw only the check icon, not the
            // whole row.
            this.notifyItemChanged(index, item);
        }
    }

    public ContentHolder newHolder(View view) {
        return new ContentHolder(view);
    }

    /**
     * Looks up every child view once, so binding does no searching.
     */
    class ContentHolder extends RecyclerView.ViewHolder {
        ImageView platformIcon;
        ImageView goodsImage;
        TextView shopText;
        TextView nameText;
        TextView priceText;
        TextView originalPriceText;
        TextView saleText;
        TextView couponText;
        TextView feeText;
        ImageView checkIcon;

        public ContentHolder(@NonNull View itemView) {
            super(itemView);
            this.platformIcon = itemView.findViewById(R.id.iv_goods_platform);
            this.goodsImage = itemView.findViewById(R.id.iv_goods_img);
            this.shopText = itemView.findViewById(R.id.tv_goods_shop);
            this.nameText = itemView.findViewById(R.id.tv_goods_name);
            this.priceText = itemView.findViewById(R.id.tv_goods_price);
            this.originalPriceText = itemView.findViewById(R.id.tv_goods_oriprice);
            this.saleText = itemView.findViewById(R.id.tv_goods_sale);
            this.couponText = itemView.findViewById(R.id.tv_goods_coupon);
            this.feeText = itemView.findViewById(R.id.tv_goods_fee);
            this.checkIcon = itemView.findViewById(R.id.iv_check);
        }
    }
}
