/*
 * Lists contribution records, each showing the contributor's ID, nickname and avatar, the amount
 * contributed and a date. The date is parsed from the bean's timestamp string. It is shortened to
 * month/day when it falls in the current year, or to year/month/day otherwise. getContributor must
 * return a non-null object for every bean, because it is dereferenced four times per bind.
 */
package com.sollerix.fanli.android.adapters;

import android.content.Context;
import android.text.TextUtils;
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
import com.sollerix.fanli.android.beans.ProfitBean;
import com.sollerix.fanli.android.utils.SystemUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class ProfitAdapter extends LoadMoreAdapter<ProfitAdapter.ContentHolder> {
    private Context context;
    private List<ProfitBean> profits;

    public ProfitAdapter(Context context, List<ProfitBean> profits){
        this.context = context;
        this.profits = profits;
    }

    @Override
    public int getContentCount() {
        return profits.size();
    }

    @Override
    public void bindContent(final ContentHolder holder, int itemIndex) {
        ProfitBean profitBean = profits.get(itemIndex);
        holder.idText.setText("ID:"+profitBean.getContributor().getId());
        holder.nickText.setText(profitBean.getContributor().getNick());
        holder.moneyText.setText("¥"+ SystemUtil.formatPrice(profitBean.getContributed()));
        // Both calendars start at the current time in the default time zone. If parsing fails
        // below, c keeps that value, so an unparseable timestamp shows today's date.
        Calendar c = Calendar.getInstance();
        Calendar now = Calendar.getInstance();
        try {
            // The pattern expects dash-separated date and colon-separated time joined by a space.
            // Parsing uses the default locale and time zone.
            c.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(profitBean.getCreatedAt()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the year is compared, so any record from this year drops the year and any record
        // from an earlier year keeps it.
        if(c.get(Calendar.YEAR) == now.get(Calendar.YEAR)){
            holder.timeText.setText(new SimpleDateFormat("MM/dd").format(c.getTime()));
        }else {
            holder.timeText.setText(new SimpleDateFormat("yyyy/MM/dd").format(c.getTime()));
        }
        // A null or empty avatar gets the default drawable directly. Otherwise the same drawable
        // is Glide's placeholder while the image loads.
        if(TextUtils.isEmpty(profitBean.getContributor().getAvatar())){
            holder.avatarImage.setImageResource(R.drawable.default_avatar);
        }else {
            Glide.with(context).load(profitBean.getContributor().getAvatar()).apply(RequestOptions.circleCropTransform().placeholder(R.drawable.default_avatar)).into(holder.avatarImage);
        }
    }

    @NonNull
    @Override
    public ContentHolder createContentHolder(@NonNull ViewGroup viewGroup, int i) {
        // One layout serves every content row, so the view type argument is ignored.
        View v = LayoutInflater.from(context).inflate(R.layout.fans_item, null);
        return createExtraHolder(v);
    }

    class ContentHolder extends RecyclerView.ViewHolder {
        TextView timeText;
        TextView nickText;
        TextView idText;
        TextView moneyText;
        ImageView avatarImage;

        public ContentHolder(@NonNull View itemView) {
            super(itemView);
            timeText = itemView.findViewById(R.id.tv_time);
            nickText = itemView.findViewById(R.id.tv_nick);
            idText = itemView.findViewById(R.id.tv_id);
            moneyText = itemView.findViewById(R.id.tv_money);
            avatarImage = itemView.findViewById(R.id.iv_avatar);
        }
    }

    @NonNull
    @Override
    public ContentHolder createExtraHolder(View v) {
        return new ContentHolder(v);
    }
}
