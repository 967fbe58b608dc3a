/*
 * Holds shared constants for a TV input: the component name of a tuner input service,
 * case-insensitive regexes that pull quoted attribute values such as tvg-id, tvg-logo or
 * group-title out of playlist text, two patterns that recognise stream URLs, and a list of genre
 * keys.
 */
package app.config;

import android.content.ComponentName;

import java.util.regex.Pattern;

public final class TvConfig {
    public static final ComponentName tvInputService = new ComponentName("com.solrorio.tv", "com.solrorio.tuner.tv.service.CTvInputService");
    /**
     * The dot after the key matches any single character and the lazy group stops at the next
     * quote, so tvg-id="abc" gives group 1 as abc.
     */
    public static final Pattern tvgIdPattern = Pattern.compile("tvg-id.\"(.*?)\"", Pattern.CASE_INSENSITIVE);
    public static final Pattern tvgLogoPattern = Pattern.compile("tvg-logo.\"(.*?)\"", Pattern.CASE_INSENSITIVE);
    public static final Pattern tvgNamePattern = Pattern.compile("tvg-name.\"(.*?)\"", Pattern.CASE_INSENSITIVE);
    public static final Pattern groupTitlePattern = Pattern.compile("group-title.\"(.*?)\"", Pattern.CASE_INSENSITIVE);
    public static final Pattern urlTvgPattern = Pattern.compile("url-tvg.\"(.*?)\"", Pattern.CASE_INSENSITIVE);
    public static final Pattern xTvgUrlPattern = Pattern.compile("x-tvg-url.\"(.*?)\"", Pattern.CASE_INSENSITIVE);
    /**
     * Not anchored, so find() also hits the tvg-url part inside an x-tvg-url attribute.
     */
    public static final Pattern tvgUrlPattern = Pattern.compile("tvg-url.\"(.*?)\"", Pattern.CASE_INSENSITIVE);
    public static final Pattern tvgChnoPattern = Pattern.compile("tvg-chno.\"(.*?)\"", Pattern.CASE_INSENSITIVE);
    public static final Pattern liveStreamUrlPattern = Pattern.compile("(https|http)://[^/]+/(live|movie|series)/[^/]+/[^/]+/\\d+(\\.m3u8|\\.ts|$)", Pattern.CASE_INSENSITIVE);
    /**
     * Same shape, but the first path segment can be anything.
     */
    public static final Pattern streamUrlPattern = Pattern.compile("(https|http)://[^/]+/[^/]+/[^/]+/\\d+(\\.m3u8|\\.ts|$)", Pattern.CASE_INSENSITIVE);
    public static final String[] genres = {"ANIMAL_WILDLIFE", "ARTS", "COMEDY", "DRAMA", "EDUCATION", "ENTERTAINMENT", "FAMILY_KIDS", "GAMING", "LIFE_STYLE", "MOVIES", "MUSIC", "NEWS", "PREMIER", "SHOPPING", "SPORTS", "TECH_SCIENCE", "TRAVEL"};
}
