package ca.alretec.widget.core

import java.time.LocalDate
import java.time.Year

/** The civil calendars, Gregorian and Julian, and which of them a church used in a given year. */
object Civil {

    /** One civil calendar: the constructors, the month names, and the few things that differ. */
    interface View {
        val name: String                       // "gregorian" or "julian".
        fun of(y: Int, m: Int, d: Int): LocalDate
        fun y(x: LocalDate): Int
        fun m(x: LocalDate): Int
        fun d(x: LocalDate): Int
        fun leap(y: Int): Boolean
        fun easter(y: Int): LocalDate
        fun advent(y: Int): LocalDate

        /** Day, month name and year in this calendar; Julian dates are tagged as such. */
        fun label(x: LocalDate): String {
            val tag = if (name == "julian") " (Julian)" else ""
            // Both views take month names from JulianCalendar.MONTHS, indexed from zero.
            return "${d(x)} ${JulianCalendar.MONTHS[m(x) - 1]} ${y(x)}$tag"
        }
    }

    val gregorian: View = object : View {
        override val name = "gregorian"
        override fun of(y: Int, m: Int, d: Int): LocalDate = LocalDate.of(y, m, d)
        override fun y(x: LocalDate) = x.year
        override fun m(x: LocalDate) = x.monthValue
        override fun d(x: LocalDate) = x.dayOfMonth
        // The Gregorian century rule is applied to every year.
        override fun leap(y: Int) = Year.isLeap(y.toLong())
        override fun easter(y: Int) = ChristianCalendars.easterWestern(y)
        override fun advent(y: Int) = ChristianCalendars.advent(y)
    }

    val julian: View = object : View {
        override val name = "julian"
        override fun of(y: Int, m: Int, d: Int) = JulianCalendar.toDate(y, m, d)
        override fun y(x: LocalDate) = JulianCalendar.fromDate(x).year
        override fun m(x: LocalDate) = JulianCalendar.fromDate(x).month
        override fun d(x: LocalDate) = JulianCalendar.fromDate(x).day
        // Every fourth year, with no century exception.
        override fun leap(y: Int) = y % 4 == 0
        override fun easter(y: Int) = ChristianCalendars.easterOrthodox(y)
        override fun advent(y: Int): LocalDate {
            val c = this.of(y, 12, 25)
            // dayOfWeek runs from Monday 1 to Sunday 7, so % 7 makes Sunday 0. Going back 28 days
            // from a Sunday Christmas, or value + 21 otherwise, lands on the fourth Sunday before
            // it: a Wednesday (3) goes back 24 days.
            return c.minusDays(((c.dayOfWeek.value % 7).let { if (it == 0) 28 else it + 21 }).toLong())
        }
    }

    /** The view a church used in the given year, as the Timeline records it. */
    fun ofYear(church: String, y: Int): View =
        if (Timeline.calendarOfYear(church, y) == "julian") julian else gregorian

    /** The view a church reads one date in, decided by the date's Julian year. */
    fun of(church: String, x: LocalDate): View = ofYear(church, julian.y(x))
}
