package com.solrorio.tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.solrorio.tuner.ui.tvinputsetup.CtvChannelSetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.playlist.PrefsHelper;
import tvcontract.ChannelUriHelper;

/**
 * Job 23: the home-screen deep links the preview channels carry, routed by DispacherActivity to
 * the live TV screen or the set-up; an unknown action is refused by throwing, as the code does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class DeepLinkTest {

    /**
     * Every routed case must end with the dispatcher finishing, including the case that starts
     * nothing; getNextStartedActivity then yields null.
     */
    private static Intent open(Activity dispatcher) {
        assertTrue(dispatcher.isFinishing());
        return shadowOf(dispatcher).getNextStartedActivity();
    }

    private static Activity dispatch(String uri) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // create() runs onCreate, where the routing happens, so any exception from an unknown
        // action surfaces from this call.
        return Robolectric.buildActivity(DispacherActivity.class, link).create().get();
    }

    @Test
    public void playbackLinkTunesTheChannelInLiveTv() {
        Uri channel = ChannelUriHelper.buildChannelUri(7);
        // The channel URI is encoded so its slashes stay inside one path segment after playback/;
        // the started intent carries it decoded, which is why it equals channel.
        Intent started = open(dispatch("cosmidvr://nav/playback/" + Uri.encode(channel.toString())));
        assertEquals("com.solrorio.tv.MainActivity", started.getComponent().getClassName());
        assertEquals(channel, started.getData());
    }

    @Test
    public void browseLinkOpensTheChannelList() {
        Intent started = open(dispatch("cosmidvr://nav/browse/Favorites"));
        assertEquals("com.solrorio.tv.MainActivity", started.getComponent().getClassName());
        // Whatever follows browse/ ("Favorites" here), the intent carries the channel list of the
        // app's own input.
        assertEquals(ChannelUriHelper.buildChannelsUriForInput(PrefsHelper.getInputId()), started.getData());
    }

    @Test
    public void premiumLinkOpensTheSetUp() {
        Intent started = open(dispatch("cosmidvr://nav/premium"));
        assertEquals(CtvChannelSetupActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void linkWithoutNameStartsNothing() {
        // playback with no segment after it is handled quietly: the dispatcher still finishes, but
        // nothing is started.
        assertNull(open(dispatch("cosmidvr://nav/playback")));
    }

    @Test
    public void unknownActionIsRefused() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> dispatch("cosmidvr://nav/record/5"));
        assertEquals("No action found for uri cosmidvr://nav/record/5", e.getMessage());
    }
}
