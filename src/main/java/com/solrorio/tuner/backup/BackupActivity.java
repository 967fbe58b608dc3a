package com.solrorio.tuner.backup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.g_2;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import app.backup2.BackupManager;
import app.backup.BackupTask;
import app.backup.DeleteFileListener;

import com.solrorio.tuner.activities.FilePickerActivity;
import com.solrorio.tuner.util.AppUtils;
import com.solrorio.tuner.util.TvUtils;
import com.solrorio.tv.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Backup, restore and delete screen. Shared state sits in static fields, so it outlives any single
 * Activity instance.
 */
public class BackupActivity extends FragmentActivity {

    public static BackupManager backupHelper;

    /**
     * One progress fragment instance, shared by the menu and the progress runnables.
     */
    public static final ProgressStepFragment progressStep = new ProgressStepFragment();

    public static final ArrayList preferenceNames = new ArrayList<String>();

    public static final ArrayList databaseNames = new ArrayList<String>();

    public static List<String> tempPaths = new ArrayList<String>();

    /**
     * With core size 0 and an unbounded queue, the pool starts a single worker and never grows
     * toward 4. Tasks therefore run one at a time, and the idle worker exits after 5 seconds.
     */
    public final static ThreadPoolExecutor backgroundExecutor =
            new ThreadPoolExecutor(0, 4, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());


    /**
     * Posts to the UI thread so background tasks can call it.
     */
    public static void showMessage(FragmentActivity activity, String message) {
        activity.runOnUiThread(new g_2(3, activity, message));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferenceNames.add("sharePreferencesFeatures");
        preferenceNames.add("sharedPreferencesRecurringRunner");
        preferenceNames.add("com.solrorio.tv_preferences");
        preferenceNames.add("com.solrorio.tv.common.preferences");
        preferenceNames.add("channelGroups");

        // tv.db-shm and tv.db-wal are SQLite write-ahead-log files for tv.db; keep them listed
        // alongside it.
        databaseNames.add("tv.db");
        databaseNames.add("tv.db-shm");
        databaseNames.add("tv.db-wal");
        databaseNames.add("dvr.db");

        tempPaths = Collections.singletonList("/tempdata");

        // Only on first creation; on restore the framework brings back the existing step.
        if (savedInstanceState == null) {
            GuidedStepSupportFragment.n(this, new BackupMenuFragment());
        }
    }


    public static class BackupMenuFragment extends GuidedStepSupportFragment {

        public static final int NO_ACTION = 0;


        @Override
        public final int G() {
            return R.style.Theme_Leanback_GuidedStep;
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public final void onStart() {
            super.onStart();
        }

        @Override
        public final GuidanceStylist.Guidance A() {
            String title = getString(R.string.backup_first_title);
            String breadcrumb = getString(R.string.backup_first_bc);
            String description = getString(R.string.backup_first_desc);
            return new GuidanceStylist.Guidance(title, description, breadcrumb, null);
        }

        /**
         * The values 7, 8, 9 and 1 assigned to a below are the ones C() matches. 7, 8 and 9 also
         * serve as request codes in onActivityResult.
         */
        public static ArrayList buildMenuItems(BackupMenuFragment fragment) {

            ArrayList<GuidedAction> backupMenuItems = new ArrayList<GuidedAction>(100);

            String backupTitle = fragment.getString(R.string.backup_first_ga_backup_title);
            String backupDesc = fragment.getString(R.string.backup_first_ga_backup_desc);

            // Plain, non-editable menu action
            GuidedAction backupItem = new GuidedAction();
            // Apart from a, title and description, the three entries use identical settings; keep
            // them in step when editing one.
            backupItem.a = 7L;
            backupItem.c = backupTitle;
            backupItem.g = null;
            backupItem.d = backupDesc;
            backupItem.h = null;
            backupItem.b = null;
            backupItem.i = 0;
            backupItem.j = 524289;
            backupItem.k = 524289;
            backupItem.l = 1;
            backupItem.m = 1;
            backupItem.f = 112;
            backupItem.n = 0;
            backupItem.o = null;

            backupMenuItems.add(backupItem);

            String restoreTitle = fragment.getString(R.string.backup_first_ga_restore_title);
            String restoreDesc = fragment.getString(R.string.backup_first_ga_restore_desc);

            GuidedAction restoreItem = new GuidedAction();
            restoreItem.a = 8L;
            restoreItem.c = restoreTitle;
            restoreItem.g = null;
            restoreItem.d = restoreDesc;
            restoreItem.h = null;
            restoreItem.b = null;
            restoreItem.i = 0;
            restoreItem.j = 524289;
            restoreItem.k = 524289;
            restoreItem.l = 1;
            restoreItem.m = 1;
            restoreItem.f = 112;
            restoreItem.n = 0;
            restoreItem.o = null;

            backupMenuItems.add(restoreItem);

            String deleteTitle = fragment.getString(R.string.delete);

            GuidedAction deleteItem = new GuidedAction();
            deleteItem.a = 9L;
            deleteItem.c = deleteTitle;
            deleteItem.g = null;
            // Delete has no description, unlike backup and restore.
            deleteItem.d = null;
            deleteItem.h = null;
            deleteItem.b = null;
            deleteItem.i = 0;
            deleteItem.j = 524289;
            deleteItem.k = 524289;
            deleteItem.l = 1;
            deleteItem.m = 1;
            deleteItem.f = 112;
            deleteItem.n = 0;
            deleteItem.o = null;

            backupMenuItems.add(deleteItem);

            // Cancel goes last and uses the value 1, which C() treats as finish.
            GuidedAction.Builder cancelBuilder = new GuidedAction.Builder(fragment.getActivity());
            cancelBuilder.b = 1L;
            cancelBuilder.o(android.R.string.cancel);
            backupMenuItems.add(cancelBuilder.p());


            return backupMenuItems;
        }

        @Override
        public final void x(ArrayList arrayList) {

        }

        @Override
        public final void C(GuidedAction action) {

            FragmentManager fm = getFragmentManager();

            // 1 closes the screen. 7, 8 and 9 each require ensureBilling to pass, otherwise no
            // picker opens.
            if (action.a == 1) {
                getActivity().finishAfterTransition();
            }
            else if (action.a == 7) {
                if (!TvUtils.ensureBilling(getActivity())) {
                    return;
                }
                Intent backupFileBrowseIntent = new Intent(getActivity(),
                        FilePickerActivity.class);
                // Backup passes "*" and mode 4; restore and delete pass "BAK" and mode 5.
                backupFileBrowseIntent.putExtra("*", "*");
                backupFileBrowseIntent.putExtra("ctv.intent.MODE", 4);
                // The request code equals the action value so the result handler can tell the
                // three flows apart.
                startActivityForResult(backupFileBrowseIntent, 7);
            } else if (action.a == 8) {
                if (!TvUtils.ensureBilling(getActivity())) {
                    return;
                }

                Intent backupFileBrowseIntent = new Intent(getActivity(),
                        FilePickerActivity.class);
                backupFileBrowseIntent.putExtra("*", "BAK");
                backupFileBrowseIntent.putExtra("ctv.intent.MODE", 5);
                startActivityForResult(backupFileBrowseIntent, 8);

            } else if (action.a == 9) {
                if (!TvUtils.ensureBilling(getActivity())) {
                    return;
                }

                Intent backupFileBrowseIntent = new Intent(getActivity(),
                        FilePickerActivity.class);
                backupFileBrowseIntent.putExtra("*", "BAK");
                backupFileBrowseIntent.putExtra("ctv.intent.MODE", 5);
                startActivityForResult(backupFileBrowseIntent, 9);
            }
        }

        /* Handles the file picker result. */
        @Override
        public final void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // Cancelled picks and null data match no branch and do nothing.
            if (requestCode == 9 && resultCode == Activity.RESULT_OK) {

                if (data != null) {
                    try {
                        // A missing data URI throws here and is reported as "Delete Failed!".
                        String filePath = data.getData().toString();
                        // Only paths containing ".BAK" get the confirm dialog; any other pick
                        // returns silently.
                        if (filePath.contains(".BAK")) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        AppUtils.showConfirmDialog(getActivity(),
                                                getString(R.string.delete), "",
                                                new DeleteFileListener(this, data));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        showMessage(getActivity(), e.getMessage());
                                    }
                                }
                            });
                        }

