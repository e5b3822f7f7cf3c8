/*
 * Decodes an image file at reduced size, draws it fitted and centred, and overlays a crop mark
 * sized to the shorter side of the shown image. setBackground fills the bitmap that onDraw and
 * crop() read, and release() clears it; while it is null both do nothing. crop() cuts the matching
 * centred square from the bitmap's own pixels, so the output does not depend on the view's size.
 */
package com.sollerix.fanli.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows an image file fitted into the view and marks its centre square (or the circle inside
 * it); everything outside the mark is dimmed. crop() writes that part to a PNG in the cache dir.
 */
public class CropView extends View {

    private static final int MAX_SIDE = 1024;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Bitmap bitmap;
    private boolean circleMode;
    private OnCropViewListener listener;

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCircleMode(boolean circleMode) {
        this.circleMode = circleMode;
        invalidate();
    }

    public void setOnCropViewListener(OnCropViewListener listener) {
        this.listener = listener;
    }

    /**
     * Loads the image at path, scaled down by a power of two until no side exceeds MAX_SIDE.
     */
    public void setBackground(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles the sample size until the longest side fits: 4000x3000 tries 4000, 2000, then
        // 1000 at size 4, and stops.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        // The old bitmap is recycled only here; if the new decode fails, bitmap stays null and
        // nothing is drawn.
        release();
        bitmap = BitmapFactory.decodeFile(path, options);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        // The smaller ratio keeps the whole image visible: 1024x768 in a 1080x1920 view scales by
        // about 1.055, shown 1080x810 from top 555.
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
        RectF shown = new RectF((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        paint.setXfermode(null);
        // An opaque colour is needed because drawBitmap applies the paint's alpha, and the
        // previous pass left the dim colour set.
        paint.setColor(Color.BLACK);
        canvas.drawBitmap(bitmap, null, shown, paint);

        float half = Math.min(w, h) / 2;
        Path mark = new Path();
        if (circleMode) {
            mark.addCircle(shown.centerX(), shown.centerY(), half, Path.Direction.CW);
        } else {
            mark.addRect(shown.centerX() - half, shown.centerY() - half, shown.centerX() + half, shown.centerY() + half, Path.Direction.CW);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        canvas.drawPath(mark, paint);
        // Inverse fill paints everything outside the mark, including the bands around the image,
        // so one draw dims it all.
        mark.setFillType(Path.FillType.INVERSE_WINDING);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        canvas.drawPath(mark, paint);
    }

    /**
     * Writes the centre square of the image (masked to a circle in circle mode) to a PNG in the
     * cache dir and reports its path to the listener before returning.
     */
    public void crop() {
        if (bitmap == null) {
            return;
        }
        // Same region the mark covers, in bitmap pixels: 1000x750 gives side 750 at x 125, y 0.
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int x = (bitmap.getWidth() - side) / 2, y = (bitmap.getHeight() - side) / 2;
        Bitmap out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        if (circleMode) {
            // The opaque disc is drawn first; SRC_IN then keeps bitmap pixels only inside it,
            // leaving transparent corners that the ARGB_8888 bitmap and PNG keep.
            canvas.drawCircle(side / 2f, side / 2f, side / 2f, p);
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        }
        canvas.drawBitmap(bitmap, new Rect(x, y, x + side, y + side), new Rect(0, 0, side, side), p);
        File file = new File(getContext().getCacheDir(), "crop_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream stream = new FileOutputStream(file)) {
            out.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            // Recycles on success and failure alike; after an IOException the listener is not
            // called.
            out.recycle();
        }
        if (listener != null) {
            listener.onCropComplete(file.getPath());
        }
    }

    /**
     * Recycles and drops the bitmap so onDraw and crop() skip their work; a second call does
     * nothing.
     */
    public void release() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    public interface OnCropViewListener {
        void onCropComplete(String tempPath);
    }
}
