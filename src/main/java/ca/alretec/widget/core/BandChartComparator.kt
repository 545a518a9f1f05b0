package ca.alretec.widget.core

/** Orders pairs by their second value, a Double. */
class BandChartComparator : Comparator<Pair<*, Double>> {
    override fun compare(a: Pair<*, Double>, b: Pair<*, Double>): Int = compareValues(a.second, b.second)
}
