/*
 * Builds the series detail screen: a details overview row with poster and action buttons, then one
 * episode row per season or a single "Episodes" row, over a backdrop that Glide loads into the
 * BackgroundManager. onCreate reads the Movie and connection strings from the activity intent and
 * the series info and seasons/episodes from the fragment arguments. The action and dialog
 * listeners in this package work through its public fields. Clicking an episode either rewrites
 * its URL and hands it to an external player, or shows a dialog that starts
 * SeriesPlaybackActivity. refreshWatchProgress copies stored positions into the episode cards on
 * each resume.
 */
package app.vod.series;

import android.app.AlertDialog;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.DetailsSupportFragmentBackgroundController;
import androidx.leanback.app.DetailsSupportFragment;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.fragment.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.FullWidthDetailsOverviewSharedElementHelper;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.Presenter;

import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.model.SeasonsDetail;
import com.solrorio.tuner.model.SeasonsEpisodes;
import com.solrorio.tuner.model.SeriesStreams;
import com.solrorio.tuner.model.TunerModels;
import com.solrorio.tuner.util.AppUtils;
import com.solrorio.tuner.util.ExternalPlayer;
import com.solrorio.tuner.util.TvUtils;
import com.solrorio.tuner.vod.model.Movie;
import com.solrorio.tuner.vod.model.MoviePlaylist;
import com.solrorio.tuner.vod.model.VodMovieFactory;
import com.solrorio.tuner.vod.series.SeriesPlaybackActivity;

import app.json.PortalClient;
import app.playlist.ErrorFragment;
import app.playlist.PrefsHelper;
import app.tv.cards.FragmentPosterPresenter;
import app.vod.browse.MoviePresenter;
import app.elbelix.WatchedPositionStore;
import com.solrorio.tuner.util.IptvServiceLoader;
import network.HttpClientFactory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

public class SeriesDetailFragment extends DetailsSupportFragment {
   /**
    * Reloaded on every onCreate and shared by all instances; serviceType is read from the entry at
    * the saved selection index.
    */
   public static ArrayList<IptvService> iptvServices = new ArrayList<>();

   /**
    * Replaced with a new ErrorFragment each time portal authorization fails during an AVI episode
    * click.
    */
   public static ErrorFragment errorDialog;
   /**
    * Action ids compared by ActionClickListener. onCreate adds only one of the two favorites ids,
    * depending on isMarkedHidden.
    */
   static final int ACTION_TRAILER = 1;
   static final int ACTION_WATCH = 2;
   static final int ACTION_SEASONS_EPISODES = 3;
   static final int ACTION_REMOVE_FROM_FAVORITES = 8;
   static final int ACTION_ADD_TO_FAVORITES = 9;

   public BackgroundManager backgroundManager;
   public Drawable defaultBackground;
   public Uri defaultBackgroundUri;
   /**
    * Starts as the default background URI and may be replaced in onCreate by the cover or a random
    * backdrop path. onResume loads it again.
    */
   public String backdropUrl;
   public DisplayMetrics metrics;
   public ClassPresenterSelector presenterSelector;
   public Movie movie;
   public SeriesStreams seriesInfo;
   public SeasonsEpisodes seasonsEpisodes;
   public ArrayObjectAdapter episodeAdapter;
   public ArrayObjectAdapter rowsAdapter;
   /**
    * Stays null when the intent carries no Movie. Otherwise it is built in onCreate before
    * PosterTarget writes the poster into it.
    */
   public DetailsOverviewRow detailsOverview = null;
   /**
    * Store for playback positions and for the marked-hidden flag that the favorites actions
    * toggle.
    */
   public WatchedPositionStore favoritesManager;
   public FullWidthDetailsOverviewSharedElementHelper detailsPresenter;
   /**
    * Every episode put into a row is also added here in the same order, and the whole list is sent
    * to playback with each episode.
    */
   public MoviePlaylist movieList;
   public String host;
   public String username;
   public String password;
   public String macAddress;
   public String token;
   public String macDeviceId;
   public String macSerialNo;
   /**
    * Set to -1 when no service is selected, otherwise to the selected service's type, which the
    * click handler compares with 1004 and 1002.
    */
   public int serviceType;
   /**
    * The intent Movie's video URL, used as the series id in service type 1004 episode paths and
    * commands.
    */
   public String seriesId;
   
