/*
 * Immutable package-name and label pair, with a comparator that orders entries by label ignoring
 * case, so "apple" sorts before "Banana".
 */
package com.samsung.android.gametuner.thin;

import java.io.Serializable;
import java.util.Comparator;

public class AppEntry {
    public final String packageName;
    public final String label;

    public AppEntry(String packageName, String label) {
        this.packageName = packageName;
        this.label = label;
    }

    /**
     * Raw Comparator: arguments that are not AppEntry throw ClassCastException.
     */
    public static class AppLabelComparator implements Serializable, Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByLabel((AppEntry) lhs, (AppEntry) rhs);
        }

        public int compareByLabel(AppEntry one, AppEntry other) {
            return one.label.compareToIgnoreCase(other.label);
        }
    }
}
