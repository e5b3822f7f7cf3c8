/*
 * Holds typed references to the index_view layout's views, so code can use them without
 * findViewById. These are three sort tabs with one indicator image each, a column switch image,
 * the goods list and its swipe-to-refresh wrapper. It is abstract, so instances come from a
 * concrete subclass that passes the views in.
 */
package com.sollerix.fanli.android.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sollerix.fanli.android.views.MyRecyclerView;

/**
 * Binding for the index_view layout, under the field names IndexView uses.
 */
public abstract class IndexViewBinding extends ViewDataBinding {
  @NonNull
  public final ImageView sortDefaultIndicator;

  @NonNull
  public final ImageView sortPriceIndicator;

  @NonNull
  public final ImageView sortSalesIndicator;

  @NonNull
  public final ImageView columnSwitch;

  @NonNull
  public final MyRecyclerView goodsList;

  @NonNull
  public final LinearLayout sortDefault;

  @NonNull
  public final LinearLayout sortPrice;

  @NonNull
  public final LinearLayout sortSales;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  /**
   * The arguments come in a different order from the fields: the three indicators and the mode
   * image first, then the list, the three sort layouts and the refresher. Each one is stored in
   * the field for its role, e.g. ivMode becomes columnSwitch and llSale becomes sortSales.
   */
  protected IndexViewBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, ImageView ivIndicator1, ImageView ivIndicator2,
      ImageView ivIndicator3, ImageView ivMode, MyRecyclerView list, LinearLayout llDefault,
      LinearLayout llPrice, LinearLayout llSale, SwipeRefreshLayout refresher) {
    super(_bindingComponent, _root, _localFieldCount);
    this.sortDefaultIndicator = ivIndicator1;
    this.sortPriceIndicator = ivIndicator2;
    this.sortSalesIndicator = ivIndicator3;
    this.columnSwitch = ivMode;
    this.goodsList = list;
    this.sortDefault = llDefault;
    this.sortPrice = llPrice;
    this.sortSales = llSale;
    this.swipeRefresh = refresher;
  }
}
