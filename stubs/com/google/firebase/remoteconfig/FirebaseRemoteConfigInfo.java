// Stand-in for Firebase Remote Config's com.google.firebase.remoteconfig.FirebaseRemoteConfigInfo
// (not on Maven Central): the state of the last fetch. The app only obtains it; nothing is ever
// fetched here, so it holds nothing.
package com.google.firebase.remoteconfig;

/**
 * Empty; Firebase's has getFetchTimeMillis, getLastFetchStatus and getConfigSettings.
 */
public class FirebaseRemoteConfigInfo {
}
