/*
 * Stand-in for androidx.media3.datasource.cronet.CronetDataSource (media3-datasource-cronet, not
 * served by the registry). Only the factory the app configures. Its data sources use the
 * platform HTTP stack (media3's DefaultHttpDataSource) with the same settings in place of Cronet.
 */
package androidx.media3.datasource.cronet;

import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;

import org.chromium.net.CronetEngine;

import java.util.Map;
import java.util.concurrent.Executor;

public final class CronetDataSource {
    private CronetDataSource() {
    }

    public static final class Factory implements HttpDataSource.Factory {
        private final DefaultHttpDataSource.Factory platformFactory = new DefaultHttpDataSource.Factory();

        /**
         * The engine and executor are ignored here, while the real factory sends its requests
         * through that Cronet engine.
         */
        public Factory(CronetEngine cronetEngine, Executor executor) {
            platformFactory.setAllowCrossProtocolRedirects(true);
        }

        public Factory setUserAgent(String userAgent) {
            platformFactory.setUserAgent(userAgent);
            return this;
        }

        /** Cookies set by responses are kept by the platform stack's own cookie handling. */
        public Factory setHandleSetCookieRequests(boolean handleSetCookieRequests) {
            // The flag is ignored here, unlike the real factory, which applies it on redirects.
            return this;
        }

        @Override
        public Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties) {
            platformFactory.setDefaultRequestProperties(defaultRequestProperties);
            return this;
        }

        public Factory setTransferListener(TransferListener transferListener) {
            platformFactory.setTransferListener(transferListener);
            return this;
        }

        @Override
        public HttpDataSource createDataSource() {
            return platformFactory.createDataSource();
        }
    }
}
