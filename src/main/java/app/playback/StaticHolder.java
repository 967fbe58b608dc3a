/*
 * Holds one process-wide string whose equality and hash depend only on that static value. Each
 * constructor call resets the value to the empty string for all instances.
 */
package app.playback;

public final class StaticHolder {

    public static String value;

    public StaticHolder() {
        value = "";
    }

    @Override
    public final boolean equals(Object obj) {
        boolean z = true;
        if (this == obj) {
            return true;
        }
        // Because value is static, the comparison uses the same string on both sides. Any two
        // StaticHolder instances are therefore equal.
        if (obj != null && StaticHolder.class == obj.getClass()) {
            String current = StaticHolder.value;
            if (current != null) {
                z = current.equals(current);
            }
            return z;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        Integer zero = 0;
        // Integer 0 hashes to 0, so i and i1 are both 0, and the result is simply value's hash, or
        // 0 when it is null.
        int i = zero.hashCode() * 31;
        int i1 = ((zero.hashCode() + i) * 31 + 0) * 31;
        String current = StaticHolder.value;
        return i1 + (current != null ? current.hashCode() : 0);
    }
}
