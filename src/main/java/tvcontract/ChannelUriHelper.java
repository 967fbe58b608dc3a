package tvcontract;

import android.content.ContentResolver;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The contract of the app's own TV provider (authority {@value #AUTHORITY}): content URIs, URI
 * builders and checks, and the genre encoding, in the form of android.media.tv.TvContract (same
 * path segments "channel", "program", "recorded_program", "preview_program", "passthrough" and
 * the same query parameters).
 */
public final class ChannelUriHelper {
    /**
     * Every builder and check uses this authority, so URIs of other providers never pass the
     * checks.
     */
    public static final String AUTHORITY = "com.galmetix.media.tv";

    private static final String PATH_CHANNEL = "channel";
    private static final String PATH_PROGRAM = "program";
    private static final String PATH_RECORDED_PROGRAM = "recorded_program";
    private static final String PATH_PREVIEW_PROGRAM = "preview_program";
    private static final String PATH_PASSTHROUGH = "passthrough";

    /**
     * Names of the query parameters added to collection URIs; ids and times are written as decimal
     * strings.
     */
    public static final String PARAM_INPUT = "input";
    public static final String PARAM_CHANNEL = "channel";
    public static final String PARAM_START_TIME = "start_time";
    public static final String PARAM_END_TIME = "end_time";

    private ChannelUriHelper() {
    }