   /**
    * Falls back to the default black drawable's resource URI when url is null. Glide decodes a
    * center-cropped bitmap sized to the screen metrics and shows the default background while
    * loading or on error. The result goes to the BackgroundManager, so metrics and
    * backgroundManager must be set first, which onCreate does before its own call.
    */
   public final void loadBackground(String url) {
      if (url == null) {
         url = defaultBackgroundUri.toString();
      }
      
      com.bumptech.glide.request.RequestOptions imageRequestListener = new com.bumptech.glide.request.RequestOptions()
                  .centerCrop()
                  .placeholder(defaultBackground)
                  .error(defaultBackground);
      
      com.bumptech.glide.RequestBuilder<Bitmap> modBuilder =
         com.bumptech.glide.Glide.with(this)
               .asBitmap()
               .load(url)
               .apply(imageRequestListener);
      
      // Sizing the target from the display metrics makes the decoded backdrop match the window.
      modBuilder.into(
         new com.bumptech.glide.request.target.CustomTarget<Bitmap>(metrics.widthPixels, metrics.heightPixels){
            @Override
            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
               backgroundManager.setBitmap(resource);
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }
         }
      );
   }

   /**
    * Posts a pass, run 100 ms later, over the rows from last to first. For each episode whose
    * stored start position differs from the Movie's, it copies that position, and the stored
    * playback length when that is positive, into the Movie. It then replaces the item so the card
    * redraws. Only ListRows whose header starts with "Seaso" are scanned, so a row titled
    * "Episodes" does not match.
    */
   public final void refreshWatchProgress() {
      new android.os.Handler().postDelayed(
            new Runnable() {
               public void run() {
                  // rowsAdapter is null when onCreate found no Movie, and this check then skips
                  // the pass.
                  if (rowsAdapter != null && rowsAdapter.size() > 0) {
                     for (int j = rowsAdapter.size() - 1; j >= 0; j--) {
                        if ((rowsAdapter.get(j)) instanceof ListRow) {
                           ListRow row = (ListRow)rowsAdapter.get(j);
                           // Only season rows hold episodes whose progress is shown
                           if (row.getHeaderItem().getName().startsWith("Seaso")) {
                              ArrayObjectAdapter seasonAdapter = (ArrayObjectAdapter)row.getAdapter();
                              for (int k = 0; k < seasonAdapter.size(); k++) {
                                 if (((seasonAdapter.get(k)) instanceof Movie) == false)
                                    continue;
                                 Movie episode = (Movie)(seasonAdapter.get(k));
                                 episode.getId();
                                 long lastPosition = favoritesManager.getStartPosition(episode.getId());
                                 long lastPlayedLength = favoritesManager.getPlaybackPosition(episode.getId());
                                 // For example, a stored start of 120000 against a Movie value of
                                 // 0 updates the card, while equal values leave the item
                                 // untouched.
                                 if (lastPosition != episode.getWatchedPosition()) {
                                    episode.setWatchedPosition(lastPosition);
                                    if (lastPlayedLength > 0L) {
                                       episode.setMovieLength(lastPlayedLength);
                                    }
                                    seasonAdapter.replace(k, episode);
                                    seasonAdapter.notifyArrayItemRangeChanged(k, seasonAdapter.size());
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }, 100L);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Attaching to the window must come before loadBackground sets any bitmap.
      backgroundManager = BackgroundManager.getInstance(getActivity());
      backgroundManager.attach(getActivity().getWindow());

      Resources resources = getResources();
      // Builds an android.resource URI for the black background; it is the default backdrop URL
      // and the fallback for a null URL in loadBackground.
      defaultBackgroundUri = new Uri.Builder()
            .scheme(android.content.ContentResolver.SCHEME_ANDROID_RESOURCE)
            .authority(resources.getResourcePackageName(com.solrorio.tv.R.drawable.vod_background_black))
            .appendPath(resources.getResourceTypeName(com.solrorio.tv.R.drawable.vod_background_black))
            .appendPath(resources.getResourceEntryName(com.solrorio.tv.R.drawable.vod_background_black))
            .build();
      defaultBackground = resources.getDrawable(com.solrorio.tv.R.drawable.vod_background_black, null);
      metrics = new DisplayMetrics();
      getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

      DetailsSupportFragmentBackgroundController mFragmentHelper = new DetailsSupportFragmentBackgroundController(this);
      favoritesManager = HttpClientFactory.getInstance().getWatchedPositionStore(getActivity());
   
      episodeAdapter = new ArrayObjectAdapter(new FragmentPosterPresenter(getActivity()));
      // The Movie arrives as a Serializable extra under "Movie". When it is absent, only the
      // fields above and the connection strings below are set, and no rows or adapter are built.
      movie = (Movie) getActivity().getIntent().getSerializableExtra("Movie");
      // getArguments must return a bundle here, since it is used unchecked. The series info and
      // seasons/episodes inside it may each be null.
      Bundle bundle = getArguments();      
      seriesInfo = (SeriesStreams)bundle.getSerializable("movieinfo");
      seasonsEpisodes = (SeasonsEpisodes)bundle.getSerializable("seasonsEpisodes");
      iptvServices = new IptvServiceLoader(getActivity()).loadServices();
      int index = PrefsHelper.getSelectedServiceIndex(getActivity());
      // A saved index of -1 means no selection and gives serviceType -1. Any other index must lie
      // within the loaded services list.
      serviceType = index > -1 ? iptvServices.get(index).getServiceType() : -1;
      host = getActivity().getIntent().getStringExtra("host");
      username = getActivity().getIntent().getStringExtra("username");
      password = getActivity().getIntent().getStringExtra("password");
      macAddress = getActivity().getIntent().getStringExtra("macaddress");
      token = getActivity().getIntent().getStringExtra("token");
      macDeviceId = getActivity().getIntent().getStringExtra("macdeviceid");
      macSerialNo = getActivity().getIntent().getStringExtra("macserialno");
      backdropUrl = defaultBackgroundUri.toString();
      seriesId = movie != null ? movie.getVideoUrl() : null;
      if (movie != null) {
         presenterSelector = new ClassPresenterSelector();
         rowsAdapter = new ArrayObjectAdapter(presenterSelector);
         Resources res = getResources();
         detailsOverview = new DetailsOverviewRow(movie);
         // The raw notvlogo drawable serves as Glide's placeholder and error image and, through
         // PosterTarget, as the poster shown after a failed load.
         Drawable resourceDrawable = ContextCompat.getDrawable(getActivity(), com.solrorio.tv.R.raw.notvlogo);
         String url_1 = movie.getCardImageUrl();
         com.bumptech.glide.request.RequestOptions lstnr = new com.bumptech.glide.request.RequestOptions()
                  .placeholder(resourceDrawable)
                  .error(resourceDrawable)
                  .dontAnimate();
         PosterTarget posterTarget = new PosterTarget(this, resourceDrawable);
         // With no card URL, the placeholder drawable itself is loaded, so the request still goes
         // through PosterTarget.
         com.bumptech.glide.RequestBuilder<Bitmap> modBuilder_1 =
            (url_1 == null
            ? com.bumptech.glide.Glide.with(this)
               .asBitmap()
               .load(resourceDrawable)
            : com.bumptech.glide.Glide.with(this).asBitmap()
               .load(url_1))
               .apply(lstnr);
         modBuilder_1.into(posterTarget);
         ArrayObjectAdapter action_adapter = new ArrayObjectAdapter();
         // The trailer button appears only for a non-blank YouTube id, which ActionClickListener
         // relies on when it reads that id.
         if (seriesInfo != null
            && seriesInfo.getYoutube() != null
            && !seriesInfo.getYoutube().trim().equals(""))
            action_adapter.add(
               new Action(ACTION_TRAILER, getResources().getString(com.solrorio.tv.R.string.watch_trailer), "", res.getDrawable(com.solrorio.tv.R.drawable.ic_trailer))
            );

         action_adapter.add(
            new Action(ACTION_SEASONS_EPISODES, getResources().getString(com.solrorio.tv.R.string.seasons_episodes), "")
         );
         // Exactly one favorites action is added: remove when the store marks this movie's id
         // hidden, add otherwise.
         action_adapter.add(
               favoritesManager.isMarkedHidden(movie.getId())
               ? new Action(ACTION_REMOVE_FROM_FAVORITES, res.getString(com.solrorio.tv.R.string.vod_remove_from_favorites), null, res.getDrawable(com.solrorio.tv.R.drawable.ic_watchlisted_24))
               : new Action(ACTION_ADD_TO_FAVORITES, res.getString(com.solrorio.tv.R.string.vod_add_to_favorites), null, res.getDrawable(com.solrorio.tv.R.drawable.ic_watchlist_add_24))
         );
         detailsOverview.setActionsAdapter(action_adapter);
         rowsAdapter.add(detailsOverview);
         
         new MoviePresenter();
         FullWidthDetailsOverviewRowPresenter detailRowsPresenter = 
            new FullWidthDetailsOverviewRowPresenter(
               new MoviePresenter(),
               new androidx.leanback.widget.DetailsOverviewLogoPresenter()
            );
         androidx.fragment.app.FragmentActivity activity = getActivity();
         detailRowsPresenter.setBackgroundColor(ContextCompat.getColor(activity, com.solrorio.tv.R.color.vod_selected_background));
         // The overview row starts half expanded, and the helper links the "hero" transition name
         // for the shared element enter transition.
         detailRowsPresenter.setInitialState(FullWidthDetailsOverviewRowPresenter.STATE_HALF);
         detailsPresenter = new FullWidthDetailsOverviewSharedElementHelper();
         detailsPresenter.setSharedElementEnterTransition(activity, "hero");
         detailRowsPresenter.setListener(detailsPresenter);
         // Makes the overview row take part in the entrance transition that PosterTarget later
         // starts.
         detailRowsPresenter.setParticipatingEntranceTransition(true);
         detailRowsPresenter.setOnActionClickedListener(new ActionClickListener(this));
         presenterSelector.addClassPresenter(DetailsOverviewRow.class, detailRowsPresenter);
         
         ArrayList<Movie> moviesList = new ArrayList<Movie>();
         movieList = new MoviePlaylist();      
         
         HashMap<Integer, ArrayList<Movie>> seasonsHash = new HashMap<Integer, ArrayList<Movie>>();
         
         // There are two layouts. With seasons, there is one row per named season whose number has
         // an entry in the episodes map. With no seasons but some episodes, a single "Episodes"
         // row holds them all.
         if (seasonsEpisodes != null
            && seasonsEpisodes.getSeasons() != null
            && seasonsEpisodes.getSeasons().size() > 0) {
            ArrayList<Movie> episodeList = null;
            
            for (SeasonsDetail season: seasonsEpisodes.getSeasons()) {
               // Each season gets a fresh adapter, created before the skip checks, so every row
               // owns its own list and the field ends up holding the last one created.
               episodeAdapter = new ArrayObjectAdapter(new FragmentPosterPresenter(getActivity()));
               if (season.getName() == null || season.getName().equals(""))
                  continue;
               // Episodes are looked up by the season number as a string; for example, season 2
               // looks up the key "2".
               if (seasonsEpisodes.getEpisodes() == null
                  || seasonsEpisodes.getEpisodes().get(season.getSeasonNumber().toString()) == null) {
                  continue;
               }
               
               VodMovieFactory.episodeDetails = new HashMap<>(seasonsEpisodes.getEpisodes());
                  
               episodeList = (ArrayList<Movie>) VodMovieFactory.buildMoviesFromEpisodes(getActivity(), season, movie.getCardImageUrl());
               // A season whose build yields no episodes adds no row.
               if (episodeList == null
                  || episodeList.size() <= 0)
                  continue;
               if (episodeList != null) {
                  for (int i = 0; i < episodeList.size(); i++) {
                     episodeAdapter.add(episodeList.get(i));
                     movieList.addMovie(episodeList.get(i));
                  }
   
                  HeaderItem seasonHeader =
                     new HeaderItem(0, season.getName());
   
                  ListRow row = new ListRow(seasonHeader, episodeAdapter);
                  rowsAdapter.add(row);
                  season.getSeasonNumber();
               }
            }
         } else if (seasonsEpisodes != null
               && seasonsEpisodes.getEpisodes() != null
               && seasonsEpisodes.getEpisodes().size() > 0) {
            
            VodMovieFactory.episodeDetails = new HashMap<>(seasonsEpisodes.getEpisodes());
            episodeAdapter = new ArrayObjectAdapter(new FragmentPosterPresenter(getActivity()));
            ArrayList<Movie> episodeList = (ArrayList<Movie>) VodMovieFactory.buildMoviesFromEpisodes(getActivity(), null, movie.getCardImageUrl());
            if (episodeList != null
               && episodeList.size() > 0) {
               for (int i = 0; i < episodeList.size(); i++) {
                  // Portal services address episodes as series/season/episode
                  if (serviceType == 1004) {
                     // For example, with seriesId "77", the third episode becomes "77/1/3", and
                     // the click handler splits that back with a StringTokenizer.
                     String episodeCmd = String.format(
                        "%s/%s/%s",
                        seriesId,
                        1,
                        i + 1
                     );
                     episodeList.get(i).setVideoUrl(episodeCmd);
                  }
                  movieList.addMovie(episodeList.get(i));
                  episodeAdapter.add(episodeList.get(i));
               }
   
               HeaderItem seasonHeader =
                  new HeaderItem(0, "Episodes");
   
               ListRow row = new ListRow(seasonHeader, episodeAdapter);
               rowsAdapter.add(row);
            }
         }
         presenterSelector.addClassPresenter(ListRow.class, new ListRowPresenter());
         setAdapter(rowsAdapter);
         // The backdrop is chosen in order of priority: a random entry from a non-empty backdrop
         // path list beats the trimmed cover, and the cover beats the default URI. For example,
         // three paths give index 0, 1 or 2.
         if (seriesInfo != null
            && seriesInfo.getCover() != null
            && !seriesInfo.getCover().trim().equals(""))
            backdropUrl = seriesInfo.getCover().trim();
         if (seriesInfo != null
            && seriesInfo.getBackdropPath() != null) {
            List<String> backdropPathList = seriesInfo.getBackdropPath();
            if (backdropPathList != null
               && backdropPathList.size() > 0) {
               Random rand = new Random();
               backdropUrl = backdropPathList.get(rand.nextInt(backdropPathList.size()));
            }
         }
         
         // The chosen URL is kept in backdropUrl, so the random pick stays the same when onResume
         // loads it again.
         loadBackground(backdropUrl);
   
         OnItemViewClickedListener listener = new ItemClickListener();
         // Also passed to the rows fragment once it exists.
         setOnItemViewClickedListener(listener);
      }
   }

   /**
    * Runs on each resume, including after playback returns, so the episode cards pick up positions
    * written meanwhile.
    */
   @Override
   public void onResume() {
      super.onResume();
      refreshWatchProgress();
      loadBackground(backdropUrl);
   }
   
   /**
    * Handles episode clicks. AVI episodes get a direct URL and go to an external player, while
    * other episodes open a dialog whose buttons depend on a stored position. Both paths require
    * TvUtils.ensureBilling to pass.
    */
   public final class ItemClickListener implements OnItemViewClickedListener {
      public ItemClickListener() {
      }

      public void onItemClicked(
         Presenter.ViewHolder itemViewHolder,
         Object item,
         RowPresenter.ViewHolder rowViewHolder,
         Row row
      ) {
         if (item instanceof Movie) {
            Movie movie = (Movie)item;
            // getExtension must be non-null. The flag is true when the trimmed, lowercased
            // extension contains "avi"; for example, " AVI " matches.
            boolean isStreamCompatible = movie.getExtension().trim().toLowerCase().contains("avi");
            // AVI episodes are handed to an external player
            if (isStreamCompatible
                  && TvUtils.ensureBilling(getActivity())) {
               if (serviceType == 1004) {
                  PortalClient client = PortalClient.getInstance();
                  // A reconnect is tried only when a client exists, more than 1 unit has passed
                  // since its last request, and it has no watchdog events. A failed connect posts
                  // an error fragment to the UI thread, and the link is still built below.
                  if (client != null && client.getTimeSinceLastRequest() > 1 && TextUtils.isEmpty(client.getWatchdogEvents())) {
                     int index = PrefsHelper.getSelectedServiceIndex(getActivity());
                     if (!PortalClient.connectService(getActivity(), client, index, null)) {
                        Runnable runnable = 
                           new Runnable() {
                              @Override
                              public void run() {
                                 try {
                                    errorDialog = new ErrorFragment();
                                    errorDialog.setMessage(
                                          getOuter().getString(com.solrorio.tv.R.string.vod_error, String.format("MACSER%d", 14), "Authorization failed")
                                    );
                                    errorDialog.useAltPresenter = true;
                                    FragmentManager mFragmentManager = getOuter().getActivity().getSupportFragmentManager();
                                    FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                                    // The error fragment replaces the whole content view, and any
                                    // exception from the transaction is ignored.
                                    mFragmentTransaction.replace(android.R.id.content, errorDialog, null);
                                    mFragmentTransaction.commit();
                                 } catch (Exception e) {
                                 }
                              }
                           };
                           getActivity().runOnUiThread(runnable);
                     }
                  }

                  // Splits the "series/season/episode" path; for example, "77/1/3" gives season
                  // "1" and episode "3". Missing parts stay empty strings.
                  StringTokenizer token = new StringTokenizer(movie.getVideoUrl(), "/");
                  String seriesIdString = token.nextToken();
                  String seasonNum = "";
                  String episodeNum = "";
                  
                  if (token.hasMoreTokens()) {
                     seasonNum = token.nextToken();
                  }
                  if (token.hasMoreTokens()) {
                     episodeNum = token.nextToken();
                  }
                                 
                  // The season command is serialized to JSON and Base64-encoded with default
                  // flags, which end the output with a newline. The encoded text and the episode
                  // number go to the portal client, which returns the stream URL.
                  TunerModels.SeriesCmd cmd = new TunerModels.SeriesCmd();
                  cmd.type = "series";
                  cmd.series_id = seriesId;
                  cmd.season_num = seasonNum;
                  com.google.gson.Gson jsonBuilder = new com.google.gson.Gson();
                  String sourceString = jsonBuilder.toJson(cmd);
                  String mEncoded = "";
                  try {
                     mEncoded = Base64.encodeToString(sourceString.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
                  } catch (Exception e) {
                  }
                  String urlString = client.createSeriesLink(mEncoded, episodeNum); 
                  movie.setVideoUrl(urlString);
               } else if (serviceType == 1002) {
                  // For example, id 5 with extension avi, username u and password p gives host +
                  // "/series/u/p/5.avi".
                  String urlString = String.format(
                        "%s/series/%s/%s/%s.%s",
                        host,
                        username,
                        password,
                        movie.getVideoUrl(),
                        movie.getExtension()
                  );
                  movie.setVideoUrl(urlString);
               }
               
               // Other service types launch with the URL unchanged, and the return skips the play
               // dialog.
               ExternalPlayer.launch(getActivity(), movie);
               return;
            }
            if (TvUtils.ensureBilling(getActivity())) {
               ArrayList<IptvService> iptvServices = SeriesDetailFragment.iptvServices;
               // The intent carries the clicked episode, the full movieList and the connection
               // strings copied in onCreate. All buttons of the dialog share this one intent
               // object.
               Intent intent = new Intent(getActivity(), SeriesPlaybackActivity.class);
               intent.putExtra("Movie", movie);
               intent.putExtra("MovieList", movieList);
               intent.putExtra("host", host);
               intent.putExtra("username", username);
               intent.putExtra("password", password);
               intent.putExtra("macaddress", macAddress);
               intent.putExtra("token", token);
               intent.putExtra("macdeviceid", macDeviceId);
               intent.putExtra("macserialno", macSerialNo);
               AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
               dialog.setCancelable(true);
               dialog.setTitle(movie.getTitle());
               dialog.setMessage(
                  movie.getStudio() + "\n\n" + movie.getDescription()
               );
               dialog.setOnCancelListener(new CancelDismissListener());
               // The stored position is looked up under the SHA-256 hex of the episode title.
               long lastPosition = favoritesManager.getStartPosition(AppUtils.sha256Hex(movie.getTitle()));
               // Any value above Long.MIN_VALUE counts as a stored position. Such a value offers
               // resume, play from beginning and mark unwatched; otherwise the dialog offers watch
               // and mark watched.
               if (lastPosition > Long.MIN_VALUE) {
                  dialog.setNeutralButton(com.solrorio.tv.R.string.vod_resume_play,
                     new ResumeClickListener(getOuter(), intent));
                  dialog.setNegativeButton(com.solrorio.tv.R.string.vod_play_from_beginning,
                        new PlayFromBeginningListener(getOuter(), intent));
                  dialog.setPositiveButton(com.solrorio.tv.R.string.vod_mark_unwatched,
                           new MarkUnwatchedListener(getOuter(), movie));
               } else {
                  dialog.setPositiveButton(com.solrorio.tv.R.string.watch_1, new PlayFromBeginningListener2(getOuter(), intent));
                  dialog.setNegativeButton(com.solrorio.tv.R.string.vod_mark_watched, new ConfirmClickListener(getOuter(), movie));
               }
               dialog.show();
            }
         }
      }
      
      /**
       * Lets the anonymous Runnable and the dialog listeners reach the fragment instance rather
       * than this listener.
       */
      private final SeriesDetailFragment getOuter() {
         return SeriesDetailFragment.this;
      }
   }
}
