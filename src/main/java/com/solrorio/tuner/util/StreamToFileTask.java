/*
 * Writes the string held in url itself, as UTF-8 bytes, into file, creating missing parent
 * directories first. The string becomes an in-memory stream through PlaylistCache.stringToStream
 * and is copied in 1 KiB chunks. Every exception is printed and swallowed, so run gives no sign of
 * failure to its caller.
 */
package com.solrorio.tuner.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamToFileTask implements Runnable {

    public final PlaylistCache cache;
    public final File file;
    public final String url;

    public StreamToFileTask(PlaylistCache caches, File file, String url) {
        this.cache = caches;
        this.file = file;
        this.url = url;
    }

    @Override
    public final void run() {
        File destination = this.file;
        if (destination.getParentFile() != null && !destination.getParentFile().exists()) {
            try {
                destination.getParentFile().mkdirs();
            } catch (Exception e4) {
                e4.printStackTrace();
            }
        }

        try {
            InputStream urlInputStream = PlaylistCache.stringToStream(this.url);
            try {
                InputStream inputStream = urlInputStream;
                OutputStream outputStream = new FileOutputStream(destination);
                try {

                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while (true) {
                        bytesRead = inputStream.read(buffer);
                        // The loop ends on -1 at the end of the data. It would also end on 0,
                        // which a read into this non-empty buffer does not return.
                        if (bytesRead <= 0) {
                            break;
                        }
                        outputStream.write(buffer, 0, bytesRead);
                    }
                    outputStream.flush();
                    outputStream.close();
                } catch (Throwable th) {
                    try {
                        outputStream.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                    throw th;
                }
            } catch (Throwable th) {
                try {
                    urlInputStream.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }

            // This close runs only after a successful copy; on failure the inner catch has already
            // closed the stream.
            try {
                urlInputStream.close();
            } catch (Exception e5) {
                e5.printStackTrace();
            }

        } catch (Exception e4) {
            e4.printStackTrace();
        }
    }

}
