package com.solrorio.tv.search;

import androidx.leanback.widget.u2_2;

/**
 * Does nothing. SearchFragment installs it on non-TV devices instead of a recognizer.
 */
public final class SearchSpeechCallback implements u2_2 {
    @Override
    public final void a() {
    }
}
