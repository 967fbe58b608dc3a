/*
 * Builds a stable program content id from an input id and an event id.
 */
package com.galmetix.media.tv.companionlibrary.model;

import android.net.Uri;

/**
 * Builds the content id of a program: its input and its event id, so that the same event of the
 * same input always gets the same id (e.g. for home-screen preview programs).
 */
public final class ProgramIdHelper {
    private ProgramIdHelper() {
    }

    public static String createId(String inputId, String eventId) {
        // Uri.encode escapes "/" inside either part, which keeps the single separator unambiguous.
        return Uri.encode(inputId == null ? "" : inputId) + "/" + Uri.encode(eventId);
    }
}
