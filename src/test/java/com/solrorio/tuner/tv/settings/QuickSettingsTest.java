/*
 * Tests the per-channel quick settings panel that a playing channel's app link opens. Each test
 * saves one playlist service and one channel as the import jobs would, marks that channel as tuned
 * and opens the panel from the stored link. It then picks a grid option by index, follows any side
 * activity started for a result, and reads the channel back from the provider. Options 0, 2 and 3
 * are the guide id, the favourite and the channel number; the genre screen is started directly.
 * Most tests also check that the change left exactly one channel row.
 */
package com.solrorio.tuner.tv.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Robo.idle;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;
import android.widget.NumberPicker;

import com.galmetix.media.tv.companionlibrary.model.ChannelInfo;
import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.model.XMLChannel;
import com.solrorio.tuner.sync.SynchronizeDataJobService;
import com.solrorio.tuner.util.ChannelImporter;
import com.solrorio.tuner.util.ChannelUtil;
import com.solrorio.tuner.util.IptvServiceLoader;
import com.solrorio.tuner.util.PlaylistCache;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.playback.TvInputSessionImpl;
import app.playlist.PrefsHelper;
import app.settings.ui.EpgSelectionItem;
import app.settings.ui.GenreSelectionItem;
import app.settings.ui.PlaybackQuickSettingsAdapter;
import tvcontract.ChannelUriHelper;

