/*
 * Imports an XMLTV guide from a test resource into the programme database and reads back what was
 * kept for each channel. setUp turns each @H+n@ or @H-n@ marker in the resource into an XMLTV time
 * n hours from the start of the current UTC hour. The guide therefore always has ended, current
 * and later programmes relative to now. The parser and database singletons are cleared first, so
 * each test works on fresh instances. The tests cover the start and end offsets, episode numbers,
 * gzip and xz input through PlaylistLoader.decompressStream, and a gzip stream cut in half.
 */
package com.solrorio.tuner.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.galmetix.media.tv.companionlibrary.model.ProgramInfo;
import com.solrorio.tuner.model.IptvService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

import prefs.SettingsPrefs;

/** The XMLTV import's rules: which programmes are kept, the EPG offsets, episode numbers, gzip and xz input. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class EpgParserTest {
    static final long MIN = 60000L, HOUR = 3600000L;
    Context app;
    /**
     * The start of the current hour in epoch milliseconds, and the reference for every marker
     * time.
     */
    long hour;
    byte[] guide;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ProgramDatabase.instance = null;
        EpgParser.epgDatabase = null;
        // Integer division drops the part of the hour already gone, so 10:47:12 becomes 10:00:00.
        hour = System.currentTimeMillis() / HOUR * HOUR;
        String xml = new String(Files.readAllBytes(Paths.get("src/test/resources/channelscan/guide.xml")), StandardCharsets.UTF_8);
        // Z writes a numeric zone such as "+0000". With the zone set to UTC, each time reads as
        // yyyyMMddHHmmss +0000.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Group 1 keeps the sign, so "@H-1@" is replaced by the time one hour before the start of
        // the current hour, and "@H+2@" by the time two hours after it.
        Matcher m = Pattern.compile("@H([+-]\\d+)@").matcher(xml);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(out, format.format(new Date(hour + Long.parseLong(m.group(1).replace("+", "")) * HOUR)));
        }
        m.appendTail(out);
        guide = out.toString().getBytes(StandardCharsets.UTF_8);
    }

    List<ProgramInfo> importAndRead(java.io.InputStream in, String channel) throws Exception {
        EpgParser.getInstance().importXmltv(app, in, new IptvService(1001, "PL:1"));
        // Programmes are stored under the hash code of the XMLTV channel id and are read back the
        // same way.
        return ProgramDatabase.getInstance(app).getProgramsForChannel(channel.hashCode());
    }

    static List<String> titles(List<ProgramInfo> programs) {
        List<String> titles = new ArrayList<>();
        for (ProgramInfo p : programs) titles.add(p.getTitle());
        return titles;
    }

    @Test
    public void guideWithOffsetsAndEpisodeNumbers() throws Exception {
        // The offsets are in minutes, and commit() stores them before the import reads them.
        SettingsPrefs.get(app).edit().putInt("dvr_start_offset_min", 2).putInt("dvr_end_offset_min", 5).commit();
        List<ProgramInfo> news = importAndRead(new ByteArrayInputStream(guide), "news.test");
        assertEquals(List.of("Morning News", "Weather"), titles(news));
        // Starts move back by the start offset, ends forward by the end offset.
        assertEquals(hour - 2 * MIN, news.get(0).startTimeUtcMillis);
        // The first news programme spans the markers 0 and +1. With offsets of 2 and 5 it is
        // stored from hour − 2 min to hour + 1 h + 5 min.
        assertEquals(hour + HOUR + 5 * MIN, news.get(0).endTimeUtcMillis);
        // The ended programme and the one without a channel are dropped; xmltv_ns "2.4." counts
        // from 0: season 3, episode 5.
        List<ProgramInfo> sport = ProgramDatabase.getInstance(app).getProgramsForChannel("sport.test".hashCode());
        assertEquals(List.of("Football"), titles(sport));
        assertEquals("3", sport.get(0).seasonDisplayNumber);
        assertEquals("5", sport.get(0).episodeDisplayNumber);
    }

    @Test
    public void gzipAndXzGuidesAreUnpacked() throws Exception {
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (OutputStream out = new GZIPOutputStream(gz)) {
            out.write(guide);
        }
        // No offsets are set in this test, so the first programme starts exactly on the hour.
        List<ProgramInfo> news = importAndRead(PlaylistLoader.decompressStream(new ByteArrayInputStream(gz.toByteArray())), "news.test");
        assertEquals(List.of("Morning News", "Weather"), titles(news));
        assertEquals(hour, news.get(0).startTimeUtcMillis);

        // Empties the programmes table so that the xz import is checked on its own, not on rows
        // left by the gzip run.
        ProgramDatabase.getInstance(app).getWritableDatabase().execSQL("DELETE FROM programs");
        ByteArrayOutputStream xz = new ByteArrayOutputStream();
        try (OutputStream out = new XZOutputStream(xz, new LZMA2Options())) {
            out.write(guide);
        }
        news = importAndRead(PlaylistLoader.decompressStream(new ByteArrayInputStream(xz.toByteArray())), "news.test");
        assertEquals(List.of("Morning News", "Weather"), titles(news));
    }

    @Test
    public void truncatedGzipGuideEndsTheImport() throws Exception {
        // A long guide, so that the cut falls after the parser has started on the programmes.
        String programme = "<programme channel=\"news.test\"><title>Again</title></programme>\n";
        // Inserts 5000 extra programmes before the closing tag, which makes the compressed data
        // long.
        String xml = new String(guide, StandardCharsets.UTF_8).replace("</tv>", programme.repeat(5000) + "</tv>");
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (OutputStream out = new GZIPOutputStream(gz)) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        // Keeps the first half of the compressed bytes, so the stream ends partway through the
        // data and has no gzip trailer.
        byte[] half = Arrays.copyOf(gz.toByteArray(), gz.size() / 2);
        // The import returns though every read of the cut stream fails. It runs on a thread of its
        // own: a timeout of the test would not stop a loop that ignores interrupts.
        Thread importer = new Thread(() -> EpgParser.getInstance().importXmltv(app,
                PlaylistLoader.decompressStream(new ByteArrayInputStream(half)), new IptvService(1001, "PL:1")));
        // As a daemon, a thread that never returns does not keep the test JVM running.
        importer.setDaemon(true);
        importer.start();
        // Waits at most 20 s before checking whether the import has returned.
        importer.join(20000);
        assertFalse("import still running", importer.isAlive());
    }
}
