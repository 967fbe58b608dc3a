package com.solrorio.tv.dvr.recorder;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.playlist.PrefsHelper;

import com.solrorio.tuner.sync.DvrSyncService;

/**
 * Receives the recorder's DVR_START broadcast (extra send_data "RECORDNOW") when a recording
 * session dropped before its recording was done, and runs the DVR sync now so that the scheduled
 * recording starts again. It is registered for one broadcast and unregisters itself.
 */
public class DvrStartRecordingReceiver extends BroadcastReceiver {
    public static final String ACTION_DVR_START = "com.solrorio.tv.intent.action.DVR_START";
    public static final String EXTRA_SEND_DATA = "send_data";
    public static final String RECORD_NOW = "RECORDNOW";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            // Declared in the manifest rather than registered: nothing to unregister.
        }
        if (!ACTION_DVR_START.equals(intent.getAction())
                || !RECORD_NOW.equals(intent.getStringExtra(EXTRA_SEND_DATA))) {
            return;
        }
        String inputId = PrefsHelper.getInputId();
        if (inputId == null) {
            return;
        }
        DvrSyncService.startSync(context, inputId, new ComponentName(context, DvrSyncService.class));
    }
}
