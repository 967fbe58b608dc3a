/*
 * Shows a custom toast built from layout_toast, with title, message and icon, at the bottom-end
 * corner. showToast uses the bundled info icon, while showToastWithIcon falls back to that icon
 * for null and then posts the view building to a Handler bound to the constructing thread's
 * looper. IconLoadTask calls back into showToastWithIcon once Glide has an icon.
 */
package com.solrorio.tuner.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrorio.tv.R;

public final class ToastHelper
{

    public final Context context;
    public final Handler handler;

    public ToastHelper(Context context)
    {
        this.context = context;
        // Handler() uses the current thread's looper and throws if it has none, so the helper must
        // be built on a looper thread such as the main one.
        handler = new Handler();
    }

    /**
     * Shows a toast.
     *
     * @param message The message to be displayed.
     * @param title   The title of the toast.
     */
    public final void showToast(final String message, final String title)
    {
        String url = "";
        if (TextUtils.isEmpty(url))
        {
            Drawable icon = context.getDrawable(R.drawable.ic_info_outline_white_48dp);
            showToastWithIcon(message, title, icon);
        } else
            handler.post(new IconLoadTask(this, message, title));
    }

    public final void showToastWithIcon(final String message, final String title, final Drawable icon)
    {
        if (icon == null)
        {
            Drawable fallback = context.getDrawable(R.drawable.ic_info_outline_white_48dp);
            showToastWithIcon(message, title, fallback);
            return;
        }
        // Posting lets callers on any thread show the toast; the view work runs on the handler's
        // thread.
        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                Toast toast = new Toast(context);
                LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater == null)
                    return;
                // Inflated with no parent because the toast window supplies none.
                View root = inflater.inflate(R.layout.layout_toast, (ViewGroup) null);
                TextView titleView = root.findViewById(R.id.title);
                titleView.setText(title);
                TextView messageView = root.findViewById(R.id.message);
                messageView.setText(message);
                ImageView iconView = root.findViewById(R.id.icon);
                iconView.setImageDrawable(icon);
                toast.setView(root);
                toast.setDuration(Toast.LENGTH_LONG);
                // Zero offsets put the toast flush in the corner; END is the right side in
                // left-to-right layouts.
                toast.setGravity(Gravity.BOTTOM | Gravity.END, 0, 0);
                toast.show();
            }
        });
    }
}
