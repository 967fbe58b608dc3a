// Stand-in for Firebase Remote Config's com.google.firebase.remoteconfig.FirebaseRemoteConfig
// (not on Maven Central). Only the members the app calls. There is no remote config service, so
// no values are ever fetched or activated and the app keeps its built-in defaults.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfig {
    /**
     * The activation step run by the app's merged background task (app.playlist.BackgroundTask):
     * nothing was fetched, so nothing is activated.
     */
    public static Object d(FirebaseRemoteConfig config) {
        return Boolean.FALSE;
    }

    /**
     * State of the last fetch and activation, read by the app's merged callable
     * (app.playback.TaskCallable): with no service, nothing was ever fetched.
     */
    public FirebaseRemoteConfigInfo getInfo() {
        // A new, empty info each call; Firebase's holds the last fetch time and status.
        return new FirebaseRemoteConfigInfo();
    }
}
