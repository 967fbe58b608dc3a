/*
 * Models one channel row of the TV provider. `fromCursor` fills it from whatever columns a query
 * returned, and `createPassthroughChannel` builds one from an input URI with no row id. A channel
 * has one of two identities: passthrough channels are identified by input id, all others by row
 * id. `equals`, `hashCode` and `getUri` all switch on that flag. Only the browsable and favourite
 * flags can change after creation, which lets the data manager apply pending edits.
 * `DefaultComparator` gives the list order.
 */
package com.solrorio.tv.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.solrorio.tuner.util.ChannelNumber;
import com.solrorio.tv.util.Preferences;

import java.util.Comparator;

import tvcontract.ChannelUriHelper;

/**
 * A channel of the Live TV screens, read from the app's TV provider. The app keeps the IPTV
 * service type in service_id, the favourite flag in internal_provider_flag1 and the channel group
 * in network_affiliation. A passthrough channel stands for a whole (e.g. HDMI) input.
 */
public final class Channel {
    /**
     * An id of -1 marks a channel that is not backed by a provider row. `isValid` and
     * `prefetchImage` test for it.
     */
    public static final long INVALID_ID = -1;
    public static final String COLUMN_BROWSABLE = "browsable";
    /** The favourite flag is kept in internal_provider_flag1. */
    public static final String COLUMN_FAVORITE = "internal_provider_flag1";
    /** prefetchImage type of the channel logo. */
    public static final int LOAD_IMAGE_TYPE_CHANNEL_LOGO = 1;
    /** prefetchImage type of the app-link poster art. */
    public static final int LOAD_IMAGE_TYPE_APP_LINK_POSTER_ART = 3;

    private long id = INVALID_ID;
    private String packageName;
    private String inputId;
    private String type;
    private String displayNumber;
    private String displayName;
    private String description;
    private String networkAffiliation;
    private int serviceId;
    private boolean browsable;
    private boolean searchable;
    private boolean locked;
    private String appLinkText;
    private String appLinkIconUri;
    private String appLinkPosterArtUri;
    private String appLinkIntentUri;
    private long internalProviderFlag1;
    private long internalProviderFlag4;
    /**
     * Only `createPassthroughChannel` sets this, so every channel read from a cursor is a row
     * channel.
     */
    private boolean passthrough;

    private Channel() {
    }

    /** Reads the current row of a channel cursor; missing columns keep their defaults. */
    public static Channel fromCursor(Cursor cursor) {
        Channel c = new Channel();
        int i;
        // Each column is looked up by name and read only when present, so a query with fewer
        // columns still works. Null numeric values are not read and keep their defaults, e.g. a
        // null `_id` stays `INVALID_ID`.
        if ((i = cursor.getColumnIndex("_id")) >= 0 && !cursor.isNull(i)) c.id = cursor.getLong(i);
        if ((i = cursor.getColumnIndex("package_name")) >= 0) c.packageName = cursor.getString(i);
        if ((i = cursor.getColumnIndex("input_id")) >= 0) c.inputId = cursor.getString(i);
        if ((i = cursor.getColumnIndex("type")) >= 0) c.type = cursor.getString(i);
        if ((i = cursor.getColumnIndex("display_number")) >= 0) c.displayNumber = cursor.getString(i);
        if ((i = cursor.getColumnIndex("display_name")) >= 0) c.displayName = cursor.getString(i);
        if ((i = cursor.getColumnIndex("description")) >= 0) c.description = cursor.getString(i);
        if ((i = cursor.getColumnIndex("network_affiliation")) >= 0) c.networkAffiliation = cursor.getString(i);
        if ((i = cursor.getColumnIndex("service_id")) >= 0 && !cursor.isNull(i)) c.serviceId = cursor.getInt(i);
        // A flag is true only when the stored value is exactly 1. Any other number reads as false.
        if ((i = cursor.getColumnIndex("browsable")) >= 0 && !cursor.isNull(i)) c.browsable = cursor.getInt(i) == 1;
        if ((i = cursor.getColumnIndex("searchable")) >= 0 && !cursor.isNull(i)) c.searchable = cursor.getInt(i) == 1;
        if ((i = cursor.getColumnIndex("locked")) >= 0 && !cursor.isNull(i)) c.locked = cursor.getInt(i) == 1;
        if ((i = cursor.getColumnIndex("app_link_text")) >= 0) c.appLinkText = cursor.getString(i);
        if ((i = cursor.getColumnIndex("app_link_icon_uri")) >= 0) c.appLinkIconUri = cursor.getString(i);
        if ((i = cursor.getColumnIndex("app_link_poster_art_uri")) >= 0) c.appLinkPosterArtUri = cursor.getString(i);
        if ((i = cursor.getColumnIndex("app_link_intent_uri")) >= 0) c.appLinkIntentUri = cursor.getString(i);
        if ((i = cursor.getColumnIndex("internal_provider_flag1")) >= 0 && !cursor.isNull(i)) c.internalProviderFlag1 = cursor.getLong(i);
        if ((i = cursor.getColumnIndex("internal_provider_flag4")) >= 0 && !cursor.isNull(i)) c.internalProviderFlag4 = cursor.getLong(i);
        return c;
    }

