// Stand-in for com.google.firebase:firebase-auth (FirebaseAuth), which Maven Central does not serve.
// No sign-in service is reachable here: only the accounts registered in this process (by a test,
// through createUserWithEmailAndPassword) can sign in, with their own password.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final Map<String, Account> accounts = new HashMap<>();
    private Account currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in user, or null while nobody is signed in. */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Registers an account and signs it in; fails when the email is taken or a field is empty. */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("Given String is empty or null"));
        }
        if (accounts.containsKey(email)) {
            // Fails with a plain Exception, where Firebase fails with
            // FirebaseAuthUserCollisionException.
            return Tasks.forException(new Exception("The email address is already in use by another account."));
        }
        Account account = new Account(email, password);
        accounts.put(email, account);
        return signIn(account);
    }

    /** Signs in a registered account whose password matches. */
    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        Account account = accounts.get(email);
        if (account == null) {
            // Firebase fails these sign-ins with FirebaseAuthException subclasses; here both are
            // plain Exceptions.
            return Tasks.forException(new Exception("There is no user record corresponding to this identifier."));
        }
        if (!account.password.equals(password)) {
            return Tasks.forException(new Exception("The password is invalid or the user does not have a password."));
        }
        return signIn(account);
    }

    private Task<AuthResult> signIn(final Account account) {
        account.lastSignIn = System.currentTimeMillis();
        currentUser = account;
        // The task is already complete when returned, while Firebase's completes later, after a
        // server call.
        return Tasks.forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return account;
            }
        });
    }

    /** An account of this process: its id is derived from the email. */
    private static final class Account extends FirebaseUser implements FirebaseUserMetadata {
        final String email;
        final String password;
        final long created = System.currentTimeMillis();
        long lastSignIn;

        Account(String email, String password) {
            this.email = email;
            this.password = password;
        }

        @Override
        public String getUid() {
            // Derived from the email's hash, so the same email always gets the same uid; Firebase
            // assigns uids on its server.
            return Integer.toHexString(email.hashCode());
        }

        @Override
        public FirebaseUserMetadata getMetadata() {
            return this;
        }

        @Override
        public String getProviderId() {
            return "firebase";
        }

        @Override
        public String getTenantId() {
            return null;
        }

        @Override
        public long getCreationTimestamp() {
            return created;
        }

        @Override
        public long getLastSignInTimestamp() {
            return lastSignIn;
        }
    }
}
