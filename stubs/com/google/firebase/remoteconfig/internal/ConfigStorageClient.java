// Stand-in for Firebase Remote Config's internal
// com.google.firebase.remoteconfig.internal.ConfigStorageClient (not on Maven Central): the local
// store of fetched configs. With no remote config service nothing is ever stored, so reading
// finds nothing.
package com.google.firebase.remoteconfig.internal;

import java.io.IOException;

public class ConfigStorageClient {
    /** Reads the stored config; there is none. */
    public Object read() throws IOException {
        return null;
    }
}
