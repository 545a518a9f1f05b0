/*
 * Orders LunarCalendar.Group values by ascending startJD, delegating to that field's compareTo.
 */
package ca.alretec.widget.core

class GroupByStartJd : Comparator<LunarCalendar.Group> {
    override fun compare(a: LunarCalendar.Group, b: LunarCalendar.Group): Int =
        a.startJD.compareTo(b.startJD)
}
