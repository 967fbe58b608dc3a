/*
 * Dismisses a dialog when it is cancelled, as used by the episode dialog in SeriesDetailFragment.
 */
package app.vod.series;

import android.content.DialogInterface;

public final class CancelDismissListener implements android.content.DialogInterface.OnCancelListener {
   @Override
   public void onCancel(DialogInterface dialog) {
      dialog.dismiss();
   }
}
