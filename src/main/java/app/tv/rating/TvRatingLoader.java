/*
 * Loads content-rating systems from the TV input service and turns TvContentRating values into
 * readable text. loadChannels clears the shared results list, asks the service for its
 * rating-system entries, and reads each entry's XML resource. It then appends the parsed
 * TvInputInfo objects to results. describeRating searches that same list, and RatingFilter also
 * searches it. Until loadChannels has run, results is empty and lookups find nothing.
 */
package app.tv.rating;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.RemoteException;

import com.galmetix.media.tv.TvInputServiceHost;
import com.solrorio.tv.R;
import com.solrorio.tv.util.Preferences;

import android.media.tv.TvContentRating;
import tvinput.TvHardwareInfo;

import java.util.ArrayList;
import java.util.List;

public final class TvRatingLoader {
    public final Context context;
    public final ArrayList results = new ArrayList();
    public final Preferences.ServiceProvider provider;

    /**
     * UNRATED gets a fixed string resource. Otherwise the first input whose package matches the
     * rating's domain and whose component matches its rating system is searched for the main
     * rating id. If nothing matches, the method returns null.
     */
    public final String describeRating(TvContentRating event) {
        if (TvContentRating.UNRATED.equals(event)) {
            return context.getResources().getString(R.string.unrated_rating_name);
        }
        TvInputInfo.Rating rating = null;
        if (event != null && results != null) {
            search:
            for (TvInputInfo input : (ArrayList<TvInputInfo>) results) {
                if (input.packageName.equals(event.getDomain()) && input.componentName.equals(event.getRatingSystem())) {
                    for (TvInputInfo.Rating currRating : input.ratings) {
                        if (currRating.id.equals(event.getMainRating())) {
                            rating = currRating;
                            // The labelled break ends both loops at the first matching rating.
                            break search;
                        }
                    }
                }
            }
        }

        if (rating == null) {
            return null;
        }
        ArrayList<TvInputInfo.SubRating> subRatings = new ArrayList<>();
        List<TvInputInfo.SubRating> subRatingRead = rating.subRatings;
        if (subRatingRead != null && event != null && event.getSubRatings() != null) {
            // Sub-ratings are listed in the event's order, and ids that the rating does not define
            // are skipped.
            for (String subRatingId : event.getSubRatings()) {
                for (TvInputInfo.SubRating sub : subRatingRead) {
                    if (sub.id.equals(subRatingId)) {
                        subRatings.add(sub);
                        break;
                    }
                }
            }
        }

        if (!subRatings.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (TvInputInfo.SubRating subRating : subRatings) {
                sb.append(subRating.name);
                sb.append(", ");
            }
            // Example: title "T" with sub-ratings named "A" and "B" builds "A, B, ", trims the
            // trailing comma and space, and returns "T (A, B)".
            return rating.title + " (" + sb.substring(0, sb.length() - 2) + ")";
        }

        return rating.title;
    }

    public final void loadChannels() {
        ArrayList results = this.results;
        // Clearing first means a failed load leaves results empty rather than holding stale
        // entries.
        results.clear();
        Preferences.ServiceHolder providerHolder = (Preferences.ServiceHolder) this.provider;
        ErrorFragment errorFragment = new ErrorFragment(this.context);
        providerHolder.getClass();
        List list = null;
        try {
            final TvInputServiceHost service = providerHolder.host;
            service.getClass();
            try {
                list = service.binder.getContentRatingSystemList(0);
            } catch (RemoteException e) {
                // The RemoteException becomes a RuntimeException that the outer catch prints, so
                // list stays null and the method returns with nothing loaded.
                throw new RuntimeException();
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        if (list == null) {
            return;
        }
        for (TvHardwareInfo tvHardwareInfo : (List<TvHardwareInfo>) list) {
            Uri uri = tvHardwareInfo.uri;
            List<TvInputInfo> tvInputInfo = null;
            try {
                String authority = uri.getAuthority();
                // ContentUris.parseId reads the last path segment as a number, and it is used with
                // the authority as the package name to look up the XML resource.
                int parseId = (int) ContentUris.parseId(uri);
                try (XmlResourceParser xml = errorFragment.context.getPackageManager().getXml(authority, parseId, null)) {
                    if (xml == null) {
                        throw new IllegalArgumentException("Cannot get XML with URI " + uri);
                    }
                    // Bit 1 of appInfo.flags, inverted, is passed as the third argument to parse.
                    boolean isOverride = (tvHardwareInfo.appInfo.flags & 1) != 0;
                    tvInputInfo = errorFragment.parse(xml, authority, !isOverride);
                }
            } catch (Exception e) {
            }
            if (tvInputInfo != null) {
                results.addAll(tvInputInfo);
            }
        }
    }

    public TvRatingLoader(Context context, Preferences.ServiceHolder provider) {
        this.context = context;
        this.provider = provider;
    }
}
