/*
 * Tests XtreamApiClient's cache for live categories. One real call first fills the cache file; the
 * test then rewrites that file's expiry and contents so the next getLiveCategories reveals which
 * source answered. The panel serves four categories, while the rewritten file holds two names that
 * only the cache can supply. setUp points the client from getInstance at the panel on a free port,
 * sets the credentials and inits it with the application context.
 */
package app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.solrorio.tuner.model.pojo.PanelLivePojo;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.xtream.XtreamPanel;

/**
 * The client's rules for live categories: a fresh cache entry is used before the panel, an expired
 * one is replaced by the panel's answer and is the fallback when the panel can't be reached.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class XtreamApiClientTest {
    private XtreamPanel panel;
    private XtreamApiClient client;

    @Before
    public void setUp() throws Exception {
        panel = XtreamPanel.start(0);
        Context context = RuntimeEnvironment.getApplication();
        client = XtreamApiClient.getInstance();
        client.setServerUrl(panel.baseUrl());
        client.username = "demo";
        client.password = "demo123";
        client.init(context);
    }

    @After
    public void tearDown() {
        panel.stop();
    }

    @Test
    public void freshCacheIsUsedBeforeThePanel() throws Exception {
        File cache = cacheFromPanel();
        // The expiry is one hour ahead, so the entry is fresh and its two names are returned
        // instead of the panel's four.
        rewrite(cache, System.currentTimeMillis() + 3_600_000L, "Cached A", "Cached B");
        assertEquals(List.of("Cached A", "Cached B"), names(client.getLiveCategories()));
    }

    @Test
    public void expiredCacheIsReplacedByThePanelsAnswer() throws Exception {
        File cache = cacheFromPanel();
        // The entry expired a minute ago and the panel is up, so the panel's four categories are
        // returned.
        rewrite(cache, System.currentTimeMillis() - 60_000L, "Cached A", "Cached B");
        assertEquals(List.of("News", "Sports", "Kids", "Documentary"), names(client.getLiveCategories()));
    }

    @Test
    public void expiredCacheIsTheFallbackWhenThePanelIsDown() throws Exception {
        File cache = cacheFromPanel();
        rewrite(cache, System.currentTimeMillis() - 60_000L, "Cached A", "Cached B");
        // With the panel stopped the request cannot succeed, and the expired entry's names come
        // back instead of null.
        panel.stop();
        assertEquals(List.of("Cached A", "Cached B"), names(client.getLiveCategories()));
    }

    /** One call against the panel; waits for the cache file the client writes in the background. */
    private File cacheFromPanel() throws InterruptedException {
        // This first call goes to the panel, since no cache file exists yet, and returns its four
        // categories.
        assertEquals(4, client.getLiveCategories().size());
        File dir = new File(client.cacheDir);
        // Makes up to 200 checks about 50 ms apart, roughly 10 s in all, until exactly one
        // non-empty dat-cache- file exists.
        for (int i = 0; i < 200; i++) {
            File[] files = dir.listFiles((d, name) -> name.startsWith("dat-cache-"));
            if (files != null && files.length == 1 && files[0].length() > 0) {
                // The extra 100 ms gives the background write time to finish, because a non-zero
                // length does not show the file is complete.
                Thread.sleep(100);
                return files[0];
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no cache file in " + dir);
    }

    /** Gives the cache entry another expiry time and other category names. */
    private static void rewrite(File cache, long expiresMs, String... names) throws Exception {
        // Every other field of the client's entry is kept as written; only the expiry and the
        // payload are replaced below.
        JSONObject entry = new JSONObject(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8));
        JSONArray categories = new JSONArray();
        for (int i = 0; i < names.length; i++) {
            // Category ids are the strings 90, 91 and so on, each with parent_id 0.
            categories.put(new JSONObject().put("category_id", String.valueOf(90 + i))
                    .put("category_name", names[i]).put("parent_id", 0));
        }
        // Both values are stored as strings: the expiry as decimal milliseconds and the categories
        // as serialized JSON array text.
        entry.put("timestampCacheExpires", String.valueOf(expiresMs));
        entry.put("object", categories.toString());
        // FileWriter truncates the file, so no trailing bytes of the longer original entry remain.
        try (FileWriter out = new FileWriter(cache)) {
            out.write(entry.toString());
        }
    }

    private static List<String> names(ArrayList<PanelLivePojo> categories) {
        // A null result, such as a cache miss while the panel is down, fails here as an assertion
        // instead of a NullPointerException in the loop.
        assertNotNull(categories);
        List<String> names = new ArrayList<>();
        for (PanelLivePojo c : categories) names.add(c.getCategoryName());
        return names;
    }
}
