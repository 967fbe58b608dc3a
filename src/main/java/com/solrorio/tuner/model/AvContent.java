/*
 * Holds one media entry (title, logo, group, category, stream link, two numeric ids, channel
 * numbers, favorite flag) and turns it into a JSON object under fixed keys. toString returns that
 * JSON text, so logging or string use goes through toJson. Equality compares the two ids plus four
 * of the text fields.
 */
package com.solrorio.tuner.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AvContent {
	/**
	 * Key names used by toJson; the "epgId" key carries mId, and some keys here are not written by
	 * toJson.
	 */
	private static final String KEY_EPG_ID = "epgId";
	private static final String KEY_CONTENTID = "contentId";
	private static final String KEY_GENRES = "genres";
	private static final String KEY_LOGO = "logo";
	private static final String KEY_MEDIA_URL = "url";
	private static final String KEY_NAME = "name";
	private static final String KEY_NUMBER = "number";
	private static final String KEY_URI = "uri";
	private static final String KEY_FAVORITE = "favorite";
	private static final String KEY_SOURCE = "service";
	private static final String KEY_AUDIO_ONLY = "audioOnly";
	private static final String KEY_GROUP = "group";
	private static final String KEY_CATEGORY = "category";

	private String mTitle;
	private String mLogo;
	private String mGroup;
	private String mContentLink;
	private String mContentCategory;
	private long mContentId;
	/**
	 * Filled from the epgId argument in the constructors that take one, and written under the
	 * "epgId" key.
	 */
	private int mId;
	private String mChannelGenres;
	private String mChannelUri;
	/**
	 * Favorite is kept as text, not a boolean, and passed through unchanged by isFavorite and
	 * toJson.
	 */
	private String mFavorite;
	private String mNumber;
	/**
	 * Once this holds a non-empty value, setOrigNumber no longer replaces it.
	 */
	private String mOrigNumber;

	/**
	 * Every string field except the channel URI starts as "", so equals and toJson see empty text
	 * rather than null; mId stays at Java's default 0.
	 */
	public AvContent() {
		mTitle = "";
		mLogo = "";
		mGroup = "";
		mContentLink = "";
		mContentCategory = "";
		mContentId = 0;
		mNumber = "";
		mOrigNumber = "";
		mChannelUri = null;
		mFavorite = "";
		mChannelGenres = "";
	}

	/**
	 * Fields not passed here keep Java defaults, null for the strings and 0 for both ids.
	 */
	public AvContent(String title, String logo, String group, String category,
			String link) {
		mTitle = title;
		mLogo = logo;
		mGroup = group;
		mContentCategory = category;
		mContentLink = link;
	}

	public AvContent(String title, String logo, String group, String category,
			String link, int id) {
		mTitle = title;
		mLogo = logo;
		mGroup = group;
		mContentCategory = category;
		mContentLink = link;
		mId = id;
	}

	public AvContent(String title, String logo, String group, String category,
			String link, int id, String number, String origNumber,
			String favorite) {
		mTitle = title;
		mLogo = logo;
		mGroup = group;
		mContentCategory = category;
		mContentLink = link;
		mId = id;
		mNumber = number;
		mOrigNumber = origNumber;
		mFavorite = favorite;
	}

	/**
	 * The epgId argument goes into mId, not into a separate field.
	 */
	public AvContent(String title, String logo, String group, String category,
			String link, long contentId, int epgId) {
		mTitle = title;
		mLogo = logo;
		mGroup = group;
		mContentCategory = category;
		mContentLink = link;
		mContentId = contentId;
		mId = epgId;
	}

	public AvContent(String title, String logo, String group, String category,
			String link, long contentId, int epgId, String number,
			String origNumber, String favorite) {
		mTitle = title;
		mLogo = logo;
		mGroup = group;
		mContentCategory = category;
		mContentLink = link;
		mId = epgId;
		mContentId = contentId;
		mNumber = number;
		mOrigNumber = origNumber;
		mFavorite = favorite;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AvContent)) {
			return false;
		} else {
			AvContent other = (AvContent) o; /* true if ids, title, logo, link and category are the same */
			// Group, numbers, favorite and genres are not compared, so two entries differing only
			// there are equal; this object's title, logo, link and category must be non-null.
			return (mId == other.mId) && mContentId == other.mContentId
					&& mTitle.equals(other.mTitle)
					&& mLogo.equals(other.mLogo)
					&& mContentLink.equals(other.mContentLink)
					&& mContentCategory.equals(other.mContentCategory);
		}
	}

	public String getContentCategory() {
		return mContentCategory;
	}

	public long getContentId() {
		return mContentId;
	}

	public String getContentLink() {
		return mContentLink;
	}

	public String getGenres() {
		return mChannelGenres;
	}

	public String getGroup() {
		return mGroup;
	}

	public int getId() {
		return mId;
	}

	public String getLogo() {
		return mLogo;
	}

	public String getNumber() {
		return mNumber;
	}

	public String getOrigNumber() {
		return mOrigNumber;
	}

	public String getTitle() {
		return mTitle;
	}

	/**
	 * Returns the stored favorite string, not a boolean.
	 */
	public String isFavorite() {
		return mFavorite;
	}

	public void setContentId(long contentID) {
		mContentId = contentID;
	}

	public void setFavorite(String favorite) {
		mFavorite = favorite;
	}

	public void setGenres(String genres) {
		mChannelGenres = genres;
	}

	public void setId(int id) {
		mId = id;
	}

	public void setNumber(String number) {
		mNumber = number;
	}

	public void setOrigNumber(String number) {
		// Write-once behaviour: with mOrigNumber "", a call with "5" stores it, and a later call
		// with "7" leaves "5".
		if (mOrigNumber == null || mOrigNumber.equals("")) {
			mOrigNumber = number;
		}
	}

	/**
	 * Writes ten keys; the original number and the channel URI are not included.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject object = new JSONObject();
		object.put(KEY_EPG_ID, getId());
		object.put(KEY_CONTENTID, getContentId());
		object.put(KEY_GENRES, getGenres());
		object.put(KEY_LOGO, getLogo());
		object.put(KEY_MEDIA_URL, getContentLink());
		object.put(KEY_NAME, getTitle());
		object.put(KEY_NUMBER, getNumber());
		object.put(KEY_FAVORITE, isFavorite());
		object.put(KEY_GROUP, getGroup());
		object.put(KEY_CATEGORY, getContentCategory());
		return object;
	}

	@Override
	public String toString() {
		try {
			return toJson().toString();
		} catch (JSONException e) {
			// Only the message text of the JSONException is kept in the unchecked exception.
			throw new RuntimeException(e.getMessage());
		}
	}
}
