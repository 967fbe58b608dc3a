/*
 * Static helpers with no shared state: an RSA check of a purchase signature over base64 inputs, a
 * fixed-length substring, a strict null check and two logging checks, a %s template formatter, and
 * genre encoding for the TV provider. Each call stands on its own. The cached permission answer in
 * o is neither read nor written by any method here.
 */
package androidx.activity;

import android.media.tv.TvContract;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Project helper class parked in this package (merged static helpers): purchase signature check,
 * soft preconditions, string formatting and small utilities used across the app.
 */
public final class z {

    /**
     * Log tag for the warnings from m0 and p. q logs under the caller's tag instead.
     */
    private static final String TAG = "z";

    /** Cached answer of the ACCESS_ALL_EPG_DATA permission check; null until first checked. */
    public static Boolean o;

    /**
     * Middle parts of the store licence key. They are not part of this source, so they stay empty:
     * the key built from them does not decode and no purchase signature verifies.
     */
    public static String X() {
        return "";
    }

    public static String Y() {
        return "";
    }

    public static String Z() {
        return "";
    }

    /**
     * Verifies a store purchase: signedData (the purchase JSON) must carry a valid SHA1withRSA
     * signature under base64PublicKey. Returns false when any part is empty.
     */
    public static boolean m0(String base64PublicKey, String signedData, String signature) throws Exception {
        // An empty part returns false before any decoding, so the key parsing below never sees an
        // empty key.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        // Only the signature's base64 is caught below. A key that is not valid base64 or not an
        // X.509 RSA key throws IllegalArgumentException or InvalidKeySpecException to the caller
        // through the throws clause.
        byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        byte[] signatureBytes;
        try {
            // Bad base64 in the signature turns into a false return with a warning, not an
            // exception.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Base64 decoding failed.");
            return false;
        }
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(key);
        // getBytes() encodes with the platform default charset, which is UTF-8 on Android, so the
        // signature must have been made over those same bytes.
        verifier.update(signedData.getBytes());
        if (!verifier.verify(signatureBytes)) {
            Log.w(TAG, "Signature verification failed.");
            return false;
        }
        return true;
    }

    /** The 100 characters of s that start at start. */
    public static String h0(int start, String s) {
        // Throws StringIndexOutOfBoundsException when s has fewer than start + 100 characters. For
        // example, start 5 returns characters 5 through 104.
        return s.substring(start, start + 100);
    }

    /** Null check of a listener or parameter. */
    public static void o(Object value) {
        if (value == null) {
            // The exception has no message, so only the stack trace shows which call failed.
            throw new NullPointerException();
        }
    }

    /** Soft check: logs the state instead of throwing. */
    public static void p(boolean expression) {
        if (!expression) {
            // Nothing is thrown, so the caller goes on past a failed check.
            Log.w(TAG, "Illegal state");
        }
    }

    /** Soft check: logs msg under tag when expression is false; returns expression. */
    public static boolean q(boolean expression, String tag, String msg) {
        if (!expression) {
            // A null or empty msg falls back to the fixed text. For example, q(false, "Tuner", "")
            // logs "Illegal state" under "Tuner".
            Log.w(tag, TextUtils.isEmpty(msg) ? "Illegal state" : msg);
        }
        return expression;
    }

    /**
     * Fills %s placeholders of template with args in order; args left over are appended in
     * square brackets. A null template gives "null".
     */
    public static String H(String template, Object... args) {
        // String.valueOf turns a null template into the text "null", so the loop below never works
        // on null.
        template = String.valueOf(template);
        if (args == null) {
            // A null varargs array is printed as a single leftover argument. For example, template
            // "x" gives "x [(Object[])null]".
            args = new Object[]{"(Object[])null"};
        }
        // The capacity allows about 16 characters per argument, and the builder grows if it needs
        // more.
        StringBuilder builder = new StringBuilder(template.length() + 16 * args.length);
        int templateStart = 0;
        int i = 0;
        // Each pass copies the text up to the next %s and then the next argument. The loop stops
        // when the arguments run out or no %s is left. For example, H("a%sb%s", 1) gives "a1b%s",
        // because the second %s has no argument and stays as text.
        while (i < args.length) {
            int placeholderStart = template.indexOf("%s", templateStart);
            if (placeholderStart == -1) {
                break;
            }
            builder.append(template, templateStart, placeholderStart);
            builder.append(args[i++]);
            templateStart = placeholderStart + 2;
        }
        // Copies the rest of the template after the last placeholder filled, including any %s left
        // unfilled.
        builder.append(template, templateStart, template.length());
        // Arguments with no placeholder go in brackets. For example, H("x=%s", 1, 2, 3) gives "x=1
        // [2, 3]".
        if (i < args.length) {
            builder.append(" [");
            builder.append(args[i++]);
            while (i < args.length) {
                builder.append(", ");
                builder.append(args[i++]);
            }
            builder.append(']');
        }
        return builder.toString();
    }

    /** Encodes a genre list into the one string the TV provider stores; null for none. */
    public static String y(String[] genres) {
        if (genres == null) {
            return null;
        }
        return TvContract.Programs.Genres.encode(genres);
    }
}
