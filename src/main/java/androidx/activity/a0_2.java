/*
 * Static helpers that share no state: a nullable UUID element decode for kotlinx serialization,
 * string concatenation, filling a provider or a map with two pairs, one step of a hash chain, and
 * lookups between small int codes and constant names. i and l are inverses over the codes 1 to 7.
 * j and k turn their codes into names and return the text "null" for any other code.
 */
package androidx.activity;

import androidx.fragment.app.Fragment;

import kotlin.collections.builders.MapBuilder;

import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;


import org.conscrypt.OpenSSLProvider;
import org.jellyfin.sdk.model.api.ImageFormat;
import org.jellyfin.sdk.model.serializer.UUIDSerializer;

public final class a0_2 {
    /**
     * obj is the element's previous value and must be null or a UUID because of the cast. A new
     * UUIDSerializer decodes element index i of descriptor.
     */
    public static Object b(CompositeDecoder decodeSerializableElement, SerialDescriptor descriptor, int i,
                                            Object obj) {
            return decodeSerializableElement.decodeNullableSerializableElement(descriptor, i, new UUIDSerializer(), (java.util.UUID) obj);
    }

    public static String c(String s, int i) {
        return new StringBuilder(s).append(i).toString();
    }

    /**
     * Joins the four parts in order, e.g. d("w=", 3, ", h=", 4) gives "w=3, h=4".
     */
    public static String d(String s, int i, String s2, int i2) {
        return new StringBuilder(s).append(i).append(s2).append(i2).toString();
    }

    /**
     * The fragment goes through StringBuilder.append(Object), so its toString text appears, or
     * "null" when fragment is null.
     */
    public static String e(String s, Fragment fragment, String s2) {
        return new StringBuilder(s).append(fragment).append(s2).toString();
    }

    public static String f(String s, String s2) {
        return new StringBuilder(s).append(s2).toString();
    }

    /**
     * Stores both pairs in the provider's own property table, type pair first, and returns a new
     * empty StringBuilder that has nothing to do with those entries.
     */
    public static StringBuilder g(OpenSSLProvider putAll, String type, String type1, String algorithm,
                                       String algorithm1) {
        putAll.put(type, type1);
        putAll.put(algorithm, algorithm1);
        return new StringBuilder();
    }

    /**
     * Returns the builder itself rather than a built map, so callers can still add entries; size
     * is only the starting capacity.
     */
    public static MapBuilder h(int size, String key1, String value1, String key2, ImageFormat value2) {
        MapBuilder map = new MapBuilder<>(size);
        map.put(key1, value1);
        map.put(key2, value2);
        return map;
    }

    /** The twelve unboxed enum values, 1 to 12. */
    public static int[] _values() {
        // Fills a new array on each call, so a caller may change it without affecting later calls;
        // slot 0 holds 1 and slot 11 holds 12.
        int[] values = new int[12];
        for (int i = 0; i < values.length; i++) {
            values[i] = i + 1;
        }
        return values;
    }

    /**
     * One step of a chained hash, e.g. s = "a", acc = 0, prime = 31 gives (97 + 0) * 31 = 3007.
     * int overflow wraps without error.
     */
    public static int a(String s, int acc, int prime) {
        return (s.hashCode() + acc) * prime;
    }

    /**
     * Turns codes 1 to 7 into state names, and l reverses it, so l(i(4)) is 4. Any other code
     * reaches throw null, which throws NullPointerException.
     */
    public static String i(int status) {
        if (status == 1) {
            return "NOT_SET";
        }
        if (status == 2) {
            return "STARTED";
        }
        if (status == 3) {
            return "FINISHED";
        }
        if (status == 4) {
            return "PARTIAL";
        }
        if (status == 5) {
            return "FAILED";
        }
        if (status == 6) {
            return "DELETE";
        }
        if (status == 7) {
            return "DELETED";
        }
        throw null;
    }

    /**
     * Codes 1 to 8 map to names. 0, 9 or any other code returns the string "null", not a null
     * reference.
     */
    public static String j(int x) {
        if (x == 1) {
            return "UNKNOWN";
        }
        if (x == 2) {
            return "HORIZONTAL_DIMENSION";
        }
        if (x == 3) {
            return "VERTICAL_DIMENSION";
        }
        if (x == 4) {
            return "LEFT";
        }
        if (x == 5) {
            return "RIGHT";
        }
        if (x == 6) {
            return "TOP";
        }
        if (x == 7) {
            return "BOTTOM";
        }
        if (x == 8) {
            return "BASELINE";
        }
        return "null";
    }

    /**
     * Month names for 1 to 12, the same range _values() yields; other codes give the string
     * "null".
     */
    public static String k(int x) {
        if (x == 1) {
            return "JANUARY";
        }
        if (x == 2) {
            return "FEBRUARY";
        }
        if (x == 3) {
            return "MARCH";
        }
        if (x == 4) {
            return "APRIL";
        }
        if (x == 5) {
            return "MAY";
        }
        if (x == 6) {
            return "JUNE";
        }
        if (x == 7) {
            return "JULY";
        }
        if (x == 8) {
            return "AUGUST";
        }
        if (x == 9) {
            return "SEPTEMBER";
        }
        if (x == 10) {
            return "OCTOBER";
        }
        if (x == 11) {
            return "NOVEMBER";
        }
        if (x == 12) {
            return "DECEMBER";
        }
        return "null";
    }

    /**
     * Maps a recorded program state name to its number.
     *
     * @param name the exact state name.
     * @throws IllegalArgumentException if no state has the specified name
     * @throws NullPointerException     if the argument is null
     */
    public static int l(String name) {
        // Names are compared with case-sensitive equals, so "started" throws
        // IllegalArgumentException. Each name returns the code that i maps back to it, e.g.
        // "PARTIAL" gives 4.
        if (name == null) {
            throw new NullPointerException("Name is null");
        }
        if (!name.equals("NOT_SET")) {
            if (!name.equals("STARTED")) {
                if (!name.equals("FINISHED")) {
                    if (!name.equals("PARTIAL")) {
                        if (!name.equals("FAILED")) {
                            if (!name.equals("DELETE")) {
                                if (!name.equals("DELETED")) {
                                    throw new IllegalArgumentException("No enum constant com.galmetix.media.tv.companionlibrary.model.RecordedProgramState." + name);
                                }
                                return 7;
                            }
                            return 6;
                        }
                        return 5;
                    }
                    return 4;
                }
                return 3;
            }
            return 2;
        }
        return 1;
    }
}