    public static Uri buildChannelUri(long channelId) {
        // The id becomes the second path segment, so the result passes isChannelUriForTunerInput.
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY)
                .appendPath(PATH_CHANNEL).appendPath(String.valueOf(channelId)).build();
    }

    public static Uri buildPassthroughChannelUri(String inputId) {
        // Uri.Builder encodes the input id as one path segment, giving passthrough/<inputId>,
        // which isChannelUriForPassthroughInput accepts.
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY)
                .appendPath(PATH_PASSTHROUGH).appendPath(inputId).build();
    }

    public static Uri buildChannelLogoUri(long channelId) {
        return buildChannelLogoUri(buildChannelUri(channelId));
    }

    /** The logo URI of a channel, e.g. content://com.galmetix.media.tv/channel/5/logo. */
    public static Uri buildChannelLogoUri(Uri channelUri) {
        // Only tuner channel URIs are accepted. A passthrough URI has a different first segment
        // and a logo URI has three segments, so both throw.
        if (!isChannelUriForTunerInput(channelUri)) {
            throw new IllegalArgumentException("Not a channel: " + channelUri);
        }
        // The added third segment means the result no longer passes isChannelUri.
        return Uri.withAppendedPath(channelUri, "logo");
    }

    /** The channels of one input; all channels when inputId is null. */
    public static Uri buildChannelsUriForInput(String inputId) {
        // With a null input the plain channel table URI is returned; an input "x" gives
        // .../channel?input=x.
        Uri.Builder builder = Channels.CONTENT_URI.buildUpon();
        if (inputId != null) {
            builder.appendQueryParameter(PARAM_INPUT, inputId);
        }
        return builder.build();
    }

    public static Uri buildProgramUri(long programId) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY)
                .appendPath(PATH_PROGRAM).appendPath(String.valueOf(programId)).build();
    }

    public static Uri buildProgramsUriForChannel(long channelId) {
        // Filters the program table by channel, e.g. channel 7 gives .../program?channel=7.
        return Programs.CONTENT_URI.buildUpon()
                .appendQueryParameter(PARAM_CHANNEL, String.valueOf(channelId)).build();
    }

    /** The programs of a channel that overlap the time range, in epoch milliseconds. */
    public static Uri buildProgramsUriForChannel(long channelId, long startTime, long endTime) {
        // Starts from the single-channel URI, so channel comes first: channel 7 from 1000 to 2000
        // gives .../program?channel=7&start_time=1000&end_time=2000. The times are written as
        // given; no order between them is checked here.
        return buildProgramsUriForChannel(channelId).buildUpon()
                .appendQueryParameter(PARAM_START_TIME, String.valueOf(startTime))
                .appendQueryParameter(PARAM_END_TIME, String.valueOf(endTime)).build();
    }

    public static Uri buildRecordedProgramUri(long recordedProgramId) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY)
                .appendPath(PATH_RECORDED_PROGRAM).appendPath(String.valueOf(recordedProgramId)).build();
    }

    public static Uri buildPreviewProgramUri(long previewProgramId) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY)
                .appendPath(PATH_PREVIEW_PROGRAM).appendPath(String.valueOf(previewProgramId)).build();
    }

    private static boolean isTvUri(Uri uri) {
        // A null URI fails every check instead of throwing.
        return uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                && AUTHORITY.equals(uri.getAuthority());
    }

    private static boolean isTwoSegmentUriStartingWith(Uri uri, String pathSegment) {
        // Requires exactly two segments, so the table URI alone (one segment) or a logo URI (three
        // segments) is rejected.
        List<String> pathSegments = uri.getPathSegments();
        return pathSegments.size() == 2 && pathSegment.equals(pathSegments.get(0));
    }

    public static boolean isChannelUri(Uri uri) {
        // True both for tuner channels (channel/<id>) and for passthrough channels
        // (passthrough/<input>).
        return isChannelUriForTunerInput(uri) || isChannelUriForPassthroughInput(uri);
    }

    public static boolean isChannelUriForTunerInput(Uri uri) {
        return isTvUri(uri) && isTwoSegmentUriStartingWith(uri, PATH_CHANNEL);
    }

    public static boolean isChannelUriForPassthroughInput(Uri uri) {
        return isTvUri(uri) && isTwoSegmentUriStartingWith(uri, PATH_PASSTHROUGH);
    }

    public static boolean isPassthroughChannelUri(Uri uri) {
        // Gives the same answer as isChannelUriForPassthroughInput.
        return isChannelUriForPassthroughInput(uri);
    }

    public static boolean isProgramUri(Uri uri) {
        // Accepts only item URIs; the id segment is not checked to be numeric.
        return isTvUri(uri) && isTwoSegmentUriStartingWith(uri, PATH_PROGRAM);
    }

    public static final class Channels {
        /**
         * The same path as the builders' item URIs without the id; buildChannelsUriForInput adds
         * query parameters to it.
         */
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + AUTHORITY + "/" + PATH_CHANNEL);

        private Channels() {
        }
    }

    public static final class Programs {
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + AUTHORITY + "/" + PATH_PROGRAM);

        private Programs() {
        }

        /**
         * Genre lists stored in one text column: the genres joined by ',', where a ',' or '"'
         * inside a genre is preceded by '"'.
         */
        public static final class Genres {
            private static final char DOUBLE_QUOTE = '"';
            private static final char COMMA = ',';
            private static final String DELIMITER = ",";
            private static final String[] EMPTY_STRING_ARRAY = new String[0];

            private Genres() {
            }

            /**
             * A null array gives null and an empty array gives an empty string. Each genre is
             * escaped and the results are joined with ',', e.g. {"Drama", "Kids, Family"} gives
             * Drama,Kids", Family.
             */
            public static String encode(String... genres) {
                if (genres == null) {
                    return null;
                }
                StringBuilder sb = new StringBuilder();
                String separator = "";
                for (String genre : genres) {
                    sb.append(separator).append(encodeToGenreString(genre));
                    separator = DELIMITER;
                }
                return sb.toString();
            }

            private static String encodeToGenreString(String genre) {
                StringBuilder sb = new StringBuilder();
                // Each quote or comma gets a '"' in front so that parse can tell it from a
                // separator; other characters pass unchanged.
                for (char c : genre.toCharArray()) {
                    if (c == DOUBLE_QUOTE || c == COMMA) {
                        sb.append(DOUBLE_QUOTE);
                    }
                    sb.append(c);
                }
                return sb.toString();
            }

            public static String[] parse(String genres) {
                // Null or empty input yields the shared empty array, never null.
                if (TextUtils.isEmpty(genres)) {
                    return EMPTY_STRING_ARRAY;
                }
                // Fast path when there is nothing to unescape or split; only the surrounding
                // spaces are removed.
                if (genres.indexOf(COMMA) == -1 && genres.indexOf(DOUBLE_QUOTE) == -1) {
                    return new String[] {genres.trim()};
                }
                StringBuilder sb = new StringBuilder();
                List<String> results = new ArrayList<>();
                int length = genres.length();
                // True right after an unescaped '"'. The next character is then taken literally,
                // whatever it is, and the flag clears.
                boolean escape = false;
                for (int i = 0; i < length; ++i) {
                    char c = genres.charAt(i);
                    switch (c) {
                        case DOUBLE_QUOTE:
                            if (!escape) {
                                // The escaping quote itself is dropped.
                                escape = true;
                                continue;
                            }
                            // A quote that follows an escaping quote is kept as a literal '"'.
                            break;
                        case COMMA:
                            if (!escape) {
                                // An unescaped comma ends a genre. Blank pieces are dropped, so
                                // "a,,b" gives [a, b], and spaces around each genre are trimmed.
                                String string = sb.toString().trim();
                                if (string.length() > 0) {
                                    results.add(string);
                                }
                                sb = new StringBuilder();
                                continue;
                            }
                            break;
                        default:
                            break;
                    }
                    sb.append(c);
                    escape = false;
                }
                // Flushes the last genre. Tracing Drama,Kids", Family: Drama ends at the first
                // comma, the escaped comma stays inside the second genre, and the two genres
                // encode started from come back.
                String string = sb.toString().trim();
                if (string.length() > 0) {
                    results.add(string);
                }
                return results.toArray(new String[results.size()]);
            }
        }
    }

    public static final class RecordedPrograms {
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + AUTHORITY + "/" + PATH_RECORDED_PROGRAM);

        private RecordedPrograms() {
        }
    }

    public static final class PreviewPrograms {
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + AUTHORITY + "/" + PATH_PREVIEW_PROGRAM);

        private PreviewPrograms() {
        }
    }
}
