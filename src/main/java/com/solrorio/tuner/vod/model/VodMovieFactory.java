/*
 * Turns provider data held in shared static maps into Movie lists; the maps are keyed by category
 * id, category key or season number, and other code fills them. Each build method reads one map,
 * converts each entry through createMovie or createSimpleMovie, stores the new list in the static
 * movies field and returns it. Every build assigns a fresh list instead of clearing the old one,
 * so a list returned earlier is not altered by a later build. Builders return null when their map
 * is empty or the requested key is absent.
 */
package com.solrorio.tuner.vod.model;

import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import app.elbelix.WatchedPositionStore;

import network.HttpClientFactory;

import com.solrorio.tuner.model.EpisodeDetails;
import com.solrorio.tuner.model.SeasonsDetail;
import com.solrorio.tuner.model.SeriesStreams;
import com.solrorio.tuner.model.TunerModels.Vod;
import com.solrorio.tuner.model.LiveStreams;
import com.solrorio.tuner.model.pojo.VodStreamsPojo;
import com.solrorio.tuner.util.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class VodMovieFactory implements Serializable {
  public static HashMap<String, List<LiveStreams>> panelChannels = new HashMap<String, List<LiveStreams>>();
  public static String[] categoryNames = {"Category Zero"};
  public static HashMap<String, List<VodStreamsPojo>> vodStreams = new HashMap<String,List<VodStreamsPojo>>();
  public static HashMap<String, List<Vod>> vodDetails = new HashMap<String,List<Vod>>();
  /**
   * Raw list holding whatever the most recent build produced.
   */
  public static ArrayList movies;
  public static HashMap<String, List<SeriesStreams>> seriesStreams = new HashMap<String,List<SeriesStreams>>();
  public static HashMap<String, List<EpisodeDetails>> episodeDetails = new HashMap<String,List<EpisodeDetails>>();


  /**
   * Sets every field except studio id and the fields that have no setter, which keep their
   * defaults. Callers pass a stream or series id as videoUrl, so that id ends up as the movie's
   * video URL.
   */
  public static Movie createMovie(String title, String description, String studio, String videoUrl,
                                  String cardImageUrl, String bgImageUrl, String extension, int season_num,
                                  int episode_num, long watchedpostion, long length) {

        Movie movie = new Movie();

        // Normalising first means neither the hash nor the stored title sees null, so all untitled
        // entries share one id.
        if(TextUtils.isEmpty(title)) {
          title = "";
        }

        // the id is derived from the title
        try {
          movie.setId(AppUtils.sha256Hex(title));
        } catch (Exception e) {
          // A failed hash leaves the id empty instead of aborting the whole build.
          e.printStackTrace();
          movie.setId("");
        }

        movie.setTitle(title);
        movie.setDescription(description);
        movie.setStudio(studio);
        movie.setCardImageUrl(cardImageUrl);
        movie.setBgImageUrl(bgImageUrl);
        movie.setVideoUrl(videoUrl);
        movie.setExtension(extension);
        movie.setSeasonNum(season_num);
        movie.setEpisodeNum(episode_num);
        movie.setWatchedPosition(watchedpostion);
        movie.setMovieLength(length);

        return movie;
    }

  /**
   * Maps catalogue-detail fields onto Movie: name becomes the title, category_name the studio,
   * category_id the studio id, cmd the video URL, screenshot_uri the card image and cardImageUrl
   * the background.
   */
  public static Movie createSimpleMovie(String name, String description, String category_name,
                                        String category_id, String cmd, String screenshot_uri,
                                        String cardImageUrl, String extension) {

    Movie movie = new Movie();

    if(TextUtils.isEmpty(name)) {
      name = "";
    }

    try {
      movie.setId(AppUtils.sha256Hex(name));
    } catch (Exception e) {
      e.printStackTrace();
      movie.setId("");
    }
    movie.setTitle(name);
    movie.setDescription(description);
    movie.setStudio(category_name);
    movie.setStudioId(category_id);
    movie.setCardImageUrl(screenshot_uri);
    movie.setBgImageUrl(cardImageUrl);
    movie.setVideoUrl(cmd);
    movie.setExtension(extension);
    movie.setSeasonNum(0);
    movie.setEpisodeNum(0);
    // Long.MIN_VALUE marks that no watched position is known; season, episode and length stay
    // zero.
    movie.setWatchedPosition(Long.MIN_VALUE);
    movie.setMovieLength(0);

    return movie;
  }

  /**
   * Builds one category's entries from vodDetails. A key that is present with an empty list yields
   * an empty list, not null. Nothing here catches exceptions, so a null screenshot_uri in any
   * entry throws out of this method.
   */
  public static List<Movie> buildMoviesFromVodDetails(String key, String baseurl)
  {
    movies = new ArrayList<>();

    if (vodDetails != null)
    {
      if (vodDetails.size() > 0)
      {
        List<Vod> list = vodDetails.get(key);

        if (list == null)
        {
          return null;
        }

        for (int i = 0; i < list.size(); i++) {
          Movie movie;

          // A path that does not start with http, in any letter case, is appended to baseurl with
          // no separator: baseurl "X/" and "p.jpg" give "X/p.jpg". The result serves as both the
          // card and the background image.
          String cardImageUrl = (((list.get(i).screenshot_uri).toLowerCase().startsWith("http")) ? list.get(i).screenshot_uri : baseurl+list.get(i).screenshot_uri);

          // When cmd is empty the entry id stands in as the video URL, as in the all-categories
          // variant.
          String url = (!TextUtils.isEmpty(list.get(i).cmd) ? list.get(i).cmd: list.get(i).id);

          String sStudio = list.get(i).name;
          String sDescription = list.get(i).description;
          String sExtension = "";
          String sKey = key;
          String sHost = list.get(i).category_id;
          // The category key becomes the studio and the entry's category_id becomes the studio id.
          movie = VodMovieFactory.createSimpleMovie(sStudio, sDescription, sKey, sHost, url, cardImageUrl, cardImageUrl, sExtension);
          movies.add(movie);
        }

        return movies;
      }
    }

    return null;
  }

  /**
   * Merges every category of vodDetails in HashMap key order. That order is unspecified, so
   * callers should not rely on the order of categories in the result.
   */
  public static List<Movie> buildMoviesFromVodDetailsAll(String baseurl)
  {
    movies = new ArrayList<>();

    if (vodDetails != null)
    {
      if (vodDetails.size() > 0)
      {

        for (String key : vodDetails.keySet() )
        {
          // An exception inside one category drops that category's remaining entries. Entries
          // already added are kept, and the loop moves on to the next key.
          try
          {
            List<Vod> list = vodDetails.get(key);

            for (int i = 0; i < list.size(); i++) {
              Movie movie;
              String cardImageUrl = (((list.get(i).screenshot_uri).toLowerCase().startsWith("http")) ? list.get(i).screenshot_uri : baseurl+list.get(i).screenshot_uri);
              String sStudio = list.get(i).name;
              String sDescription = list.get(i).description;
              String sExtension = "";
              String sKey = key;
              String sStudio_id = list.get(i).category_id;
              String url = (!TextUtils.isEmpty(list.get(i).cmd) ? list.get(i).cmd: list.get(i).id);

              movie = VodMovieFactory.createSimpleMovie(sStudio, sDescription, sKey, sStudio_id, url, cardImageUrl, cardImageUrl, sExtension);
              movies.add(movie);

            }
          }
          catch(Exception e)
          {
            e.printStackTrace();
          }

        }
      }
    }

    // Unlike the keyed variant, an empty result returns null.
    if (movies!= null)
    {
      if (movies.size() > 0)
      {

        return movies;
      }

    }
    return null;
  }

  /**
   * Flattens all vodStreams categories through createMovie, so each stream id is stored as the
   * video URL and the category key as the studio. As in the other all-keys build, an exception
   * skips only the rest of the current category.
   */
  public static List<Movie> buildMoviesFromVodStreams()
  {
    movies = new ArrayList<>();

    if (vodStreams != null)
    {
      if (vodStreams.size() > 0)
      {

        for (String key : vodStreams.keySet() )
        {
          try
          {
            List<VodStreamsPojo> list = vodStreams.get(key);

            for (int i = 0; i < list.size(); i++) {
              Movie movie;
              String sExtension = "";
              // The container extension is optional: a missing one leaves the extension empty, and
              // a present one is turned into text with toString.
              if(list.get(i).getContainerExtension()!= null) {
                sExtension = list.get(i).getContainerExtension().toString();
              }
              String cardImageUrl = list.get(i).getStreamIcon();
              String sStudio = list.get(i).getName();
              String sDescription = "";
              String sKey = key;
              String sHost = list.get(i).getStreamId();

              movie = VodMovieFactory.createMovie(sStudio, sDescription, sKey, sHost, cardImageUrl, cardImageUrl, sExtension, 0, 0,  Long.MIN_VALUE, 0 );
              movies.add(movie);

            }
          }
          catch(Exception e)
          {
            e.printStackTrace();
          }

        }
      }
    }

    if (movies!= null)
    {
      if (movies.size() > 0)
      {

        return movies;
      }

    }
    return null;
  }

  /**
   * Each series becomes a Movie whose video URL is its series id, turned into text with
   * String.valueOf, and whose cover serves as both images.
   */
  public static List<Movie> buildMoviesFromSeriesStreams()
  {
    movies = new ArrayList<>();

    if (seriesStreams != null)
    {
      if (seriesStreams.size() > 0)
      {

      for (String key: seriesStreams.keySet() )
      {
        try
        {
          List<SeriesStreams> list = seriesStreams.get(key);

          // A key mapped to null ends the whole build with null, even when earlier keys already
          // produced movies.
          if(list == null)
          {
            return null;
          }

          for (int i = 0; i < list.size(); i++) {
            Movie movie;

            String cardImageUrl = list.get(i).getCover();

            String sKey = key;

            String sStudio = list.get(i).getName();
            String sDescription = "";
            String sExtension = "";

            String sStudio_id = String.valueOf(list.get(i).getSeriesId());

            movie = VodMovieFactory.createMovie(sStudio, sDescription, sKey, sStudio_id, cardImageUrl, cardImageUrl, sExtension, 0, 0,  Long.MIN_VALUE, 0 );
            movies.add(movie);

          }
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }

      }
    }
  }

    if (movies!= null)
    {
      if (movies.size() > 0)
      {

        return movies;
      }

    }
    return null;
  }

  /**
   * Here the studio comes from each channel's own category name, not from the key, and the stream
   * id becomes the video URL.
   */
  public static List<Movie> buildMoviesFromPanelChannels(String key)
  {
    movies = new ArrayList<>();

    if (panelChannels != null)
    {
      if (panelChannels.size() > 0)
      {
        List<LiveStreams> list = panelChannels.get(key);

        if (list == null)
        {
          return null;
        }

        for (int i = 0; i < list.size(); i++) {
          Movie movie;

          String cardImageUrl = list.get(i).getStreamIcon();

          String sCategory = list.get(i).getCategoryName();
          String sStudio = list.get(i).getName();
          String sDescription = "";
          String sExtension = "";
          if(list.get(i).getContainerExtension()!=null) {
            sExtension = list.get(i).getContainerExtension().toString();
          }
          String sStudio_id = list.get(i).getStreamId();

          movie = VodMovieFactory.createMovie(sStudio, sDescription, sCategory, sStudio_id, cardImageUrl, cardImageUrl, sExtension, 0, 0,  Long.MIN_VALUE, 0 );
          movies.add(movie);

        }

        return movies;
      }
    }

    return null;
  }


  /**
   * Builds one season's episodes. Per-episode values that are only assigned when present (label,
   * episode key) are never reset. An episode lacking one
   * therefore inherits the previous episode's value. A season or episode number that is not an
   * integer throws NumberFormatException out of this method.
   */
  public static List buildMoviesFromEpisodes(FragmentActivity c, SeasonsDetail seasonsDetail, String iconurl){
          HttpClientFactory.getInstance();
          WatchedPositionStore watchedPositionStore = HttpClientFactory.getWatchedPositionStore(c);

          // Every episode gets this icon as its background image; it is also the card image when
          // no season details are given.
          String iconUrl = (iconurl != null) ? iconurl : "";
          String cardImageUrl = iconUrl;
          String sStudio = "";
          String snum = "";

          if (seasonsDetail != null) {
            // The season cover replaces the icon as the default card image, even when the cover is
            // null.
            cardImageUrl = seasonsDetail.getCover();
            if (seasonsDetail.getSeasonNumber()!= null)
            {
              snum = seasonsDetail.getSeasonNumber().toString();
            }
            if (seasonsDetail.getName()!= null)
            {
              // The season name serves as the episode label until an episode carries both a season
              // and an episode number.
              sStudio = seasonsDetail.getName();
            }
          }


          movies = new ArrayList<>();
        if (episodeDetails != null) {
            if (episodeDetails.size() > 0) {

                {

                    List<EpisodeDetails> list = null;

                    // without a season number the first stored season is used
                    if (snum.equals("")) {
                        // HashMap iteration order decides which stored season comes first.
                        for (Map.Entry<String, List<EpisodeDetails>> entry1: episodeDetails.entrySet()) {
                          list = entry1.getValue();
                            break;
                        }
                    } else {
                        list = episodeDetails.get(snum);
                    }

                    if (list == null) {
                        return null;
                    }

                    Movie movie;
                    long endpos = 0;
                    String seasonCardImageUrl = cardImageUrl;
                    String key = "";
                    String sDescription = "";
                    String sExtension;

                    for (int i = 0; i < list.size(); i++) {
                        // stored positions are looked up by the hashed episode title
                        long startpos = (watchedPositionStore.getStartPosition(AppUtils.sha256Hex(list.get(i).getTitle())) > Long.MIN_VALUE)
                            ? watchedPositionStore.getStartPosition(AppUtils.sha256Hex(list.get(i).getTitle())) : Long.MIN_VALUE;

                        // endpos is only overwritten when a position is stored. Otherwise it is 0.
                        endpos = 0;
                        // The movie's watched position takes the stored start (Long.MIN_VALUE when
                        // none), and its length takes this playback position.
                        if (watchedPositionStore.getPlaybackPosition(AppUtils.sha256Hex(list.get(i).getTitle())) > Long.MIN_VALUE) {
                            endpos = watchedPositionStore.getPlaybackPosition(AppUtils.sha256Hex(list.get(i).getTitle()));
                        }

                        if (list.get(i).getSeasonNumber() != null) {
                            if (list.get(i).getEpisodeNumber() != null) {

                                // For season 2 episode 5 the label reads S (2) E (5) and the
                                // episode key becomes 5.
                                sStudio = "S (" + list.get(i).getSeasonNumber() + ") E (" + list.get(i).getEpisodeNumber() + ")";
                                key = list.get(i).getEpisodeNumber();
                            }
                        }

                        // These are reset for each episode so that one episode's image or plot
                        // does not carry over to the next.
                        cardImageUrl = seasonCardImageUrl;
                        sDescription = "";
                        if (list.get(i).getEpisodeInfo() != null) {
                            if (list.get(i).getEpisodeInfo().getMovieImage() != null) {
                                cardImageUrl = list.get(i).getEpisodeInfo().getMovieImage();
                            }
                            if (list.get(i).getEpisodeInfo().getPlot() != null) {
                                sDescription = list.get(i).getEpisodeInfo().getPlot();
                            }
                        }

                        sExtension = "";
                        if(list.get(i).getContainerExtension() != null) {
                          sExtension = list.get(i).getContainerExtension().toString();
                        }
                        // The default applies only after the season lookup, so with no season
                        // number the first stored season's episodes are all numbered season 1.
                        // Once set, snum keeps that value for later episodes.
                        if(TextUtils.isEmpty(snum)){snum="1";}
                        // key starts empty, so episodes before the first numbered one get episode
                        // 1.
                        if(TextUtils.isEmpty(key)){key="1";}

                        // The season number comes from snum, not from the episode's own season
                        // field. The episode id becomes the video URL and the label becomes the
                        // studio.
                        movie = VodMovieFactory.createMovie(list.get(i).getTitle(), sDescription, sStudio, String.valueOf(list.get(i).getId()), cardImageUrl, iconUrl, sExtension, Integer.parseInt(snum.trim()), Integer.parseInt(key.trim()),  startpos,  endpos );
                        movies.add(movie);

                    }

                    return movies;

                }
            }
        }
        return null;
    }

  /**
   * Keyed form of the vodStreams build: the requested category id becomes the studio and each
   * stream id the video URL. A category that is present but empty yields an empty list.
   */
  public static List<Movie> buildMoviesFromVodStreamsByCategory(String categoryid)
  {
    movies = new ArrayList<>();

    if (vodStreams != null)
    {
      if (vodStreams.size() > 0)
      {
        List<VodStreamsPojo> list = vodStreams.get(categoryid);

        if (list == null)
        {
          return null;
        }

        for (int i = 0; i < list.size(); i++) {
          Movie movie;

          String sExtension = "";
          if(list.get(i).getContainerExtension() != null) {
            sExtension = list.get(i).getContainerExtension().toString();
          }
          String sStudio = list.get(i).getName();
          String sEpisodeNum = list.get(i).getStreamId();
          String sDescription = "";
          String cardImageUrl = list.get(i).getStreamIcon();

          movie = VodMovieFactory.createMovie(sStudio, sDescription, categoryid, sEpisodeNum, cardImageUrl, cardImageUrl, sExtension, 0, 0,  Long.MIN_VALUE, 0 );
          movies.add(movie);

        }

        return movies;
      }
    }

    return null;
  }

  /**
   * Builds one category of seriesStreams: the category id becomes the studio, and each series id
   * the video URL. The extension is always empty, and a present but empty category yields an empty
   * list.
   */
  public static List<Movie> buildMoviesFromSeriesByCategory(String categoryid)
  {
    movies = new ArrayList<>();

    if (seriesStreams != null)
    {
      if (seriesStreams.size() > 0)
      {
        List<SeriesStreams> list = seriesStreams.get(categoryid);

        if (list == null)
        {
          return null;
        }

        for (int i = 0; i < list.size(); i++) {
          Movie movie;

          String sExtension = "";
          String sEpisodeNum = String.valueOf(list.get(i).getSeriesId());
          String sStudio = list.get(i).getName();
          String sDescription = "";
          String cardImageUrl = list.get(i).getCover();
          movie = VodMovieFactory.createMovie(sStudio, sDescription, categoryid, sEpisodeNum, cardImageUrl, cardImageUrl, sExtension, 0, 0,  Long.MIN_VALUE, 0 );
          movies.add(movie);

        }

        return movies;
      }
    }

    return null;

  }
}
