/*
 * Compares by a fixed kind chosen at construction. Only kind 2 does real work; other kinds return
 * 0, so a stable sort such as List.sort leaves the elements in place.
 */
package util;

import java.util.Comparator;

import app.tv.rating.TvInputInfo;

/**
 * Sort orders, picked by kind. Kind 2 orders content rating systems (app.tv.rating.TvInputInfo) by
 * label, then by package and component; other kinds keep the given order.
 */
public final class SortComparator implements Comparator<Object> {
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        if (kind != 2) {
            return 0;
        }
        TvInputInfo a = (TvInputInfo) lhs;
        TvInputInfo b = (TvInputInfo) rhs;
        // Null labels count as empty and so sort before any named entry. Labels that are equal
        // ignoring case fall through to the component key.
        String la = a.label == null ? "" : a.label;
        String lb = b.label == null ? "" : b.label;
        int result = la.compareToIgnoreCase(lb);
        return result != 0 ? result : a.getComponentKey().compareTo(b.getComponentKey());
    }
}
