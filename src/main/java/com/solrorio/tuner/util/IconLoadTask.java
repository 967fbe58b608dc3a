package com.solrorio.tuner.util;

import android.graphics.drawable.Drawable;

import request.ImageRequestListener;

import target.FixedSizeTarget;

/**
 * Loads an icon via Glide, then shows the toast with it.
 */
public final class IconLoadTask implements Runnable
{

    public final ToastHelper toastHelper;
    public final String url;
    public final String message;
    public final String title;

    public IconLoadTask(ToastHelper toastHelper, String message, String title)
    {
        this.toastHelper = toastHelper;
        this.url = "";
        this.message = message;
        this.title = title;
    }

    @Override
    public final void run()
    {
        ImageRequestListener options = (ImageRequestListener) new ImageRequestListener().build();
        final com.bumptech.glide.k_2<Drawable> reqBuilder = com.bumptech.glide.b_2.d(toastHelper.context).k(url).z(options);
        // Integer.MIN_VALUE for both sides is Glide's original-size marker, so the image is loaded
        // at its own size.
        FixedSizeTarget<Drawable> target = new FixedSizeTarget<Drawable>(
                Integer.MIN_VALUE, Integer.MIN_VALUE)
        {
            @Override
            public final void onResourceReady(Object resource)
            {
                Drawable drawable = (Drawable) resource;
                // Runs once the image is ready. ToastHelper then posts the toast through its
                // handler.
                toastHelper.showToastWithIcon(message, title, drawable);
            }
        };
        reqBuilder.D(target, reqBuilder);
    }
}
