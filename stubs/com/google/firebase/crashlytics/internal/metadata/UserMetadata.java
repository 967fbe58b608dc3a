// Stand-in for Firebase Crashlytics' com.google.firebase.crashlytics.internal.metadata.UserMetadata
// (Crashlytics is not on Maven Central). Only the member the app's merged callable
// (app.playlist.DispatchCallable) calls. No crash reports are kept, so there is no user data to
// write and the task has no result.
package com.google.firebase.crashlytics.internal.metadata;

public class UserMetadata {
    public static Object a(UserMetadata metadata) {
        return null;
    }
}
