/*
 * Value type around a required name; two instances are equal exactly when their names are equal.
 */
package transport;

import text.ContentKeys;

public final class Encoding {
    public final String name;

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Encoding{name=\"");
        return ContentKeys.appendAll(sb, this.name, "\"}");
    }

    public Encoding(String str) {
        if (str == null) {
            throw new NullPointerException("name is null");
        }
        this.name = str;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Encoding)) {
            return false;
        }
        return this.name.equals(((Encoding)obj).name);
    }

    @Override
    public final int hashCode() {
        // E.g. name "a" hashes to 97 ^ 1000003 = 999970.
        return this.name.hashCode() ^ 1000003;
    }
}
