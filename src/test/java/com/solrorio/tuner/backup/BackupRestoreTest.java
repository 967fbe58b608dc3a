/*
 * Exercises BackupActivity's guided menu. The picked path comes back from FilePickerActivity
 * through onActivityResult with request code 7 for backup, 8 for restore and 9 for delete. pick
 * drives the picker the way a user would. awaitToast and awaitDialog poll the main looper while
 * the backup or restore runs on another thread. makeDatabases creates the tv.db and dvr.db files
 * the backup collects. The round trip fills services and preferences, backs them up into an
 * encrypted .BAK in external storage, changes them, restores the old values and then deletes the
 * file; a third test feeds files that are not valid backups and expects the settings to stay put.
 */
package com.solrorio.tuner.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import app.playlist.PrefsHelper;

import com.solrorio.tuner.activities.BillingActivity;
import com.solrorio.tuner.activities.FilePickerActivity;
import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.util.IptvServiceLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import tvcontract.ChannelUriHelper;

/** Job 20: back up the settings, services and databases to a .BAK file, restore it, delete it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class BackupRestoreTest {

    @Test
    public void unpaidUserIsSentToBilling() {
        BackupActivity.BackupMenuFragment menu = openBackupScreen();
        List<Long> ids = new ArrayList<>();
        for (GuidedAction action : menu.getActions()) {
            ids.add(action.getId());
        }
        // The menu lists backup, restore and delete (7, 8, 9) before action 1, in exactly this
        // order.
        assertEquals(Arrays.asList(7L, 8L, 9L, 1L), ids);

        // PrefsHelper reports the user as unpaid by default, so clicking backup leads to billing
        // instead of the picker.
        menu.onGuidedActionClicked(menu.findActionById(7));
        // The billing screen shows up on the application's shadow, while the activity's own queue
        // stays empty, which the next assertion checks.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(null, shadowOf(menu.getActivity()).getNextStartedActivity());
    }

    @Test
    public void backupRestoreAndDeleteRoundTrip() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IptvServiceLoader services = new IptvServiceLoader(app);
        IptvService service = new IptvService(1001, "Home list");
        service.setPlaylistUrl("http://127.0.0.1/home.m3u");
        services.save(Collections.singletonList(service));
        // The interval is stored as the string "6"; getSyncIntervalHours later reads it back as
        // the number 6.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("epg_sync_freq", "6")
                .putStringSet("recent_channels", new HashSet<>(Arrays.asList("12", "34"))).apply();
        makeDatabases(app);
        // Still unpaid, yet onActivityResult with code 7 runs the backup: the billing check sits
        // on the menu click, not on the result.
        assertFalse(PrefsHelper.isPurchased(app));

        BackupActivity.BackupMenuFragment menu = openBackupScreen();
        File folder = Environment.getExternalStorageDirectory();

        // Back up into the folder picked in the file picker (mode 4).
        Intent picked = pick(4, "*", null);
        assertEquals(folder.getAbsolutePath(), picked.getData().toString());
        menu.onActivityResult(7, Activity.RESULT_OK, picked);
        // awaitToast returns the first toast starting with "Backup", polling for up to about 20
        // seconds.
        assertEquals("Backup Completed!", awaitToast("Backup"));
        // The backup is named cBackup_... .BAK, and exactly one must exist in the folder.
        File[] backups = folder.listFiles((dir, name) -> name.startsWith("cBackup_") && name.endsWith(".BAK"));
        assertEquals(1, backups.length);
        // zip4j reads the entries' headers: the backup is password-encrypted.
        assertTrue(new ZipFile(backups[0]).isEncrypted());
        // The backup stages its entries in the cache dir under "backup." names; none may remain
        // afterwards.
        assertEquals(0, app.getCacheDir().listFiles((dir, name) -> name.startsWith("backup.")).length);

        // Change the settings, then restore the file picked in the picker (mode 5, BAK files).
        services.save(new ArrayList<IptvService>());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("epg_sync_freq", "24").apply();
        // Mode 5 with filter "BAK" lists files, and the backup is chosen by its name.
        picked = pick(5, "BAK", backups[0].getName());
        menu.onActivityResult(8, Activity.RESULT_OK, picked);
        // A successful restore ends in a dialog titled confirm_completed_title, not in a toast;
        // awaitDialog fails at once if "Restore Failed!" appears instead.
        AlertDialog restartDialog = awaitDialog();
        assertEquals(app.getString(com.solrorio.tv.R.string.confirm_completed_title),
                shadowOf(restartDialog).getTitle().toString());

        // A new loader reads the stored services afresh rather than reusing the earlier instance.
        List<IptvService> restored = new IptvServiceLoader(app).load();
        assertEquals(1, restored.size());
        assertEquals("Home list", restored.get(0).getServiceName());
        // "6" is back over "24"; the string set comes back equal as a set, whatever its order.
        assertEquals(6, PrefsHelper.getSyncIntervalHours(app));
        assertEquals(new HashSet<>(Arrays.asList("12", "34")),
                PreferenceManager.getDefaultSharedPreferences(app).getStringSet("recent_channels", null));

        // Delete the backup picked in the picker, after confirming.
        picked = pick(5, "BAK", backups[0].getName());
        // Request 9 only asks for confirmation; the file is deleted after the positive button is
        // pressed.
        menu.onActivityResult(9, Activity.RESULT_OK, picked);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The restart dialog would still be the latest one if no confirmation had been shown, so
        // this identity check proves a new dialog opened.
        assertTrue(confirm != restartDialog);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Deleted!", ShadowToast.getTextOfLatestToast());
        assertFalse(backups[0].exists());
    }

    @Test
    public void restoringAFileThatIsNoBackupFailsAndKeepsTheSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("epg_sync_freq", "6").apply();
        BackupActivity.BackupMenuFragment menu = openBackupScreen();
        File folder = Environment.getExternalStorageDirectory();

        // A zip that holds none of the backup's entries.
        File plain = new File(folder, "photos.BAK");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(plain))) {
            out.putNextEntry(new ZipEntry("photo.jpg"));
            out.write(new byte[] {1, 2, 3});
            out.closeEntry();
        }
        // The data is a bare path, in the same form the picker returns.
        menu.onActivityResult(8, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse(plain.getAbsolutePath())));
        assertEquals("Restore Failed!", awaitToast("Restore"));
        // showedToast searches every toast shown, since the latest one is "Restore Failed!". The
        // restore first looks for the backup.sp_sharePreferencesFeatures entry and reports it
        // missing.
        assertTrue(ShadowToast.showedToast("File 'backup.sp_sharePreferencesFeatures' not found!"));

        // A backup's entries under another password: the preferences are left as they are.
        File cache = new File(app.getCacheDir(), "other");
        cache.mkdirs();
        // The entries carry a real backup's names (the first five preferenceNames and the four
        // database files) but hold junk text, encrypted with AES-256 under a different password.
        ZipParameters params = new ZipParameters();
        params.setEncryptFiles(true);
        params.setEncryptionMethod(EncryptionMethod.AES);
        params.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
        File foreign = new File(folder, "foreign.BAK");
        ZipFile zip = new ZipFile(foreign, "another password".toCharArray());
        for (Object name : BackupActivity.preferenceNames.subList(0, 5)) {
            zip.addFile(write(new File(cache, "backup.sp_" + name)), params);
        }
        for (String name : new String[] {"tv.db", "tv.db-shm", "tv.db-wal", "dvr.db"}) {
            zip.addFile(write(new File(cache, "backup.db_" + name)), params);
        }
        // Reset so awaitToast cannot return the first case's "Restore Failed!" toast.
        ShadowToast.reset();
        menu.onActivityResult(8, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse(foreign.getAbsolutePath())));
        assertEquals("Restore Failed!", awaitToast("Restore"));
        // The failed restore left epg_sync_freq at "6".
        assertEquals(6, PrefsHelper.getSyncIntervalHours(app));
    }

    /**
     * Writes the fixed junk text into file and returns the file so it can go straight into
     * zip.addFile.
     */
    private static File write(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not the right data".getBytes("UTF-8"));
        }
        return file;
    }

    /** The device's databases: the TV provider's tv.db with a channel, and dvr.db. */
    private static void makeDatabases(Context context) {
        // The channel goes in through the content resolver, so it lands in the TV provider's own
        // storage.
        ContentValues channel = new ContentValues();
        channel.put("input_id", "com.solrorio.tv/.Input");
        channel.put("display_name", "News");
        channel.put("display_number", "1");
        assertNotNull(context.getContentResolver().insert(ChannelUriHelper.Channels.CONTENT_URI, channel));
        // On the device the provider keeps tv.db open in write-ahead-log mode (tv.db-wal, tv.db-shm).
        context.openOrCreateDatabase("tv.db", Context.MODE_ENABLE_WRITE_AHEAD_LOGGING, null).rawQuery("SELECT 1", null).close();
        // dvr.db gets one table so the file exists with a schema, and it is closed before the
        // backup copies it.
        SQLiteDatabase dvr = context.openOrCreateDatabase("dvr.db", Context.MODE_PRIVATE, null);
        dvr.execSQL("CREATE TABLE IF NOT EXISTS schedules (_id INTEGER PRIMARY KEY, title TEXT)");
        dvr.close();
    }

    /**
     * Builds BackupActivity, idles the main looper so the guided step is attached, and returns it
     * cast to BackupMenuFragment.
     */
    private static BackupActivity.BackupMenuFragment openBackupScreen() {
        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (BackupActivity.BackupMenuFragment) GuidedStepSupportFragment
                .getCurrentGuidedStepSupportFragment(activity.getSupportFragmentManager());
    }

    /**
     * Opens the file picker as the backup screen does (filter and mode extras), enters the storage
     * root and picks the folder itself (fileName null) or the named file; returns its result.
     */
    private static Intent pick(int mode, String filter, String fileName) {
        Application app = RuntimeEnvironment.getApplication();
        // The read permission and a mounted external storage let the picker list the storage root.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent(app, FilePickerActivity.class);
        // The filter travels under the extra key "*"; the mode extra selects folder picking (4) or
        // file picking (5), as these tests use them.
        intent.putExtra("*", filter);
        intent.putExtra("ctv.intent.MODE", mode);
        ActivityController<FilePickerActivity> controller =
                Robolectric.buildActivity(FilePickerActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        GuidedStepSupportFragment picker = (GuidedStepSupportFragment)
                controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The first action enters the storage root; its listing then holds the entries plus
        // "Select this folder".
        picker.onGuidedActionClicked(picker.getActions().get(0));
        String wanted = fileName == null ? "Select this folder" : fileName;
        GuidedAction choice = null;
        // If two titles were equal, the last match would win.
        for (GuidedAction action : picker.getActions()) {
            if (wanted.equals(String.valueOf(action.getTitle()))) {
                choice = action;
            }
        }
        // The assertion message is the wanted title, so a missing entry names itself in the
        // failure.
        assertNotNull(wanted, choice);
        picker.onGuidedActionClicked(choice);
        assertTrue(controller.get().isFinishing());
        // The picker must finish with RESULT_OK; its result intent carries the chosen path for
        // onActivityResult.
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        return shadowOf(controller.get()).getResultIntent();
    }

    /** Runs the main looper until the background task shows its "<kind> Completed!/Failed!" toast. */
    private static String awaitToast(String kind) throws InterruptedException {
        // Up to 400 rounds of idling and a 50 ms sleep, about 20 seconds, because the work runs
        // off the main thread and posts its toast back to the main looper.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String text = ShadowToast.getTextOfLatestToast();
            // Matching by prefix skips other steps' toasts such as "Deleted!"; "Restore" matches
            // both "Restore Completed!" and "Restore Failed!".
            if (text != null && text.startsWith(kind)) {
                return text;
            }
            Thread.sleep(50);
        }
        // On timeout it returns whatever toast is latest, so the caller's assertEquals shows what
        // was actually seen.
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Polls like awaitToast but waits for a showing AlertDialog. It fails at once on a "Restore
     * Failed!" toast, and after about 20 seconds it throws with the latest toast in the message.
     */
    private static AlertDialog awaitDialog() throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                return dialog;
            }
            String text = ShadowToast.getTextOfLatestToast();
            assertFalse(text, "Restore Failed!".equals(text));
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog after the restore; toast: " + ShadowToast.getTextOfLatestToast());
    }
}
