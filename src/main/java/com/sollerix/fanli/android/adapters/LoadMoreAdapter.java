/*
 * Wraps a subclass's content rows with an optional header at position 0 and an optional footer
 * after the last content row, translating between adapter positions and content indexes.
 * Subclasses supply the content count, the binding and holder creation. Header and footer rows
 * reuse single views the caller provides; these are wrapped through createExtraHolder and never
 * bound. View type -1 marks the header, -2 the footer, and any other value comes from
 * getContentViewType. Each change to header or footer state calls notifyDataSetChanged.
 */
package com.sollerix.fanli.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sollerix.fanli.android.R;

public abstract class LoadMoreAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private boolean hasHeader = false;
    private boolean hasFooter = false;
    private View headerView, footerView;

    public abstract VH createExtraHolder(View view);

    public abstract void bindContent(VH holder, int position);

    public abstract int getContentCount();

    public abstract VH createContentHolder(ViewGroup parent, int viewType);

    /**
     * The default -3 keeps content rows apart from the header (-1) and footer (-2) types.
     * Overrides must not return either of those.
     */
    public int getContentViewType(int position){
        return -3;
    }

    /**
     * Only flips the flag. The footer row is built from whatever view setFooterView last stored,
     * so a view should be set first.
     */
    public void showFooter() {
        if (!hasFooter) {
            hasFooter = true;
            notifyDataSetChanged();
        }
    }

    public void hideFooter() {
        if (hasFooter) {
            hasFooter = false;
            notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType){
        if(viewType == -2){
            return createExtraHolder(footerView);
        }else if(viewType == -1){
            return createExtraHolder(headerView);
        }
        return createContentHolder(parent, viewType);
    }

    private boolean isHeaderPosition(int position){
        return hasHeader == true && position == 0;
    }

    private boolean isFooterPosition(int position){
        // With a header and 5 content rows, position 0 is the header, 1 to 5 are content and 6 is
        // the footer, since 6 >= 5 + 1.
        return hasFooter == true && position >= (getContentCount() + (hasHeader?1:0));
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        if(isHeaderPosition(position) || isFooterPosition(position)){
            return;//不需要绑定。
        }
        // Content indexes start at 0 after the header, so position 1 binds item 0 when a header is
        // shown.
        bindContent(holder,position - (hasHeader?1:0));
    }

    @Override
    public int getItemCount() {
        return getContentCount() + (hasHeader?1:0) + (hasFooter?1:0);
    }

    private void removeFromParent(View v) {
        if(v == null){
            return;
        }
        // A view that still has a parent cannot be attached elsewhere, so it is detached before
        // the RecyclerView uses it as a row.
        ViewGroup parent = (ViewGroup) v.getParent();
        if(parent != null) parent.removeView(v);
    }

    public void setHeaderView(View headerView) {
        if(headerView == null){
            if(hasHeader){
                this.headerView = null;
                hasHeader = false;
                notifyDataSetChanged();
            }
            return;
        }
        // Passing the view already in use returns early and skips a full refresh.
        if(headerView == this.headerView){
            return;
        }
        removeFromParent(headerView);
        this.headerView = headerView;
        hasHeader = true;
        notifyDataSetChanged();
    }

    public void setFooterView(View footerView) {
        if(footerView == null){
            if(hasFooter){
                this.footerView = null;
                hasFooter = false;
                notifyDataSetChanged();
            }
            return;
        }
        // Unlike setHeaderView there is no same-view check, so both branches below refresh the
        // whole list.
        removeFromParent(footerView);
        this.footerView = footerView;
        if(hasFooter){
            notifyDataSetChanged();
        }else {
            hasFooter = true;
            notifyDataSetChanged();
        }
    }

    public int getHeaderCount(){
        return hasHeader == true?1:0;
    }

    // -1 for the header, -2 for the footer
    @Override
    public int getItemViewType(int position) {
        if(isHeaderPosition(position)){
            return -1;
        }
        if(isFooterPosition(position)){
            return -2;
        }
        // Subtracting the header count hands subclasses content indexes, matching what bindContent
        // receives.
        return getContentViewType(position - getHeaderCount());
    }

    /**
     * Inflated without a parent, ready to pass to setFooterView.
     */
    public static View createLoadMoreView(Context context) {
        return LayoutInflater.from(context).inflate(R.layout.load_more, null);
    }

    public void showToast(Context context, String content) {
        Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
    }

    public void showToast(Context context, int strId) {
        Toast.makeText(context, strId, Toast.LENGTH_SHORT).show();
    }
}
