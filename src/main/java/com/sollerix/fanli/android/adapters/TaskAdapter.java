/*
 * Lists task history entries, each with a date, a title ending in the settled amount, and an
 * optional remark. The amount string is built once and used twice: as part of the title and as the
 * keyword passed to SystemUtil.highlightKeyword. The two therefore always match exactly.
 */
package com.sollerix.fanli.android.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sollerix.fanli.android.R;
import com.sollerix.fanli.android.beans.TaskBean;
import com.sollerix.fanli.android.utils.SystemUtil;

import java.util.List;

public class TaskAdapter extends LoadMoreAdapter<TaskAdapter.ContentHolder> {
    private Context context;
    private List<TaskBean> tasks;

    public TaskAdapter(Context context, List<TaskBean> tasks){
        this.context = context;
        this.tasks = tasks;
    }

    @Override
    public int getContentCount() {
        return tasks.size();
    }

    @Override
    public void bindContent(final ContentHolder holder, int itemIndex) {
        TaskBean task = tasks.get(itemIndex);
        // Keeps only the text before the first space and swaps dashes for slashes, turning a
        // dashed date plus time into a slashed date. A timestamp with no space makes indexOf
        // return -1, and substring then throws.
        holder.timeText.setText(task.getCreated_at().substring(0,task.getCreated_at().indexOf(' ')).replace("-","/"));
        // Visibility is reset in both branches so a recycled holder does not keep a remark from an
        // earlier row.
        if(TextUtils.isEmpty(task.getRemark())){
            holder.descText.setVisibility(View.GONE);
        }else{
            holder.descText.setVisibility(View.VISIBLE);
            holder.descText.setText(task.getRemark());
        }
        String money = "¥"+SystemUtil.formatPrice(task.getSettled());
        // The reason and amount are joined with no separator, and the color is passed as a hex
        // string.
        holder.titleText.setText(SystemUtil.highlightKeyword(task.getReason()+money, money, "#b84547"));
    }

    @NonNull
    @Override
    public ContentHolder createContentHolder(@NonNull ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(context).inflate(R.layout.task_his_item, null);
        return createExtraHolder(v);
    }

    class ContentHolder extends RecyclerView.ViewHolder {
        TextView timeText;
        TextView titleText;
        TextView descText;

        public ContentHolder(@NonNull View itemView) {
            super(itemView);
            timeText = itemView.findViewById(R.id.tv_task_time);
            titleText = itemView.findViewById(R.id.tv_task_title);
            descText = itemView.findViewById(R.id.tv_task_desc);
        }
    }

    @NonNull
    @Override
    public ContentHolder createExtraHolder(View v) {
        return new ContentHolder(v);
    }
}
