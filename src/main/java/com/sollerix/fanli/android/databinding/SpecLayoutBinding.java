/*
 * Holds typed references to a layout's banner pager and its indicator, a tab pager and its
 * indicator, a toolbar image and title text, a placeholder view and an included network-error
 * layout. Subclasses fill these fields from their mapped view array.
 */
package com.sollerix.fanli.android.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import net.lucode.hackware.magicindicator.MagicIndicator;

public abstract class SpecLayoutBinding extends ViewDataBinding {


    @NonNull
    public final FrameLayout banner;


    @NonNull
    public final MagicIndicator indicator;


    /**
     * The included network_error layout is exposed as its own binding object rather than as a
     * plain view.
     */
    @NonNull
    public final NetworkErrorBinding networkError;


    @NonNull
    public final ViewPager pager;


    @NonNull
    public final MagicIndicator tabIndicator;


    @NonNull
    public final ViewPager tabs;


    @NonNull
    public final ImageView toolbarLeftTitle;


    @NonNull
    public final TextView titleText;


    @NonNull
    public final View placeholder;

    protected SpecLayoutBinding(DataBindingComponent _bindingComponent, View _root, int localFieldCount
        , FrameLayout banner, MagicIndicator indicator, NetworkErrorBinding networkError, ViewPager pager, MagicIndicator tabIndicator, ViewPager tabs, ImageView toolbarLeftTitle, TextView titleText, View placeholder) {
        super(_bindingComponent, _root, localFieldCount);
        this.banner = banner;
        this.indicator = indicator;
        this.networkError = networkError;
        // Registers this binding as the container of the included one, so rebind requests from the
        // included binding are routed through this binding.
        setContainedBinding(this.networkError);
        this.pager = pager;
        this.tabIndicator = tabIndicator;
        this.tabs = tabs;
        this.toolbarLeftTitle = toolbarLeftTitle;
        this.titleText = titleText;
        this.placeholder = placeholder;
    }
}
