package ca.alretec.widget.core

import java.time.LocalDate

/**
 * The **Julian** calendar. Conversion here is purely arithmetic, via the Julian day number.
 * All input is Gregorian.
 */
object JulianCalendar {

    val MONTHS = listOf(
        "January", "February", "March", "April", "May", "June",
        "July", "August", "September", "October", "November", "December",
    )

    class JDate(val year: Int, val month: Int, val day: Int) {
        /** English name of the 1-based month. */
        val monthName: String get() = MONTHS[month - 1]
    }

    /** Julian y/m/d for the Gregorian date. */
    fun fromDate(date: LocalDate): JDate {
        // The Julian day number is counted from noon, so it is one more than the .5 midnight value
        // used in IslamicCalendar.
        val jdn = date.toEpochDay() + 2440588L
        val c = 32082L + jdn
        val d = Math.floorDiv(4 * c + 3, 1461L)
        val e = c - Math.floorDiv(1461 * d, 4L)
        val mo = Math.floorDiv(5 * e + 2, 153L)
        // mo counts months from March, so mo 10 and 11 are January and February of the next year.
        val year = (d - 4800 + Math.floorDiv(mo, 10L)).toInt()
        val month = (mo + 3 - 12 * Math.floorDiv(mo, 10L)).toInt()
        val day = (e - Math.floorDiv(153 * mo + 2, 5L) + 1).toInt()
        return JDate(year, month, day)
    }

    /** Gregorian date for the *Julian* y/m/d. */
    fun toDate(y: Int, mo: Int, d: Int): LocalDate {
        // a is 1 only for January and February, which moves them to the end of the previous year
        // so that the leap day falls last.
        val a = Math.floorDiv(14 - mo, 12)
        val yy = y + 4800 - a
        val m = mo + 12 * a - 3
        // Julian day number of the Julian date
        val iday = d + Math.floorDiv(153L * m + 2, 5L) + 365L * yy +
            Math.floorDiv(yy, 4) - 32083L
        return LocalDate.ofEpochDay(iday - 2440588L)
    }
}
