/*
 * A Runnable that opens a GroupModeFragment guided step for the service named in a
 * JsonPlaylistFragment.ServiceCallback. It passes the service name and the type value 1007 as
 * arguments and adds the step through the callback's playlist fragment's activity.
 */
package app.playlist;

import androidx.leanback.app.GuidedStepSupportFragment;
import android.os.Bundle;

public final class ServiceDialogRunnable implements Runnable {

    public final JsonPlaylistFragment.ServiceCallback task;

    @Override
    public final void run() {
        JsonPlaylistFragment.ServiceCallback task = this.task;
        String title = task.serviceName;
        JsonPlaylistFragment.GroupModeFragment groupModeFragment = new JsonPlaylistFragment.GroupModeFragment();
        Bundle args = new Bundle();
        args.putString("arg.servicename.idx", title);
        args.putInt("arg.servicetype.idx", 1007);
        groupModeFragment.setArguments(args);
        // requireActivity throws IllegalStateException if the playlist fragment is no longer
        // attached, and nothing here catches it.
        GuidedStepSupportFragment.add(task.jsonFragment.requireActivity().getSupportFragmentManager(), groupModeFragment);
    }

    public ServiceDialogRunnable(JsonPlaylistFragment.ServiceCallback task) {
        this.task = task;
    }
}
