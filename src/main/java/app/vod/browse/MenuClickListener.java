/*
 * One listener is made per menu button, holding its fragment and that button. Each click reads the
 * button's content description and takes one of two paths. Search launches the search activity
 * with the fragment's session fields as extras. Any other label updates the fragment's
 * placeholderText filter and the static menu button backgrounds, then reloads through a new
 * MovieLoader.
 */
package app.vod.browse;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;

import com.solrorio.tuner.vod.model.VodMovieFactory;
import com.solrorio.tuner.vod.movies.MovieSearchActivity;
import com.solrorio.tv.R;

/**
 * Handles the menu buttons of the portal movie grid, told apart by their content description
 * (set in VodBrowseFragment.createMenuButton). Search opens the search screen over the current
 * movies; the other buttons toggle the grid's filter (placeholderText) and reload the grid.
 */
public final class MenuClickListener implements View.OnClickListener {
    public final VodBrowseFragment fragment;
    public final ImageButton button;

    public MenuClickListener(VodBrowseFragment fragment, ImageButton button) {
        this.fragment = fragment;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        // Every button needs a content description, and its exact text, case included, decides the
        // branch.
        String label = button.getContentDescription().toString();
        if (label.equals("Search")) {
            Intent intent = new Intent(fragment.getActivity(), MovieSearchActivity.class);
            intent.putExtra("", "MACPORTAL");
            intent.putExtra("host", fragment.sessionId);
            intent.putExtra("username", fragment.sessionToken);
            intent.putExtra("password", fragment.sessionUser);
            intent.putExtra("macaddress", fragment.sessionExpiry);
            intent.putExtra("token", fragment.sessionRegion);
            // The search screen reads the movies shown in the grid from this static list.
            VodBrowseFragment.pendingItems = VodMovieFactory.movies;
            // The method returns right after starting the search, so the filter and the button
            // borders stay as they were.
            fragment.startActivity(intent);
            return;
        }
        // Every button gets the plain border; a newly chosen filter gets the selected one, and
        // choosing the active filter again clears it.
        for (ImageButton imageButton : VodBrowseFragment.menuButtons) {
            imageButton.setBackground(fragment.getResources().getDrawable(R.drawable.button_border_bottom, null));
        }
        // Clicking "Action" twice: the first click sets placeholderText to "Action" and marks that
        // button selected. The second click finds the labels equal, clears the filter to "", and
        // leaves every button plain.
        if (label.equals(fragment.placeholderText)) {
            fragment.placeholderText = "";
        } else {
            fragment.placeholderText = label;
            button.setBackground(fragment.getResources().getDrawable(R.drawable.button_border_bottom_selected, null));
        }
        // With no activity attached, the filter and borders still change, but the grid is not
        // reloaded.
        if (fragment.getActivity() != null) {
            // Created on the click's main thread, so it is bound to the main looper, and it
            // replaces any earlier handler on the fragment.
            fragment.handler = new Handler();
            new MovieLoader(fragment).start();
        }
    }
}
