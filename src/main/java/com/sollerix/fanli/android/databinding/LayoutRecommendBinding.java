/*
 * Abstract binding that exposes the views of a recommendation list layout: the recycler list, a
 * login prompt row with title and action texts, the pull-to-refresh container and a back-to-top
 * image. LayoutRecommendBindingImpl supplies the mapped views through the protected constructor.
 */
package com.sollerix.fanli.android.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sollerix.fanli.android.views.MyRecyclerView;

public abstract class LayoutRecommendBinding extends ViewDataBinding {
  @NonNull
  public final MyRecyclerView list;

  @NonNull
  public final LinearLayout loginLayout;

  @NonNull
  public final SwipeRefreshLayout refresher;

  @NonNull
  public final ImageView toTop;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvAction;

  /**
   * Views arrive already mapped by the implementation; the constructor only stores them, and each
   * is declared non-null.
   */
  protected LayoutRecommendBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, MyRecyclerView list, LinearLayout loginLayout,
      SwipeRefreshLayout refresher, ImageView toTop, TextView tvTitle, TextView tvAction) {
    super(_bindingComponent, _root, _localFieldCount);
    this.list = list;
    this.loginLayout = loginLayout;
    this.refresher = refresher;
    this.toTop = toTop;
    this.tvTitle = tvTitle;
    this.tvAction = tvAction;
  }
}
