/*
 * Reshapes bitmaps for display and sizes views to match an image's proportions. The two Picasso
 * transformations crop a source bitmap and, for the rounded one, pass the result to
 * roundHalfBitmap. Each step recycles the bitmap it received when it returns a different one, so
 * only the final bitmap stays alive. roundHalfBitmap first rounds all four corners with a mask,
 * then paints unmasked strips back over the corners that should stay square. fitHeightToDrawable
 * is independent: it sets a view's height from its width and a drawable's aspect ratio, waiting
 * for layout if the width is not known yet.
 */
package com.sollerix.fanli.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.DrawableRes;

import com.squareup.picasso.Transformation;

/**
 * @description: 图片处理相关
 */
public class ImageUtil {
    /**
     * Names the corners that stay rounded, so LEFT keeps both left corners round and TOP_RIGHT
     * keeps only that one; ALL has no case in roundHalfBitmap, so all four corners stay rounded.
     */
    public enum HalfType {
        LEFT, RIGHT, TOP, BOTTOM, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, ALL
    }

    public static class SquareTransformation implements Transformation {
        private String key;

        public SquareTransformation() {
        }

        @Override
        public Bitmap transform(Bitmap source) {
            if (source != null) {
                // extractThumbnail scales and centre-crops to a min×min square, e.g. an 800×600
                // source becomes the central 600×600 region.
                int min = Math.min(source.getWidth(), source.getHeight());
                Bitmap bitmap = ThumbnailUtils.extractThumbnail(source, min, min);
                // Picasso expects transform to recycle its input whenever it returns a different
                // bitmap; the source is kept when extractThumbnail hands back the same object.
                if (bitmap != source) {
                    source.recycle();
                }
                return bitmap;
            }
            return null;
        }

        @Override
        public String key() {
            return this.key;
        }
    }

    public static class RoundTransformation implements Transformation {
        private String key;

        /**
         * Target crop size; when either width or height is 0 the crop step is skipped and the
         * source goes straight to rounding.
         */
        private int width;

        private int height;

        private int radius;

        private HalfType type;


        public RoundTransformation() {
        }


        @Override
        public Bitmap transform(Bitmap source) {
            if (source != null) {
                Bitmap bitmap = source;
                if (width != 0 && height != 0) {
                    bitmap = ThumbnailUtils.extractThumbnail(source, width, height);
                    // The pre-crop source is recycled only when a new bitmap was made, because the
                    // same object is passed on to roundHalfBitmap otherwise.
                    if (bitmap != source) {
                        source.recycle();
                    }
                }
                Bitmap result = roundHalfBitmap(bitmap, radius, type);
                // roundHalfBitmap always allocates a new output, so the intermediate bitmap is
                // recycled here and only the rounded result reaches Picasso.
                if (result != bitmap) {
                    bitmap.recycle();
                }
                return result;
            }
            return null;
        }

        @Override
        public String key() {
            return this.key;
        }
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size as the input; the input is not recycled
     * here, so callers own both.
     */
    public static Bitmap roundHalfBitmap(Bitmap bitmap, int radius, HalfType type) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, width, height);
        final RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);

        // The rounded rectangle acts as an alpha mask; with SRC_IN the following drawBitmap keeps
        // image pixels only where that mask is opaque, giving four rounded corners.
        canvas.drawRoundRect(rectF, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, null, rect, paint);
        // borderPaint has no xfermode, so the strips drawn with it copy the original pixels
        // straight over the masked corners and make them square again.
        Paint borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        switch (type) {
            case LEFT:
                // With width 200 and radius 20, the strip x 180..200 is repainted, squaring both
                // right corners and leaving the left ones rounded.
                canvas.drawBitmap(bitmap, new Rect(width - radius, 0, width, height),
                        new RectF(width - radius, 0, width, height), borderPaint);
                break;
            case TOP:
                canvas.drawBitmap(bitmap, new Rect(0, height - radius, width, height),
                        new RectF(0, height - radius, width, height), borderPaint);
                break;
            case RIGHT:
                canvas.drawBitmap(bitmap, new Rect(0, 0, radius, height),
                        new RectF(0, 0, radius, height), borderPaint);
                break;
            case BOTTOM:
                canvas.drawBitmap(bitmap, new Rect(0, 0, width, radius),
                        new RectF(0, 0, width, radius), borderPaint);
                break;
            case BOTTOM_RIGHT:
                // Repainting the top strip and the left strip squares three corners, so only the
                // bottom-right corner keeps its rounding.
                canvas.drawBitmap(bitmap, new Rect(0, 0, width, radius),
                        new RectF(0, 0, width, radius), borderPaint);
                canvas.drawBitmap(bitmap, new Rect(0, 0, radius, height),
                        new RectF(0, 0, radius, height), borderPaint);
                break;
            case BOTTOM_LEFT:
                canvas.drawBitmap(bitmap, new Rect(0, 0, width, radius),
                        new RectF(0, 0, width, radius), borderPaint);
                canvas.drawBitmap(bitmap, new Rect(width - radius, 0, width, height),
                        new RectF(width - radius, 0, width, height), borderPaint);
                break;
            case TOP_RIGHT:
                canvas.drawBitmap(bitmap, new Rect(0, height - radius, width, height),
                        new RectF(0, height - radius, width, height), borderPaint);
                canvas.drawBitmap(bitmap, new Rect(0, 0, radius, height),
                        new RectF(0, 0, radius, height), borderPaint);
                break;
            case TOP_LEFT:
                canvas.drawBitmap(bitmap, new Rect(0, height - radius, width, height),
                        new RectF(0, height - radius, width, height), borderPaint);
                canvas.drawBitmap(bitmap, new Rect(width - radius, 0, width, height),
                        new RectF(width - radius, 0, width, height), borderPaint);
                break;
        }
        return output;
    }

    public static void fitHeightToDrawable(Context context, final View view, @DrawableRes int drawableRes) {
        // The resource must resolve to a BitmapDrawable, otherwise this cast throws
        // ClassCastException.
        BitmapDrawable drawable = (BitmapDrawable) context.getResources().getDrawable(drawableRes);
        final int drawableWidth = drawable.getIntrinsicWidth();
        final int drawableHeight = drawable.getIntrinsicHeight();
        if (view.getWidth() > 0) {
            // Height keeps the drawable's aspect ratio, e.g. a 1080 px wide view with a 750×300
            // drawable gets 1080*300/750 = 432 px; integer division drops any fraction.
            view.getLayoutParams().height = view.getWidth() * drawableHeight / drawableWidth;
            view.requestLayout();
        } else {
            // Before the first layout the width is 0, so the listener keeps waiting through layout
            // passes and removes itself after the first one that reports a positive width.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (view.getWidth() > 0) {
                        view.getLayoutParams().height = view.getWidth() * drawableHeight / drawableWidth;
                        System.out.println("letsgo"+drawableWidth+" "+drawableHeight+" "+view.getLayoutParams().height);
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        view.requestLayout();
                    }

                }
            });
        }
    }
}
