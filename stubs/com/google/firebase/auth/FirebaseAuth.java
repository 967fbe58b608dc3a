// Stand-in for com.google.firebase:firebase-auth (FirebaseAuth), which Maven Central does not serve.
// No sign-in service is reachable here: nobody is signed in and every sign-in attempt fails.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in user; always null, as no sign-in can succeed. */
    public FirebaseUser getCurrentUser() {
        return null;
    }

    /** Completes at once with a failure: sign-in is not available. */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return Tasks.forException(new Exception("Sign-in is not available"));
    }
}
