/*
 * Handles the DVR start broadcast in onReceive. It first tries to unregister itself, then checks
 * the action and extra and reads the input id from PrefsHelper. For each recording whose padded
 * window contains the current time, it builds a RecordingController and opens a recording session
 * on its recorder. Afterwards it starts the playback controller and the DVR sync service for the
 * same input.
 */
package com.solrorio.tv.dvr.recorder;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.recording.data.Recording;
import app.tv.playback.AppComponents;

import app.playlist.PrefsHelper;

import com.galmetix.media.tv.TvRecorder;
import com.solrorio.tuner.sync.DvrSyncService;

import recording.RecordingController;
import tvcontract.ChannelUriHelper;

/**
 * Receives the DVR_START broadcast (extra send_data "RECORDNOW"): the alarm of a scheduled
 * recording, or the recorder's when a recording session dropped before its recording was done. It
 * records the schedule entry that is due now through a RecordingController (which stops it at the
 * entry's end), arms the alarm of the next entry and runs the DVR sync. When registered for one
 * broadcast it unregisters itself.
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
        // Both the action and the send_data extra must match. Other broadcasts are ignored only
        // after the unregister attempt, so a dynamically registered instance stops listening even
        // on a mismatched intent.
        if (!ACTION_DVR_START.equals(intent.getAction())
                || !RECORD_NOW.equals(intent.getStringExtra(EXTRA_SEND_DATA))) {
            return;
        }
        String inputId = PrefsHelper.getInputId();
        // Without an input id no session is created and the sync is not run either.
        if (inputId == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (Recording recording : AppComponents.getInstance(context).getRecordingManager().getRecordings()) {
            // A recording is due when now lies in [start minus pre-padding, end). For example,
            // startTimeMs 1000000, prePaddingMs 120000 and endTimeMs 4600000 match now from 880000
            // up to 4599999. Every due recording gets its own controller, so overlapping entries
            // each open a session.
            if (recording.startTimeMs - recording.prePaddingMs <= now && now < recording.endTimeMs) {
                // As TuneTask opens a recording session: the request is stored before createSession.
                TvRecorder recorder = new RecordingController(context, recording, Looper.getMainLooper()).recorder;
                // When the recorder has no host, that entry is skipped and nothing is recorded for
                // it.
                if (recorder.host != null) {
                    recorder.activeRequest = recorder.new RecordingRequest(inputId, ChannelUriHelper.buildChannelUri(recording.channelId));
                    recorder.host.createSession(inputId, true, recorder.activeRequest, recorder.handler);
                }
            }
        }
        // Runs after the loop whether or not any recording was due.
        AppComponents.getInstance(context).getPlaybackController().start();
        DvrSyncService.startSync(context, inputId, new ComponentName(context, DvrSyncService.class));
    }
}
