/*
 * Displays a ranking where each entry's rank is its position in the list plus one, so the list
 * must already be in rank order. The first three rows show a container with one of three badge
 * drawables, and later rows show a plain number container. The rank number's text size shrinks as
 * it gains digits. Each row also shows the fan count, nickname, ID, commission amount and an
 * avatar loaded with a circle crop.
 */
package com.sollerix.fanli.android.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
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
import com.sollerix.fanli.android.beans.RankBean;
import com.sollerix.fanli.android.utils.SystemUtil;

import java.util.List;

public class RankAdapter extends LoadMoreAdapter<RankAdapter.ContentHolder> {
    private Context context;
    private List<RankBean> ranks;

    public RankAdapter(Context context, List<RankBean> ranks){
        this.context = context;
        this.ranks = ranks;
    }

    @Override
    public int getContentCount() {
        return ranks.size();
    }

    @Override
    public void bindContent(final ContentHolder holder, int itemIndex) {
        RankBean rank = ranks.get(itemIndex);
        // Points at whichever of the two number views is visible for this row, so the shared code
        // below writes to the right one.
        TextView rankText;
        // Both containers are set every time because a holder recycled from a top-three row can be
        // reused for a lower rank and the other way round. itemIndex is a content index, so a
        // header does not shift the ranking.
        if(itemIndex < 3){
            holder.otherContainer.setVisibility(View.GONE);
            holder.top3Container.setVisibility(View.VISIBLE);
            rankText = holder.top3RankText;
            // The cases cover exactly indexes 0 to 2, the only values this branch can receive.
            switch (itemIndex){
                case 0:
                    holder.top3Badge.setImageResource(R.drawable.rank1);
                    break;
                case 1:
                    holder.top3Badge.setImageResource(R.drawable.rank2);
                    break;
                case 2:
                    holder.top3Badge.setImageResource(R.drawable.rank3);
                    break;
            }
        }else {
            rankText = holder.otherRankText;
            holder.otherContainer.setVisibility(View.VISIBLE);
            holder.top3Container.setVisibility(View.GONE);
        }
        rankText.setText(String.valueOf(itemIndex + 1));
        // Ranks 1 to 9 use 12 dp, ranks 10 to 99 use 11 dp and rank 100 and above use 10 dp. For
        // example, itemIndex 9 is rank 10 and gets 11 dp.
        if(itemIndex + 1 < 10){
            rankText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        }else if(itemIndex + 1 < 100){
            rankText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        }else{
            rankText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        }
        // String.valueOf writes the fan count as it is, without the unit formatting used
        // elsewhere.
        holder.countText.setText(String.valueOf(rank.getFans()));
        holder.nickText.setText(rank.getNick());
        holder.idText.setText("ID:"+rank.getId());
        holder.priceText.setText("¥"+SystemUtil.formatPrice(rank.getCommission()));
        // Null and empty avatar strings both fall back to the default drawable instead of a Glide
        // load.
        if(TextUtils.isEmpty(rank.getAvatar())){
            holder.avatarImage.setImageResource(R.drawable.default_avatar);
        }else {
            Glide.with(context).load(rank.getAvatar()).apply(RequestOptions.circleCropTransform()).into(holder.avatarImage);
        }
    }

    @NonNull
    @Override
    public ContentHolder createContentHolder(@NonNull ViewGroup viewGroup, int i) {
        // Top-three and other rows share one layout and one view type; bindContent switches
        // between them by visibility.
        View v = LayoutInflater.from(context).inflate(R.layout.rank_item, null);
        return createExtraHolder(v);
    }

    class ContentHolder extends RecyclerView.ViewHolder {
        TextView countText;
        TextView nickText;
        TextView idText;
        TextView priceText;
        ImageView avatarImage;
        View top3Container;
        View otherContainer;
        ImageView top3Badge;
        TextView otherRankText;
        TextView top3RankText;

        public ContentHolder(@NonNull View itemView) {
            super(itemView);
            countText = itemView.findViewById(R.id.tv_count);
            nickText = itemView.findViewById(R.id.tv_nick);
            idText = itemView.findViewById(R.id.tv_id);
            priceText = itemView.findViewById(R.id.tv_price);
            avatarImage = itemView.findViewById(R.id.iv_avatar);
            top3Container = itemView.findViewById(R.id.rl_rank123);
            otherContainer = itemView.findViewById(R.id.rl_rankn);
            top3Badge = itemView.findViewById(R.id.iv_rank123);
            otherRankText = itemView.findViewById(R.id.tv_rankn);
            top3RankText = itemView.findViewById(R.id.tv_rank123);
        }
    }

    @NonNull
    @Override
    public ContentHolder createExtraHolder(View v) {
        return new ContentHolder(v);
    }
}
