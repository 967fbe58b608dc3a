/*
 * String helpers that append a value and a suffix to a caller's StringBuilder, plus a map helper,
 * a hash step and a ServiceFactory that offers one DefaultService.
 */
package androidx.activity;

import builders.MapBuilder;

import defaults.DefaultService;

import java.util.UUID;

import service.Service;
import service.ServiceFactory;

public final class b_2 implements ServiceFactory {

    /**
     * Changes the builder it is given: with "n=", 5 and ';' it returns "n=5;", and the builder
     * keeps that text.
     */
    public static String d(StringBuilder builder, int value, char suffix) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }

    public static String e(StringBuilder builder, int value, String suffix) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }

    public static String f(StringBuilder builder, Boolean value, char suffix) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }

    public static MapBuilder g(int size, String key, String value) {
        MapBuilder map = new MapBuilder<>(size);
        map.put(key, value);
        return map.build();
    }

    @Override
    public Service[] getServices() {
        // Each call makes a new array and a new service.
        return new Service[]{new DefaultService()};
    }

    public static int c(UUID uuid, int acc, int prime) {
        return (uuid.hashCode() + acc) * prime;
    }

    public static void h(int operation, int field, Class type) {
        throw null;
    }
}
