/*
 * Abstract binding that exposes typed, non-null references to a layout's views: the included
 * network-error binding, a MagicIndicator, a ViewPager, a placeholder view and a search row.
 * FragmentSaveV2BindingImpl maps the inflated views and passes them to the protected constructor.
 */
package com.sollerix.fanli.android.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import net.lucode.hackware.magicindicator.MagicIndicator;

public abstract class FragmentSaveV2Binding extends ViewDataBinding {
  @NonNull
  public final NetworkErrorBinding networkError;

  @NonNull
  public final MagicIndicator indicator;

  @NonNull
  public final ViewPager pager;

  @NonNull
  public final View placeholder;

  @NonNull
  public final LinearLayout searcher;

  protected FragmentSaveV2Binding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, NetworkErrorBinding networkError, MagicIndicator indicator,
      ViewPager pager, View placeholder, LinearLayout searcher) {
    super(_bindingComponent, _root, _localFieldCount);
    this.networkError = networkError;
    // Marks networkError as contained in this binding, so its rebind requests are routed through
    // this parent binding.
    setContainedBinding(this.networkError);
    this.indicator = indicator;
    this.pager = pager;
    this.placeholder = placeholder;
    this.searcher = searcher;
  }
}
