// Stand-in for com.google.firebase:firebase-auth (FirebaseUser), which Maven Central does not serve.
// The stand-in FirebaseAuth never signs anyone in, so no instance is created by the app.
package com.google.firebase.auth;

public abstract class FirebaseUser {
    public abstract String getUid();

    public abstract FirebaseUserMetadata getMetadata();

    public abstract String getProviderId();

    public abstract String getTenantId();
}