                        return;

                    } catch (Exception e) {
                        e.printStackTrace();
                        showMessage(getActivity(), "Delete Failed!");
                    }
                }
            }

            if (requestCode == 8 && resultCode == Activity.RESULT_OK) {

                if (data != null) {
                    // Already on the main thread, so runOnUiThread runs this at once and the
                    // progress step is shown before the task is queued.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                FragmentManager fm = getFragmentManager();
                                androidx.fragment.app.a_2 transaction =
                                        new androidx.fragment.app.a_2(fm);
                                transaction.d(android.R.id.content, progressStep, null, 1);
                                transaction.h();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // A fresh flag for each run, handed to the background task.
                    AtomicBoolean completed = new AtomicBoolean(false);

                    backgroundExecutor.execute(new androidx.emoji2.text.g_2(this, 1, data, completed));

                }

                return;
            }

            if (requestCode == 7 && resultCode == Activity.RESULT_OK) {
                if (data != null) {

                    // Already on the main thread, so runOnUiThread runs this at once and the
                    // progress step is shown before the task is queued.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                FragmentManager fm = getFragmentManager();
                                androidx.fragment.app.a_2 transaction =
                                        new androidx.fragment.app.a_2(fm);
                                transaction.d(android.R.id.content, progressStep, null, 1);
                                transaction.h();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    AtomicBoolean completed = new AtomicBoolean(false);

                    // Runs on backgroundExecutor, so it waits behind any restore still in
                    // progress.
                    backgroundExecutor.execute(new BackupTask(this, 0, data, completed));
                }

                return;
            }
        }

        @Override
        public final void onResume() {
            super.onResume();
            // The menu is rebuilt on every resume, including the return from the file picker.
            getActivity().runOnUiThread(
                    new MenuLoadRunnable(BackupMenuFragment.this));
        }

    }

    /**
     * Step shown while a backup or restore runs: fixed title, custom stylist and a single
     * processing entry.
     */
    public static class ProgressStepFragment extends GuidedStepSupportFragment {
        @Override
        public final GuidanceStylist.Guidance A() {
            String title = "Backup / Restore";
            String breadcrumb = getString(R.string.just_a_second);
            return new GuidanceStylist.Guidance(title, breadcrumb, "", null);
        }

        @Override
        public final int G() {
            return R.style.Theme_Leanback_GuidedStep;
        }

        @Override
        public final GuidedActionsStylist y() {
            return new ProgressActionItem();
        }

        @Override
        public final void x(ArrayList actions) {
            GuidedAction.Builder mConfirmEnd = new GuidedAction.Builder(getActivity());
            mConfirmEnd.o(R.string.processing);
            mConfirmEnd.l();
            actions.add(mConfirmEnd.p());
        }
    }
}
