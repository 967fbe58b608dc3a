/*
 * Declares the search operation: a result cap, a type code and query text produce a list of
 * results.
 */
package com.solrorio.tv.search;

import java.util.List;

public interface SearchDataSource {
    public List search(int max, int type, String query);
}
