/*
 * Holds typed references to the recommend_header layout's views. These are an entry container with
 * three category images, three section tabs, a banner ViewPager inside its frame, and a
 * MagicIndicator. It is abstract, so it is created through a concrete subclass that passes each
 * view to the constructor.
 */
package com.sollerix.fanli.android.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import net.lucode.hackware.magicindicator.MagicIndicator;

/**
 * Binding for the recommend_header layout, under the field names RecommendView uses.
 */
public abstract class RecommendHeaderBinding extends ViewDataBinding {
  @NonNull
  public final RelativeLayout headerImage;

  @NonNull
  public final MagicIndicator indicator;

  @NonNull
  public final ImageView categoryOne;

  @NonNull
  public final ImageView categoryTwo;

  @NonNull
  public final ImageView categoryThree;

  @NonNull
  public final LinearLayout tabRecommend;

  @NonNull
  public final LinearLayout tabTmall;

  @NonNull
  public final LinearLayout tabJingdong;

  @NonNull
  public final ViewPager bannerPager;

  @NonNull
  public final FrameLayout bannerLayout;

  /**
   * Stored arguments go to the field for their role rather than one of the same name:
   * entryContainer to headerImage, ivEntry1 to ivEntry3 to categoryOne to categoryThree, section1
   * to section3 to tabRecommend, tabTmall and tabJingdong, vpBanner to bannerPager, and
   * vpContainer to bannerLayout.
   */
  protected RecommendHeaderBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, RelativeLayout entryContainer, MagicIndicator indicator,
      ImageView ivEntry1, ImageView ivEntry2, ImageView ivEntry3, ImageView ivJd,
      ImageView ivTaobao, LinearLayout section1, LinearLayout section2, LinearLayout section3,
      ViewPager vpBanner, FrameLayout vpContainer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.headerImage = entryContainer;
    this.indicator = indicator;
    this.categoryOne = ivEntry1;
    this.categoryTwo = ivEntry2;
    this.categoryThree = ivEntry3;
    this.tabRecommend = section1;
    this.tabTmall = section2;
    this.tabJingdong = section3;
    this.bannerPager = vpBanner;
    this.bannerLayout = vpContainer;
  }
}
