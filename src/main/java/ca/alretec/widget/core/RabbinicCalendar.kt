/*
 * Converts between Gregorian LocalDate values and Hebrew year, month and day by mapping both to
 * one running day count, and lists Shabbat and holiday events for a date range. elapsedDays,
 * yearLengthCorrection and newYear find the first day of Tishrei for each year, and all month
 * lengths follow from that. fixedFromHebrew adds up month lengths from Tishrei, and
 * hebrewFromFixed searches for the year and then the month. Months are numbered with Nisan as 1
 * and Tishrei as 7, so a year runs from 7 to its last month and then 1 to 6. events marks
 * Saturdays, then takes yearEvents for each Hebrew year the range touches and groups the results
 * by date.
 */
package ca.alretec.widget.core

import java.lang.Math.floorDiv
import java.lang.Math.floorMod
import java.time.LocalDate

/**
 * Rabbinic (Hebrew) calendar conversion using R.D. (fixed day) arithmetic, plus the yearly
 * holiday events for the diaspora or the Israel schedule.
 */
object RabbinicCalendar {

    private const val RD_OF_EPOCH_DAY_0 = 719163L          // R.D. number of 1970-01-01
    private const val HEBREW_EPOCH = -1373427L             // Hebrew calendar epoch as an R.D. number

    private val MONTH_NAMES = mapOf(
        1 to "Nisan", 2 to "Iyyar", 3 to "Sivan", 4 to "Tammuz", 5 to "Av", 6 to "Elul",
        7 to "Tishrei", 8 to "Cheshvan", 9 to "Kislev", 10 to "Tevet", 11 to "Shevat", 12 to "Adar", 13 to "Adar II")

    /**
     * Adds the offset to toEpochDay, so 1970-01-01 maps to 719163; date() subtracts the same
     * offset, so the two functions are exact inverses.
     */
    private fun fixed(d: LocalDate) = d.toEpochDay() + RD_OF_EPOCH_DAY_0
    private fun date(rd: Long): LocalDate = LocalDate.ofEpochDay(rd - RD_OF_EPOCH_DAY_0)

    // 19-year cycle: a year is leap when (7y+1) mod 19 is in [0,7)
    fun isLeap(y: Int) = floorMod(7 * y + 1, 19) < 7
    /**
     * Month 13 (Adar II) exists only in leap years; for example y=3 gives 22 mod 19 = 3, which is
     * below 7, so year 3 is leap.
     */
    private fun lastMonthOfYear(y: Int) = if (isLeap(y)) 13 else 12

    private fun elapsedDays(y: Int): Long {
        // Counts the months from the epoch to the start of year y, at 235 months per 19 years; y=1
        // gives floorDiv(1, 19) = 0.
        val monthsElapsed = floorDiv(235L * y - 234, 19L)
        val partsElapsed = 12084 + 13753 * monthsElapsed
        // There are 25920 parts in a day (24 hours of 1080 parts), so the floorDiv turns the
        // accumulated parts into whole days.
        val days = 29 * monthsElapsed + floorDiv(partsElapsed, 25920L)
        // The candidate day is pushed one day later when 3*(days+1) mod 7 is below 3, which rules
        // out those weekdays for the new year.
        return if (floorMod(3 * (days + 1), 7L) < 3) days + 1 else days
    }

    private fun yearLengthCorrection(y: Int): Long {
        val ny0 = elapsedDays(y - 1); val ny1 = elapsedDays(y); val ny2 = elapsedDays(y + 1)
        val len1 = ny1 - ny0; val len2 = ny2 - ny1
        return when {
            len2 == 356L -> 2L
            len1 == 382L -> 1L
            else -> 0L
        }
    }

    private fun newYear(y: Int) = HEBREW_EPOCH + elapsedDays(y) + yearLengthCorrection(y)
    private fun daysInYear(y: Int) = newYear(y + 1) - newYear(y)

    /**
     * A 355- or 385-day year has a 30-day Cheshvan, and a 353- or 383-day year has a 29-day
     * Kislev; every other year uses the default lengths.
     */
    private fun longCheshvan(y: Int) = daysInYear(y).let { it == 355L || it == 385L }
    private fun shortKislev(y: Int) = daysInYear(y).let { it == 353L || it == 383L }

    fun lastDayOfMonth(y: Int, m: Int): Int = when {
        m == 2 || m == 4 || m == 6 || m == 10 || m == 13 -> 29
        m == 12 && !isLeap(y) -> 29
        m == 8 && !longCheshvan(y) -> 29
        m == 9 && shortKislev(y) -> 29
        else -> 30
    }

