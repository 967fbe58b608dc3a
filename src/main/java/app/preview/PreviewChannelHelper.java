/*
 * Publishes a named preview channel and its programs to the TV provider through the content
 * resolver. publishChannel is the entry point: it reuses the stored channel id, else looks the
 * channel up by display name, else inserts a new channel row built by createBrowseBuilder, and
 * then calls replacePrograms to clear and reinsert that channel's programs. findChannelIdByName
 * also deletes extra rows sharing the name, so publishChannel and removeByName work against one
 * channel per name. The PreviewChannel and PreviewProgram objects passed in are changed to hold
 * the assigned channel and program ids, which later calls read to skip work.
 */
package app.preview;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import app.config.TvConfig;
import app.playlist.PrefsHelper;

import com.solrorio.tuner.ui.MainActivity;
import com.solrorio.tuner.util.ChannelImporter;

import tvcontract.ChannelUriHelper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import channelstore.ChannelLogoHelper;
import channelstore.ChannelRefresher;
import channelstore.ChannelValues;
import channelstore.PreviewProgramValues;

/*
 * Preview program.
 */
public final class PreviewChannelHelper {
    /**
     * replacePrograms inserts each new program row at this URI, and the returned row URI carries
     * the new id.
     */
    public static final Uri previewUri =
            Uri.parse("content://com.galmetix.media.tv/preview_program");
    /**
     * Columns read for each channel row by findChannelIdByName, where only display_name is
     * compared.
     */
    @TargetApi(21)
    public static final String[] projection = { "_id", "display_name", "browsable" };

    /**
     * Deletes every program row of channel cid, then inserts the list in order, so list position
     * sets the ranking through the weight column.
     */
    public static void replacePrograms(Context context, long cid, List<PreviewProgram> seriesDetailsIterator) {
        // -1 marks a channel that was never created, for example when the insert in publishChannel
        // failed, so nothing is touched.
        if (cid == -1) {
            return;
        }
        // An empty list returns before the delete, so the channel keeps whatever programs it
        // already has.
        if (seriesDetailsIterator.size() == 0) {
            return;
        }
        ContentValues vo;
        // Weight counts down from the list size: with three programs the first gets 3, the second
        // 2 and the third 1.
        int weight = seriesDetailsIterator.size();
        Uri uri;
        ContentResolver cr = context.getContentResolver();
        Uri channelUri =
                ChannelRefresher.TvInputClient.programsUri
                        .buildUpon()
                        .appendQueryParameter("channel", String.valueOf(cid))
                        .build();
        // Clearing first keeps repeated publishes from piling up program rows for the same
        // channel.
        cr.delete(channelUri, null, null);

        for (int i = 0; i < seriesDetailsIterator.size(); i++, weight--) {
            PreviewProgram pr = seriesDetailsIterator.get(i);
            // Only programs without a stored row id are inserted; a program that already has one
            // is skipped, though weight still decrements for it.
            if (pr.previewProgramId == -1) {
                PreviewProgramValues.CacheModel vb = new PreviewProgramValues.CacheModel();
                cr = context.getContentResolver();
                vo = vb.values;
                Uri previewVideoUri = pr.videoUrl == null ? null : Uri.parse(pr.videoUrl);
                // On API 26 and above the preview video URI is replaced by one built from
                // programId under the preview-program content URI, with the TV input service as
                // the input parameter.
                if (Build.VERSION.SDK_INT >= 26) {
                    previewVideoUri = ChannelUriHelper.PreviewPrograms.CONTENT_URI.buildUpon().appendEncodedPath(pr.programId).appendQueryParameter("input", TvConfig.tvInputService.flattenToShortString()).build();
                }
                Uri posterArtUri = pr.posterArtUrl == null ? null : Uri.parse(pr.posterArtUrl);
                int posterArtAspectRatio = pr.aspectRatio;
                String contentId = pr.contentId;
                String des = pr.description;
                String title = pr.title;
                // Any type other than COSMIDVR, including null, counts as live.
                boolean isLive = (pr.type != null && pr.type.equals("COSMIDVR")) ? false : true;
                if (isLive) {
                    long now = ChannelImporter.currentHalfHourMillis();
                    long endTime = now + TimeUnit.HOURS.toMillis(24);
                    uri = Uri.parse("cosmidvr://nav/playback").buildUpon().appendPath(String.valueOf(pr.playbackId)).build();
                    vo.put("title", title);
                    vo.put("short_description", des);
                    vb.setPosterArtUri(posterArtUri);
                    vb.setIntentUri(uri);
                    vo.put("preview_video_uri", previewVideoUri == null ? null : previewVideoUri.toString());
                    vo.put("content_id", contentId);
                    vo.put("poster_art_aspect_ratio", posterArtAspectRatio);
                    vo.put("type", 6);
                } else {
                    // Non-live programs all open the same premium URI and get no preview video.
                    uri = Uri.parse("cosmidvr://nav/premium").buildUpon().build();
                    vo.put("title", title);
                    vo.put("short_description", des);
                    vb.setPosterArtUri(posterArtUri);
                    vb.setIntentUri(uri);
                    vo.put("content_id", contentId);
                    vo.put("poster_art_aspect_ratio", posterArtAspectRatio);
                    vo.put("type", 12);
                }
                vo.put("live", isLive ? 1 : 0);
                vo.put("weight", weight);
                vo.put("channel_id", cid);
                Uri uri2;
                // An insert failure is logged and treated as no row, leaving previewProgramId at
                // -1 so a later call tries again.
                try {
                    uri2 = cr.insert(previewUri, new PreviewProgramValues(vb).toContentValues());
                } catch (Exception e) {
                    e.printStackTrace();
                    uri2 = null;
                }
                if (uri2 != null && !uri2.equals(Uri.EMPTY)) {
                    // parseId reads the trailing numeric path segment of the returned row URI.
                    final long id = ContentUris.parseId(uri2);
                    pr.previewProgramId = id;
                }
            }
        }
    }

