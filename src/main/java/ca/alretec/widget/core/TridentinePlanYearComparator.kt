/*
 * Orders Tridentine.Sf values by n, from largest to smallest.
 */
package ca.alretec.widget.core

import kotlin.comparisons.compareValues

class TridentinePlanYearComparator : Comparator<Tridentine.Sf> {
    override fun compare(a: Tridentine.Sf, b: Tridentine.Sf): Int {
        // Passing b before a reverses the natural order of n.
        return compareValues(b.n, a.n)
    }
}
