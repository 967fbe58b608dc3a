/*
 * Closes the dialog, then starts the activity from the stored intent after tagging it with
 * play=FROMBEGINNING.
 */
package app.vod.series;

import android.content.DialogInterface;
import android.content.Intent;

public final class PlayFromBeginningListener2 implements DialogInterface.OnClickListener {
    public final SeriesDetailFragment fragment;
    public final Intent intent;

    public PlayFromBeginningListener2(SeriesDetailFragment frag, Intent intent) {
        this.fragment = frag;
        this.intent = intent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        Intent intent = this.intent;
        // The extra is written into the stored intent object itself, so a later use of the same
        // intent still carries it.
        intent.putExtra("play", "FROMBEGINNING");

        this.fragment.getActivity().startActivity(intent);
    }
}
