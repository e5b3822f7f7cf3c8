/*
 * Concrete binding for a fragment layout with seven mapped slots. Slot 0 is the content
 * LinearLayout, slot 1 the FrameLayout that holds the include, slot 2 the included network-error
 * binding, and slots 3 to 6 the placeholder, searcher, indicator and pager. There are no
 * variables, so the only binding work is running the included binding. Bit 0x1 marks a change of
 * the included binding and 0x2 a full invalidate.
 */
package com.sollerix.fanli.android.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.sollerix.fanli.android.R;

import net.lucode.hackware.magicindicator.MagicIndicator;

public class FragmentSaveV2BindingImpl extends FragmentSaveV2Binding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    // 7 matches the slot count passed to mapBindings below.
    sIncludes = new ViewDataBinding.IncludedLayouts(7);
    // The network_error include sits inside the view at slot 1 and is stored at slot 2.
    sIncludes.setIncludes(1, 
            new String[] {"network_error"},
            new int[] {2},
            new int[] {R.layout.network_error});
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.placeholder, 3);
    sViewsWithIds.put(R.id.searcher, 4);
    sViewsWithIds.put(R.id.indicator, 5);
    sViewsWithIds.put(R.id.pager, 6);
  }
  // views
  @NonNull
  private final LinearLayout contentLayout;
  @NonNull
  private final FrameLayout rootFrame;

  public FragmentSaveV2BindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // mapBindings walks the root's view tree once and fills a 7-entry array indexed by the slot
    // numbers above.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
  }
  private FragmentSaveV2BindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Local field count 1 covers networkError, observed as local field id 0 in onFieldChange.
    super(bindingComponent, root, 1
      , (NetworkErrorBinding) bindings[2]
      , (MagicIndicator) bindings[5]
      , (ViewPager) bindings[6]
      , (View) bindings[3]
      , (LinearLayout) bindings[4]
      );
    this.contentLayout = (LinearLayout) bindings[0];
    this.contentLayout.setTag(null);
    this.rootFrame = (FrameLayout) bindings[1];
    this.rootFrame.setTag(null);
    setRootTag(root);
    // Marks everything dirty so the first executeBindings pass runs.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      // The included binding is invalidated too, since its views belong to this layout.
      mDirtyFlags = 0x2L;
    }
    networkError.invalidateAll();
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    // Pending work in the included binding counts as pending work here.
    if (networkError.hasPendingBindings()) {
      return true;
    }
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        return onNetworkErrorChanged((NetworkErrorBinding) object, fieldId);
    }
    return false;
  }
  private boolean onNetworkErrorChanged(NetworkErrorBinding NetworkError, int fieldId) {
    // field id 0 stands for a change of the whole included binding
    if (fieldId == 0) {
      synchronized(this) {
          // Returning true tells the framework the change matters, so a rebind gets scheduled.
          mDirtyFlags |= 0x1L;
      }
      return true;
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      // Copying and resetting under the lock means a change that arrives during execution sets
      // fresh flags and is not lost.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // Runs the included binding whichever bit was set.
    executeBindingsOn(networkError);
  }
  // dirty flag
  private long mDirtyFlags = -1L;
}
