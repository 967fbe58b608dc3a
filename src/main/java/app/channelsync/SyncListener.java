/*
 * Contract for reporting playlist sync progress and its completion.
 */
package app.channelsync;

public interface SyncListener {
    void onProgress(String playlistName, int currentChannel, String totalChannels, int refreshSeconds);

    void onComplete();
}
