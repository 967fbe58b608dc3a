/*
 * Defers opening a GroupSelectFragment as a new guided step over the activity that owns the given
 * PlaylistLoadFragment. The constructor captures the group indexes, service, channel and item
 * indexes and the EPG link. run() copies them into the step's argument bundle under the "arg.*"
 * keys. run() calls requireActivity, so it must execute while that fragment is attached.
 */
package app.playlist;

import androidx.leanback.app.GuidedStepSupportFragment;

import android.os.Bundle;

import app.playlist.PlaylistSettingsFragment.GroupSelectFragment;
import app.playlist.PlaylistSettingsFragment.PlaylistLoadFragment;

import java.util.ArrayList;

public final class EpgLinkLauncher implements Runnable {
        public final PlaylistLoadFragment guideFragment;
        
        public final int channelIndex;
        /**
         * Passed to putStringArrayList as a raw list, so its entries need to be strings for the
         * receiving fragment to read them back.
         */
        public final ArrayList groupIndexes;
        public final int serviceIndex;
        public final int itemIndex;
        public final String epgLink;
        
        @Override
        public final void run() {
            //we show a group select fragment so they can select a group
            final GroupSelectFragment fragment = new GroupSelectFragment();
            final Bundle extra = new Bundle();
            //variables for the epg link
            extra.putStringArrayList("arg.group.index", this.groupIndexes);
            extra.putInt("arg.service.index", this.serviceIndex);
            extra.putInt("arg.chan.index", this.channelIndex);
            extra.putInt("arg.idx.index", this.itemIndex);
            extra.putString("arg.epg.link", this.epgLink);
            
            fragment.setArguments(extra);
            // The step is pushed onto the activity's fragment manager rather than the fragment's
            // child manager.
            GuidedStepSupportFragment.add(guideFragment.requireActivity().getSupportFragmentManager(), fragment);
        }
        
        public EpgLinkLauncher(final PlaylistLoadFragment guideFragment, final int channelIndex, final ArrayList list, final int serviceIndex, final int itemIndex, final String epgLink) {
            super();
            this.guideFragment = guideFragment;
            this.channelIndex = channelIndex;
            this.groupIndexes = list;
            this.serviceIndex = serviceIndex;
            this.itemIndex = itemIndex;
            this.epgLink = epgLink;
        }
    }
