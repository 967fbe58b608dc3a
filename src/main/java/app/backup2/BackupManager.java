/*
 * Packs named shared-preference, database and zip items into one AES-256 encrypted zip archive and
 * unpacks them again, using one cache file per item as the handoff. The constructor builds a
 * timestamped archive name, a cache file path for each name and one task factory per cache file in
 * the task registry. onAuthFailure runs the queue's prepare step, adds every cache file to a new
 * archive under backupPath and deletes the cache files. onServiceFailure finds each expected entry
 * in the archive, extracts it into the cache directory, runs the queue's execute step and deletes
 * the cache files again. The static helpers share the static zipFile, so it must be opened first.
 */
package app.backup2;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.Build;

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

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.UnzipParameters;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public final class BackupManager implements ResultCallback {

    /**
     * The same password is used to write the archive and to open it for reading, so both must
     * match or restore cannot decrypt the entries.
     */
    private static final String PASSWORD = "amJrbs16ZBW2YvG9KNWHbnARInMeD9IFP3J4prn5gUU0am60PNRrlNH8KOd2Uzo1dtO";

    /**
     * Archive last opened by findEntryFile or onAuthFailure; extractFile and addFileToZip read it,
     * so every instance and thread shares this one archive.
     */
    public static ZipFile zipFile;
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
    /**
     * Holds one factory per cache file in sp, db, zip order; its queue is cast to TaskQueue for
     * the prepare and execute steps.
     */
    public final TaskRegistry taskQueue = new TaskRegistry();

    public BackupManager(
            final Application application,
            final String backupPath,
            final ArrayList<String> spNames,
            final ArrayList<String> dbNames,
            final List<String> zipNames) throws EncodingException2
    {
        this.backupPath=backupPath;

        // Spaces become underscores so the model fits in the file name, e.g. "TV Box 2" gives
        // "TV_Box_2"; the field is static, so later constructions repeat the replace on the
        // changed value with no further effect.
        deviceModel = deviceModel.replace(" ", "_");

        @SuppressLint("SimpleDateFormat")
        final String currentDateTime = new SimpleDateFormat("yyyyMMdd_hh-mm-ss").format(new Date());
        // onAuthFailure and onServiceFailure test backupPath for this .BAK suffix when choosing
        // which file to delete or read.
        backupFileName = "cBackup_" + deviceModel + "_" + application.getPackageName() + "_" + currentDateTime + ".BAK";
        this.spNames=spNames;
        this.dbNames=dbNames;
        this.zipNames=zipNames;
        // Restore extracts entries into this same directory, so an entry named backup.sp_x lands
        // on the path of the matching cache file.
        cacheDir=application.getCacheDir().getAbsolutePath();

        // Each name gets a cache file named with a fixed prefix, and restore searches for the same
        // prefix plus name, so index i of spFiles matches index i of spNames; a null or empty list
        // adds nothing.
        if (spNames != null && spNames.size() > 0) {
            File spFile;

            for (String spName : spNames) {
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
                    // The name is URL-encoded, so a/b becomes backup.zip_a%2Fb and cannot add a
                    // directory level; onServiceFailure encodes the same way to find the entry.
                    zipFile = new File(application.getCacheDir(), "backup.zip_" + URLEncoder.encode(zipName, "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    // UTF-8 is a required charset, but the checked exception is still rethrown as
                    // EncodingException2 out of the constructor.
                    throw new EncodingException2(e);
                }

                zipFiles.add(zipFile);
                taskQueue.add(new ZipBackupFactory
                        (application, zipFile, zipFile, zipName));
            }
        }
    }

    /**
     * Opens backupFile with the shared password, keeps it in the static zipFile for extractFile,
     * and returns a File built from the first entry name containing fileName, or null if none
     * does. The match is a substring test, so backup.sp_a also matches an entry backup.sp_ab
     * listed before it.
     */
    public static File findEntryFile(File backupFile, String fileName) throws ZipException {
        zipFile = new ZipFile(backupFile, PASSWORD.toCharArray());
        backupFile.toString();
        FileHeader localFileHeader = new FileHeader();
        zipFile.getFileHeaders().size();
        for (int i = 0; i < zipFile.getFileHeaders().size(); i++) {
            localFileHeader = (FileHeader) zipFile.getFileHeaders().get(i);

            String name = localFileHeader.getFileName();
            if (name.contains(fileName)) {
                // Only the entry name is kept; callers pass getName() of this File to extractFile.
                return new File(name);
            }
        }

        return null;
    }

    // Extracts one entry of the currently opened archive into outputPath
    public static void extractFile(String fileName, String outputPath) throws ZipException {
        ZipFile archive = zipFile;
        UnzipParameters unzipParameters = new UnzipParameters();
        if (fileName == null || fileName.trim().isEmpty()) {
            throw new ZipException("file to extract is null or empty, cannot extract file");
        }
        if (outputPath == null || outputPath.trim().isEmpty()) {
            throw new ZipException("destination path is empty or null, cannot extract file");
        }
        archive.extractFile(fileName, outputPath, unzipParameters);
    }

    /**
     * Adds file as one AES-256 encrypted entry named after the file; if zipFile is not open or the
     * file does not exist, nothing is added and no error is raised.
     */
    public static void addFileToZip(File file) throws ZipException {
        final String filename = file.getName();

        ZipParameters compressionParams = new ZipParameters();
        compressionParams.setEncryptFiles(true);
        compressionParams.setEncryptionMethod(EncryptionMethod.AES);
        compressionParams.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);

        if (zipFile != null) {
            if (file.exists()) {
                ZipFile archive = zipFile;
                List<File> files = Collections.singletonList(file);
                if (files == null || files.size() == 0) {
                    throw new ZipException("input file List is null or empty");
                }
                archive.addFiles(files, compressionParams);
            }
        }
    }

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
            if (!backupPath.contains(".BAK")) {
                backupFile = new File(backupPath, backupPath);
            }

            // Only a regular file is deleted, so a directory at this path is left alone.
            if (backupFile.isFile() && backupFile.exists()) {
                backupFile.delete();
            }

            File zipFile;
            // The new archive always goes under backupPath with the constructor's timestamped
            // name, so backupPath has to name a directory here.
            zipFile = new File(backupPath, backupFileName);

            BackupManager.zipFile = new ZipFile(zipFile, PASSWORD.toCharArray());

            // Entries are added in sp, db, zip order, the same order restore looks them up.
            for (File spFile : spFiles) {
                addFileToZip(spFile);
            }

            for (File dbFile : dbFiles) {
                addFileToZip(dbFile);
            }

            for (File zFile : zipFiles) {
                addFileToZip(zFile);
            }

            // Runs only after every file is added; a ZipException, which is an IOException, skips
            // it and leaves the cache files in place.
            deleteBackupFiles();
        } catch (IOException e) {
            e.printStackTrace();
            throw new WrappedException(e);
        }

    }

    /**
     * Deletes every cache file made for the sp, db and zip names after archiving or restoring;
     * files already gone are skipped.
     */
    public final void deleteBackupFiles() {
        for (File spFile : spFiles) {
            if (spFile.isFile() && spFile.exists()) {
                spFile.delete();
            }
        }

        for (File spFile : dbFiles) {
            if (spFile.isFile() && spFile.exists()) {
                spFile.delete();
            }
        }

        for (File spFile : zipFiles) {
            if (spFile.isFile() && spFile.exists()) {
                spFile.delete();
            }
        }

    }

    /**
     * Restores in sp, db, zip order by extracting each entry into cacheDir, then executes the
     * queue and removes the cache copies. As in the constructor, a null name list restores nothing
     * for that kind.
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
            String fileName;

            // A missing entry stops restore for all three kinds, but only the sp loop catches and
            // logs extraction errors and carries on; db and zip extraction errors leave the method
            // as ProcessException.
            max = spNames == null ? 0 : spNames.size();
            for (; index < max; index++) {
                fileName = "backup.sp_" + spNames.get(index);

                // Each lookup reopens backupFile and replaces the shared zipFile that extractFile
                // then reads.
                File zipFile = findEntryFile(backupFile, fileName);
                if (zipFile == null) {
                    throw new ProcessException("File '" + fileName + "' not found!");
                }

                try {
                    File file = spFiles.get(index);
                    extractFile(zipFile.getName(), cacheDir);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            for (index = 0; dbNames != null && index < dbNames.size(); index++) {
                fileName = "backup.db_" + dbNames.get(index);

                File zipFile = findEntryFile(backupFile, fileName);
                if (zipFile == null) {
                    throw new ProcessException("File '" + fileName + "' not found!");
                }

                File file = dbFiles.get(index);
                extractFile(zipFile.getName(), cacheDir);
            }

            index = 0;

            max = zipNames == null ? 0 : zipNames.size();
            for (; index < max; index++) {

                // The encoding matches the constructor's, so a name "a b" is looked up as
                // backup.zip_a+b, the name it was archived under.
                fileName = "backup.zip_" + URLEncoder.encode(zipNames.get(index), "utf-8");

                File zipFile = findEntryFile(backupFile, fileName);
                if (zipFile == null) {
                    throw new ProcessException("File '" + fileName + "' not found!");
                }

                File file = zipFiles.get(index);
                extractFile(zipFile.getName(), cacheDir);
            }

            ((TaskQueue) taskQueue.queue).execute();

            // Execution happens only after every entry is in cacheDir; the cache copies are
            // removed afterwards.
            deleteBackupFiles();
        } catch (EncodingException2 e) {
            throw new ProcessException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new ProcessException(e);
        }

    }

}
