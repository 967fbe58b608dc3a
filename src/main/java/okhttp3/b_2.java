package okhttp3;

import okhttp3.internal.authenticator.JavaNetAuthenticator;

public interface b_2 {

    public static final androidx.activity.z M = new androidx.activity.z();

    // Interfaces cannot have static blocks, so initialization runs through this field.
    public static final boolean begin$ = begin$();

    static boolean begin$() {
        new JavaNetAuthenticator();
        return true;
    }

    /**
     * Called with the route used and the response that needs authentication.
     */
    Request authenticate(Route route, Response response);
}
