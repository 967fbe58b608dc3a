/*
 * Lets the user back up, restore or delete app data from a leanback guided-step menu. onCreate
 * fills static lists of preference and database file names and a temp path, then adds
 * BackupMenuFragment as the root step. The menu's actions come from buildMenuItems and are
 * installed on each resume through MenuLoadRunnable. The backup, restore and delete actions first
 * check billing, then open FilePickerActivity with a request code equal to the action id.
 * onActivityResult then asks to confirm a delete on the UI thread, or shows the shared progress
 * step and runs a backup or restore task on a background executor.
 */
package com.solrorio.tuner.backup;

import androidx.fragment.app.FragmentTransaction;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.LongToastRunnable;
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

public class BackupActivity extends FragmentActivity {

    public static BackupManager backupHelper;

    /**
     * A single shared instance. It is added over the menu while work runs, and the removal
     * runnables take it away through this same reference.
     */
    public static final ProgressStepFragment progressStep = new ProgressStepFragment();

    /**
     * Cleared and refilled in each onCreate, so recreating the activity does not duplicate
     * entries.
     */
    public static final ArrayList preferenceNames = new ArrayList<String>();

    /**
     * The -shm and -wal entries are SQLite's write-ahead companion files of tv.db and are listed
     * beside it.
     */
    public static final ArrayList databaseNames = new ArrayList<String>();

    public static List<String> tempPaths = new ArrayList<String>();

    /**
     * With zero core threads and an unbounded queue, the executor starts one worker when the first
     * task is queued and never adds more. Tasks therefore run one after another, and the idle
     * worker exits after 5 seconds.
     */
    public final static ThreadPoolExecutor backgroundExecutor =
            new ThreadPoolExecutor(0, 4, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());


    /**
     * Posts the toast to the UI thread, so background tasks can call this.
     */
    public static void showMessage(FragmentActivity activity, String message) {
        activity.runOnUiThread(new LongToastRunnable(3, activity, message));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferenceNames.clear();
        databaseNames.clear();
        preferenceNames.add("sharePreferencesFeatures");
        preferenceNames.add("sharedPreferencesRecurringRunner");
        preferenceNames.add("com.solrorio.tv_preferences");
        preferenceNames.add("com.solrorio.tv.common.preferences");
        preferenceNames.add("channelGroups");

        databaseNames.add("tv.db");
        databaseNames.add("tv.db-shm");
        databaseNames.add("tv.db-wal");
        databaseNames.add("dvr.db");

        // Replaces the list rather than adding to it; the singleton list cannot be modified.
        tempPaths = Collections.singletonList("/tempdata");

        // Added only on a fresh start, since after recreation the fragment manager restores the
        // step itself.
        if (savedInstanceState == null) {
            GuidedStepSupportFragment.addAsRoot(this, new BackupMenuFragment(), android.R.id.content);
        }
    }


    public static class BackupMenuFragment extends GuidedStepSupportFragment {

        public static final int NO_ACTION = 0;


        @Override
        public final int onProvideTheme() {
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
        public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.backup_first_title);
            String breadcrumb = getString(R.string.backup_first_bc);
            String description = getString(R.string.backup_first_desc);
            // Guidance takes title, description, breadcrumb and icon, and the arguments here
            // follow that order.
            return new GuidanceStylist.Guidance(title, description, breadcrumb, null);
        }

