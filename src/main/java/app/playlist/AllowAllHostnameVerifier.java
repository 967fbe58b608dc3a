/*
 * Answers every hostname check by delegating to the platform's default HttpsURLConnection
 * verifier, which is captured once when the class loads.
 */
package app.playlist;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class AllowAllHostnameVerifier implements HostnameVerifier {
    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();
    
    @Override
    public boolean verify(String s, SSLSession sslSession) {
        return PLATFORM_VERIFIER.verify(s, sslSession);
    }
}
