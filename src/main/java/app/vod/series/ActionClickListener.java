/*
 * Routes clicks on the detail screen's action buttons by comparing the action id with the
 * SeriesDetailFragment action constants. It reads the fragment's public fields seriesInfo, movie
 * and favoritesManager, which the fragment sets in its onCreate. Trailer opens a YouTube watch URL
 * through an ACTION_VIEW intent, and seasons moves the selection to row 1. The two favorites
 * actions update the watched position store and then finish the activity, and watch starts
 * MoviePlaybackActivity with the Movie. Any other id shows the action's text in a toast.
 */
package app.vod.series;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.leanback.widget.Action;
import androidx.leanback.widget.OnActionClickedListener;

import com.solrorio.tuner.vod.model.Movie;
import com.solrorio.tuner.vod.movies.MoviePlaybackActivity;

public final class ActionClickListener implements OnActionClickedListener {
   public final SeriesDetailFragment fragment;

   public ActionClickListener(SeriesDetailFragment fragment) {
      this.fragment = fragment;
   }

   public void onActionClicked(Action action) {
      
      if (action.getId() == SeriesDetailFragment.ACTION_TRAILER) {
         String youtubeId = fragment.seriesInfo.getYoutube().trim();
         // A blank id after trimming ends the click with no intent. getYoutube is non-null here
         // because onCreate adds the trailer action only when the id is non-null and non-blank.
         if (youtubeId.equals(""))
            return;
         String youtubeUrl = String.format("https://www.youtube.com/watch?v=%s", fragment.seriesInfo.getYoutube());
         Intent youtubeIntent = new Intent(Intent.ACTION_VIEW);
         youtubeIntent.setData(Uri.parse(youtubeUrl));
         try {
            // startActivity throws when no installed app handles the intent, and the catch turns
            // that into a toast instead of a crash.
            fragment.startActivity(youtubeIntent);
         } catch (Exception e) {
            Toast.makeText(fragment.getActivity(), "Youtube App is not installed",
               Toast.LENGTH_SHORT).show();
         }
      } else if (action.getId() == SeriesDetailFragment.ACTION_SEASONS_EPISODES) {
         // Row 0 of the fragment's rows adapter is the details overview, so position 1 is the
         // first season or "Episodes" row when one was added.
         fragment.setSelectedPosition(1);
      } else if (action.getId() == SeriesDetailFragment.ACTION_ADD_TO_FAVORITES) {
         fragment.favoritesManager.markHidden(fragment.movie.getId());
         // Finishing closes the screen, and onCreate picks the add or remove button again from
         // isMarkedHidden the next time the screen opens.
         fragment.getActivity().finish();
      } else if (action.getId() == SeriesDetailFragment.ACTION_REMOVE_FROM_FAVORITES) {
         fragment.favoritesManager.clearPosition(fragment.movie.getId());
         fragment.getActivity().finish();
      } else if (action.getId() == SeriesDetailFragment.ACTION_WATCH) {
         Intent intent = new Intent(fragment.getActivity(), MoviePlaybackActivity.class);
         intent.putExtra("Movie", fragment.movie);
         fragment.startActivity(intent);
      } else {
         Toast.makeText(fragment.getActivity(), action.toString(), Toast.LENGTH_SHORT).show();
      }
   }
}
