/*
 * Runnable that flags the main screen controller as showing new sources and then opens the
 * new-sources dialog through it.
 */
package com.solrorio.tv;

import com.solrorio.tv.ui.MainScreenController;

import sources.NewSourcesDialogFragment;

public final class ShowNewSourcesRunnable
  implements Runnable
{
  public final MainActivity activity;

  public ShowNewSourcesRunnable(MainActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    MainScreenController controller = this.activity.mainScreenController;
    // Set before the dialog is shown, so the flag is already true while it is visible.
    controller.showingNewSources = true;
    controller.showDialogFragment(new NewSourcesDialogFragment(), "tag_new_sources");
  }
}
