package app.backup2;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.Build;

import androidx.datastore.preferences.protobuf.k1_2;

import com.google.android.play.core.assetpacks.e1_2;

import app.dbbackup.DatabaseFileCopierFactory;

import app.backup.errors.EncodingException2;
import app.backup.errors.ProcessException;
import app.backup.errors.WrappedException;

import app.prefs.SharedPrefsBackupFactory;

import app.backup.state.ResultCallback;

import taskqueue.TaskQueue;

import tasks.TaskRegistry;

import zipbackup.ZipBackupFactory;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import ke.a_2;

import se.f_2;
import se.m_2;
import se.n_2;

import ve.e;
import ve.g_2;
import ve.h_2;

/**
 * Stages shared-preferences, database and zip-name data as cache files, one queued task per name.
 * onAuthFailure packs those files into an archive under backupPath. onServiceFailure extracts them
 * again and runs the queue. The static zipFile is shared by every instance and by the static
 * helpers.
 */
public final class BackupManager implements ResultCallback {

    private static final String PASSWORD = "amJqvz37UEA2QaO3MUCHnyVFFtMkS7CWH7V2xji2rDW9dn95XAUonWQ9SXk6Rft5fkF";

    public static a_2 zipFile;
    public final String cacheDir;
    public final String backupFileName;
    public final String backupPath;
    public final List<String> spNames;
    public final List<String> dbNames;
    public final List<String> zipNames;
    @SuppressLint("HardwareIds")
    public static String deviceModel = Build.MODEL;
    public final ArrayList<File> spFiles = new ArrayList<>();
    public final ArrayList<File> dbFiles = new ArrayList<>();
    public final ArrayList<File> zipFiles = new ArrayList<>();
    public final TaskRegistry taskQueue = new TaskRegistry();