    /**
     * getValue throws for any m outside 1..13.
     */
    fun monthName(y: Int, m: Int): String = if (m == 12 && isLeap(y)) "Adar I" else MONTH_NAMES.getValue(m)

    private fun monthsInOrder(y: Int): List<Int> {
        val out = mutableListOf<Int>()
        for (m in 7..lastMonthOfYear(y)) out.add(m)
        for (m in 1..6) out.add(m)
        return out
    }

    /**
     * Months 1 to 6 come after every month from Tishrei to the last month, so their dates add
     * those lengths first; for example, Nisan 15 in a common year adds months 7 to 12 and then 14
     * days.
     */
    private fun fixedFromHebrew(y: Int, m: Int, d: Int): Long {
        var f = newYear(y) + d - 1L
        if (m < 7) {
            for (mm in 7..lastMonthOfYear(y)) f += lastDayOfMonth(y, mm)
            for (mm in 1 until m) f += lastDayOfMonth(y, mm)
        } else {
            for (mm in 7 until m) f += lastDayOfMonth(y, mm)
        }
        return f
    }

    private fun hebrewFromFixed(rd: Long): Triple<Int, Int, Int> {
        // Estimates the year from a mean year length, then moves forward until the next year
        // starts after rd.
        val approx = floorDiv((rd - HEBREW_EPOCH) * 98496, 35975351L).toInt() + 1
        var year = approx - 1
        while (newYear(year + 1) <= rd) year++
        val start = if (rd < fixedFromHebrew(year, 1, 1)) 7 else 1
        var month = start
        while (rd > fixedFromHebrew(year, month, lastDayOfMonth(year, month))) month++
        val day = (rd - fixedFromHebrew(year, month, 1) + 1).toInt()
        return Triple(year, month, day)
    }

    fun toDate(y: Int, m: Int, d: Int): LocalDate = date(fixedFromHebrew(y, m, d))

    class HDate(val year: Int, val month: Int, val day: Int, val monthName: String)
    fun fromDate(d: LocalDate): HDate {
        val (y, m, day) = hebrewFromFixed(fixed(d))
        return HDate(y, m, day, monthName(y, m))
    }

    // Build a year of holiday events from the Hebrew calendar (fixed offsets), diaspora unless israel=true.
    private class Raw(val fixed: Long, val name: String, val type: String, val detail: String)

    private fun fx(y: Int, mm: Int, dd: Int) = fixedFromHebrew(y, mm, dd)

    /**
     * The fixed day of 1970-01-01 is 719163, and 719163 mod 7 = 4, which is Thursday.
     */
    private fun weekday(f: Long) = floorMod(f, 7L).toInt()   // 0=Sun .. 6=Sat

    private fun add(out: MutableList<Raw>, f: Long, name: String, type: String, detail: String = "") {
        out.add(Raw(f, name, type, detail))
    }

