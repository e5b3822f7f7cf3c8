/*
 * Binding for the recommendation layout with seven slots: slot 0 is the root FrameLayout and slots
 * 1 to 6 the refresher, list, back-to-top image, login row, title and action texts. It has no
 * variables, includes or observed fields, so the dirty flag only records whether invalidateAll has
 * run since the last executeBindings.
 */
package com.sollerix.fanli.android.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sollerix.fanli.android.R;
import com.sollerix.fanli.android.views.MyRecyclerView;

public class LayoutRecommendBindingImpl extends LayoutRecommendBinding  {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    // No included layouts here.
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.refresher, 1);
    sViewsWithIds.put(R.id.list, 2);
    sViewsWithIds.put(R.id.to_top, 3);
    sViewsWithIds.put(R.id.login_layout, 4);
    sViewsWithIds.put(R.id.tv_title, 5);
    sViewsWithIds.put(R.id.tv_action, 6);
  }
  // views
  @NonNull
  private final FrameLayout rootFrame;

  public LayoutRecommendBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // 7 slots: the root FrameLayout plus the six ids above.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
  }
  private LayoutRecommendBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Arguments follow the superclass constructor's order, so slot 2 (list) comes before slot 1
    // (refresher).
    super(bindingComponent, root, 0
        , (MyRecyclerView) bindings[2]
        , (LinearLayout) bindings[4]
        , (SwipeRefreshLayout) bindings[1]
        , (ImageView) bindings[3]
        , (TextView) bindings[5]
        , (TextView) bindings[6]
        );
    this.rootFrame = (FrameLayout) bindings[0];
    // The root carries a marker tag from inflation; clearing it leaves the view's tag empty.
    this.rootFrame.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      // Single dirty bit, set here and cleared in executeBindings.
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
    // Copy and reset happen under the lock so a concurrent invalidateAll is not lost.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
  }
  // dirty flag
  private long mDirtyFlags = -1L;
}
