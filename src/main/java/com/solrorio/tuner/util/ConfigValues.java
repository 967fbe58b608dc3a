/*
 * Holds two process-wide mutable strings, which stay null until some other code sets them.
 */
package com.solrorio.tuner.util;

public final class ConfigValues {
    public static String primary;
    public static String secondary;
}
