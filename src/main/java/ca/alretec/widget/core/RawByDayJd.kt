/*
 * Orders LunarCalendar.Raw values by ascending dayJD; entries with equal dayJD compare as zero.
 */
package ca.alretec.widget.core

class RawByDayJd : Comparator<LunarCalendar.Raw> {
    override fun compare(a: LunarCalendar.Raw, b: LunarCalendar.Raw): Int = a.dayJD.compareTo(b.dayJD)
}
