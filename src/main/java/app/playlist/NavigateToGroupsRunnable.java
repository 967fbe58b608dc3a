/*
 * Runs on the UI thread as the last step of a successful load, replacing the progress screen with
 * group selection. It reads the entry position from the progress fragment's arguments and builds a
 * GroupSelectionFragment from the sorted names and the raw category count. Any exception on this
 * path is swallowed, which leaves the user on the current screen.
 */
package app.playlist;

import androidx.leanback.app.GuidedStepSupportFragment;

import java.util.ArrayList;

/**
 * Runs on the UI thread after a successful load. It calls popBackStack() and then opens group
 * selection for the loaded categories.
 */
public final class NavigateToGroupsRunnable implements Runnable {

        private final LoadPlaylistTask task;
        /**
         * categories holds the raw category objects and is used only for its size. categoryNames
         * holds the sorted, distinct names shown as choices.
         */
        private final ArrayList categoryNames, categories;
        private final int serviceType;

        public NavigateToGroupsRunnable(final LoadPlaylistTask task, final ArrayList categories, final ArrayList categoryNames, final int serviceType) {
            this.task = task;
            this.categories = categories;
            this.categoryNames = categoryNames;
            this.serviceType = serviceType;

        }

        @Override
        public void run() {
            PlaylistSetupFragment3.GroupSelectionFragment tnewFragment;
            try {
                PlaylistSetupFragment3.ProgressFragment fragment = this.task.fragment;

                // The position is -1 for a new entry and is passed on unchanged to group
                // selection.
                int newServiceIndex = fragment.getArguments().getInt("arg.idx.index");
                try {
                    try {
                        fragment.requireActivity().getSupportFragmentManager().popBackStack();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();

                }

                // The count and the list can differ. For example, 40 categories sharing 35
                // distinct names give a count of 40 and a 35-item list.
                tnewFragment = PlaylistSetupFragment3.GroupSelectionFragment.newInstance( categories.size(), serviceType, newServiceIndex, categoryNames );
                GuidedStepSupportFragment.add(fragment.requireActivity().getSupportFragmentManager(), tnewFragment);
            } catch(Exception ex) {
            }
        }

    }
