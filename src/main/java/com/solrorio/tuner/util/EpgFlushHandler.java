/*
 * Writes a programme list to EpgParser's shared database on its looper's thread for messages whose
 * what is 1, printing and dropping any insert failure.
 */
package com.solrorio.tuner.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galmetix.media.tv.companionlibrary.model.ProgramInfo;

import java.util.List;

public final class EpgFlushHandler extends Handler {

    @Override
    public final void handleMessage(Message msg) {
        if (msg.what == 1) {
            // The cast is outside the try, so an obj that is not a List throws out of
            // handleMessage.
            List<ProgramInfo> programInfoList = ((List<ProgramInfo>) msg.obj);
            try {
                EpgParser.epgDatabase.insertPrograms(programInfoList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public EpgFlushHandler(Looper looper) {
        super(looper);
    }
}
