/*
 * Packs a cache directory into a zip and unpacks an archive back into it, through the two
 * ResultCallback methods. The constructor fixes the directory by appending dirName to the cache
 * path. onAuthFailure walks the directory recursively with addDir, and onServiceFailure streams
 * entries back out, both copying bytes through copy. Any IOException is printed and rethrown
 * wrapped.
 */
package zipbackup;

import android.app.Application;

import app.backup.errors.ProcessException;
import app.backup.errors.WrappedException;
import app.backup.state.ResultCallback;

import com.solrorio.tuner.util.PlaylistCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Backup item for a directory under the app's cache path (dirName, e.g. "/tempdata"): on backup
 * (onAuthFailure) its files are packed into backupFile, on restore (onServiceFailure) the entries
 * of restoreFile are unpacked into it again. A missing directory backs up as an empty archive.
 */
public final class ZipBackup implements ResultCallback {
    public final File directory;
    public final File backupFile;
    public final File restoreFile;

    public ZipBackup(Application application, File backupFile, File restoreFile, String dirName) {
        // This is plain string concatenation, so dirName must carry its own leading separator;
        // otherwise it is glued onto the last path segment.
        this.directory = new File(PlaylistCache.getCachePath(application) + dirName);
        this.backupFile = backupFile;
        this.restoreFile = restoreFile;
    }

    @Override
    public final void onAuthFailure() throws WrappedException {
        // Opening the stream truncates any existing backupFile, and closing it through
        // try-with-resources writes the zip's central directory.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(backupFile))) {
            addDir(out, directory, "");
        } catch (IOException e) {
            e.printStackTrace();
            throw new WrappedException(e);
        }
    }

    private static void addDir(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        // listFiles returns null when the directory is missing or is not a directory, which leaves
        // the archive empty.
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = prefix + file.getName();
            if (file.isDirectory()) {
                // Entry names are relative and use "/" separators, so directory/a/b.txt becomes
                // the entry "a/b.txt". An empty subdirectory adds no entry at all.
                addDir(out, file, name + "/");
            } else {
                out.putNextEntry(new ZipEntry(name));
                try (InputStream in = new FileInputStream(file)) {
                    copy(in, out);
                }
                out.closeEntry();
            }
        }
    }

    @Override
    public final void onServiceFailure() throws ProcessException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(restoreFile))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(directory, entry.getName());
                String dirPath = directory.getCanonicalPath();
                String targetPath = target.getCanonicalPath();
                // Canonical paths resolve ".." and links, so an entry such as "../x" fails this
                // check. Appending the separator keeps a sibling such as tempdata2 from passing as
                // inside tempdata.
                if (!targetPath.equals(dirPath) && !targetPath.startsWith(dirPath + File.separator)) {
                    throw new IOException("Entry outside target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Missing parents are created because archives from addDir have no directory
                // entries. Existing files are overwritten, and files absent from the archive are
                // kept.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    // Reads from a ZipInputStream stop at the end of the current entry, so this
                    // copies exactly one file.
                    copy(in, out);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new ProcessException(e);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
