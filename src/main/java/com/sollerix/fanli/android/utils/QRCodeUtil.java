/*
 * Renders a string as a square QR code bitmap with ZXing and can place a smaller image over its
 * centre. encodeQRCode fills in common defaults and delegates to encodeQRCodeStyled. That method
 * encodes the text into a module matrix, then colours each pixel from onColor or from a background
 * image scaled to the same size. It finally hands the bitmap to overlayCenter when an overlay is
 * given. Invalid input or an encoding failure yields null rather than an exception.
 */
package com.sollerix.fanli.android.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

/**
 * 二维码工具类
 */
public class QRCodeUtil {

    @Nullable
    public static Bitmap encodeQRCode(String href, int size, @Nullable Bitmap overlay, float ratio) {
        // Defaults: UTF-8 text, error-correction level H, a 4-module quiet zone, black modules on
        // white, no background image.
        return encodeQRCodeStyled(href, size, "UTF-8", "H", "4", Color.BLACK, Color.WHITE, null, overlay, ratio);
    }

    @Nullable
    public static Bitmap encodeQRCodeStyled(
            @Nullable String href,
            int size,
            @Nullable String charset,
            @Nullable String errorCorrectionLevel,
            @Nullable String margin,
            @ColorInt int onColor,
            @ColorInt int offColor,
            @Nullable Bitmap bg,
            @Nullable Bitmap overlay,
            float ratio) {

        // Null is returned for empty text or a non-positive size, before any encoding work.
        if (TextUtils.isEmpty(href)) {
            return null;
        }
        if (size <= 0) {
            return null;
        }
        try {
            // Each hint is added only when non-empty, so passing null leaves ZXing's own default
            // for that setting.
            Hashtable<EncodeHintType, String> hashtable = new Hashtable<>();
            if (!TextUtils.isEmpty(charset)) {
                hashtable.put(EncodeHintType.CHARACTER_SET, charset);
            }
            if (!TextUtils.isEmpty(errorCorrectionLevel)) {
                hashtable.put(EncodeHintType.ERROR_CORRECTION, errorCorrectionLevel);
            }
            if (!TextUtils.isEmpty(margin)) {
                hashtable.put(EncodeHintType.MARGIN, margin);
            }
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix result = writer.encode(href, BarcodeFormat.QR_CODE, size, size, hashtable);
            if (bg != null) {
                // Scaling the background to size×size keeps every getPixel(j, i) below within
                // bounds.
                bg = Bitmap.createScaledBitmap(bg, size, size, false);
            }
            // Pixels are stored row-major, so row i, column j sits at index i * size + j.
            int[] pixels = new int[size * size];
            for (int i = 0; i < size; i++) {
                for (int j = 0; j < size; j++) {
                    // BitMatrix.get takes (x, y), hence column j first; a set module takes the
                    // matching background pixel or onColor, and an unset one takes offColor.
                    if (result.get(j, i)) {
                        if (bg != null) {
                            pixels[i * size + j] = bg.getPixel(j, i);
                        } else {
                            pixels[i * size + j] = onColor;
                        }
                    } else {
                        pixels[i * size + j] = offColor;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
            if (overlay != null) {
                return overlayCenter(bitmap, overlay, ratio);
            }
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    private static Bitmap overlayCenter(@Nullable Bitmap bitmap, @Nullable Bitmap overlay, float ratio) {
        if (bitmap == null) {
            return null;
        }
        if (overlay == null) {
            return bitmap;
        }
        // A ratio outside [0, 1] falls back to 0.2, i.e. a fifth of each side.
        if (ratio < 0 || ratio > 1) {
            ratio = 0.2f;
        }
        int bgWidth = bitmap.getWidth();
        int bgHeight = bitmap.getHeight();
        int width = overlay.getWidth();
        int height = overlay.getHeight();
        Bitmap resultBitmap = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(bitmap, 0, 0, null);
        int tx = bgWidth / 2;
        int ty = bgHeight / 2;
        // Scaling about the centre: on a 500 px code with a 200×200 overlay and ratio 0.2 the
        // factor is 0.5, so the overlay drawn at 150..350 lands at 200..300, a 100 px square.
        canvas.scale(bgWidth * ratio / width, bgHeight * ratio / height, tx, ty);
        canvas.drawBitmap(overlay, tx - width / 2, ty - height / 2, null);
        return resultBitmap;
    }
}
