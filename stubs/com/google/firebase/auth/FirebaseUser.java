// Stand-in for com.google.firebase:firebase-auth (FirebaseUser), which Maven Central does not serve.
// The stand-in FirebaseAuth hands out the accounts registered in this process.
package com.google.firebase.auth;

/**
 * Only four of Firebase's methods; getEmail, getDisplayName and the rest are absent.
 */
public abstract class FirebaseUser {
    public abstract String getUid();

    public abstract FirebaseUserMetadata getMetadata();

    public abstract String getProviderId();

    public abstract String getTenantId();
}