    private fun yearEvents(y: Int, israel: Boolean): List<Raw> {
        val out = mutableListOf<Raw>()
        val last = lastMonthOfYear(y)
        // Rosh Chodesh for every month (day 1; plus day 30 when the month is 30 days, "for" the next month)
        for (m in monthsInOrder(y)) {
            // Tishrei 1 is skipped because Rosh Hashanah already covers it.
            if (m != 7) add(out, fx(y, m, 1), "Rosh Chodesh", "newmoon", "")
            if (lastDayOfMonth(y, m) == 30)
                // Day 30 is labelled with the next month, and the last month of the year wraps to
                // Nisan; Elul always has 29 days, so Tishrei never appears here.
                add(out, fx(y, m, 30), "Rosh Chodesh", "newmoon", "for ${monthName(y, if (m == last) 1 else m + 1)}")
        }
        // Tishrei
        add(out, fx(y, 7, 1), "Rosh Hashanah", "feast", "day 1")
        add(out, fx(y, 7, 2), "Rosh Hashanah", "feast", "day 2")
        // Fast of Gedaliah: Tishrei 3, deferred to Sun if Shabbat
        val ged = fx(y, 7, 3); add(out, if (weekday(ged) == 6) ged + 1 else ged, "Fast of Gedaliah", "fast")
        add(out, fx(y, 7, 10), "Yom Kippur", "fast")
        add(out, fx(y, 7, 15), "Sukkot", "feast", "day 1")
        if (!israel) add(out, fx(y, 7, 16), "Sukkot", "feast", "day 2")
        // In the diaspora, Tishrei 16 is the second festival day, so Chol HaMoed covers four days
        // (17 to 20) instead of five (16 to 20).
        for (dd in (if (israel) 16 else 17)..20) add(out, fx(y, 7, dd), "Chol HaMoed Sukkot", "feast")
        add(out, fx(y, 7, 21), "Hoshana Rabbah", "feast")
        add(out, fx(y, 7, 22), "Shemini Atzeret", "feast", if (israel) "and Simchat Torah" else "")
        if (!israel) add(out, fx(y, 7, 23), "Simchat Torah", "feast")
        // Hanukkah: Kislev 25 for 8 days
        val han = fx(y, 9, 25)
        // Uses consecutive fixed days, so the eight days run into Tevet whether Kislev has 29 or
        // 30 days.
        for (i in 0 until 8) add(out, han + i, "Hanukkah", "feast", "day ${i + 1} of 8")
        // Tevet fast 10; Tu BiShevat 15 Shevat
        add(out, fx(y, 10, 10), "Asarah B'Tevet", "fast")
        add(out, fx(y, 11, 15), "Tu BiShevat", "feast")
        // Purim (Adar; leap → Adar II is 13). Fast of Esther on Adar 13 (moved back to Thu if that is Shabbat)
        val pm = if (isLeap(y)) 13 else 12
        // A Saturday fast moves back two days, to Thursday.
        val est = fx(y, pm, 13); add(out, if (weekday(est) == 6) est - 2 else est, "Fast of Esther", "fast")
        add(out, fx(y, pm, 14), "Purim", "feast")
        add(out, fx(y, pm, 15), "Shushan Purim", "feast")
        // Pesach: Nisan 15 for 8 days; Israel: 16..20 CHM, last day Nisan 21
        add(out, fx(y, 1, 15), "Pesach", "feast", "day 1")
        if (!israel) add(out, fx(y, 1, 16), "Pesach", "feast", "day 2")
        for (dd in (if (israel) 16 else 17)..20) add(out, fx(y, 1, dd), "Chol HaMoed Pesach", "feast")
        add(out, fx(y, 1, 21), "Pesach", "feast", if (israel) "last day" else "day 7")
        if (!israel) add(out, fx(y, 1, 22), "Pesach", "feast", "day 8")
        // Lag BaOmer: Iyyar 18
        add(out, fx(y, 2, 18), "Lag BaOmer", "feast")
        // Shavuot: Sivan 6 (+7 for diaspora)
        add(out, fx(y, 3, 6), "Shavuot", "feast", if (israel) "" else "day 1")
        if (!israel) add(out, fx(y, 3, 7), "Shavuot", "feast", "day 2")
        // Fast of 17 Tammuz (Tammuz 17; deferred if Shabbat)
        val tam = fx(y, 4, 17); add(out, if (weekday(tam) == 6) tam + 1 else tam, "Fast of 17 Tammuz", "fast")
        // Tisha B'Av 9 Av (deferred if Shabbat), Tu B'Av 15 Av
        val av = fx(y, 5, 9); add(out, if (weekday(av) == 6) av + 1 else av, "Tisha B'Av", "fast")
        add(out, fx(y, 5, 15), "Tu B'Av", "feast")
        return out
    }

    fun events(first: LocalDate, last: LocalDate, israel: Boolean = false): Map<LocalDate, List<CalEvent>> {
        val f1 = fixed(first); val f2 = fixed(last)
        val byDate = sortedMapOf<LocalDate, MutableList<CalEvent>>()
        fun putEvent(f: Long, name: String, type: String, detail: String) {
            val d = date(f); val (y, m, day) = hebrewFromFixed(f)
            // The detail string gives the Hebrew date, for example "15 Nisan".
            byDate.getOrPut(d) { mutableListOf() }.add(CalEvent(name, type, detail, d, "$day ${monthName(y, m)}"))
        }
        // Shabbat (Saturday) in range
        for (fd in f1..f2) if (floorMod(fd, 7L) == 6L) putEvent(fd, "Shabbat", "sabbath", "")
        // Each year's events are filtered to [f1, f2], so events from the boundary years that fall
        // outside the range are dropped.
        val yMin = hebrewFromFixed(f1).first; val yMax = hebrewFromFixed(f2).first
        for (y in yMin..yMax) for (r in yearEvents(y, israel)) {
            if (r.fixed in f1..f2) putEvent(r.fixed, r.name, r.type, r.detail)
        }
        // sortedMapOf gives a map that iterates in date order.
        return byDate
    }
}
