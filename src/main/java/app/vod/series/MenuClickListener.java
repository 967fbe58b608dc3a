/*
 * Handles taps on the series menu buttons by their content description. "Search" opens
 * SeriesSearchActivity with the portal credentials as extras and publishes VodMovieFactory.movies
 * through MacPortalFragment.selectedSources. Every other label toggles a single-choice filter in
 * the fragment's selectedMenus, resets the borders of the buttons in MacPortalFragment.menuButtons
 * and starts a new LoadVodThread.
 */
package app.vod.series;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;

import com.solrorio.tuner.model.TunerModels;
import com.solrorio.tuner.vod.model.VodMovieFactory;
import com.solrorio.tuner.vod.series.SeriesSearchActivity;
import com.solrorio.tv.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

public final class MenuClickListener implements View.OnClickListener {
  public final MacPortalFragment fragment;
  public final ImageButton button;

  public MenuClickListener(MacPortalFragment fragment, ImageButton button) {
    this.fragment = fragment;
    this.button = button;
  }

  @Override
  public final void onClick(View view) {
    ArrayList<TunerModels.Vod> vods = MacPortalFragment.vods;
    final MacPortalFragment fragment = this.fragment;
    final ImageButton button = this.button;
    String localString = button.getContentDescription().toString();
    String desc = button.getContentDescription().toString();
    byte choice;
    // The label's hash picks a case, and equals confirms it, giving 0, 1, 2 or -1 for no match.
    // Only 0 has its own branch below; Watchlist, Continue Watching and unknown labels all take
    // the default toggle path.
    switch(desc.hashCode()) {
      case -1822469688:
        if (desc.equals("Search")) {
          choice = 0;
        } else {
          choice = -1;
        }
        break;
      case 468979724:
        if (desc.equals("Continue Watching")) {
          choice = 2;
        } else {
          choice = -1;
        }
        break;
      case 1724028365:
        if (desc.equals("Watchlist")) {
          choice = 1;
        } else {
          choice = -1;
        }
        break;
      default:
        choice = -1;
    }

  switch(choice) {
      case 0:
        Intent intent = new Intent(fragment.getActivity(), SeriesSearchActivity.class);
        intent.putExtra("", "MACPORTAL");
        // SeriesSearchFragment's result click listener reads these same keys back from its
        // activity's intent and passes them to the details screen.
        intent.putExtra("host", fragment.host);
        intent.putExtra("username", fragment.username);
        intent.putExtra("password", fragment.password);
        intent.putExtra("macaddress", fragment.macAddress);
        intent.putExtra("macdeviceid", fragment.macDeviceId);
        intent.putExtra("macserialno", fragment.macSerialNo);
        intent.putExtra("token", fragment.token);
        
          try {
            MacPortalFragment.selectedSources = VodMovieFactory.movies;
          } catch (Exception e) {
            e.printStackTrace();
          }
         Objects.toString(MacPortalFragment.selectedSources);
        fragment.startActivity(intent);
        break;
      default:
        // Tapping the selected label deselects it, so selectedMenus becomes empty and the reload
        // shows every movie. Tapping another label replaces the selection and gives that button
        // the selected border; every other button keeps the plain border.
        if (fragment.selectedMenus.contains(localString)) {
          Iterator iterator = MacPortalFragment.menuButtons.iterator();
          while (iterator.hasNext()) {
            ImageButton imageButton=(ImageButton)iterator.next();
            imageButton.setBackground(fragment.getResources().getDrawable(R.drawable.button_border_bottom, null));
          }
          fragment.selectedMenus.remove(localString);
          button.setBackground(fragment.getResources().getDrawable(R.drawable.button_border_bottom, null));
        } else {
          Iterator iterator = MacPortalFragment.menuButtons.iterator();
          while (iterator.hasNext()) {
            ImageButton imageButton = (ImageButton) iterator.next();
            imageButton.setBackground(fragment.getResources().getDrawable(R.drawable.button_border_bottom, null));
          }
          fragment.selectedMenus.clear();
          fragment.selectedMenus.add(localString);
          button.setBackground(fragment.getResources().getDrawable(R.drawable.button_border_bottom_selected, null));
        }

        // A new Handler is created here on the click thread before the reload, so the thread's UI
        // posts run there.
        if (fragment.getActivity() != null) {
          fragment.handler = new Handler();
          (new LoadVodThread(fragment)).start();
        }
    }
  }
}
