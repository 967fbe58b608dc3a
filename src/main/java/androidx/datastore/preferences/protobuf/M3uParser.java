/*
 * Reads an M3U playlist line by line and turns each #EXTINF line, together with the next line that
 * is not a comment, into one AvContent. parse keeps the pending info line and group between lines.
 * toContent takes the title and the attributes out of the info line with title and attribute.
 * parse also sets the static lastEpgUrl from the #EXTM3U header, so that value belongs to the
 * latest call and is shared by every caller.
 */
package androidx.datastore.preferences.protobuf;

import com.solrorio.tuner.model.AvContent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Project helper parked in this package: the M3U playlist parser. Each "#EXTINF" entry and the
 * URL line after it become one AvContent (title after the comma, tvg-logo, group-title or a
 * following #EXTGRP, tvg-chno as number, hash of tvg-id as EPG id).
 */
public final class M3uParser {

    /** EPG address named in the header of the last parsed playlist (url-tvg / x-tvg-url), or "". */
    public static String lastEpgUrl = "";

    private M3uParser() {
    }

    public static ArrayList<AvContent> parse(InputStream in) {
        ArrayList<AvContent> contents = new ArrayList<>();
        // The reset comes before the null check, so a null stream also clears the EPG address left
        // by an earlier playlist.
        lastEpgUrl = "";
        if (in == null) {
            return contents;
        }
        // try-with-resources closes the reader and with it the caller's stream. An IOException
        // stops reading and keeps the entries parsed so far.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String info = null;
            String group = null;
            String line;
            while ((line = reader.readLine()) != null) {
                // Removes byte-order marks anywhere in the line, so a header that starts with one
                // still matches "#EXTM3U".
                line = line.replace("\uFEFF", "").trim();
                if (line.isEmpty()) {
                    continue;
                }
                if (line.startsWith("#EXTM3U")) {
                    String epg = attribute(line, "url-tvg");
                    // url-tvg wins when both attributes are present. x-tvg-url is used only when
                    // url-tvg is absent or empty.
                    if (epg.isEmpty()) {
                        epg = attribute(line, "x-tvg-url");
                    }
                    lastEpgUrl = epg;
                } else if (line.startsWith("#EXTINF")) {
                    info = line;
                    // A new #EXTINF drops any earlier group. An #EXTINF that has no URL line is
                    // replaced by the next one.
                    group = null;
                } else if (line.startsWith("#EXTGRP:")) {
                    // An #EXTGRP counts only after an #EXTINF, and group-title in the info line
                    // still wins over it in toContent.
                    group = line.substring("#EXTGRP:".length()).trim();
                } else if (!line.startsWith("#") && info != null) {
                    contents.add(toContent(info, group, line));
                    // Both are cleared, so the next URL needs its own #EXTINF.
                    info = null;
                    group = null;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return contents;
    }

    private static AvContent toContent(String info, String extGroup, String url) {
        String title = title(info);
        String logo = attribute(info, "tvg-logo");
        String group = attribute(info, "group-title");
        // An empty attribute counts as missing. For example, group-title="" followed by
        // #EXTGRP:News gives the group News.
        if (group.isEmpty() && extGroup != null) {
            group = extGroup;
        }
        String number = attribute(info, "tvg-chno");
        String tvgId = attribute(info, "tvg-id");
        // tvg-name is read only when the text after the comma is empty.
        if (title.isEmpty()) {
            title = attribute(info, "tvg-name");
        }
        // String.hashCode can be negative, and a missing tvg-id gives 0.
        int epgId = tvgId.isEmpty() ? 0 : tvgId.hashCode();
        // tvg-chno fills two of the constructor's arguments.
        return new AvContent(title, logo, group, null, url, epgId, number, number, "");
    }

    /** The text after the first comma that is not inside quotes. */
    private static String title(String info) {
        boolean quoted = false;
        // Scanning starts after "#EXTINF" and flips the quoted flag at each quote, so the comma in
        // tvg-name="A, B" is skipped.
        for (int i = "#EXTINF".length(); i < info.length(); i++) {
            char c = info.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                return info.substring(i + 1).trim();
            }
        }
        // With no unquoted comma the title is empty, and toContent then uses tvg-name.
        return "";
    }

    /** Value of name="value" in the line, or "". */
    private static String attribute(String line, String name) {
        String key = name + "=\"";
        // The search is for the name followed by =", so tvg-id="5" gives 5, while the unquoted
        // tvg-id=5 is not found and gives "". The first match wins.
        int start = line.indexOf(key);
        if (start < 0) {
            return "";
        }
        start += key.length();
        int end = line.indexOf('"', start);
        // A missing closing quote gives "", not the rest of the line.
        return end < 0 ? "" : line.substring(start, end).trim();
    }
}
