/*
 * Accepts only names with the "dat-cache-" prefix and ".json" suffix that
 * CacheManager.cacheFileName produces, whatever the directory.
 */
package com.solrorio.tuner.util;

import java.io.File;
import java.io.FilenameFilter;

public final class CacheFileFilter implements FilenameFilter {
    @Override
    public final boolean accept(File dir, String name) {
        return name.startsWith("dat-cache-") && name.endsWith(".json");
    }
}
