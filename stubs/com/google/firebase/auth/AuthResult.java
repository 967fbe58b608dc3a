// Stand-in for com.google.firebase:firebase-auth (AuthResult), which Maven Central does not serve.
package com.google.firebase.auth;

/**
 * Only getUser; Firebase's AuthResult also has getCredential and getAdditionalUserInfo.
 */
public interface AuthResult {
    FirebaseUser getUser();
}
