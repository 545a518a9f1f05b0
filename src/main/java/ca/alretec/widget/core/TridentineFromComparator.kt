/*
 * Orders maps by the string under "from", ascending in natural string order.
 */
package ca.alretec.widget.core

import kotlin.comparisons.compareValues

class TridentineFromComparator : Comparator<Map<*, *>> {
    override fun compare(a: Map<*, *>, b: Map<*, *>): Int {
        // Each map must hold a String under "from", or the cast throws.
        return compareValues(a["from"] as String, b["from"] as String)
    }
}
