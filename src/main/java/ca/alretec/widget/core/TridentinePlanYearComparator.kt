package ca.alretec.widget.core

import kotlin.comparisons.compareValues

class TridentinePlanYearComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // The arguments are swapped, so the order is descending by n.
        return compareValues((b as Tridentine.Sf).n, (a as Tridentine.Sf).n)
    }
}
