/*
 * Dialog button handler that dismisses the dialog and starts the prepared playback intent with
 * "play" set to "FROMBEGINNING".
 */
package app.vod.series;

import android.content.DialogInterface;
import android.content.Intent;

public final class PlayFromBeginningListener implements android.content.DialogInterface.OnClickListener {
   public final SeriesDetailFragment fragment;
   public final Intent intent;
   
   public PlayFromBeginningListener(SeriesDetailFragment fragment, Intent intent) {
      this.fragment = fragment;
      this.intent = intent;
   }

   public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      // The extra is written into the intent object the dialog shares with ResumeClickListener, so
      // the button pressed decides which launch happens.
      intent.putExtra("play", "FROMBEGINNING");
      fragment.getActivity().startActivity(intent);
   }
}
