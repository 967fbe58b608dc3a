/*
 * Dialog button handler that dismisses the dialog and starts the given playback intent as it is,
 * adding no "play" extra of its own.
 */
package app.vod.series;

import android.content.DialogInterface;
import android.content.Intent;

public final class ResumeClickListener implements DialogInterface.OnClickListener {
   public final SeriesDetailFragment fragment;
   public final Intent intent;
   
   public ResumeClickListener(SeriesDetailFragment fragment, Intent intent) {
      this.fragment = fragment;
      this.intent = intent;
   }

   public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      fragment.getActivity().startActivity(intent);
   }
}
