/*
 * Runnable posted by ToastHelper: run starts an asynchronous Glide load of url into a custom
 * target, and when the drawable is ready it is handed with the stored message and title to
 * showToastWithIcon.
 */
package com.solrorio.tuner.util;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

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
        RequestOptions options = new RequestOptions();
        // Glide.with ties the request to the lifetime of toastHelper.context.
        final RequestBuilder<Drawable> reqBuilder = Glide.with(toastHelper.context).load(url).apply(options);
        CustomTarget<Drawable> target = new CustomTarget<Drawable>(
                Integer.MIN_VALUE, Integer.MIN_VALUE)
        {
            @Override
            public final void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition)
            {
                Drawable drawable = (Drawable) resource;
                toastHelper.showToastWithIcon(message, title, drawable);
            }

            // No view holds the drawable inside this target, so there is nothing to clear.
            @Override
            public final void onLoadCleared(@Nullable Drawable placeholder)
            {
            }
        };
        // into returns at once; only onResourceReady is overridden, so a failed load shows no
        // toast.
        reqBuilder.into(target);
    }
}
