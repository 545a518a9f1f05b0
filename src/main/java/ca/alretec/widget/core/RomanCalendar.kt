/*
 * Labels days in the Roman republican style, either on civil Julian or Gregorian months or on a
 * reconstructed calendar whose year k may hold an intercalary month. fromDate picks the path:
 * civil modes read year, month and day from LocalDate or JulianCalendar and pass them to dayLabel.
 * The ORIGINAL mode goes through fromDay, which finds the year with yearStart, walks the months
 * list and labels the day in build. toDay walks the same month list the other way. yearStart keeps
 * its results in one shared map.
 */
package ca.alretec.widget.core

import ca.alretec.widget.core.tables.RomanNames
import java.time.LocalDate

/**
 * Roman republican calendar: Kalends/Nones/Ides day labels for civil (Julian or
 * Gregorian) dates, and an original calendar with Mercedonius on a 24-year
 * intercalation cycle. Months are numbered Jan=1..Dec=12; 13 is Mercedonius and
 * 14 the last days of Februarius after an intercalation.
 */
object RomanCalendar {

    private val CIVIL = names("civil")
    val ORIG = names("orig")
    private val ABBR = names("abbr")
    private val ABBR_ORIG = names("abbr_orig")
    private val NUM = names("num")

    private const val CYCLE = 24
    const val CYCLE_SHIFT = 10
    // cycle years with an intercalary month and the length of Mercedonius
    private val INTERCALARY = mapOf(2 to 22, 4 to 23, 6 to 22, 8 to 23, 10 to 22, 12 to 23,
        14 to 22, 16 to 23, 18 to 22, 20 to 22, 22 to 22)
    // base lengths by month id (indices 0..11 for months 1..12)
    private val BASE = intArrayOf(29, 28, 31, 29, 31, 29, 31, 29, 29, 31, 29, 29)

    /** Second column of the name table rows whose first column is [kind]. */
    private fun names(kind: String): List<String> =
        RomanNames.rows.filter { it[0] == kind }.map { it[1] as String }

    /**
     * The prefix rules run first, so "a.d. VI Kal. X" becomes "VI Kal. X" and then "VI Kal" with
     * no period, and "Kal. X" becomes "Kal".
     */
    fun shortOf(label: String): String = label
        .replace(Regex("^a\\.d\\. "), "")   // "a.d. VI Kal. X" -> "VI Kal. X"
        .replace(Regex("^pr\\. "), "pr ")   // "pr. Kal. X" -> "pr Kal. X"
        .replace(Regex(" (Kal|Non|Id)\\. .*$"), " $1") // "XX Kal. Apr." -> "XX Kal."
        .replace(Regex("^(Kal|Non|Id)\\. .*$"), "$1")

    /**
     * id is the month number, where 13 and 14 are the split months. first is the day number of the
     * month's first day, which is 24 for the tail of Februarius.
     */
    class Mo(val id: Int, val len: Int, val first: Int)

    private fun nonesOf(m: Int) = when (m) { 3, 5, 7, 10 -> 7; else -> 5 }  // Mar, May, Jul, Oct
    private fun idesOf(m: Int) = when (m) { 3, 5, 7, 10 -> 15; else -> 13 }

    /**
     * Counts inclusively back from the next Nones, Ides or Kalends. For March 10 (Nones 7, Ides
     * 15) the label is numberPart(15 - 10 + 1 = 6) + " Id.". For January 30 (length 31) it is
     * numberPart(31 - 30 + 2 = 3) + " Kal." of the following month.
     */
    fun dayLabel(m: Int, d0: Int, len: Int, nones: Int, ides: Int, abbr: List<String>,
                 leap: Boolean): String {
        var d = d0
        // m % 12 names the following month, and for December it wraps to index 0, January.
        val name = abbr[m - 1]; val next = abbr[m % 12]
        // In a leap February, day 25 is the doubled day and later days shift down by one. February
        // 29 is then counted as 28, which gives "pr.".
        if (m == 2 && leap && d >= 25) {
            if (d == 25) return "a.d. bis VI Kal. $next"  // bissextile doubled day
            d -= 1
        }
        if (d == 1) return "Kal. $name"
        if (d == nones) return "Non. $name"
        if (d == ides) return "Id. $name"
        if (d < nones) return numberPart(nones - d + 1) + " Non. $name"
        if (d < ides) return numberPart(ides - d + 1) + " Id. $name"
        return numberPart((if (m == 2 && leap) 28 else len) - d + 2) + " Kal. $next"
    }

    /**
     * A count of 2 is the day before. Other counts index NUM directly, so NUM must reach 19, the
     * count for January 14.
     */
    private fun numberPart(n: Int) = if (n == 2) "pr." else "a.d. ${NUM[n]}"

