/*
 * Pairs a per-instance map from ComponentKey to ComponentSpec and a current-key reference with one
 * DEFAULT spec shared by the whole class.
 */
package app.defaults;

import app.collections.ArrayMap2;
import app.component.ComponentDescriptor;
import app.component.ComponentSpec;
import app.config.ConfigSpec;
import app.keys.ComponentKey;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

public final class ServiceDefaults {
    public static final ComponentSpec<?, ?, ?> DEFAULT;
    public final ArrayMap2<ComponentKey, ComponentSpec<?, ?, ?>> specs = new ArrayMap2<>();
    public final AtomicReference<ComponentKey> currentKey = new AtomicReference<>();

    static {
        // DEFAULT is built once at class load from one descriptor that uses Object for every class
        // slot, an empty list, a new ConfigSpec and null.
        ComponentDescriptor defaultDescriptor = new ComponentDescriptor(Object.class, Object.class, Object.class, Collections.emptyList(), new ConfigSpec(), null);
        DEFAULT = new ComponentSpec<>(Object.class, Object.class, Object.class, Collections.singletonList(defaultDescriptor), null);
    }
}
