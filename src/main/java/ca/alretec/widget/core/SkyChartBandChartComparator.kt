package ca.alretec.widget.core

import kotlin.comparisons.compareValues

class SkyChartBandChartComparator : Comparator<Pair<*, Double>> {
    override fun compare(a: Pair<*, Double>, b: Pair<*, Double>): Int {
        // Ascending by the Double second element.
        return compareValues(a.second, b.second)
    }
}
