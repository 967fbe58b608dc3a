/*
 * Turns the parsed movie info response into the details screen. On success it builds the playable
 * URL according to the activity's service type, and copies plot and cover image onto the
 * activity's movie. It then picks related movies by the movie's studio value and shows a
 * MovieDetailsFragment with these as arguments, removing the progress fragment last. On error it
 * fills the activity's shared static error fragment with the request's error detail and shows it
 * instead.
 */
package com.solrorio.tuner.vod.movies;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.playlist.PrefsHelper;
import app.vod.browse.MovieDetailsFragment;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.ParsedRequestListener;
import com.solrorio.tuner.model.VodInfo;
import com.solrorio.tuner.model.TunerModels;
import com.solrorio.tuner.vod.model.Movie;
import com.solrorio.tuner.vod.model.VodMovieFactory;
import com.solrorio.tv.R;
import com.google.gson.Gson;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.json.PortalClient;

public final class MovieInfoResponseListener implements ParsedRequestListener
{
    /**
     * Stream id and container extension feed the URL for both handled service types.
     */
    public final String streamId;
    public final String extension;
    public final MovieDetailsActivity activity;

    public MovieInfoResponseListener(MovieDetailsActivity activity, String streamId, String extension)
    {
        this.activity = activity;
        this.streamId = streamId;
        this.extension = extension;
    }

    @Override
    public final void onResponse(Object ogResponse)
    {
        VodInfo response = (VodInfo) ogResponse;
        Fragment fragment = new MovieDetailsFragment();
        // Stays empty for any other service type, and the fragment then gets an empty URL.
        String videoUrl = "";

        // Direct type: host h, user u, password p, id 42 and extension mp4 give
        // h/movie/u/p/42.mp4.
        if (activity.serviceType == 1002)
        {
            videoUrl = String.format("%s/movie/%s/%s/%s.%s", activity.host, activity.username, activity.password, this.streamId, this.extension);
        }
        else if (activity.serviceType == 1004)
        {
            String encodedJSONserializedString = "";
            PortalClient mpMac = PortalClient.getInstance();
            // Reconnects with the stored config id only when a client exists, more than one unit
            // has passed since its last request and no watchdog events are pending. A failed
            // reconnect posts MovieErrorRunnable, and this method still goes on to request the
            // link.
            if (mpMac != null && mpMac.getTimeSinceLastRequest() > 1 && TextUtils.isEmpty(mpMac.getWatchdogEvents()))
            {
                int confId = PrefsHelper.getServiceConfigId(activity.getApplicationContext());
                if (!PortalClient.connectService(activity.getApplicationContext(), mpMac, confId, null))
                {
                    activity.runOnUiThread(new MovieErrorRunnable(this));
                }
            }

            TunerModels.VodCmd vodCmd = new TunerModels.VodCmd();
            vodCmd.type = "movie";
            vodCmd.stream_id = this.streamId;
            vodCmd.stream_source = "";
            // Wraps the extension as a one-element JSON array string, e.g. mp4 becomes ["mp4"].
            vodCmd.target_container = "[\"" + this.extension + "\"]";

            Gson gson = new Gson();
            String jsonSerialized1 = gson.toJson(vodCmd);

            try
            {
                // Base64 DEFAULT wraps lines, and the link request receives this encoded form.
                encodedJSONserializedString = Base64.encodeToString(jsonSerialized1.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
            }
            catch (Exception ignored)
            {
            }

            // A returned value equal to the encoded command counts as no link, both for the retry
            // and for the final check.
            videoUrl = mpMac.createVodLink(encodedJSONserializedString);

            // Retry once when the portal returned no link
            if (videoUrl == null || videoUrl != null && videoUrl.equals(encodedJSONserializedString))
            {
                videoUrl = mpMac.createVodLink(encodedJSONserializedString);
            }

            // A null, empty or echoed link after the retry shows a toast and finishes the activity
            // without showing details.
            if (videoUrl == null || TextUtils.isEmpty(videoUrl) || videoUrl.equals(encodedJSONserializedString))
            {
                Toast.makeText(activity.getApplicationContext(), "Failed to retrieve video link, Please try again later", Toast.LENGTH_LONG).show();
                activity.finish();
                return;
            }
        }

        if (response.getInfo() != null && response.getInfo().getPlot() != null)
        {
            try
            {
                activity.movie.setDescription(response.getInfo().getPlot());
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        if (response.getInfo() != null && response.getInfo().getCoverImage() != null)
        {
            try
            {
                activity.movie.setBgImageUrl(response.getInfo().getCoverImage());
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        // Up to 30 random movies of the same category
        List ogMovieList = VodMovieFactory.buildMoviesFromVodStreamsByCategory(activity.movie.getStudio());
        ArrayList<Movie> movieList = new ArrayList<Movie>();
        // With 12 candidates all 12 are kept in shuffled order, and with 100 only the first 30
        // after shuffling. The shuffle reorders the factory's own list.
        if (ogMovieList != null && ((ArrayList) ogMovieList).size() > 0)
        {
            Collections.shuffle(ogMovieList);
            int _mt = 30;
            if (((ArrayList) ogMovieList).size() < 30) _mt = ((ArrayList) ogMovieList).size();
            for (int z = 0; z < _mt; z++)
            {
                movieList.add((Movie) ((ArrayList) ogMovieList).get(z));
            }
        }


        activity.getIntent().putExtra("Movie", activity.movie);
        Bundle bundle = new Bundle();
        bundle.putSerializable("movieinfo", response.getInfo());
        bundle.putString("videourl", videoUrl);
        bundle.putSerializable("relatedmovies", (Serializable) movieList);
        fragment.setArguments(bundle);

        FragmentManager _fm = activity.getSupportFragmentManager();
        FragmentTransaction p_ = _fm.beginTransaction();
        p_.replace(android.R.id.content, fragment, null);
        p_.commit();

        // The progress fragment sits in the framework fragment manager, unlike the content shown
        // through the support manager, so it needs its own transaction.
        activity.getFragmentManager().beginTransaction().remove(activity.progressFragment).commit();
    }

    @Override
    public final void onError(ANError anError)
    {
        activity.getFragmentManager().beginTransaction().remove(activity.progressFragment).commit();
        // Unlike the runnables, this reuses the static errorFragment of MovieDetailsActivity.
        MovieDetailsActivity.errorFragment.setMessage(activity.getString(R.string.vod_error, "VODMVA0005", anError.getErrorDetail()));
        MovieDetailsActivity.errorFragment.useAltPresenter = true;
        FragmentManager _fm = activity.getSupportFragmentManager();
        FragmentTransaction p_ = _fm.beginTransaction();
        p_.replace(android.R.id.content, MovieDetailsActivity.errorFragment, null);
        p_.commit();
    }
}
