/*
 * Turns an action click on the movie details screen into one step against the owning
 * MovieDetailsFragment, using its movie, movieInfo, connection fields and watchHistory. The
 * playback ids share one pattern: a billing check through TvUtils.ensureBilling, then an explicit
 * intent to MoviePlaybackActivity that carries the movie and the portal credentials as extras. Ids
 * 8 to 11 write through watchHistory and then finish the hosting activity, which closes the
 * details screen once the change is made. A toast is built only when a trailer launch fails or the
 * id is unknown, and it is shown once at the end.
 */
package app.vod.browse;

import android.content.Intent;
import androidx.leanback.widget.Action;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.leanback.widget.OnActionClickedListener;

import com.solrorio.tuner.util.TvUtils;
import com.solrorio.tuner.vod.movies.MoviePlaybackActivity;

/**
 * Handles action clicks on the details screen by id. 1 opens the trailer, 2, 6 and 7 start
 * playback, 9 adds to the watchlist, 10 marks watched, 8 and 11 clear the position, and 3 calls
 * setSelectedPosition(1). Any other id is shown as a toast.
 */
public final class ActionClickListener implements OnActionClickedListener {
    /**
     * Every branch reads this fragment's fields or calls its methods, so it must be the fragment
     * whose movie and credential fields are already filled.
     */
    public final MovieDetailsFragment fragment;

    public ActionClickListener(final MovieDetailsFragment frag) {
        fragment = frag;
    }

    @Override
    public final void onActionClicked(Action action) {
        // Stays null on every path except a failed trailer launch or an unmatched id, so the check
        // at the end shows nothing in the other cases.
        Toast toast = null;

        if (action.getId() == 1L) {
            // Trailer on YouTube
            if (fragment.movieInfo.getYoutube().trim().equals("")) {return;}
            String youtubeUrl = String.format("https://www.youtube.com/watch?v=%s", fragment.movieInfo.getYoutube());

            Intent playYoutubeVideo = new Intent(Intent.ACTION_VIEW);
            playYoutubeVideo.setData(Uri.parse(youtubeUrl));

            // startActivity throws when no app can handle the VIEW intent, and the exception
            // becomes a toast instead of a crash.
            try {
                fragment.startActivity(playYoutubeVideo);
            } catch (Exception e) {
                toast = Toast.makeText(fragment.getActivity(), "Youtube App is not installed", Toast.LENGTH_SHORT);
            }
        } else if (action.getId() == 2L) {
            // When ensureBilling returns false, nothing starts and no toast is shown.
            if (!TvUtils.ensureBilling(fragment.getActivity())) {
                return;
            }
            // Start Movie Playback Activity
            Intent playVodMovie = new Intent(fragment.getActivity(), MoviePlaybackActivity.class);
            // These extra keys must match what MoviePlaybackActivity reads. This branch sends no
            // "play" extra, and neither does the branch for id 6.
            playVodMovie.putExtra("Movie", fragment.movie);
            playVodMovie.putExtra("host", fragment.host);
            playVodMovie.putExtra("username", fragment.username);
            playVodMovie.putExtra("password", fragment.password);
            playVodMovie.putExtra("macaddress", fragment.macAddress);
            playVodMovie.putExtra("macdeviceid", fragment.macDeviceId);
            playVodMovie.putExtra("macserialno", fragment.macSerialNo);
            fragment.startActivity(playVodMovie);
        } else if (action.getId() == 7L) {
            if (!TvUtils.ensureBilling(fragment.getActivity())) {
                return;
            }

            // Start Movie Playback Activity
            Intent playVodMovie = new Intent(fragment.getActivity(), MoviePlaybackActivity.class);
            playVodMovie.putExtra("Movie", fragment.movie);
            // This "play" extra is the only difference between the id 7 intent and the intents for
            // ids 2 and 6.
            playVodMovie.putExtra("play", "FROMBEGINNING");
            playVodMovie.putExtra("host", fragment.host);
            playVodMovie.putExtra("username", fragment.username);
            playVodMovie.putExtra("password", fragment.password);
            playVodMovie.putExtra("macaddress", fragment.macAddress);
            playVodMovie.putExtra("macdeviceid", fragment.macDeviceId);
            playVodMovie.putExtra("macserialno", fragment.macSerialNo);
            fragment.startActivity(playVodMovie);
        } else if (action.getId() == 9L) {
            // Put the movie on the watchlist (-3)
            String movieId = fragment.movie.getId();
            // The stored value is a comma-separated string holding the -3 marker, 0 and the
            // elapsed-realtime clock, for example "-3,0,123456". It is written straight into the
            // preferences, so the listeners are notified by hand afterwards.
            String entry = "-3,0," + SystemClock.elapsedRealtime();
            fragment.watchHistory.preferences.edit().putString(movieId, entry).apply();
            // Listeners get the same -3 marker and the movie id after the write has been queued
            // with apply.
            fragment.watchHistory.notifyListeners(-3L, movieId);
            fragment.getActivity().finish();
        } else if (action.getId() == 10L) {
            // Id 10 goes through markPending rather than the direct preference write used for id
            // 9.
            fragment.watchHistory.markPending(fragment.movie.getId());
            fragment.getActivity().finish();
        } else if (action.getId() == 8L) {
            // Ids 8 and 11 make the same clearPosition call and then close the screen.
            fragment.watchHistory.clearPosition(fragment.movie.getId());
            fragment.getActivity().finish();
        } else if (action.getId() == 11L) {
            fragment.watchHistory.clearPosition(fragment.movie.getId());
            fragment.getActivity().finish();
        } else if (action.getId() == 6L) {
            if (!TvUtils.ensureBilling(fragment.getActivity())) {
                return;
            }
            // Start Movie Playback Activity
            Intent playVodMovie = new Intent(fragment.getActivity(), MoviePlaybackActivity.class);
            playVodMovie.putExtra("Movie", fragment.movie);
            playVodMovie.putExtra("host", fragment.host);
            playVodMovie.putExtra("username", fragment.username);
            playVodMovie.putExtra("password", fragment.password);
            playVodMovie.putExtra("macaddress", fragment.macAddress);
            playVodMovie.putExtra("macdeviceid", fragment.macDeviceId);
            playVodMovie.putExtra("macserialno", fragment.macSerialNo);
            fragment.startActivity(playVodMovie);
        } else if (action.getId() == 3L) {
            // Id 3 keeps the screen open and only moves the details selection.
            fragment.setSelectedPosition(1);
        } else {
            // Any unmatched id ends up here, and the action's toString text becomes the toast
            // message.
            toast = Toast.makeText(fragment.getActivity(), action.toString(), Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.show();
        }
    }
}
