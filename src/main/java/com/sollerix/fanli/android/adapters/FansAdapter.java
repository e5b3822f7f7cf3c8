/*
 * RecyclerView adapter listing fans, built on LoadMoreAdapter's content and extra-row hooks. Each
 * row shows the id, nickname, contributed amount, join date and avatar. Rows are read from the
 * caller's list by position.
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
import com.sollerix.fanli.android.beans.FansBean;
import com.sollerix.fanli.android.utils.SystemUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class FansAdapter extends LoadMoreAdapter
{
    private Context context;
    private List<FansBean> beans;

    @Override
    public int getContentCount() {
        return this.beans.size();
    }

    public ContentHolder inflateContentHolder(ViewGroup viewGroup, int viewType) {
        return this.newHolder(LayoutInflater.from(this.context).inflate(R.layout.fans_item, null));
    }

    @Override
    public RecyclerView.ViewHolder createContentHolder(ViewGroup parent, int viewType) {
        return this.inflateContentHolder(parent, viewType);
    }

    @Override
    public void bindContent(RecyclerView.ViewHolder viewHolder, int position) {
        this.bindItem((ContentHolder)viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder createExtraHolder(View view) {
        return this.newHolder(view);
    }

    /**
     * Stores the caller's list as is, so later changes show on the next bind.
     */
    public FansAdapter(Context context, List<FansBean> beans)
    {
        this.context = context;
        this.beans = beans;
    }

    /**
     * Fills one row. The join date is parsed from "yyyy-MM-dd HH:mm:ss" and shown shorter when it
     * falls in the current year.
     */
    public void bindItem(ContentHolder holder, int i){
        FansBean bean = this.beans.get(i);
        holder.idText.setText("ID:" + bean.getId());
        holder.nickText.setText(bean.getNick());
        holder.moneyText.setText("¥" + SystemUtil.formatPrice(bean.getContributed()));

        // If parsing fails, the calendar keeps the current time and the row shows today's date.
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(bean.getCreatedAt()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Omit the year for dates in the current year
        Calendar now = Calendar.getInstance();
        // A date in the current year shows as MM/dd, and an older one as yyyy/MM/dd.
        if(calendar.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            holder.timeText.setText((new SimpleDateFormat("MM/dd")).format(calendar.getTime()));
        } else {
            holder.timeText.setText((new SimpleDateFormat("yyyy/MM/dd")).format(calendar.getTime()));
        }

        // An empty or null avatar shows the default image. Otherwise the image loads
        // circle-cropped, with the default as placeholder.
        if(TextUtils.isEmpty(bean.getAvatar())) {
            holder.avatarView.setImageResource(R.drawable.default_avatar);
        } else {
            Glide.with(this.context).load(bean.getAvatar()).apply( RequestOptions.circleCropTransform().placeholder(R.drawable.default_avatar)).into(holder.avatarView);
        }
    }

    public ContentHolder newHolder(View view) {
        return new ContentHolder(view);
    }

    /**
     * Looks up the five child views once per inflated row.
     */
    class ContentHolder extends RecyclerView.ViewHolder {
        ImageView avatarView;
        TextView moneyText;
        TextView idText;
        TextView nickText;
        TextView timeText;

        public ContentHolder(@NonNull View itemView) {
            super(itemView);
            this.timeText = itemView.findViewById(R.id.tv_time);
            this.nickText = itemView.findViewById(R.id.tv_nick);
            this.idText = itemView.findViewById(R.id.tv_id);
            this.moneyText = itemView.findViewById(R.id.tv_money);
            this.avatarView = itemView.findViewById(R.id.iv_avatar);
        }
    }
}
