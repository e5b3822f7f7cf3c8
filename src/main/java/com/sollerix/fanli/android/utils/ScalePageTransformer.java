/*
 * Animates ViewPager pages so the centred page is full size and opaque while neighbouring pages
 * shrink to 95% and fade to 60% alpha. Pages between the centre and one page away are interpolated
 * linearly from their offset. Separately, each page's R.id.ll_poster child gets a fixed-hue
 * background whose alpha falls from 255 at the centre to 0 one page away.
 */
package com.sollerix.fanli.android.utils;

import android.graphics.Color;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.sollerix.fanli.android.R;

/**
 * @description: 页面切换动画
 */
public class ScalePageTransformer implements ViewPager.PageTransformer {
    /**
     * When false only scaleY changes, so pages shrink vertically and keep their full width.
     */
    private boolean scaleHorizontally;

    public ScalePageTransformer(boolean scaleHorizontally) {
        this.scaleHorizontally = scaleHorizontally;
    }

    @Override
    public void transformPage(@NonNull View view, float position) {
        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            if (this.scaleHorizontally) {
                view.setScaleX(0.95f);
            }
            view.setScaleY(0.95f);
            view.setAlpha(0.6f);

        } else if (position == 0) { // [0]
            if (this.scaleHorizontally) {
                view.setScaleX(1f);
            }
            view.setScaleY(1f);
            view.setAlpha(1f);

        } else if (position <= 1) { // [-1,1]
            // Linear interpolation on distance from centre, e.g. position 0.5 gives scale 0.975
            // and alpha 0.8.
            float scaleFactor = 0.95f + (1 - Math.abs(position)) * (1 - 0.95f);
            float alpha = 0.6f + (1 - Math.abs(position)) * (1 - 0.6f);

            view.setScaleY(scaleFactor);
            if (this.scaleHorizontally) {
                view.setScaleX(scaleFactor);
            }
            view.setAlpha(alpha);
        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            if (this.scaleHorizontally) {
                view.setScaleX(0.95f);
            }
            view.setScaleY(0.95f);
            view.setAlpha(0.6f);
        }


        // Every page must contain a view with this id, otherwise listItemView is null and
        // setBackgroundColor throws.
        View listItemView = view.findViewById(R.id.ll_poster);

        // Background alpha fades with offset, e.g. position 0.5 gives trans 127 and alpha 128; any
        // offset of 1 or more clamps to alpha 0.
        int trans = (int) (Math.abs(position) * 255);
        int alpha = 255 - (trans > 255 ? 255 : trans);

        listItemView.setBackgroundColor(Color.argb(alpha, 0xE0, 0xD2, 0xAD));
    }
}
