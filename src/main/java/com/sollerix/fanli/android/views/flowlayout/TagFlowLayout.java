/*
 * Builds one child per adapter item and keeps the selected positions in insertion order, oldest
 * first. setAdapter hooks notifyDataChanged to a rebuild, and each rebuild clears the selection. A
 * tap moves its position to the newest end, trims from the oldest end and sets each child's
 * selected state from the set, child index matching position.
 */
package com.sollerix.fanli.android.views.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * FlowLayout whose children come from a TagAdapter. Tapping a tag selects it (the oldest
 * selection is dropped beyond the max select count, when one is set) and reports the selected
 * positions, which always include the tapped one. Tag views without layout params get 5dp
 * margins.
 */
public class TagFlowLayout extends FlowLayout {

    /**
     * Ordered set: iteration starts at the oldest selection, which trimming removes first.
     */
    private final Set<Integer> selected = new LinkedHashSet<>();
    private TagAdapter adapter;
    private int maxSelectCount;
    private OnSelectListener onSelectListener;

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxSelectCount(int maxSelectCount) {
        this.maxSelectCount = maxSelectCount;
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    public void setAdapter(TagAdapter adapter) {
        this.adapter = adapter;
        adapter.onDataChanged = this::addTagViews;
        addTagViews();
    }

    @SuppressWarnings("unchecked")
    private void addTagViews() {
        removeAllViews();
        // Old positions may not match the new list, so the selection starts empty.
        selected.clear();
        // 5dp in pixels, rounded: density 2.75 gives 14.
        int margin = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
        for (int i = 0; i < adapter.data.size(); i++) {
            View tag = adapter.getView(this, i, adapter.data.get(i));
            if (tag.getLayoutParams() == null) {
                MarginLayoutParams lp = new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.setMargins(margin, margin, margin, margin);
                tag.setLayoutParams(lp);
            }
            final int position = i;
            tag.setOnClickListener(v -> onTagClick(position));
            addView(tag);
        }
    }

    private void onTagClick(int position) {
        // Remove then add makes the tap the newest; a tapped tag is never deselected.
        selected.remove(position);
        selected.add(position);
        Iterator<Integer> oldest = selected.iterator();
        // A count of zero or below means no limit; with 2, {0, 3} plus a tap on 5 drops 0, leaving
        // {3, 5}.
        while (maxSelectCount > 0 && selected.size() > maxSelectCount) {
            oldest.next();
            oldest.remove();
        }
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(selected.contains(i));
        }
        if (onSelectListener != null) {
            // A copy, so the listener cannot change the layout's set; HashSet keeps no order.
            onSelectListener.onSelected(new HashSet<>(selected));
        }
    }

    public interface OnSelectListener {
        void onSelected(Set<Integer> selectPosSet);
    }
}
