/*
 * When the attached dialog is dismissed, finishes the playback activity unless the listener's
 * errorState is 3; in both cases errorState is then reset to 0.
 */
package com.solrorio.tuner.vod.catchup;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnDismissListener {
		public final CatchUpPlaybackFragment.PlayerEventListener state;

		@Override
		public final void onDismiss(DialogInterface dialog) {
			if (state.errorState != 3) {
				state.fragment.getActivity()
						.finish();
			}
			state.errorState = 0;
		}

		public DismissListener(CatchUpPlaybackFragment.PlayerEventListener state) {
			this.state = state;
		}
	}
