package ca.alretec.widget.core

import kotlin.comparisons.compareValues

class WidgetModelNearestOfEachKindComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // Ascending by date. A stable sort keeps equal dates in input order.
        return compareValues((a as WidgetModel.Item).date, (b as WidgetModel.Item).date)
    }
}
