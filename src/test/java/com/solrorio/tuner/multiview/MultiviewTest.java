/*
 * Seeds the TV provider with three channels and one preview row, and stores group names in the
 * "channelGroups" preferences. It then drives MultiviewActivity with key events and clicks on the
 * rows of its dialogs. setUp waits until the activity has loaded its items in the background. key,
 * openGroups, pickGroup and pickChannel each idle the main looper afterwards, so that list() finds
 * the dialog the last action opened as the latest showing one. The test fills tile 1, moves right,
 * and sees tile 2 refused with a premium toast.
 */
package com.solrorio.tuner.multiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galmetix.media.tv.companionlibrary.model.ChannelInfo;
import com.galmetix.media.tv.companionlibrary.model.ChannelModelData;
import com.solrorio.tv.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tvcontract.ChannelUriHelper;

/**
 * Job 18: with channels in the provider and their groups stored by the channel sync, the
 * multiview screen fills tile 1 from a group's channel and refuses tile 2 to an unpaid user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class MultiviewTest {
    /**
     * Set in setUp and used by the helpers and by insertChannel.
     */
    private Application app;
    private MultiviewActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        insertChannel("1", "News One", "News", "http://127.0.0.1:9/live/news1.ts", "TYPE_OTHER");
        insertChannel("2", "News Two", "News", "http://127.0.0.1:9/live/news2.ts", "TYPE_OTHER");
        insertChannel("3", "Goal TV", "Sports", "http://127.0.0.1:9/live/goal.ts", "TYPE_OTHER");
        // Empty URL and TYPE_PREVIEW; only three items are expected, so this row must be left out
        // of the channel list.
        insertChannel("4", "Favorites", "News", "", "TYPE_PREVIEW");  // a home-screen row is no channel to pick
        // the channel sync stores each service's groups comma-joined
        app.getSharedPreferences("channelGroups", 0).edit().putString("12345", "News,Sports,Kids,").commit();

        activity = Robolectric.buildActivity(MultiviewActivity.class).setup().get();
        // The items are filled off the main thread, so this polls for up to 10 seconds in 20 ms
        // steps.
        long end = System.currentTimeMillis() + 10000;
        while (activity.items.size() < 3 && System.currentTimeMillis() < end) {
            SystemClock.sleep(20);
        }
        assertEquals(3, activity.items.size());
    }

    @Test
    public void fillsTileOneFromAGroupAndRefusesTileTwoWithoutPremium() {
        // Position 0 of the group list is "All Channels", so group positions start at 1.
        assertEquals(Arrays.asList("All Channels", "News", "Sports", "Kids"), openGroups());
        List<String> channels = pickGroup(1);
        // Rows read "number name"; News holds channels 1 and 2, and the "Favorites" preview row in
        // News is absent.
        assertEquals(Arrays.asList("1 News One", "2 News Two"), channels);
        // Position 1 is News Two; its URL goes to urls[0] and player 0 is created, which hides
        // placeholder image 1.
        pickChannel(1);
        assertEquals("http://127.0.0.1:9/live/news2.ts", activity.urls[0]);
        assertNotNull(activity.players[0]);
        assertEquals(View.GONE, activity.playerImage1.getVisibility());

        // The screen acts on the key's release, and DPAD_RIGHT moves the selection to tile index
        // 1.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, activity.tileIndex);
        openGroups();
        // Position 2 is Sports, whose only channel is Goal TV.
        assertEquals(Arrays.asList("3 Goal TV"), pickGroup(2));
        pickChannel(0);
        shadowOf(Looper.getMainLooper()).idle();
        // For an unpaid user tile 2 stays empty: the URL is "", there is no player, and the
        // placeholder stays visible.
        assertEquals("", activity.urls[1]);
        assertNull(activity.players[1]);
        assertEquals(View.VISIBLE, activity.playerImage2.getVisibility());
        Toast toast = ShadowToast.getLatestToast();
        // The toast uses a custom view, so its text is read from the R.id.message view inside it.
        assertEquals(app.getString(R.string.billing_premium_feature),
                ((TextView) toast.getView().findViewById(R.id.message)).getText().toString());
    }

    /** OK on the selected tile opens its menu; "Channels" opens the group list. */
    private List<String> openGroups() {
        // OK on the selected tile opens its menu dialog with "Channels" and "Full Screen".
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        ListView menu = list(R.id.ID_MENU);
        assertEquals(Arrays.asList("Channels", "Full Screen"), texts(menu, R.id.ID_TXTVIEW_CHANNEL));
        click(menu, 0);
        // list() reads the latest dialog again, which is now the group list opened by the click.
        return texts(list(R.id.ID_MENU), R.id.ID_TXTVIEW_CHANNEL);
    }

    /** Picks a group: the channel picker lists its channels (number and name). */
    private List<String> pickGroup(int position) {
        click(list(R.id.ID_MENU), position);
        return texts(list(R.id.ID_LIST_VIEW_CHANNEL), R.id.ID_CHANNEL_NAME);
    }

    /** The text of each row of a dialog's list. */
    private static List<String> texts(ListView list, int textId) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView inflates a fresh row for each position, so every
            // row's text is read independently.
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return out;
    }

    private void pickChannel(int position) {
        click(list(R.id.ID_LIST_VIEW_CHANNEL), position);
    }

    private ListView list(int id) {
        // Always the most recent dialog, which must still be showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(id);
    }

    private static void click(ListView list, int position) {
        // With a null view and id 0, performItemClick still calls the list's OnItemClickListener
        // for position; idling lets the dialog or playback work it posts run.
        list.performItemClick(null, position, 0L);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen acts on a key's release; the press is consumed. */
    private void key(int code) {
        View root = activity.findViewById(R.id.activity_multiview);
        // The press and the release go straight to the activity's keyListener with the root view,
        // without going through view focus.
        activity.keyListener.onKey(root, code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.keyListener.onKey(root, code, new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void insertChannel(String number, String name, String group, String url, String type) {
        // Each row is built through the companion library's ChannelInfo. Its internal provider
        // data holds the bytes of the ChannelModelData string form that carries the video URL, and
        // the row is marked browsable before being inserted through the content resolver.
        ChannelInfo channel = new ChannelInfo();
        channel.packageName = app.getPackageName();
        channel.type = type;
        channel.displayName = name;
        channel.displayNumber = number;
        channel.inputId = "input";
        channel.group = group;
        ChannelModelData data = new ChannelModelData();
        data.setVideoUrl(url);
        channel.internalProviderData = data.toString().getBytes(StandardCharsets.UTF_8);
        ContentValues values = channel.toContentValues();
        values.put("browsable", 1);
        assertNotNull(app.getContentResolver().insert(ChannelUriHelper.Channels.CONTENT_URI, values));
    }
}
