/*
 * Abstract binding for the network-error view: it stores the root LinearLayout and the refresh
 * text passed in by NetworkErrorBindingImpl.
 */
package com.sollerix.fanli.android.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public abstract class NetworkErrorBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout networkLayout;

  @NonNull
  public final TextView refreshText;

  protected NetworkErrorBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, LinearLayout networkLayout, TextView refreshText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.networkLayout = networkLayout;
    this.refreshText = refreshText;
  }
}
