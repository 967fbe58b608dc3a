/*
 * Shows a yes/no guided step for the "channel_logo" setting, stores the answer in SettingsPrefs
 * and closes itself. The click handler compares the stored value before and after the write, so
 * work runs only on a real change. Turning the setting on triggers an EPG sync at once. Turning it
 * off starts ClearPreviewsTask, which deletes channel rows in the background and triggers the sync
 * from onPostExecute.
 */
package app.playlist;

import java.util.List;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.os.AsyncTask;

import com.solrorio.tuner.util.ChannelUtil;
import com.galmetix.media.tv.companionlibrary.model.ChannelInfo;
import com.solrorio.tuner.util.TvUtils;
import com.solrorio.tv.R;
import tvcontract.ChannelUriHelper;
import prefs.SettingsPrefs;

import java.util.ArrayList;

public class ChannelLogoFragment extends GuidedStepSupportFragment {
    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // The old value is read before the edit so the change check below has something to
        // compare; true is the default when nothing is stored.
        final SharedPreferences prefs = SettingsPrefs.get(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        boolean current = prefs.getBoolean("channel_logo", true);
        // Only the yes row (id -8) stores true; the no row (-9) or any other id stores false.
        editor.putBoolean("channel_logo", action.getId() == -8);
        editor.apply();

        // trigger sync and update launcher
        boolean newVal = prefs.getBoolean("channel_logo", true);
        // apply() updates the in-memory preferences immediately, so the read above already sees
        // the new value. Example: stored true, user picks no, newVal is false and the delete task
        // starts.
        if (newVal != current) {
            if (!newVal) {
                new ClearPreviewsTask(getActivity()).execute();
            } else {
                TvUtils.triggerEpgSync(getActivity());
            }
        }
        // Runs on every click, whether or not the value changed, so choosing the current answer
        // just closes the step.
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public final void onCreateActions(final List list, Bundle savedInstanceState) {
        final GuidedAction.Builder yes = new GuidedAction.Builder(getActivity());
        final GuidedAction.Builder no = new GuidedAction.Builder(getActivity());
        yes.title(R.string.yes_text);
        no.title(R.string.no_text);
        // These ids must match the -8 check in onGuidedActionClicked.
        yes.id(-8L);
        no.id(-9L);
        list.add(yes.build());
        list.add(no.build());
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // Uses the same true default as the click handler, so a fresh install reports the setting
        // as enabled.
        final boolean enabled = SettingsPrefs.get(getActivity()).getBoolean("channel_logo", true);

        return new GuidanceStylist.Guidance(
            getString(R.string.channel_logo_title),
            getString(R.string.channel_logo_description),
            enabled ? getString(R.string.current_status_text, getString(R.string.enabled)) : getString(R.string.current_status_text, getString(R.string.disabled)),
            null
        );
    }

    @Override
    public final int onProvideTheme() {
        return R.style.Theme_Leanback_GuidedStep;
    }

    public final class ClearPreviewsTask extends AsyncTask {
        public final Context context;

        @Override
        public final Object doInBackground(final Object[] array) {
            // If the fragment is no longer attached, nothing is deleted, but onPostExecute still
            // triggers a sync through the stored context.
            if (ChannelLogoFragment.this.isAdded()) {
                final ContentResolver contentResolver = ChannelLogoFragment.this.getActivity().getContentResolver();
                UriMatcher uriMatcher = ChannelUtil.uriMatcher;
                ArrayList<ChannelInfo> list = new ArrayList<>();
                Cursor query = null;
                try {
                    query = contentResolver.query(ChannelUriHelper.Channels.CONTENT_URI, ChannelInfo.PROJECTION, null, null, null);
                    if (query != null && query.getCount() != 0) {
                        while (query.moveToNext()) {
                            // Collects every channel whose type is not "TYPE_PREVIEW"; any
                            // exception while reading is swallowed and the rows gathered so far
                            // are still deleted below.
                            if (!ChannelInfo.fromCursor(query).type.equals("TYPE_PREVIEW")) {
                                list.add(ChannelInfo.fromCursor(query));
                            }
                        }
                    }
                } catch (Exception ex) {
                } finally {
                    if (query != null) {
                        query.close();
                    }
                }

                // Deletes run after the cursor is closed, one channel URI per collected id.
                for (final ChannelInfo channelInfo : list) {
                    contentResolver.delete(ChannelUriHelper.buildChannelUri(channelInfo.id), null, null);
                }
            }
            return null;
        }

        @Override
        public final void onPostExecute(final Object o) {
            TvUtils.triggerEpgSync(context);
        }

        public ClearPreviewsTask(FragmentActivity activity) {
            super();
            this.context = activity;
        }
    }
}
