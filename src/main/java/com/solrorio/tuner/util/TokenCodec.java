/*
 * Round-trips a string through UTF-8 and Base64: decode(encode(s)) gives s back, and null stays
 * null both ways.
 */
package com.solrorio.tuner.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Packs the '|'-separated channel command (e.g. "mode|server|token|item") into one token that
 * holds no '|' and is safe in a URL, for links of the form "http://localhost/ch/XCMDX|token";
 * decode gives the command back.
 */
public final class TokenCodec {
    /**
     * URL_SAFE uses '-' and '_' in place of '+' and '/', NO_WRAP drops line breaks and NO_PADDING
     * drops '=', so a token holds only letters, digits, '-' and '_'; decode must use the same
     * flags.
     */
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private TokenCodec() {
    }

    public static String encode(String plain) {
        if (plain == null) return null;
        return Base64.encodeToString(plain.getBytes(StandardCharsets.UTF_8), FLAGS);
    }

    /** Throws IllegalArgumentException when the token is not a valid encoding. */
    public static String decode(String token) {
        if (token == null) return null;
        return new String(Base64.decode(token, FLAGS), StandardCharsets.UTF_8);
    }
}