        /**
         * The ids 7, 8, 9 and 1 assigned below are the ones onGuidedActionClicked() matches. 7, 8 and 9 also
         * serve as request codes in onActivityResult.
         */
        public static ArrayList buildMenuItems(BackupMenuFragment fragment) {

            // 100 is only the initial capacity; four items are added.
            ArrayList<GuidedAction> backupMenuItems = new ArrayList<GuidedAction>(100);

            String backupTitle = fragment.getString(R.string.backup_first_ga_backup_title);
            String backupDesc = fragment.getString(R.string.backup_first_ga_backup_desc);

            // Plain, non-editable menu action
            // Apart from id, title and description, the three entries use identical settings; keep
            // them in step when editing one.
            GuidedAction backupItem = new GuidedAction.Builder(fragment.getActivity())
                    .id(7L)
                    .title(backupTitle)
                    .editTitle(null)
                    .description(backupDesc)
                    .editDescription(null)
                    .icon((android.graphics.drawable.Drawable) null)
                    .editable(false)
                    .inputType(524289)
                    .descriptionInputType(524289)
                    .editInputType(1)
                    .descriptionEditInputType(1)
                    // flags 112: enabled, focusable, auto save/restore
                    .enabled(true)
                    .focusable(true)
                    .autoSaveRestoreEnabled(true)
                    .checkSetId(0)
                    .subActions(null)
                    .build();

            backupMenuItems.add(backupItem);

            String restoreTitle = fragment.getString(R.string.backup_first_ga_restore_title);
            String restoreDesc = fragment.getString(R.string.backup_first_ga_restore_desc);

            GuidedAction restoreItem = new GuidedAction.Builder(fragment.getActivity())
                    .id(8L)
                    .title(restoreTitle)
                    .editTitle(null)
                    .description(restoreDesc)
                    .editDescription(null)
                    .icon((android.graphics.drawable.Drawable) null)
                    .editable(false)
                    .inputType(524289)
                    .descriptionInputType(524289)
                    .editInputType(1)
                    .descriptionEditInputType(1)
                    // flags 112: enabled, focusable, auto save/restore
                    .enabled(true)
                    .focusable(true)
                    .autoSaveRestoreEnabled(true)
                    .checkSetId(0)
                    .subActions(null)
                    .build();

            backupMenuItems.add(restoreItem);

            String deleteTitle = fragment.getString(R.string.delete);

            GuidedAction deleteItem = new GuidedAction.Builder(fragment.getActivity())
                    .id(9L)
                    .title(deleteTitle)
                    .editTitle(null)
                    .description(null)
                    .editDescription(null)
                    .icon((android.graphics.drawable.Drawable) null)
                    .editable(false)
                    .inputType(524289)
                    .descriptionInputType(524289)
                    .editInputType(1)
                    .descriptionEditInputType(1)
                    // flags 112: enabled, focusable, auto save/restore
                    .enabled(true)
                    .focusable(true)
                    .autoSaveRestoreEnabled(true)
                    .checkSetId(0)
                    .subActions(null)
                    .build();

            backupMenuItems.add(deleteItem);

            // Cancel goes last and uses the value 1, which onGuidedActionClicked() treats as finish.
            GuidedAction.Builder cancelBuilder = new GuidedAction.Builder(fragment.getActivity());
            cancelBuilder.id(1L);
            cancelBuilder.title(android.R.string.cancel);
            backupMenuItems.add(cancelBuilder.build());


            // The list order is the display order: backup, restore, delete, cancel.
            return backupMenuItems;
        }

        /**
         * Left empty, so the step starts with no actions. MenuLoadRunnable supplies them through
         * setActions from onResume.
         */
        @Override
        public final void onCreateActions(List<GuidedAction> arrayList, Bundle savedInstanceState) {

        }

