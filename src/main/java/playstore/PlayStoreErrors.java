/*
 * Two static lookup tables keyed by the same codes, -1 and -2: messages holds readable text and
 * messageNames holds the constant name. Looking up any other code returns null.
 */
package playstore;

import java.util.HashMap;

public final class PlayStoreErrors {
    public static final HashMap messageNames;
    public static final HashMap messages;

    static {
        HashMap hashMap = new HashMap();
        messages = hashMap;
        HashMap hashMap2 = new HashMap();
        messageNames = hashMap2;
        hashMap.put(-1, "The Play Store app is either not installed or not the official version.");
        hashMap.put(-2, "Call first requestReviewFlow to get the ReviewInfo.");
        hashMap2.put(-1, "PLAY_STORE_NOT_FOUND");
        hashMap2.put(-2, "INVALID_REQUEST");
    }
}