    /** Civil (Julian or Gregorian) date; leap means a 29-day February. */
    private fun civil(date: LocalDate, mode: Mode): RDate {
        val y: Int; val m: Int; val d: Int; val len: Int
        if (mode == Mode.JULIAN) {
            val j = JulianCalendar.fromDate(date)
            y = j.year; m = j.month; d = j.day
            // The Julian month length is the difference in epoch days between the first of the
            // next month and the first of this one. December rolls into January of y + 1.
            len = (JulianCalendar.toDate(if (m == 12) y + 1 else y, if (m == 12) 1 else m + 1, 1).toEpochDay()
                    - JulianCalendar.toDate(y, m, 1).toEpochDay()).toInt()
        } else {
            y = date.year; m = date.monthValue; d = date.dayOfMonth; len = date.lengthOfMonth()
        }
        val leap = m == 2 && len == 29
        return RDate(mode, y, m, CIVIL[m - 1], d,
            dayLabel(m, d, len, nonesOf(m), idesOf(m), ABBR, leap), len)
    }

    // --- 24-year intercalation cycle ---
    fun cycleYear(k: Int) = Math.floorMod(k - 1, CYCLE) + 1
    /**
     * cycleYear uses floorMod, so k = 0 maps to 24 and k = 25 maps to 1. An intercalary year such
     * as cycle year 4 has 355 + 23 = 378 days.
     */
    fun yearLength(k: Int) = 355 + (INTERCALARY[cycleYear(k)] ?: 0)
    /** Epoch day of Julian 1 January of year [y]. */
    private fun day0(y: Int) = JulianCalendar.toDate(y, 1, 1).toEpochDay()

    private val startCache = HashMap<Int, Long>()
    fun yearStart(k: Int): Long {
        startCache[k]?.let { return it }
        // This is the first year of k's cycle, for example k = 30 gives floorDiv(29, 24) * 24 + 1
        // = 25.
        val base = Math.floorDiv(k - 1, CYCLE) * CYCLE + 1
        // The Mercedonius lengths add 246 days, so a cycle has 8766 days, exactly 24 Julian years.
        // Every cycle therefore starts CYCLE_SHIFT days before Julian 1 January of its first year.
        var n = day0(base) - CYCLE_SHIFT
        for (i in base until k) n += yearLength(i)
        startCache[k] = n
        return n
    }

    fun months(k: Int): List<Mo> {
        val im = INTERCALARY[cycleYear(k)]
        val out = mutableListOf<Mo>()
        for (m in 1..12) {
            // The tail month's days keep the numbers 24 to 28, so day labels still count toward
            // the Kalends of March.
            if (m == 2 && im != null) {  // Februarius 1-23, Mercedonius, then Februarius 24-28
                out.add(Mo(2, 23, 1)); out.add(Mo(13, im, 1)); out.add(Mo(14, 5, 24))
            } else out.add(Mo(m, BASE[m - 1], 1))
        }
        return out
    }

    /** Days since epoch -> original-calendar date, or null if none is found. */
    fun fromDay(n: Long): RDate? {
        val date = LocalDate.ofEpochDay(n)
        val k0 = JulianCalendar.fromDate(date).year
        // The original year's start is offset from Julian 1 January, so the neighbouring years are
        // also tried.
        for (k in (k0 - 1)..(k0 + 1)) {
            val off = n - yearStart(k)
            if (off < 0 || off >= yearLength(k)) continue
            var o = off
            for (mo in months(k)) {
                // Adding first makes the tail month yield days 24 to 28.
                if (o < mo.len) return build(k, mo, (mo.first + o).toInt())
                o -= mo.len
            }
        }
        return null
    }

    private fun build(k: Int, mo: Mo, d: Int): RDate {
        val label: String
        if (mo.id == 13) { label = "Merc. $d" }
        else {
            val m = if (mo.id == 14) 2 else mo.id  // bissextile days belong to Februarius
            // The tail is labelled as a 28-day Februarius. Leap is false because intercalation is
            // already handled by the month list.
            label = dayLabel(m, d, if (mo.id == 14) 28 else BASE[m - 1],
                nonesOf(m), idesOf(m), ABBR_ORIG, false)
        }
        return RDate(Mode.ORIGINAL, k, mo.id, ORIG[mo.id - 1], d, label, mo.len)
    }

    // --- RDate ---
    class RDate(val mode: Mode, val year: Int, val month: Int, val monthName: String,
                val day: Int, val label: String, val monthLength: Int) {
        val auc: Int get() = year + 753
        val short: String get() = shortOf(label)
    }

    fun fromDate(date: LocalDate, mode: Mode): RDate? =
        if (mode == Mode.ORIGINAL) fromDay(date.toEpochDay()) else civil(date, mode)

    fun toDay(k: Int, id0: Int, d: Int): Long? {
        val ms = months(k)
        var id = id0
        // Only intercalary years hold month 14, so February 24 or later is redirected there. In
        // other years the day stays in month 2.
        if (id == 2 && d >= 24) { if (ms.any { it.id == 14 }) id = 14 }
        var n = yearStart(k)
        for (mo in ms) {
            // A day outside the month's range, or a month 13 asked for in a plain year, yields
            // null.
            if (mo.id == id) return if (d in mo.first until mo.first + mo.len) n + d - mo.first else null
            n += mo.len
        }
        return null
    }

    enum class Mode { ORIGINAL, JULIAN, GREGORIAN }
}
