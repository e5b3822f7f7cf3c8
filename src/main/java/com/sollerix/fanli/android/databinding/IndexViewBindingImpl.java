/*
 * Binding for a layout with eleven mapped slots and no variables or includes. Slots 0 and 1 are
 * the root LinearLayout and a FrameLayout. Slots 2 to 10 hold the mode icon, three sort rows with
 * their indicator icons, the refresher and the list. Because nothing is bound, executeBindings
 * only clears the dirty flag and onFieldChange ignores every change, so the flag matters only to
 * hasPendingBindings.
 */
package com.sollerix.fanli.android.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sollerix.fanli.android.R;
import com.sollerix.fanli.android.views.MyRecyclerView;

public class IndexViewBindingImpl extends IndexViewBinding  {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    // No included layouts, so mapBindings receives null for them.
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.iv_mode, 2);
    sViewsWithIds.put(R.id.ll_default, 3);
    sViewsWithIds.put(R.id.iv_indicator1, 4);
    sViewsWithIds.put(R.id.ll_price, 5);
    sViewsWithIds.put(R.id.iv_indicator2, 6);
    sViewsWithIds.put(R.id.ll_sale, 7);
    sViewsWithIds.put(R.id.iv_indicator3, 8);
    sViewsWithIds.put(R.id.refresher, 9);
    sViewsWithIds.put(R.id.list, 10);
  }
  // views
  @NonNull
  private final LinearLayout rootLayout;
  @NonNull
  private final FrameLayout rootFrame;

  public IndexViewBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // 11 slots: the two containers without ids plus the nine ids above.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
  }
  private IndexViewBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Local field count 0: there is no observable field to watch.
    super(bindingComponent, root, 0
        , (ImageView) bindings[4]
        , (ImageView) bindings[6]
        , (ImageView) bindings[8]
        , (ImageView) bindings[2]
        , (MyRecyclerView) bindings[10]
        , (LinearLayout) bindings[3]
        , (LinearLayout) bindings[5]
        , (LinearLayout) bindings[7]
        , (SwipeRefreshLayout) bindings[9]
        );
    this.rootLayout = (LinearLayout) bindings[0];
    this.rootLayout.setTag(null);
    this.rootFrame = (FrameLayout) bindings[1];
    this.rootFrame.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      // 0x1 is the only dirty bit: invalidateAll sets it and executeBindings clears it.
      mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      // Reset under the lock so hasPendingBindings sees a consistent value from other threads.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
  }
  // dirty flag
  private long mDirtyFlags = -1L;
}
