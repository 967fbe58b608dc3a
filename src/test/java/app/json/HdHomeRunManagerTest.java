/*
 * Exercises HdHomeRunManager against a local HdHomeRunDevice server on a free port, with the cloud
 * lookup sent to that server through a system property. Every test works on the object from
 * getInstance, so the state its assertions read comes from that test's own init call or from
 * fields it sets directly. Discovery is checked twice on the same manager. The first call without
 * a base URL reads the cloud list; the second call, given the device's base URL, re-reads one
 * device and leaves the storage list empty. The playlist test saves a lineup through the manager's
 * own settings cache, then reads back the M3U built from it.
 */
package app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.solrorio.tuner.model.TunerModels;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.hdhomerun.HdHomeRunDevice;

/**
 * HdHomeRunManager's rules against the stand-in device and cloud (stubs/hdhomerun): discovery
 * keeps tuners and storage engines apart, the subscription check, and the M3U built from a saved
 * lineup.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class HdHomeRunManagerTest {
    private HdHomeRunDevice device;
    private Context context;
    private HdHomeRunManager manager;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server choose a free port, so every URL must be taken from baseUrl()
        // after start.
        device = HdHomeRunDevice.start(0);
        // The property points the manager's cloud lookup at this server; tearDown clears it so
        // that later tests fall back to the normal lookup.
        System.setProperty(HdHomeRunDevice.CLOUD_PROPERTY, device.baseUrl());
        context = RuntimeEnvironment.getApplication();
        manager = HdHomeRunManager.getInstance();
    }

    @After
    public void tearDown() {
        System.clearProperty(HdHomeRunDevice.CLOUD_PROPERTY);
        device.stop();
    }

    @Test
    public void discoveryKeepsTunersAndStorageEnginesApart() {
        String base = device.baseUrl();
        // With a null base URL the device list comes from the cloud answer. That answer holds a
        // tuner and a storage engine, and only the tuner's URL appears in getBaseUrls.
        manager.init(context, null);    // the cloud's list: the tuner and its storage engine
        assertEquals(Collections.singletonList(base), manager.getBaseUrls());
        assertEquals("10A1B2C3", manager.findDeviceByBaseUrl(base).DeviceID);
        assertEquals(1, manager.storageDevices.size());
        // The storage engine's StorageID begins with the tuner's DeviceID 10A1B2C3 and is followed
        // by a dashed suffix.
        String storageId = manager.storageDevices.get(0).StorageID;
        assertEquals("10A1B2C3-7F2E-4C1A-9D0B-5E6F7A8B9C0D", storageId);
        // Looking up by storage id reaches the storage entry, whose recorded_files.json URL is on
        // the same server as the tuner.
        assertEquals(base + "/recorded_files.json", manager.findDeviceByStorageId(storageId).StorageURL);

        // The second init replaces the earlier result instead of adding to it: one device remains
        // and storageDevices is now empty.
        manager.init(context, base);    // one device's own discover.json: an object, no DiscoverURL
        assertEquals(1, manager.getDeviceCount());
        assertTrue(manager.storageDevices.isEmpty());
        TunerModels.HdHomeRunDevice tuner = manager.findDeviceByBaseUrl(base);
        // The device's own answer has no DiscoverURL, so both URLs asserted here come out as paths
        // under the base URL the manager was given.
        assertEquals(base + "/discover.json", tuner.DiscoverURL);
        assertEquals(base + "/lineup.json", tuner.LineupURL);
        // Fetching the derived discover URL returns the device's record, which shows the filled-in
        // URL is one the server answers.
        assertEquals("HDHomeRun DUO", manager.fetchDiscover(tuner.DiscoverURL).FriendlyName);
    }

    @Test
    public void subscriptionNeedsAnAccountThatListsTheDevice() {
        // No init runs in this test; only the context field is set before the check.
        manager.context = context;
        // The same account passes for the device it lists and fails for one it doesn't list. An
        // unregistered account fails even for the tuner that discovery found.
        assertTrue(manager.checkDeviceAuth("a9Pq3mVtLx10FF0001", "10FF0001"));
        assertFalse(manager.checkDeviceAuth("a9Pq3mVtLx10FF0001", "10A1B2C3"));
        assertFalse(manager.checkDeviceAuth("t8Wq2rXzK4nY10A1B2C3", "10A1B2C3"));   // not registered
    }

    @Test
    public void playlistIsBuiltFromTheSavedLineupSkippingEntriesWithoutUrl() throws Exception {
        String base = device.baseUrl();
        // init with the base URL gives the LineupURL that the saved lineup is keyed on.
        manager.init(context, base);
        String lineupUrl = manager.findDeviceByBaseUrl(base).LineupURL;
        TunerModels.HdHomeRunLineup news = lineup("4.1", "KFOR", base + "/auto/v4.1", "kfor.us", "News");
        TunerModels.HdHomeRunLineup noUrl = lineup("4.2", "KFOR-WX", null, "kfor.weather.us", "News");
        TunerModels.HdHomeRunLineup pbs = lineup("9.1", "WNIN PBS", base + "/auto/v9.1", "9.1", "HDHR");
        pbs.ChannelLogo = "http://logos.example/wnin.png";
        // The saved order is news, noUrl, pbs. The expected M3U keeps that order and has no entry
        // for noUrl, whose URL is null.
        saveMaster(lineupUrl, new Gson().toJson(Arrays.asList(news, noUrl, pbs)));

        // Each kept entry becomes an #EXTINF line with number, EPG id, name, logo and group,
        // followed by its URL line. A logo that was never set is written as the text null, and no
        // newline follows the last URL.
        assertEquals("#EXTM3U\n"
                        + "#EXTINF:-1 tvg-chno=\"4.1\" tvg-id=\"kfor.us\" tvg-name=\"KFOR\" tvg-logo=\"null\" group-title=\"News\",KFOR\n"
                        + base + "/auto/v4.1\n"
                        + "#EXTINF:-1 tvg-chno=\"9.1\" tvg-id=\"9.1\" tvg-name=\"WNIN PBS\" tvg-logo=\"http://logos.example/wnin.png\" group-title=\"HDHR\",WNIN PBS\n"
                        + base + "/auto/v9.1",
                HdHomeRunManager.buildPlaylist(lineupUrl));

        // Saving under the same key replaces the earlier lineup. Its only entry has no URL, so
        // every entry is dropped.
        saveMaster(lineupUrl, new Gson().toJson(Collections.singletonList(noUrl)));
        assertNull(HdHomeRunManager.buildPlaylist(lineupUrl));   // only the header: no playlist
    }

    /**
     * Only these five fields are set, so ChannelLogo stays null unless the caller assigns it; that
     * is where tvg-logo="null" comes from.
     */
    private static TunerModels.HdHomeRunLineup lineup(String number, String name, String url, String epgId, String group) {
        TunerModels.HdHomeRunLineup item = new TunerModels.HdHomeRunLineup();
        item.GuideNumber = number;
        item.GuideName = name;
        item.URL = url;
        item.EpgId = epgId;
        item.Group = group;
        return item;
    }

    /** Saves the lineup as the selection step does, and waits for the background write. */
    private void saveMaster(String lineupUrl, String json) throws InterruptedException {
        // The key is the lineup URL plus _MASTER, which is what readMasterFile is expected to read
        // back. The write runs in the background, so it may not be visible when this call returns.
        manager.settings.writeCacheAsync(109500, manager.storageDir, lineupUrl + "_MASTER", json);
        // Polls every 50 ms for up to 10 s until the file holds exactly this JSON. Waiting for
        // equality matters on the second save, because the earlier lineup is still readable until
        // the new write lands.
        long end = System.currentTimeMillis() + 10000;
        while (!json.equals(manager.readMasterFile(lineupUrl)) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // If the deadline passed without a match, this assertion fails the test instead of letting
        // it go on with stale data.
        assertEquals(json, manager.readMasterFile(lineupUrl));
    }
}