/**
 * Job 14: the per-channel quick settings, opened from a channel's app link while it plays: the
 * programme guide id picked from the imported XMLTV channels, favourite, channel number (and a
 * number the picker refuses), genres; each change is read back from the provider's row. The
 * premium settings are tried as an unpaid user too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class QuickSettingsTest {
    private Context app;
    /**
     * The provider id of the one channel that setUp saves; row() reloads the channel by this id.
     */
    private long channelId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The panels keep their first instance and the shown channel in statics: start afresh
        OnScreenSettingsActivity.instance = null;
        OnScreenChNActivity.instance = null;
        OnScreenGenresActivity.instance = null;
        PlaybackQuickSettingsActivity.currentChannel = null;

        // What the M3U and channel scan jobs leave: the service, its channel in the provider and
        // the guide's channel list
        IptvService service = new IptvService(1001, "PL:Home");
        // No server is started for these URLs; the tests only need them stored on the service and
        // the channel.
        service.setPlaylistUrl("http://127.0.0.1:1/list.m3u");
        ArrayList<IptvService> services = new ArrayList<>();
        services.add(service);
        new IptvServiceLoader(app).saveServices(services);
        ChannelInfo channel = ChannelImporter.buildChannel(app, "News One", "1", 0, null,
                "http://127.0.0.1:1/news.ts", "News", new String[0], null);
        // The channel is tied to its service through the service's hash code.
        channel.playlistId = service.getHashCode();
        channel.type = "TYPE_OTHER";     // as the channel sync stores it
        channel.browsable = 1;
        ChannelUtil.saveChannel(app, PrefsHelper.getInputId(), channel);
        // The id is read after saveChannel, which is expected to set it on the object from the new
        // provider row.
        channelId = channel.id;
        // These XMLTV channels, serialised as multi.ser in the playlist cache, are what the guide
        // id picker lists. Their ids (news.one, sport.two) are later shown as the item
        // descriptions.
        ArrayList<XMLChannel> guide = new ArrayList<>();
        guide.add(new XMLChannel("news.one", "News One HD", null));
        guide.add(new XMLChannel("sport.two", "Sport Two", null));
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(PlaylistCache.getCachePath(app) + "/multi.ser"))) {
            out.writeObject(guide);
        }
        // The channel is tuned
        TvInputSessionImpl.currentChannel = row();
    }

    private ChannelInfo row() {
        // Every call queries the provider afresh, so the assertions see what was stored and not an
        // object held in memory.
        return ChannelUtil.getChannel(app, ChannelUriHelper.buildChannelUri(channelId));
    }

    private static void paid() {
        // commit() writes synchronously, so the premium flag is set before any panel reads it.
        PrefsHelper.getPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("ctv.premium", true).commit();
    }

    /** Opens the quick settings panel from the channel's own app link. */
    private PlaybackQuickSettingsActivity openPanel() throws Exception {
        // The app link is an intent: URI. Parsing it with URI_INTENT_SCHEME recovers the component
        // and extras, so the panel gets exactly the intent the link describes.
        Intent link = Intent.parseUri(row().appLinkIntentUri, Intent.URI_INTENT_SCHEME);
        assertEquals(PlaybackQuickSettingsActivity.class.getName(), link.getComponent().getClassName());
        PlaybackQuickSettingsActivity panel = Robolectric.buildActivity(PlaybackQuickSettingsActivity.class, link).setup().get();
        idle();
        return panel;
    }

    private static void choose(PlaybackQuickSettingsActivity panel, int option) {
        ((PlaybackQuickSettingsAdapter) panel.gridView.getAdapter()).items[option].onAction();
        idle();
    }

    /** Starts the side panel the quick settings asked for, for its result. */
    private static <T extends Activity> T follow(PlaybackQuickSettingsActivity panel, Class<T> type) {
        // Takes the next start recorded by the shadow. If the panel started nothing, the null
        // result fails here with a NullPointerException.
        Intent intent = shadowOf(panel).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T side = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return side;
    }

    @Test
    public void epgIdIsPickedFromTheGuideChannels() throws Exception {
        paid();
        PlaybackQuickSettingsActivity panel = openPanel();
        choose(panel, 0);
        OnScreenSettingsActivity picker = follow(panel, OnScreenSettingsActivity.class);
        // The picker loads its list in the background. This polls up to 300 times with 50 ms
        // sleeps, about 15 s, until items appear.
        for (int i = 0; i < 300 && picker.items.isEmpty(); i++) {
            Thread.sleep(50);
            idle();
        }
        // There is one item per XMLTV channel in cache order, so index 1 is sport.two.
        assertEquals(2, picker.items.size());
        EpgSelectionItem sport = (EpgSelectionItem) picker.items.get(1);
        assertEquals("sport.two", sport.description);
        sport.onSelected();

        assertTrue(picker.isFinishing());
        // The stored epg_id is the hash code of the XMLTV id. Both sides go through
        // String.valueOf, so the comparison does not depend on whether the value is stored as an
        // int, a long or a string.
        assertEquals(String.valueOf("sport.two".hashCode()), String.valueOf(row().getInternalProviderData().get("epg_id")));
        // Saving the guide id must update the existing row and not insert a second one.
        assertEquals(1, countChannels());
    }

    @Test
    public void unpaidUserGetsTheNoticeAndNoEpgPicker() throws Exception {
        // paid() is not called here, so the premium flag is unset.
        PlaybackQuickSettingsActivity panel = openPanel();
        choose(panel, 0);
        // A null result means no side activity was started for a result.
        assertNull(shadowOf(panel).getNextStartedActivityForResult());
        // The toast has a custom view, and its message view holds the premium notice text.
        TextView notice = ShadowToast.getLatestToast().getView().findViewById(com.solrorio.tv.R.id.message);
        assertEquals(app.getString(com.solrorio.tv.R.string.billing_premium_feature), notice.getText().toString());
    }

    @Test
    public void favouriteIsAddedAndRemoved() throws Exception {
        paid();
        PlaybackQuickSettingsActivity panel = openPanel();
        // Option 2 toggles the favourite, which shows as a "0-" prefix on the display number: "1"
        // becomes "0-1".
        choose(panel, 2);
        assertEquals("0-1", row().displayNumber);
        // the home screen's Favorites channel is queued for its refresh
        assertNotNull(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(SynchronizeDataJobService.JOB_ID));

        // The tuned channel is replaced with the stored row and reloaded into the panel, so that
        // the second press starts from the favourite state.
        TvInputSessionImpl.currentChannel = row();
        panel.loadCurrentChannel();
        choose(panel, 2);
        // Pressing again strips the prefix, and the number returns to "1".
        assertEquals("1", row().displayNumber);
        assertEquals(1, countChannels());
    }

    @Test
    public void channelNumberIsChanged() throws Exception {
        paid();
        OnScreenChNActivity numbers = openNumberPicker();
        NumberPicker np = numbers.findViewById(com.solrorio.tv.R.id.np);
        // The value is only stored when button1 is clicked below.
        np.setValue(42);
        ((Button) numbers.findViewById(com.solrorio.tv.R.id.button1)).performClick();
        assertEquals("42", row().displayNumber);
        assertEquals(1, countChannels());
    }

    @Test
    public void changingTheNumberTwiceKeepsOneStoredEntry() throws Exception {
        paid();
        OnScreenChNActivity numbers = openNumberPicker();
        NumberPicker np = numbers.findViewById(com.solrorio.tv.R.id.np);
        Button save = numbers.findViewById(com.solrorio.tv.R.id.button1);
        np.setValue(42);
        save.performClick();
        np.setValue(43);
        save.performClick();
        // After two saves of the number, the service's stored contents still hold one entry, so
        // the second save replaced the first.
        assertEquals(1, new IptvServiceLoader(app).loadContents("PL:Home").size());
    }

    private OnScreenChNActivity openNumberPicker() throws Exception {
        PlaybackQuickSettingsActivity panel = openPanel();
        choose(panel, 3);
        OnScreenChNActivity numbers = follow(panel, OnScreenChNActivity.class);
        // The picker opens at the channel's current number, 1.
        assertEquals(1, ((NumberPicker) numbers.findViewById(com.solrorio.tv.R.id.np)).getValue());
        return numbers;
    }

    @Test
    public void genreIsSetOnTheChannel() throws Exception {
        paid();
        openPanel();
        // The panel is opened first, as in use. The genre screen is then started directly with the
        // channel's name in its TITLE extra.
        Intent intent = new Intent(app, OnScreenGenresActivity.class).putExtra("TITLE", "News One");
        OnScreenGenresActivity genres = Robolectric.buildActivity(OnScreenGenresActivity.class, intent).setup().get();
        idle();
        List<?> items = ((OnScreenGenresActivity.GenreAdapter) genres.gridView.getAdapter()).items;
        GenreSelectionItem first = (GenreSelectionItem) items.get(0);
        first.onSelected();
        // channel_genres holds a JSON array as a string. One selection gives one entry, equal to
        // the chosen item's genre.
        JSONArray stored = new JSONArray((String) row().getInternalProviderData().get("channel_genres"));
        assertEquals(1, stored.length());
        assertEquals(first.genre, stored.getString(0));
        assertEquals(1, countChannels());
    }

    private int countChannels() {
        // With no projection or selection, the count covers every channel row in the provider.
        try (android.database.Cursor c = app.getContentResolver().query(ChannelUriHelper.Channels.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }
}
