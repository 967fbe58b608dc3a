/*
 * Downloads playlist and guide data into files under the app's cache directory and returns file
 * URIs that point to them. getPlaylistUrl maps a kind and a source URL to a cache file via
 * cacheFile, reuses that file while it is recent enough, and otherwise refreshes it through
 * fetchXtreamPlaylist or fetchMacPlaylist. For xc and mac sources, those methods also build an m3u
 * file, and its URI becomes the result. Sources pass through wrapPushback so that an empty stream
 * skips the write. Static helpers handle age-based pruning and deletion of the whole cache.
 */
package com.solrorio.tuner.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import app.json.PortalClient;
import app.tvinput.ImageDownloader;
import com.solrorio.tuner.model.XtreamPanelAPI;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;

@SuppressWarnings("ALL")
public final class PlaylistCache {

    private static final String M3U = "m3u";
    private static final String XMLTV = "xmltv";
    private static final String MAC = "mac";
    public static PlaylistCache instance;

    /**
     * Deletes files older than two days below the given directory.
     */
    public static void CleanDir(String path) {
        File dir = new File(path);
        if (dir.exists()) {
            File[] files = dir.listFiles();
            // Two days in milliseconds is 2 × 24 × 60 × 60 × 1000 = 172,800,000. The long literals
            // keep the product in long arithmetic.
            long threshold = System.currentTimeMillis() - 2 * 24L * 60L * 60L * 1000L;
            for (File child : files) {
                // Only entries older than the threshold are touched. An old file is deleted, while
                // an old directory is recursed into and kept. A directory newer than the threshold
                // is skipped whole, even if it holds old files.
                if (child.lastModified() < threshold) {
                    if (child.isFile()) {
                        try {
                            child.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        CleanDir(child.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Copies the source at url into file, then returns that file's URI. When type is xc, it
     * instead returns the URI of an m3u built from the panel API data read back from file. On any
     * exception it falls back to the cached files. For xc it returns null unless the m3u holds
     * more than 20 bytes.
     */
    public static String fetchXtreamPlaylist(Context context, String type, File file, String url) {
        PlaylistLoader loader = PlaylistLoader.getInstance();
        try {
            // For a file URL, a missing local file ends the call with null before any stream is
            // opened.
            if (url.startsWith("file")) {
                Uri uri = Uri.parse(url);
                if (!new File(uri.getPath()).getAbsoluteFile().exists()) {
                    return null;
                }
            }
            InputStream playlistStream;
            // Guide URLs carrying the |MACPORTAL.EPG marker are read through PortalClient. If that
            // stream is null or empty, getEpgInfoStream is used instead.
            if (url.contains("|MACPORTAL.EPG")) {
                playlistStream = wrapPushback(PortalClient.getInstance().getEpgStream(context, url));
                if (playlistStream == null) {
                    playlistStream = PortalClient.getInstance().getEpgInfoStream("72");
                }
            } else {
                playlistStream = wrapPushback(loader.openStream(context, Uri.parse(url)));
            }
            if (playlistStream != null) {
                // The download goes to a .tmp sibling and is renamed only after the copy finishes.
                // If the copy throws, the previous cache file is left as it was.
                File tmpFile = new File(file.getPath() + ".tmp");
                file.getParentFile().mkdirs();
                tmpFile.createNewFile();
                final FileOutputStream outputStream = new FileOutputStream(tmpFile);
                final byte[] buffer = new byte[1024];
                while (true) {
                    int read = playlistStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    // Written here, before the next read reuses the buffer and the file is closed.
                    try {
                        outputStream.write(buffer, 0, read);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                outputStream.flush();
                outputStream.close();
                playlistStream.close();
                if (file.exists()) {
                    file.delete();
                }
                tmpFile.renameTo(file);
            }
            // If playlistStream was null, nothing was written, but the URI of the existing file is
            // still returned here.
            if (!type.equals("xc")) {
                return file.toURI().toString();
            }
            File m3uFile = cacheFile(context, M3U, url);
            // The panel API is parsed from the file just written. If parsing gives null, the m3u
            // URI is returned without the file being rewritten.
            XtreamPanelAPI api = loader.readPanelApi(file.toString());
            if (api != null) {
                InputStream m3uStream = wrapPushback(loader.buildXtreamPlaylist(context, api, url));
                if (m3uStream != null) {
                    try {
                        if (m3uFile.exists()) {
                            m3uFile.delete();
                        }
                        m3uFile.getParentFile().mkdirs();
                        m3uFile.createNewFile();
                        try (OutputStream fileOutputStream = new FileOutputStream(m3uFile)) {
                            byte[] bytes = new byte[4096];
                            int read;
                            while ((read = m3uStream.read(bytes)) != -1) {
                                fileOutputStream.write(bytes, 0, read);
                            }
                            fileOutputStream.flush();
                        }
                    } finally {
                        m3uStream.close();
                    }
                }
            }
            return m3uFile.toURI().toString();
        } catch (Exception e) {
            e.printStackTrace();
            URI uri;
            if (type.equals("xc")) {
                File m3uFile = cacheFile(context, M3U, url);
                // More than 20 bytes is the size used throughout this class to treat a cached file
                // as holding data.
                if (!m3uFile.exists() || m3uFile.length() <= 20L) {
                    return null;
                }
                uri = m3uFile.toURI();
            } else {
                uri = file.toURI();
            }
            return uri.toString();
        }
    }

    /**
     * Resolves a token string for url, saves it to file, and builds an m3u from that file into the
     * m3u cache entry. It returns that m3u's URI only when type is mac and the m3u exceeds 20
     * bytes; otherwise it returns null.
     */
    public static String fetchMacPlaylist(final Context context, final String type, final File file, final String url) {
        PlaylistLoader instance = PlaylistLoader.getInstance();
        File m3uFile = cacheFile(context, M3U, url);
        InputStream stream = null;
        OutputStream outputStream = null;
        try {
            String resolveMacToken = instance.resolveMacToken(context, url);
            // A null token, or one shorter than 30 characters, counts as a failed lookup and is
            // retried once. A second failure returns null before the cache is touched.
            if (resolveMacToken == null || resolveMacToken.length() < 30) {
                resolveMacToken = instance.resolveMacToken(context, url);
            }
            if (resolveMacToken == null || resolveMacToken.length() < 30) {
                return null;
            }
            if (file.exists()) {
                file.delete();
            }
            file.getParentFile().mkdirs();
            file.createNewFile();
            stream = stringToStream(resolveMacToken);
            outputStream = new FileOutputStream(file);
            byte[] bArr = new byte[1024];
            while (true) {
                int read = stream.read(bArr);
                if (read == -1) {
                    break;
                }
                outputStream.write(bArr, 0, read);
            }
            outputStream.flush();
            outputStream.close();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This close also runs after a copy that threw partway, which releases the file handle. On
        // the success path both streams are already closed.
        try {
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        InputStream wrapPushback = null;
        try {
            // This build runs even when the copy above threw, and it reads whatever file then
            // holds.
            wrapPushback = wrapPushback(instance.buildMacPlaylist(context, url, file.toString()));
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (wrapPushback != null) {
            try {
                if (m3uFile.exists()) {
                    m3uFile.delete();
                }
                m3uFile.getParentFile().mkdirs();
                m3uFile.createNewFile();
                try (OutputStream fileOutputStream = new FileOutputStream(m3uFile)) {
                    byte[] bytes = new byte[4096];
                    int i;
                    while ((i = wrapPushback.read(bytes)) != -1) {
                        fileOutputStream.write(bytes, 0, i);
                    }
                    fileOutputStream.flush();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The size check is made on the file as it now stands. An m3u left from an earlier build
        // is still returned when this build produced nothing, because the old file is deleted only
        // when a new stream exists.
        if (type.equals(MAC)) {
            File playlistFile = cacheFile(context, M3U, url);
            if (playlistFile.exists() && playlistFile.length() > 20) {
                return playlistFile.toURI().toString();
            }
        }
        return null;
    }

    /**
     * Deletes a file, or a directory after all of its contents, depth first. It returns false at
     * the first child that cannot be deleted and leaves the rest in place. It also returns false
     * for null or for a path that is neither a file nor a directory, such as a missing path.
     */
    public static boolean deleteRecursive(File file) {
        if (file != null && file.isDirectory()) {
            for (String file2 : file.list()) {
                if (!deleteRecursive(new File(file, file2))) {
                    return false;
                }
            }
            return file.delete();
        } else if (file == null || !file.isFile()) {
            return false;
        } else {
            return file.delete();
        }
    }

    /**
     * Reads one byte ahead to test for an empty stream. A result of -1 yields null; otherwise the
     * byte is pushed back, so the caller reads the stream from its first byte. A null input also
     * yields null.
     */
    public static PushbackInputStream wrapPushback(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return null;
        }
        PushbackInputStream pushbackInputStream = new PushbackInputStream(inputStream);
        int read = pushbackInputStream.read();
        if (read == -1) {
            return null;
        }
        pushbackInputStream.unread(read);
        return pushbackInputStream;
    }

    /**
     * Maps kind str and key str2 to tempdata/<kind>/<hex hash> under getCachePath. %02x pads to at
     * least two digits and prints a negative hash in unsigned form: hash 10 gives 0a and hash -1
     * gives ffffffff. A null key lands in the catch and maps to 00. Keys with equal String hashes
     * share one file.
     */
    public static File cacheFile(Context context, String str, String str2) {
        int hashCode;
        try {
            hashCode = str2.hashCode();
        } catch (Exception e) {
            e.printStackTrace();
            hashCode = 0;
        }
        File file = new File(getCachePath(context), "tempdata/" + str + "/" + String.format("%02x", hashCode));
        if (str.equals(XMLTV)) {
            try {
                CleanDir(getCachePath(context) + "/tempdata/" + str + "/");
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return file;
    }

    public final void clearEntries(Context context, String key) {
        AsyncResult.runAsync(new CacheClearTask(this, context, key));
    }

    /**
     * Each directory is deleted in its own try, so a failure on one still lets the others run.
     */
    public static void clearCache(Context context) {
        try {
            deleteRecursive(context.getCacheDir());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            deleteRecursive(context.getExternalCacheDir());
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        try {
            deleteRecursive(new File(getCachePath(context)));
        } catch (Exception e3) {
            e3.printStackTrace();
        }
    }

    /**
     * Uses the internal cache when external storage is not mounted and is removable, and the
     * external cache directory otherwise. If that yields no path, it builds one from the package
     * name and creates it when missing.
     */
    public static String getCachePath(Context context) {
        String path = null;
        File cacheDir;
        if (!"mounted".equals(Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable()) {
            cacheDir = context.getCacheDir();
        } else {
            cacheDir = context.getExternalCacheDir();
        }
        if (cacheDir != null) {
            try {
                path = cacheDir.getPath();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (path == null) {
            String fallbackPath = "/data/data/" + context.getPackageName() + "/cache";
            try {
                File file = new File(fallbackPath);
                if (!file.exists()) {
                    file.mkdir();
                }
                path = fallbackPath;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return path;
    }

    public static String getPlaylistUrl(Context context, String str, String str2) {
        File cacheFile = cacheFile(context, str, str2);
        try {
            // A file that is missing, or that holds 20 bytes or fewer, is never reused. Its parent
            // directory is created and control falls through to a fetch.
            if (!cacheFile.exists() || cacheFile.length() <= 20) {
                cacheFile.getParentFile().mkdirs();
            } else {
                Date date = new Date(cacheFile.lastModified());
                Date date2 = new Date();
                Calendar instance = Calendar.getInstance();
                instance.setTime(date2);
                // m3u files count as fresh for one hour and other kinds for ten. For example, a
                // file modified three hours ago is stale as m3u but fresh as xmltv.
                if (str.toLowerCase().equals("m3u")) {
                    instance.add(Calendar.HOUR, -1);
                } else {
                    instance.add(Calendar.HOUR, -10);
                }
                // For a fresh xc or mac file, the derived m3u cache file is preferred. A fetch
                // happens only when that m3u holds 20 bytes or fewer.
                if (!date.before(instance.getTime())) {
                    if (str.equals("xc")) {
                        File cacheFile2 = cacheFile(context, "m3u", str2);
                        if (cacheFile2.exists() && cacheFile2.length() > 20) {
                            return cacheFile2.toURI().toString();
                        }
                        return fetchXtreamPlaylist(context, str, cacheFile, str2);
                    } else if (str.equals(MAC)) {
                        File cacheFile3 = cacheFile(context, M3U, str2);
                        return (!cacheFile3.exists() || cacheFile3.length() <= 20) ? fetchMacPlaylist(context, str, cacheFile, str2) : cacheFile3.toURI().toString();
                    } else {
                        return cacheFile.toURI().toString();
                    }
                } else if (str2.startsWith("file")) {
                    new File(str2.substring(5)).exists();
                } else if (!str2.startsWith("http")) {
                    return cacheFile.toURI().toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This point is reached when the file is missing, the file is stale, or an exception was
        // thrown. mac sources refetch through the portal path and every other kind through
        // fetchXtreamPlaylist.
        if (str.equals(MAC)) {
            return fetchMacPlaylist(context, str, cacheFile, str2);
        }
        return fetchXtreamPlaylist(context, str, cacheFile, str2);
    }

    /**
     * Creates the shared instance on the first call under the class lock; every later call returns
     * the same object.
     */
    public static synchronized PlaylistCache getInstance() {
        PlaylistCache playlistCache;
        synchronized (PlaylistCache.class) {
            synchronized (PlaylistCache.class) {
                if (instance == null) {
                    instance = new PlaylistCache();
                }
                playlistCache = instance;
            }
            return playlistCache;
        }
    }

    /**
     * Encodes the string as UTF-8. A null input gives a null result.
     */
    public static ByteArrayInputStream stringToStream(String playlist) {
        return playlist != null ? new ByteArrayInputStream(playlist.getBytes(StandardCharsets.UTF_8)) : null;
    }
}
