package ca.alretec.widget.core

/** Orders pairs by their second value, a Double. */
class BandChartComparator<T> : Comparator<T> {
    /**
     * Throws ClassCastException for a non-Pair or a non-Double second value, and nulls sort first.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as Pair<*, *>).second as Double?, (b as Pair<*, *>).second as Double?)
}
