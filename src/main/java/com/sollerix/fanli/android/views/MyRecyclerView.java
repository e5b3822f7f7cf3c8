package com.sollerix.fanli.android.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView with paging. While the user scrolls down and the last visible item comes within
 * {@link #LOAD_THRESHOLD} items of the adapter's end, the load-more callback fires once; it fires
 * again only after {@link #finishLoadMore()} or {@link #setLoadComplete(boolean)} has cleared the
 * running flag, and never while loading is complete.
 */
public class MyRecyclerView extends RecyclerView {

    private static final int LOAD_THRESHOLD = 2;

    private OnLoadMoreListener onLoadMore;
    private ScrollListener onScrollListener;
    private boolean loading;
    private boolean loadComplete;

    public MyRecyclerView(Context context) {
        super(context);
    }

    public MyRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLoadMore(OnLoadMoreListener onLoadMore) {
        this.onLoadMore = onLoadMore;
    }

    /**
     * true: no more pages, load-more stops; false: more pages follow. Either way the running load
     * counts as finished.
     */
    public void setLoadComplete(boolean complete) {
        loadComplete = complete;
        loading = false;
    }

    public void finishLoadMore() {
        loading = false;
    }

    public void setOnScrollListener(ScrollListener listener) {
        onScrollListener = listener;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (onScrollListener != null) {
            int x = computeHorizontalScrollOffset(), y = computeVerticalScrollOffset();
            onScrollListener.onScroll(x, y, x - dx, y - dy);
        }
        if (dy <= 0 || loading || loadComplete || onLoadMore == null || getAdapter() == null
                || !(getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        int last = ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition();
        if (last >= getAdapter().getItemCount() - 1 - LOAD_THRESHOLD) {
            loading = true;
            onLoadMore.onLoadMore();
        }
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Called on every scroll with the content's scroll offset and the previous one, in the order
     * of View.onScrollChanged.
     */
    public interface ScrollListener {
        void onScroll(int l, int t, int oldl, int oldt);
    }
}
