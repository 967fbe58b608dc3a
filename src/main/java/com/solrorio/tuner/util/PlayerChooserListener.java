/*
 * Dialog click listener that launches the chosen player activity. It copies the movie title into
 * the shared intent as the "title" extra, points the intent at the component picked from the list,
 * and starts it from the stored context.
 */
package com.solrorio.tuner.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.solrorio.tuner.vod.model.Movie;

import java.util.ArrayList;
import java.util.List;

public final class PlayerChooserListener implements DialogInterface.OnClickListener {
    public final Intent intent;
    public final Movie item;
    public final List activities;
    public final Context context;

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        this.intent.putExtra("title", this.item.getTitle());
        // The clicked index selects from activities, so the list must hold ComponentName objects
        // in the same order as the dialog items; id 2 picks the third. The same intent is changed
        // on each click.
        intent.setComponent((ComponentName) this.activities.get(id));
        this.context.startActivity(this.intent);
    }

    public PlayerChooserListener(Intent intent, Movie item, ArrayList activities, FragmentActivity context) {
        this.intent = intent;
        this.item = item;
        this.activities = activities;
        this.context = context;
    }
}
