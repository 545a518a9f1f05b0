/*
 * Sorts WidgetModel.Item values chronologically by their date, earliest first.
 */
package ca.alretec.widget.core

import kotlin.comparisons.compareValues

class WidgetModelSpansComparator : Comparator<WidgetModel.Item> {
    override fun compare(a: WidgetModel.Item, b: WidgetModel.Item): Int {
        // Equal dates return 0, so a stable sort keeps their original order.
        return compareValues(a.date, b.date)
    }
}
