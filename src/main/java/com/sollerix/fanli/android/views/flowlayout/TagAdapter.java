package com.sollerix.fanli.android.views.flowlayout;

import android.view.View;

import java.util.List;

/**
 * Supplies the tag views of a TagFlowLayout from a list. The list is kept by reference, so
 * changes to it show after notifyDataChanged().
 */
public abstract class TagAdapter<T> {

    final List<T> data;
    Runnable onDataChanged;

    public TagAdapter(List<T> data) {
        this.data = data;
    }

    public abstract View getView(FlowLayout parent, int position, T t);

    /**
     * Re-creates every tag view from the current list.
     */
    public void notifyDataChanged() {
        if (onDataChanged != null) {
            onDataChanged.run();
        }
    }
}