        @Override
        public final void onGuidedActionClicked(GuidedAction action) {

            FragmentManager fm = getFragmentManager();

            // Cancel finishes the activity with its exit transition. Each of the other actions
            // returns early, leaving the menu unchanged, when the billing check fails.
            if (action.getId() == 1) {
                getActivity().finishAfterTransition();
            }
            else if (action.getId() == 7) {
                if (!TvUtils.ensureBilling(getActivity())) {
                    return;
                }
                Intent backupFileBrowseIntent = new Intent(getActivity(),
                        FilePickerActivity.class);
                // The backup picker gets "*" and mode 4, while restore and delete get "BAK" and
                // mode 5. The request code equals the action id so onActivityResult can tell the
                // three apart.
                backupFileBrowseIntent.putExtra("*", "*");
                backupFileBrowseIntent.putExtra("ctv.intent.MODE", 4);
                startActivityForResult(backupFileBrowseIntent, 7);
            } else if (action.getId() == 8) {
                if (!TvUtils.ensureBilling(getActivity())) {
                    return;
                }

                Intent backupFileBrowseIntent = new Intent(getActivity(),
                        FilePickerActivity.class);
                backupFileBrowseIntent.putExtra("*", "BAK");
                backupFileBrowseIntent.putExtra("ctv.intent.MODE", 5);
                startActivityForResult(backupFileBrowseIntent, 8);

            } else if (action.getId() == 9) {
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

            // Handles the delete result. Cancelled results and null data fall through to the
            // checks below, which cannot match request code 9.
            if (requestCode == 9 && resultCode == Activity.RESULT_OK) {

                if (data != null) {
                    try {
                        String filePath = data.getData().toString();
                        // A confirmation is offered only when the returned URI string contains
                        // ".BAK"; any other pick returns without a message.
                        if (filePath.contains(".BAK")) {
                            getActivity().runOnUiThread(new DeleteFileRunnable(this, data));
                        }

                        // Returns from inside the try. An exception skips this return, shows
                        // "Delete Failed!", and falls through to checks that do not match.
                        return;

                    } catch (Exception e) {
                        e.printStackTrace();
                        showMessage(getActivity(), "Delete Failed!");
                    }
                }
            }

            if (requestCode == 8 && resultCode == Activity.RESULT_OK) {

                if (data != null) {
                    // The progress step is added on the UI thread while the task is queued right
                    // after. The task may start before the step is visible.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                FragmentManager fm = getFragmentManager();
                                FragmentTransaction transaction =
                                        fm.beginTransaction();
                                transaction.add(android.R.id.content, progressStep, null);
                                transaction.commit();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // The flag starts false and is handed to the task; ConfirmCompletedRunnable
                    // sets it back to false if its dialog fails.
                    AtomicBoolean completed = new AtomicBoolean(false);

                    backgroundExecutor.execute(new androidx.emoji2.text.RestoreTask(this, 1, data, completed));

                }

                // Returns even when data is null, so a restore result never reaches the backup
                // check.
                return;
            }

            if (requestCode == 7 && resultCode == Activity.RESULT_OK) {
                if (data != null) {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                FragmentManager fm = getFragmentManager();
                                FragmentTransaction transaction =
                                        fm.beginTransaction();
                                transaction.add(android.R.id.content, progressStep, null);
                                transaction.commit();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    AtomicBoolean completed = new AtomicBoolean(false);

                    // Runs the backup on the single background worker, so it waits behind any
                    // restore already running.
                    backgroundExecutor.execute(new BackupTask(this, 0, data, completed));
                }

                return;
            }
        }

        /** Asks before deleting the picked backup file (DeleteFileListener does the delete). */
        public static final class DeleteFileRunnable implements Runnable {
            public final BackupMenuFragment fragment;
            public final Intent data;

            public DeleteFileRunnable(BackupMenuFragment fragment, Intent data) {
                this.fragment = fragment;
                this.data = data;
            }

            @Override
            public void run() {

                try {
                    // The confirmation dialog's listener receives this runnable and the picked
                    // intent. Failures are printed and shown as a toast with the exception
                    // message.
                    AppUtils.showConfirmDialog(fragment.getActivity(),
                            fragment.getString(R.string.delete), "",
                            new DeleteFileListener(this, data));
                } catch (Exception e) {
                    e.printStackTrace();
                    showMessage(fragment.getActivity(), e.getMessage());
                }
            }
        }

        @Override
        public final void onResume() {
            // Rebuilds the actions on every resume, including the return from the file picker.
            // runOnUiThread runs the runnable at once when already on the UI thread.
            super.onResume();
            getActivity().runOnUiThread(
                    new MenuLoadRunnable(BackupMenuFragment.this));
        }

    }

    /**
     * The step shown while a backup or restore runs. Its only row is an info-only processing
     * action drawn with ProgressActionItem's layout.
     */
    public static class ProgressStepFragment extends GuidedStepSupportFragment {
        @Override
        public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = "Backup / Restore";
            String breadcrumb = getString(R.string.just_a_second);
            // The "just a second" text goes into the description slot, and the breadcrumb is
            // empty.
            return new GuidanceStylist.Guidance(title, breadcrumb, "", null);
        }

        @Override
        public final int onProvideTheme() {
            return R.style.Theme_Leanback_GuidedStep;
        }

        @Override
        public final GuidedActionsStylist onCreateActionsStylist() {
            return new ProgressActionItem();
        }

        @Override
        public final void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            GuidedAction.Builder mConfirmEnd = new GuidedAction.Builder(getActivity());
            mConfirmEnd.title(R.string.processing);
            // An info-only action cannot be selected, so the step offers no way to act while work
            // runs.
            mConfirmEnd.infoOnly(true);
            actions.add(mConfirmEnd.build());
        }
    }
}