    public BackupManager(
            final Application application,
            final String backupPath,
            final ArrayList<String> spNames,
            final ArrayList<String> dbNames,
            final List<String> zipNames) throws EncodingException2
    {
        this.backupPath=backupPath;

        // deviceModel is static and rewritten on each construction. Replacing spaces is
        // idempotent, so "Pixel 7" stays "Pixel_7" however many managers are built.
        deviceModel = deviceModel.replace(" ", "_");

        @SuppressLint("SimpleDateFormat")
        final String currentDateTime = new SimpleDateFormat("yyyyMMdd_hh-mm-ss").format(new Date());
        // The ".BAK" suffix is the marker both callbacks test backupPath for.
        backupFileName = "cBackup_" + deviceModel + "_" + application.getPackageName() + "_" + currentDateTime + ".BAK";
        this.spNames=spNames;
        this.dbNames=dbNames;
        this.zipNames=zipNames;
        cacheDir=application.getCacheDir().getAbsolutePath();

        // A null or empty list registers no tasks and no cache files for that kind.
        if (spNames != null && spNames.size() > 0) {
            File spFile;

            for (String spName : spNames) {
                // The "backup.sp_" prefix must match the one onServiceFailure searches entries by.
                spFile = new File(application.getCacheDir(), "backup.sp_" + spName);
                spFiles.add(spFile);
                taskQueue.add(new SharedPrefsBackupFactory(application, spFile, spFile, spName));
            }
        }

        if (dbNames != null && dbNames.size() > 0) {
            File dbFile;
            for (String dbName : dbNames) {
                dbFile = new File(application.getCacheDir(), "backup.db_" + dbName);
                dbFiles.add(dbFile);
                taskQueue.add(new DatabaseFileCopierFactory(application, dbFile, dbFile, dbName));
            }
        }

        if (zipNames != null && zipNames.size() > 0) {
            File zipFile;
            for (String zipName : zipNames) {
                try {
                    // URL encoding turns '/' and spaces into %2F and +, so "a/b c" becomes
                    // "a%2Fb+c" and stays one path segment. onServiceFailure encodes the same way
                    // to find the entry.
                    zipFile = new File(application.getCacheDir(), "backup.zip_" + URLEncoder.encode(zipName, "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    // UTF-8 is always available, but the checked exception still has to be
                    // wrapped.
                    throw new EncodingException2(e);
                }

                zipFiles.add(zipFile);
                // Entries of zipFiles stay index-aligned with zipNames, as spFiles and dbFiles do
                // with their lists.
                taskQueue.add(new ZipBackupFactory
                        (application, zipFile, zipFile, zipName));
            }
        }
    }

    /**
     * Replaces the shared zipFile with backupFile opened under the fixed password, and leaves it
     * set for extractFile. Matching is by substring, so the first name containing fileName wins;
     * "backup.sp_a" also matches "backup.sp_ab". Returns null when nothing matches.
     */
    public static File findEntryFile(File backupFile, String fileName) {
        zipFile = new a_2(backupFile, PASSWORD.toCharArray());
        backupFile.toString();
        f_2 localFileHeader = new f_2();
        zipFile.b().size();
        for (int i = 0; i < zipFile.b().size(); i++) {
            localFileHeader = (f_2) zipFile.b().get(i);

            String name = localFileHeader.k;
            if (name.contains(fileName)) {
                return new File(name);
            }
        }

        return null;
    }

    // Extracts one entry of the currently opened archive into outputPath
    public static void extractFile(String fileName, String outputPath) throws oe.a_2 {
        // Reads the shared zipFile, so findEntryFile or onAuthFailure must have set it first.
        a_2 archive = zipFile;
        k1_2 unzipParameters = new k1_2();
        if (!e1_2.o(fileName)) {
            throw new oe.a_2("file to extract is null or empty, cannot extract file");
        }
        if (!e1_2.o(outputPath)) {
            throw new oe.a_2("destination path is empty or null, cannot extract file");
        }
        archive.e();
        m_2 zipModel = archive.b;
        ue.a_2 progressMonitor = archive.c;
        g_2.a_2 taskParameters = new g_2.a_2(null, progressMonitor);
        char[] password = archive.d;
        g_2<h_2.a_2> extractTask = new h_2(zipModel, password, unzipParameters, taskParameters);
        se.h_2 config = new se.h_2(archive.f, archive.h);
        extractTask.b(new h_2.a_2(outputPath, fileName, config));
    }

    /**
     * Does nothing when no archive is open or the file is missing. Each file is added with 256-bit
     * key strength.
     */
    public static void addFileToZip(File file) throws oe.a_2 {
        final String filename = file.getName();

        n_2 compressionParams = new n_2();
        compressionParams.c = true;
        compressionParams.d = 4;
        compressionParams.f = te.a_2.KEY_STRENGTH_256;

        if (zipFile != null) {
            if (file.exists()) {
                a_2 archive = zipFile;
                List<File> files = Collections.singletonList(file);
                if (files == null || files.size() == 0) {
                    throw new oe.a_2("input file List is null or empty");
                }
                archive.e();
                if (archive.b == null) {
                    throw new oe.a_2("internal error: zip model is null");
                }
                if (archive.a.exists() && archive.b.f) {
                    throw new oe.a_2("Zip file already exists. Zip file format does not allow updating split/spanned files");
                }
                m_2 zipModel = archive.b;
                ue.a_2 progressMonitor = archive.c;
                g_2.a_2 taskParameters = new g_2.a_2(null, progressMonitor);
                char[] password = archive.d;
                pe.b_2 headerWriter = archive.e_3;
                g_2<e.a_2> addTask = new e(zipModel, password, headerWriter, taskParameters);
                se.h_2 config = new se.h_2(archive.f, archive.h);
                addTask.b(new e.a_2(files, compressionParams, config));
            }
        }
    }

    /**
     * The queue is prepared before any cache file is added. The cache copies are deleted only
     * after all three groups are added, in sp, db, zip order.
     */
    @Override
    public final void onAuthFailure() throws WrappedException {
        try {
            ((TaskQueue) taskQueue.queue).prepare();
        } catch (EncodingException2 e) {
            e.printStackTrace();
            throw new WrappedException(e);
        }

        try {
            File backupFile;

            backupFile = new File(backupPath);
            // A path without ".BAK" is treated as a directory, and the file checked becomes
            // backupPath inside itself: "/x" gives "/x/x".
            if (!backupPath.contains(".BAK")) {
                backupFile = new File(backupPath, backupPath);
            }

            backupFile.toString();
            backupFile.toString();
            backupFile.getAbsolutePath();

            // Only an existing regular file is deleted. The new archive is always created inside
            // backupPath under backupFileName.
            if (backupFile.isFile() && backupFile.exists()) {
                backupFile.delete();
            }

            backupFile.toString();

            File zipFile;
            zipFile = new File(backupPath, backupFileName);

            BackupManager.zipFile = new a_2(zipFile, PASSWORD.toCharArray());

            zipFile.toString();

            for (File spFile : spFiles) {
                addFileToZip(spFile);
            }

            for (File dbFile : dbFiles) {
                addFileToZip(dbFile);
            }

            for (File zFile : zipFiles) {
                addFileToZip(zFile);
            }

            // If an add throws, this is skipped and the cache copies remain.
            deleteBackupFiles();
        } catch (IOException e) {
            e.printStackTrace();
            throw new WrappedException(e);
        }

    }

    /**
     * Skips missing files and non-files. The delete result is ignored.
     */
    public final void deleteBackupFiles() {
        for (File spFile : spFiles) {
            if (spFile.isFile() && spFile.exists()) {
                spFile.toString();
                spFile.delete();
            }
        }

        for (File spFile : dbFiles) {
            if (spFile.isFile() && spFile.exists()) {
                spFile.toString();
                spFile.delete();
            }
        }

        for (File spFile : zipFiles) {
            if (spFile.isFile() && spFile.exists()) {
                spFile.toString();
                spFile.delete();
            }
        }

    }

    /**
     * Restores in sp, db, zip order by extracting each entry into cacheDir, then executes the
     * queue and removes the cache copies. Unlike the constructor, null name lists are not accepted
     * here.
     */
    @Override
    public final void onServiceFailure() throws ProcessException {
        try {
            List<String> zipNames = this.zipNames;
            List<String> dbNames = this.dbNames;
            List<String> spNames = this.spNames;

            File backupFile;

            int index = 0;
            int max;

            backupFile = new File(backupPath);
            if (!backupPath.contains(".BAK")) {
                backupFile = new File(backupPath, backupPath);
            }
            backupFile.toString();
            String fileName;

            max = spNames.size();
            for (; index < max; index++) {
                fileName = "backup.sp_" + spNames.get(index);

                File zipFile = findEntryFile(backupFile, fileName);
                Objects.toString(zipFile);
                if (zipFile == null) {
                    // A missing entry aborts the whole restore before the queue executes.
                    throw new ProcessException("File '" + fileName + "' not found!");
                }

                // Only this loop swallows extraction failures. The db and zip loops let them
                // escape.
                try {
                    File file = spFiles.get(index);
                    // getName() drops any directory part of the entry name, so the file lands
                    // directly in cacheDir.
                    extractFile(zipFile.getName(), cacheDir);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            for (index = 0; index < dbNames.size(); index++) {
                fileName = "backup.db_" + dbNames.get(index);

                File zipFile = findEntryFile(backupFile, fileName);
                Objects.toString(zipFile);
                if (zipFile == null) {
                    throw new ProcessException("File '" + fileName + "' not found!");
                }

                File file = dbFiles.get(index);
                extractFile(zipFile.getName(), cacheDir);
            }

            index = 0;

            max = zipNames.size();
            for (; index < max; index++) {

                // Must encode exactly as the constructor did, or the entry is not found.
                fileName = "backup.zip_" + URLEncoder.encode(zipNames.get(index), "utf-8");

                File zipFile = findEntryFile(backupFile, fileName);
                Objects.toString(zipFile);
                if (zipFile == null) {
                    throw new ProcessException("File '" + fileName + "' not found!");
                }

                File file = zipFiles.get(index);
                extractFile(zipFile.getName(), cacheDir);
            }

            ((TaskQueue) taskQueue.queue).execute();

            deleteBackupFiles();
        } catch (EncodingException2 e) {
            throw new ProcessException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new ProcessException(e);
        }

    }

}
