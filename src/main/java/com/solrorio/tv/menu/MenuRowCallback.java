/*
 * A single callback whose clicked item is passed as an untyped Object, so implementers cast it.
 */
package com.solrorio.tv.menu;

/** Told when an item of a menu row is clicked. */
public interface MenuRowCallback {
    void onItemClicked(Object item);
}
