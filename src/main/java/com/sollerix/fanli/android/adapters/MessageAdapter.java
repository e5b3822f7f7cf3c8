/*
 * Shows MessageBean entries in one of two row layouts, chosen once by the constructor's viewType
 * rather than per row. Each bind fills the time, title and body text. It loads the icon with a
 * circle crop or falls back to the launcher icon, and toggles the unread dot. A tap clears the
 * unread flag on the bean itself, rebinds that row and hands any non-empty link to the Router
 * instance.
 */
package com.sollerix.fanli.android.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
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
import com.sollerix.fanli.android.Router;
import com.sollerix.fanli.android.beans.MessageBean;
import com.sollerix.fanli.android.utils.MessageUtil;

import java.util.List;

public class MessageAdapter extends LoadMoreAdapter<MessageAdapter.ContentHolder> {
    private Context context;
    private List<MessageBean> messages;
    /**
     * Any value other than 1 falls through to the message_type1 layout.
     */
    private int viewType;//1对应type0;;;2对应type1;;;
    private MessageUtil messageUtil;

    public MessageAdapter(Context context, List<MessageBean> list, int viewType){
        this.context = context;
        messages = list;
        this.viewType = viewType;
        messageUtil = MessageUtil.getInstance(context);
    }

    @Override
    public int getContentCount() {
        return messages.size();
    }

    @Override
    public void bindContent(final ContentHolder holder, int itemIndex) {
        final MessageBean mb = messages.get(itemIndex);
        holder.timeText.setText(mb.getCreated_at());
        holder.titleText.setText(mb.getTitle());
        holder.descText.setText(mb.getMessage());
        // Concatenating with an empty string logs a null icon as the text null.
        Log.i("Message", mb.getIcon() + "");
        // TextUtils.isEmpty treats null and empty alike, so both get the launcher icon instead of
        // a Glide load.
        if(TextUtils.isEmpty(mb.getIcon())){
            holder.iconImage.setImageResource(R.mipmap.ic_launcher_round);
        }else{
            Glide.with(context).load(mb.getIcon()).apply(RequestOptions.circleCropTransform()).into(holder.iconImage);
        }
        // Both branches set visibility because holders are recycled between read and unread rows.
        if(mb.isUnread()){
            holder.unreadDot.setVisibility(View.VISIBLE);
        }else{
            holder.unreadDot.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(v -> {
            markReadAndOpen(mb, itemIndex, v);
        });
    }

    private void markReadAndOpen(MessageBean mb, int itemIndex, View v){
        mb.setUnread(false);
        // The flag is changed on the bean in the list. Adding the header count converts the
        // content index into the adapter position, so item 0 under a header refreshes position 1.
        notifyItemChanged(itemIndex + getHeaderCount());
        String url = mb.getLink();
        // Messages without a link are still marked read but open nothing.
        if(!TextUtils.isEmpty(url)){
            Router.getInstance().open(url);
        }
    }

    @NonNull
    @Override
    public ContentHolder createContentHolder(@NonNull ViewGroup viewGroup, int i) {
        View v;
        // The i argument is ignored. Every content row uses the layout picked by the field.
        if( viewType == 1){
            v = LayoutInflater.from(context).inflate(R.layout.message_type0,null);
        }
        else {
            v = LayoutInflater.from(context).inflate(R.layout.message_type1,null);
        }
        return createExtraHolder(v);
    }

    class ContentHolder extends RecyclerView.ViewHolder {
        TextView descText;
        TextView timeText;
        TextView titleText;
        ImageView iconImage;
        View unreadDot;

        public ContentHolder(@NonNull View itemView) {
            super(itemView);
            descText = itemView.findViewById(R.id.tv_msg_desc);
            timeText = itemView.findViewById(R.id.tv_msg_time);
            titleText = itemView.findViewById(R.id.tv_msg_title);
            iconImage = itemView.findViewById(R.id.iv_msg_icon);
            unreadDot = itemView.findViewById(R.id.v_msg_dot);
        }
    }

    @NonNull
    @Override
    public ContentHolder createExtraHolder(View v) {
        return new ContentHolder(v);
    }
}
