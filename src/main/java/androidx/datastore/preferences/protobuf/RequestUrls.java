/*
 * Builds portal request URLs in steps. builderWith starts a StringBuilder with the base, and
 * startRequestUrl appends the endpoint path, parses the result and adds the first query parameter.
 * The builder it returns is finished elsewhere, for example by ScreenHelpers.finishRequestUrl.
 */
package androidx.datastore.preferences.protobuf;

import okhttp3.HttpUrl;

/**
 * Project helper parked in this package (string and portal URL building for its callers).
 */
public final class RequestUrls {

    private RequestUrls() {
    }

    /** A builder that already holds value, for callers that append the rest. */
    public static StringBuilder builderWith(String value) {
        StringBuilder sb = new StringBuilder();
        sb.append(value);
        return sb;
    }

    /**
     * Appends the portal's endpoint path to the base URL in sb and starts a request URL on it with
     * its first query parameter.
     */
    public static HttpUrl.Builder startRequestUrl(StringBuilder sb, String endpointPath, String name, String value) {
        sb.append(endpointPath);
        // HttpUrl.get throws IllegalArgumentException when the base plus the path is not a valid
        // http or https URL. sb still holds the appended path afterwards.
        HttpUrl.Builder builder = HttpUrl.get(sb.toString()).newBuilder();
        builder.addQueryParameter(name, value);
        return builder;
    }
}
