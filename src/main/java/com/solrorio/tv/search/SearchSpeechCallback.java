/*
 * An empty speech callback: asking it to recognize speech does nothing.
 */
package com.solrorio.tv.search;

import androidx.leanback.widget.SpeechRecognitionCallback;

public final class SearchSpeechCallback implements SpeechRecognitionCallback {
    @Override
    public final void recognizeSpeech() {
    }
}