    /** The channel standing for the input of a passthrough channel URI. */
    public static Channel createPassthroughChannel(Uri uri) {
        // Any other URI throws before its path segments are read.
        if (!ChannelUriHelper.isPassthroughChannelUri(uri)) {
            throw new IllegalArgumentException("URI is not a passthrough channel URI");
        }
        Channel c = new Channel();
        // The second path segment becomes the input id. The row id stays `INVALID_ID`.
        c.inputId = uri.getPathSegments().get(1);
        c.passthrough = true;
        // Passthrough channels start out browsable, so the browsable-only lists include them.
        c.browsable = true;
        return c;
    }

    /** A channel is valid when it is a passthrough channel or has a provider row id. */
    public static boolean isValid(Channel channel) {
        // A null channel is invalid. A passthrough channel is valid even though it has no row id.
        return channel != null && (channel.passthrough || channel.id != INVALID_ID);
    }

    public long getId() {
        return id;
    }

    public Uri getUri() {
        return passthrough ? ChannelUriHelper.buildPassthroughChannelUri(inputId)
                : ChannelUriHelper.buildChannelUri(id);
    }

    public String getPackageName() {
        return packageName;
    }

    public String getInputId() {
        return inputId;
    }

    public String getType() {
        return type;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    /** The channel group. */
    public String getNetworkAffiliation() {
        return networkAffiliation;
    }

    /** The IPTV service type, e.g. 1007 for Jellyfin. */
    public int getServiceId() {
        return serviceId;
    }

    public boolean isBrowsable() {
        return browsable;
    }

    public void setBrowsable(boolean browsable) {
        this.browsable = browsable;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isPassthrough() {
        return passthrough;
    }

    public String getAppLinkText() {
        return appLinkText;
    }

    public String getAppLinkIconUri() {
        return appLinkIconUri;
    }

    public String getAppLinkPosterArtUri() {
        return appLinkPosterArtUri;
    }

    public String getAppLinkIntentUri() {
        return appLinkIntentUri;
    }

    public long getInternalProviderFlag1() {
        return internalProviderFlag1;
    }

    public long getInternalProviderFlag4() {
        return internalProviderFlag4;
    }

    public boolean isFavorite() {
        // Only the value 1 counts as a favourite. `setFavorite` writes 1 or 0, so any other stored
        // value reads as not a favourite.
        return internalProviderFlag1 == 1L;
    }

    public void setFavorite(boolean favorite) {
        this.internalProviderFlag1 = favorite ? 1L : 0L;
    }

    /** Whether the other channel shows the same (read-only) card info: id, names and app link. */
    public boolean hasSameReadOnlyInfo(Channel other) {
        // The strings are compared with the null-safe `TextUtils.equals`. The browsable,
        // favourite, locked and description fields are not compared, so a channel that changed
        // only in those still counts as having the same info.
        return other != null && id == other.id && passthrough == other.passthrough
                && TextUtils.equals(inputId, other.inputId)
                && TextUtils.equals(displayNumber, other.displayNumber)
                && TextUtils.equals(displayName, other.displayName)
                && TextUtils.equals(appLinkText, other.appLinkText)
                && TextUtils.equals(appLinkIntentUri, other.appLinkIntentUri)
                && TextUtils.equals(appLinkPosterArtUri, other.appLinkPosterArtUri);
    }

    /** Loads the logo or the app-link poster art into the image cache at the given size. */
    public void prefetchImage(Context context, int type, int maxWidth, int maxHeight) {
        Object source = null;
        // A logo needs a row id, so passthrough channels and channels without an id load nothing.
        // A type other than the two constants also loads nothing.
        if (type == LOAD_IMAGE_TYPE_CHANNEL_LOGO && id != INVALID_ID && !passthrough) {
            source = ChannelUriHelper.buildChannelLogoUri(id);
        } else if (type == LOAD_IMAGE_TYPE_APP_LINK_POSTER_ART && !TextUtils.isEmpty(appLinkPosterArtUri)) {
            source = Uri.parse(appLinkPosterArtUri);
        }
        if (source != null) {
            // Using the application context ties the preload to the application's lifecycle rather
            // than to an activity's.
            Glide.with(context.getApplicationContext()).load(source).preload(maxWidth, maxHeight);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Channel)) return false;
        Channel other = (Channel) o;
        // A passthrough channel equals only another passthrough channel with the same input id. A
        // row channel equals only another row channel with the same id. A passthrough channel and
        // a row channel never match.
        return passthrough ? other.passthrough && TextUtils.equals(inputId, other.inputId)
                : !other.passthrough && id == other.id;
    }

    @Override
    public int hashCode() {
        // Hashes the same field that `equals` compares, so equal channels always get equal hash
        // codes.
        return passthrough ? (inputId == null ? 0 : inputId.hashCode()) : Long.hashCode(id);
    }

    @Override
    public String toString() {
        return "Channel{id=" + id + ", inputId=" + inputId + ", displayNumber=" + displayNumber
                + ", displayName=" + displayName + "}";
    }

    /** Orders channels by input, then by channel number, then by name. */
    public static final class DefaultComparator implements Comparator<Channel> {
        private final Context context;
        private final Preferences preferences;

        public DefaultComparator(Context context, Preferences preferences) {
            this.context = context;
            this.preferences = preferences;
        }

        @Override
        public int compare(Channel lhs, Channel rhs) {
            if (lhs == rhs) return 0;
            // Compares the input ids first, and `compareText` sorts a null input last.
            int result = compareText(lhs.inputId, rhs.inputId);
            if (result != 0) return result;
            // `ChannelNumber` is parsed only when there is a display number. When exactly one side
            // has a number, that side sorts first: with lhs "5" and rhs null the result is -1, so
            // lhs comes first.
            ChannelNumber a = lhs.displayNumber == null ? null : ChannelNumber.parse(lhs.displayNumber);
            ChannelNumber b = rhs.displayNumber == null ? null : ChannelNumber.parse(rhs.displayNumber);
            if (a != null && b != null) {
                result = a.compareTo(b);
            } else if (a != null || b != null) {
                // With `a` null and `b` set the result is 1, so the numbered rhs sorts first.
                result = a == null ? 1 : -1;
            }
            if (result != 0) return result;
            result = compareText(lhs.displayName, rhs.displayName);
            // The row id is the last tie-break, so two channels compare equal only when input,
            // number, name and id all match.
            return result != 0 ? result : Long.compare(lhs.id, rhs.id);
        }

        /**
         * A null string sorts after any string. Two non-null strings use `String.compareTo`, which
         * is case-sensitive and puts uppercase letters before lowercase.
         */
        private static int compareText(String a, String b) {
            if (a == null) return b == null ? 0 : 1;
            if (b == null) return -1;
            return a.compareTo(b);
        }
    }
}
