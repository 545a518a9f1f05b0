package ca.alretec.widget.core

import java.time.LocalDate
import java.util.TreeMap
import kotlin.math.floor

/**
 * Persian (Jalali, solar) calendar built on the real vernal equinox, so the
 * civil year begins with Nowruz when the sun enters 0° Aries in Iran — the same
 * rule Iran uses (time zone UTC+3:30). Includes Nowruz and the year's major
 * feasts.
 */
object PersianCalendar {
    /**
     * Hour offset of Iran Standard Time, divided by 24 below to shift the equinox instant into
     * Tehran civil days.
     */
    private const val TEHRAN_H = 3.5 // Iran Standard Time, fixed

    /** 1-based month names (English), Persian order. */
    val MONTHS = listOf(
        "Farvardin", "Ordibehesht", "Khordad", "Tir", "Mordad", "Shahrivar",
        "Mehr", "Aban", "Azar", "Dey", "Bahman", "Esfand"
    )
    val MONTHS_FA = listOf(
        "فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
        "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"
    )

    /**
     * Memoises nowruzDay per solar year, since fromDate and events ask for the same years
     * repeatedly.
     */
    private val cache = HashMap<Int, Long>() // nowruz year -> toEpochDay

    /** epoch-day of Nowruz (1 Farvardin) in solar year [y] (= gregorian year). */
    fun nowruzDay(y: Int): Long {
        cache[y]?.let { return it }
        // Equinox time from the solar longitude, corrected by delta T, then shifted to Tehran time.
        val guess = LocalDate.of(y, 3, 20).toEpochDay() + 2440587.5 // UT midnight
        val eq = Astro.timeOfLongitude(0.0, guess)
        // deltaT is taken in seconds here, and dividing by 86400 turns it into days.
        val et = eq - Astro.deltaT(Astro.yearOf(eq)) / 86400.0
        val days = et - 2440587.5 + TEHRAN_H / 24.0
        // Rounds at Tehran noon. A fraction below 0.5 keeps the same day, so 19801.4 gives 19801
        // and 19801.6 gives 19802.
        val r = (floor(days).toLong()) + if (days - floor(days) < 0.5) 0 else 1
        cache[y] = r
        return r
    }

    fun nowruz(y: Int): LocalDate = LocalDate.ofEpochDay(nowruzDay(y))

    /**
     * Length in days of Persian month [m] (1..12) in a solar year of [yearDays] days.
     * m<=6: 31; 7-11: 30; 12: (Esfand) 29 in a common year, 30 in a leap year
     * which is determined by the year-start to year-start span.
     */
    private fun monthLen(m: Int, yearDays: Int): Int = when {
        // The first eleven months total 6×31 + 5×30 = 336 days, so Esfand gets the remainder: 29
        // in a 365-day year, 30 in a 366-day year.
        m <= 6 -> 31
        m <= 11 -> 30
        else -> yearDays - 336
    }

    class PDate(val year: Int, val month: Int, val day: Int, val monthLength: Int) {
        val monthName get() = MONTHS[month - 1]
        val monthNameFa get() = MONTHS_FA[month - 1]
    }

    /** Convert a civil/Gregorian date to Persian (solar, vernal-equinox). */
    fun fromDate(date: LocalDate): PDate {
        val dn = date.toEpochDay()
        var gy = date.year
        var s = nowruzDay(gy)
        // Dates before this Gregorian year's Nowruz belong to the previous solar year.
        if (dn < s) { gy -= 1; s = nowruzDay(gy) }
        val e = nowruzDay(gy + 1)       // year length = distance between Nowruzes
        val yd = (e - s).toInt()
        var n = (dn - s).toInt()        // 0-based day-of-year
        var m = 0
        // Stops at month 11, so every remaining day falls into Esfand.
        while (m < 11 && n >= monthLen(m + 1, yd)) { n -= monthLen(m + 1, yd); m++ }
        // The year that begins at Nowruz 2024 is numbered 2024 − 621 = 1403.
        return PDate(gy - 621, m + 1, n + 1, monthLen(m + 1, yd))
    }

    private class Fest(val month: Int, val day: Int, val name: String, val type: String)

    // Annual Nowruz-relative feasts (month, day, name, type).
    private val FEST = listOf(
        Fest(1, 1, "Nowruz (Persian New Year)", "feast"),
        Fest(1, 2, "Nowruz, second day", "notable"),
        Fest(1, 3, "Nowruz, third day", "notable"),
        Fest(1, 4, "Nowruz, fourth day", "notable"),
        Fest(1, 6, "Khordad Sal (birthday of Zarathustra)", "notable"),
        Fest(1, 13, "Sizdah Bedar (Nature Day)", "feast"),
        Fest(3, 6, "Khordadgan", "notable"),
        Fest(4, 13, "Tirgan (water festival)", "feast"),
        Fest(7, 16, "Mehregan (autumn festival)", "feast"),
        Fest(9, 26, "Death of Zarathustra (Zartosht No-Diso)", "notable"),
        Fest(9, 30, "Yalda Night (Shab-e Chelleh)", "feast"),
        Fest(11, 10, "Sadeh (festival of fire)", "feast"),
        Fest(12, 5, "Sepandarmazgan (Persian Love Day, Women's Day)", "notable"),
    )

    /** All Persian holy days in [first,last], keyed by Gregorian date, sorted. */
    fun events(first: LocalDate, last: LocalDate): Map<LocalDate, List<CalEvent>> {
        val out = TreeMap<LocalDate, MutableList<CalEvent>>()
        val a = first.toEpochDay()
        val b = last.toEpochDay()
        fun put(day: Long, name: String, type: String, where: String) {
            if (day < a || day > b) return
            val dt = LocalDate.ofEpochDay(day)
            out.getOrPut(dt) { mutableListOf() }
                .add(CalEvent(name, type, "", dt, where))
        }
        /**
         * Starts one year early because the solar year beginning the previous March covers January
         * through March of first.year.
         */
        for (y in (first.year - 1)..last.year) {
            val s = nowruzDay(y)
            val e = nowruzDay(y + 1)
            val yd = (e - s).toInt()
            // month start-days for this solar year: ms[m - 1] = epoch day of 1 <month>
            val ms = ArrayList<Long>()
            var acc = s
            for (m in 1..12) { ms.add(acc); acc += monthLen(m, yd) }
            fun monthStart(m: Int) = ms[m - 1]
            for (f in FEST) {
                // Skips a feast day that a short month lacks.
                if (f.day > monthLen(f.month, yd)) continue
                put(monthStart(f.month) + f.day - 1, f.name, f.type, "${f.month}/${f.day}")
            }
            // Chaharshanbe Suri — the Tuesday evening before the last Wednesday
            // of the year.
            // epoch-day 0 (1970-01-01) is a Thursday.
            fun weekday(d: Long) = Math.floorMod(d + 4, 7L) // Sun=0 … Sat=6
            // Last day of the solar year. The seven days ending here always hold exactly one
            // Wednesday.
            val end = e - 1
            for (z in end downTo (end - 6)) {
                // floorMod(d + 4, 7) makes epoch day 0 equal 4 (Thursday) with Sunday as 0.
                if (weekday(z) == 3L) { // 3 = Wednesday
                    put(z - 1, "Chaharshanbe Suri (fire-jumping eve)", "feast", "last Tuesday")
                    break
                }
            }
        }
        return out
    }

}
