package ca.alretec.widget.core

import kotlin.comparisons.compareValues

class SkyChartBandChartComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // Ascending by the Double second element. A non-Pair argument throws ClassCastException.
        return compareValues((a as Pair<*, Double>).second, (b as Pair<*, Double>).second)
    }
}
