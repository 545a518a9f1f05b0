package ca.alretec.widget.core

import kotlin.comparisons.compareValues

class TridentineKbyComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // Compares the "from" strings lexicographically. A missing "from" throws.
        return compareValues((a as Map<*, *>)["from"] as String, (b as Map<*, *>)["from"] as String)
    }
}
