/*
 * An OkHttp event listener whose request-body-end, connect-end, call-end and call-failed callbacks
 * all do nothing; PlayerHelper attaches it to every OkHttp client it builds.
 */
package app.player;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Protocol;

public final class NoOpCallEventListener extends EventListener {
    @Override
    public final void requestBodyEnd(Call call, long j) {
    }

    @Override
    public final void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
    }

    @Override
    public final void callEnd(Call call) {
    }

    @Override
    public final void callFailed(Call call, IOException iOException) {
    }
}