    public static ChannelValues.CacheModel createBrowseBuilder(Context cr, PreviewChannel channel) {
        String cmd = "browse";
        Uri uri = Uri.parse("cosmidvr://nav/" + cmd).buildUpon().appendPath(channel.name).build();
        ChannelValues.CacheModel vb = new ChannelValues.CacheModel();
        ContentValues vo = vb.values;
        ComponentName componentName = new ComponentName(cr, MainActivity.class.getName());
        vo.put("display_name", channel.name);
        vo.put("description", channel.description);
        vo.put("type", "TYPE_PREVIEW");
        vo.put("input_id", componentName.flattenToShortString());
        vb.setUri(uri);

        vo.put("internal_provider_id", channel.internalProviderId);

        return vb;
    }

    /**
     * Returns the channel id, or -1 when publishing is disabled in preferences or the channel
     * could not be created.
     */
    public static long publishChannel(Context cr, PreviewChannel p) {
        if (!PrefsHelper.isChannelPublishingEnabled(cr)) {
            return -1;
        }
        // Create channel if doesn't exist
        long cid = p.channelId;
        if (cid == -1) {
            // The lookup also deletes any channels that repeat this name, keeping the first row
            // returned.
            cid = findChannelIdByName(cr, p.name);
            if (cid == -1) {
                ChannelValues.CacheModel builder = createBrowseBuilder(cr, p);
                Uri uri;
                try {
                    uri = cr.getContentResolver().insert(ChannelRefresher.CacheModel.channelsUri, new ContentValues(new ChannelValues(builder).values));
                } catch (Exception e) {
                    e.printStackTrace();
                    uri = null;
                }
                // On a failed insert cid stays -1, so the replacePrograms call below does nothing
                // and -1 is returned.
                if (uri != null && !uri.equals(Uri.EMPTY)) {
                    cid = ContentUris.parseId(uri);
                    p.published = true;
                    p.channelId = cid;
                    // Logo and refresh only run after a successful insert, since both need the new
                    // id.
                    int logo = p.logoResId;
                    if (cid != -1 && logo != -1) {
                        ChannelLogoHelper.setLogo(cr, cid, BitmapFactory.decodeResource(cr.getResources(), logo));
                    }
                    ChannelRefresher.requestRefresh(cr, cid);
                }
                replacePrograms(cr, cid, p.programs);
                return cid;
            }
            // An existing row found by name is adopted, then rewritten through updateChannel like
            // a channel whose id was already known.
            p.published = true;
            p.channelId = cid;
        }
        updateChannel(cr, p);
        replacePrograms(cr, cid, p.programs);
        return cid;
    }

    /**
     * The lookup deletes any extra rows with this name, and the delete below removes the one it
     * returns, so every matching row seen is removed.
     */
    public static void removeByName(Context cr, String name) {
        long cid = findChannelIdByName(cr, name);
        if (cid == -1) {
            return;
        }
        Uri uri = ChannelUriHelper.buildChannelUri(cid);
        cr.getContentResolver().delete(uri, null, null);
    }

    /**
     * Scans every channel row and returns the id of the first whose display_name equals name, or
     * -1 when none matches or the query yields no cursor. Each later match is deleted as it is
     * met, so the call changes the provider. name must be non-null, since equals is called on it.
     */
    public static long findChannelIdByName(Context context, String name) {
        long ret = -1;
        Cursor cursor =
                context.getContentResolver().query(ChannelRefresher.CacheModel.channelsUri, projection, null, null, null);
        try {
            if (cursor == null || !cursor.moveToFirst()) {
                return ret;
            }
            do {
                final ChannelValues cv = ChannelValues.fromCursor(cursor);
                if (name.equals(cv.values.getAsString("display_name"))) {
                    if (ret == -1) {
                        ret = cv.getId();
                    } else {
                        // Remove duplicate channels with the same name.
                        long channelId = cv.getId();
                        if (channelId != -1) {
                            Uri uri = ChannelUriHelper.buildChannelUri(channelId);
                            context.getContentResolver().delete(uri, null, null);
                        }
                    }
                }
            } while (cursor.moveToNext());
        } finally {
            // The finally block closes the cursor on the early return as well.
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Overwrites the existing channel row with freshly built values and resets the logo; does
     * nothing while channelId is still -1.
     */
    public static void updateChannel(Context context, PreviewChannel c) {
        final long cid = c.channelId;
        if (cid == -1) {
            return;
        }
        int icon = c.logoResId;
        // A logoResId of -1 means no logo, and the current one is left as is.
        if (cid != -1 && icon != -1) {
            ChannelLogoHelper.setLogo(context, cid, BitmapFactory.decodeResource(context.getResources(), icon));
        }

        ChannelValues.CacheModel builder = createBrowseBuilder(context, c);
        Uri uri = ChannelUriHelper.buildChannelUri(cid);
        context.getContentResolver().update(uri, new ContentValues(new ChannelValues(builder).values), null, null);


    }

}
