/*
 * Every instance adds itself to the static allProperties list when constructed.
 */
package app.core;

import java.util.ArrayList;

/**
 * System property with a default value; the value is cached on first read.
 */
public final class SystemProperty {
    public static final ArrayList<SystemProperty> allProperties = new ArrayList<>();
    public final boolean defaultValue;
    public final String key;
    public Boolean cachedValue = null;

    public SystemProperty(String key, boolean defaultValue) {
        this.defaultValue = defaultValue;
        this.key = key;
        allProperties.add(this);
    }


    public boolean getValue() {
        if (cachedValue == null) {
            // Only the default ever fills the cache, so after the first call the value changes
            // only through a direct write to the public cachedValue field.
            cachedValue = defaultValue;
        }

        return cachedValue;
    }

    public String toString() {
        return "SystemProperty[" + this.key + "]=" + getValue();
    }
}
