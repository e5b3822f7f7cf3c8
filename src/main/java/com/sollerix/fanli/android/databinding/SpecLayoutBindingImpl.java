/*
 * Fills SpecLayoutBinding from an 11-slot array: slot 0 is the root, slot 1 the frame holding the
 * include, slot 2 the included network_error binding, and slots 3 to 10 the identified views. The
 * included binding is observed as local field 0. A change reported by it sets bit 0x1, while a
 * full invalidation sets 0x2 and cascades into it. executeBindings clears the flags and then runs
 * the included binding's pending work, so both levels stay in step.
 */
package com.sollerix.fanli.android.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sollerix.fanli.android.R;

public class SpecLayoutBindingImpl extends SpecLayoutBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // The array size matches the 11 binding slots. setIncludes says the view in slot 1
        // contains the network_error layout, whose binding is stored in slot 2.
        sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(11);
        sIncludes.setIncludes(1, 
            new String[] {"network_error"},
            new int[] {2},
            new int[] {com.sollerix.fanli.android.R.layout.network_error});
        sViewsWithIds = new android.util.SparseIntArray();
        // Ids start at slot 3 because slots 0 to 2 are already taken by the root, the frame and
        // the included binding.
        sViewsWithIds.put(R.id.v_placeholder, 3);
        sViewsWithIds.put(R.id.toolbar_left_title, 4);
        sViewsWithIds.put(R.id.tv_title, 5);
        sViewsWithIds.put(R.id.banner, 6);
        sViewsWithIds.put(R.id.pager, 7);
        sViewsWithIds.put(R.id.indicator, 8);
        sViewsWithIds.put(R.id.tab_indicator, 9);
        sViewsWithIds.put(R.id.tabs, 10);
    }
    private long mDirtyFlags = -1L;
    // views
    @NonNull
    private final android.widget.LinearLayout rootLayout;
    @NonNull
    private final android.widget.FrameLayout errorFrame;

    public SpecLayoutBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private SpecLayoutBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the count of observed local fields, here only the included network-error
        // binding.
        super(bindingComponent, root, 1
            , (android.widget.FrameLayout) bindings[6]
            , (net.lucode.hackware.magicindicator.MagicIndicator) bindings[8]
            , (com.sollerix.fanli.android.databinding.NetworkErrorBinding) bindings[2]
            , (androidx.viewpager.widget.ViewPager) bindings[7]
            , (net.lucode.hackware.magicindicator.MagicIndicator) bindings[9]
            , (androidx.viewpager.widget.ViewPager) bindings[10]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.TextView) bindings[5]
            , (android.view.View) bindings[3]
            );
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        // The frame has no entry in sViewsWithIds; it reaches slot 1 as the parent of the include,
        // and its tag is cleared like the root's.
        this.errorFrame = (android.widget.FrameLayout) bindings[1];
        this.errorFrame.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 marks a full rebind of this layout and is kept apart from 0x1, which records
                // a change reported by the included binding.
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
        // Work still pending in the included binding also counts, so this returns true even when
        // this binding's own flags are zero.
        if (networkError.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeNetworkError((com.sollerix.fanli.android.databinding.NetworkErrorBinding) object, fieldId);
        }
        return false;
    }
    /**
     * Only fieldId 0, meaning all properties changed, marks bit 0x1 and returns true to request a
     * rebind. Any other field id is ignored.
     */
    private boolean onChangeNetworkError(com.sollerix.fanli.android.databinding.NetworkErrorBinding NetworkError, int fieldId) {
        // fieldId 0 stands for a change of all properties
        if (fieldId == 0) {
            synchronized(this) {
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
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Runs the included binding's own pass after this binding's flags are cleared, so its
        // views are updated in the same pass.
        executeBindingsOn(networkError);
    }

}
