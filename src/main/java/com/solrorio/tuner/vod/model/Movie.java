/*
 * Holds one catalogue entry as a mutable bean that Gson fills from JSON keys with the same names
 * as the fields, and that Java serialization can also carry. The factory in this package fills it
 * through the setters, and callers read it back through the getters. Every String starts empty and
 * every number starts at zero. Gson builds this class through its implicit no-argument
 * constructor, so any key the JSON omits keeps that default.
 */
package com.solrorio.tuner.vod.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public final class Movie implements Serializable {

  /**
   * Pins the serialization stream version, so saved instances keep deserializing while the field
   * layout stays compatible. Java serialization reads it even though it is package-private rather
   * than private.
   */
  static final long serialVersionUID = 727566175075960653L;

  /**
   * Factory-built entries set this to AppUtils.sha256Hex of the title, so equal titles give equal
   * ids. It stays empty if hashing throws.
   */
  @SerializedName(value = "id")
  private String id = "";

  @SerializedName(value = "title")
  private String title = "";

  @SerializedName(value = "description")
  private String description = "";

  @SerializedName(value = "bgImageUrl")
  private String bgImageUrl = "";

  @SerializedName(value = "cardImageUrl")
  private String cardImageUrl = "";

  @SerializedName(value = "videoUrl")
  private String videoUrl = "";

  /**
   * The factory fills this with a category name or key, or for episodes with a label such as S (2)
   * E (5).
   */
  @SerializedName(value = "studio")
  private String studio = "";
  /**
   * Only createSimpleMovie sets this, with a category id; createMovie leaves it empty.
   */
  @SerializedName(value = "studio_id")
  private String studio_id = "";

  @SerializedName(value = "extension")
  private String extension = "";

  @SerializedName(value = "season_num")
  private int season_num = 0;

  @SerializedName(value = "episode_num")
  private int episode_num = 0;

  /**
   * The factory stores Long.MIN_VALUE here to mark an entry with no saved start position.
   */
  @SerializedName(value = "watchedposition")
  private long watchedposition = 0;

  /**
   * For episodes the factory puts the stored playback position here; every other factory entry
   * gets 0.
   */
  @SerializedName(value = "movielength")
  private long movielength = 0;

  @SerializedName(value = "watched")
  private boolean watched = false;

  @SerializedName(value = "type")
  private int type = 0;

  @SerializedName(value = "host")
  private String host = "";

  @SerializedName(value = "cmd")
  private String cmd = "";

  @SerializedName(value = "username")
  private String username = "";

  @SerializedName(value = "password")
  private String password = "";

  @SerializedName(value = "macaddress")
  private String macaddress = "";


  /**
   * Prints every field except description, and quotes every value except id.
   */
  @Override
  public String toString() {
    return "Movie{"
      + "id="
      + id
      + ", title='"
      + title
      + "', studio='"
      + studio
      + "', studio_id='"
      + studio_id
      + "', videoUrl='"
      + videoUrl
      + "', backgroundImageUrl='"
      + bgImageUrl
      + "', cardImageUrl='"
      + cardImageUrl
      + "', extension='"
      + extension
      + "', season_num='"
      + season_num
      + "', episode_num='"
      + episode_num
      + "', watchedposition='"
      + watchedposition
      + "', movielength='"
      + movielength
      + "', watched='"
      + watched
      + "', type='"
      + type
      + "', host='"
      + host
      + "', cmd='"
      + cmd
      + "', username='"
      + username
      + "', password='"
      + password
      + "', macaddress='"
      + macaddress
      + "'}";
  }

  public String getBgImageUrl() {
    return bgImageUrl;
  }

  public String getCardImageUrl() {
    return cardImageUrl;
  }

  public String getDescription() {
    return description;
  }

  public int getEpisodeNum() {
    return episode_num;
  }

  public String getExtension() {
    return extension;
  }

  public String getId() {
    return id;
  }

  public long getMovieLength() {
    return movielength;
  }

  public String getStudio() {
    return studio;
  }

  /**
   * Uses only id, title, video URL, both image URLs and extension. Progress fields such as the
   * watched position leave the hash unchanged, so updating them keeps the value stable in
   * hash-based collections.
   */
  @Override
  public int hashCode() {
    return Objects.hash(id, title, videoUrl, bgImageUrl, cardImageUrl, extension);
  }

  public String getStudioId() {
    return studio_id;
  }

  public String getTitle() {
    return title;
  }

  public String getVideoUrl() {
    return videoUrl;
  }

  public long getWatchedPosition() {
    return watchedposition;
  }

  public void setBgImageUrl(String bgImageUrl) {
    this.bgImageUrl = bgImageUrl;
  }

  public void setCardImageUrl(String cardImageUrl) {
    this.cardImageUrl = cardImageUrl;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setEpisodeNum(int episodeNum) {
    episode_num = episodeNum;
  }

  public void setExtension(String extension) {
    this.extension = extension;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setMovieLength(long movieLength) {
    movielength = movieLength;
  }

  public void setSeasonNum(int seasonNum) {
    season_num = seasonNum;
  }

  public void setStudio(String studio) {
    this.studio = studio;
  }

  public void setStudioId(String studioId) {
    studio_id = studioId;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setVideoUrl(String videoUrl) {
    this.videoUrl = videoUrl;
  }

  public void setWatchedPosition(long watchedPosition) {
    watchedposition = watchedPosition;
  }
}
