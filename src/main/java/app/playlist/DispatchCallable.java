/*
 * Kind 0 resolves the preview stream URL of a PreviewLoader's GenreDetailFragment in two stages
 * and returns it. Any other kind treats source as UserMetadata, writes its user id back through
 * setUserId and returns null. The source must match the kind, or the cast throws
 * ClassCastException.
 */
package app.playlist;

import app.iptv.ChannelResolver;
import app.stream.resolve.StreamUrlResolver;

import com.google.firebase.crashlytics.internal.metadata.UserMetadata;

import java.util.concurrent.Callable;

// Runs one of two tasks, chosen by kind
public final class DispatchCallable implements Callable<Object> {
    public final int     kind;
    public final Object  source;

    public DispatchCallable(Object src, int k) {
        this.kind   = k;
        this.source = src;
    }

    @Override
    public Object call() {
        switch (kind) {
            case 0:
                PreviewLoader loader = (PreviewLoader) source;
                GenreSetupFragment2.GenreDetailFragment f = loader.fragment;
                String streamUrl = ChannelResolver.resolveStreamUrl(
                        f.getActivity(),
                        f.previewUrl
                );
                try {
                    // If this second stage fails or times out, the exception is printed and the
                    // URL from ChannelResolver is returned unchanged.
                    streamUrl = (String) StreamUrlResolver.resolveUrl(f.getActivity(), streamUrl).getWithTimeout(2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return streamUrl;
            default:
                UserMetadata metadata = (UserMetadata) source;  // persists the user id if it changed
                metadata.setUserId(metadata.getUserId());
                return null;
        }
    }
}
