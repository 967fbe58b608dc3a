/*
 * Picasso transformation that cuts the largest centred square out of a bitmap and frees the source
 * when a new bitmap was made.
 */
package com.solrorio.tuner.transform;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation for channel logos: crops the image to its centred square.
 */
public final class ImageTransformation implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // For a 200x100 image: size 100, x 50, y 0.
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;
        Bitmap result = Bitmap.createBitmap(source, x, y, size, size);
        // createBitmap can return the source itself, as for a square image; recycling it then
        // would destroy the result.
        if (result != source) {
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        return "cropImage";
    }
}
