// Stand-in for com.google.firebase:firebase-auth (FirebaseUserMetadata), which Maven Central does
// not serve.
package com.google.firebase.auth;

public interface FirebaseUserMetadata {
    long getCreationTimestamp();

    long getLastSignInTimestamp();
}
