/*
 * Derives Chinese lunisolar months from new moons and solar terms supplied by Astro, then answers
 * date, New Year and festival queries from them. sequence(y) brackets two winter solstices with
 * new moons, picks a leap month and numbers the months from 11, caching each year's list.
 * fromDate, springFestival and events all read those cached sequences. Days are epoch-day Longs
 * throughout and become LocalDate only at the edges.
 */
package ca.alretec.widget.core

import java.time.LocalDate
import java.util.TreeMap
import kotlin.math.floor

object ChineseCalendar {

    /**
     * Subtracts deltaT seconds as days and adds a third of a day before flooring, which moves
     * where one day ends and the next begins.
     */
    private fun bjDayOfJDE(jde: Double): Long =
        floor(jde - Astro.deltaT(Astro.yearOf(jde)) / 86400 - 2440587.5 + 1.0 / 3.0).toLong()

    private fun termDay(lam: Double, y: Int): Long {
        // Initial guess: degrees past 280 divided by daily motion, counted from January 1; for lam
        // 270, mod gives 350 and about 355 days, late December.
        val g = LocalDate.of(y, 1, 1).toEpochDay() + 2440587.5 +
            Astro.mod(lam - 280, 360.0) / 0.9856474
        return bjDayOfJDE(Astro.timeOfLongitude(lam, g + 0.5))
    }

    private fun newMoonDays(day0: Long, day1: Long): List<Long> {
        // Starting two lunations early makes the list open before day0; the loop stops only after
        // a new moon beyond day1, so the last element always exceeds day1.
        var k = floor((day0 + 2440587.5 - 2451550.09766) / 29.530588861).toInt() - 2
        val out = ArrayList<Long>()
        while (true) {
            val t = bjDayOfJDE(Astro.newMoonJDE(k))
            out.add(t)
            if (t > day1) break
            k++
        }
        return out
    }

    class Month(val start: Long, val days: Int, val num: Int, val leap: Boolean)
    /**
     * cyear is the cycle year, which for months 11 and 12 is one less than the sequence year.
     */
    class CDate(val cyear: Int, val month: Int, val leap: Boolean, val day: Int,
                val monthLength: Int) {
        val stemBranch: String get() = stemBranch(cyear)
        val animal: String get() = animal(cyear)
    }

    /**
     * Keyed by y with no eviction; one entry per year ever requested.
     */
    private val cache = HashMap<Int, List<Month>>()

    /** Lunar months from the one holding the winter solstice of y-1 up to the one holding that of y. */
    fun sequence(y: Int): List<Month> {
        cache[y]?.let { return it }
        val winterPrev = termDay(270.0, y - 1)
        val winterNow = termDay(270.0, y)
        // The 40-day margins ensure new moons exist on both sides of each solstice.
        val nm = newMoonDays(winterPrev - 40, winterNow + 40)
        val zq = ArrayList<Long>()
        // Four years of 30-degree terms, 48 entries, cover every month between the solstices.
        for (yy in (y - 2)..(y + 1)) for (x in 0 until 360 step 30) zq.add(termDay(x.toDouble(), yy))
        var luStart = 0
        while (luStart + 1 < nm.size && !(nm[luStart] <= winterPrev && winterPrev < nm[luStart + 1])) luStart++
        var luEnd = luStart
        while (luEnd + 1 < nm.size && !(nm[luEnd] <= winterNow && winterNow < nm[luEnd + 1])) luEnd++
        var leapIdx = -1
        // Thirteen months between solstices means one is leap: the first month with no 30-degree
        // term inside it.
        if (luEnd - luStart == 13)
            for (i in (luStart + 1) until luEnd) if (!hasZhongqi(nm, zq, i)) { leapIdx = i; break }
        val out = ArrayList<Month>()
        var num = 11
        for (i in luStart until luEnd) {
            val leap = i == leapIdx
            // A leap month keeps the previous number; e.g. with the leap at luStart+3, numbers run
            // 11, 12, 1, 1 (leap).
            if (!leap && i > luStart) num = if (num == 12) 1 else num + 1
            out.add(Month(nm[i], (nm[i + 1] - nm[i]).toInt(), num, leap))
        }
        cache[y] = out
        return out
    }

    private fun hasZhongqi(nm: List<Long>, zq: ArrayList<Long>, a: Int): Boolean {
        val b = nm[a + 1]
        return zq.any { it >= nm[a] && it < b }
    }

    /* -- 60-year cycle: 2026 is Bing-Wu. --- */

    private val STEMS = listOf("Jia", "Yi", "Bing", "Ding", "Wu", "Ji", "Geng", "Xin", "Ren", "Gui")
    private val BRANCHES = listOf("Zi", "Chou", "Yin", "Mao", "Chen", "Si", "Wu", "Wei", "Shen", "You", "Xu", "Hai")
    private val ANIMALS = listOf("Rat", "Ox", "Tiger", "Rabbit", "Dragon", "Snake", "Horse", "Goat", "Monkey", "Rooster", "Dog", "Pig")

    fun stemBranch(cy: Int): String {
        // floorMod keeps negative years in 0..59; 2026 gives 42, so stem 2 and branch 6.
        val i = Math.floorMod(cy - 4, 60)
        return STEMS[i % 10] + BRANCHES[i % 12].lowercase()
    }

    fun animal(cy: Int): String = ANIMALS[Math.floorMod(cy - 4, 60) % 12]

    fun fromDate(date: LocalDate): CDate? {
        val d = date.toEpochDay()
        // Late-December dates after the solstice fall in next year's sequence, so y+1 is tried
        // first; null when neither covers the date.
        for (y in ((date.year + 1) downTo date.year)) {
            for (m in sequence(y)) {
                if (d >= m.start && d < m.start + m.days) {
                    // months 11 and 12 open the sequence and still belong to the previous cycle year
                    val cy = if (m.num >= 11) y - 1 else y
                    return CDate(cy, m.num, m.leap, (d - m.start + 1).toInt(), m.days)
                }
            }
        }
        return null
    }

    /** Chinese New Year of Gregorian year y. */
    fun springFestival(y: Int): LocalDate? {
        // Null if the sequence has no regular month 1.
        val spring = sequence(y).firstOrNull { it.num == 1 && !it.leap } ?: return null
        return LocalDate.ofEpochDay(spring.start)
    }

    private class Fest(val month: Int, val day: Int, val name: String, val type: String)

    private val FEST = listOf(
        Fest(1, 1, "Spring Festival", "feast"),
        Fest(1, 15, "Lantern Festival", "feast"),
        Fest(5, 5, "Dragon Boat Festival", "feast"),
        Fest(7, 7, "Qixi Festival", "notable"),
        Fest(7, 15, "Zhongyuan (Ghost) Festival", "notable"),
        Fest(8, 15, "Mid-Autumn Festival", "feast"),
        Fest(9, 9, "Double Ninth Festival", "notable"),
        Fest(12, 8, "Laba Festival", "notable"),
    )

    /** Notable dates in [first, last], keyed by day. */
    fun events(first: LocalDate, last: LocalDate): Map<LocalDate, List<CalEvent>> {
        val out = TreeMap<LocalDate, MutableList<CalEvent>>()
        val a = first.toEpochDay(); val b = last.toEpochDay()
        fun put(day: Long, name: String, type: String, where: String) {
            if (day < a || day > b) return
            val dt = LocalDate.ofEpochDay(day)
            out.getOrPut(dt) { ArrayList() }.add(CalEvent(name, type, "", dt, where))
        }
        /**
         * Running to last.year+1 reaches late-December months; put drops anything outside [first,
         * last].
         */
        for (y in first.year..(last.year + 1)) {
            for (m in sequence(y)) {
                if (m.leap) continue
                // Leap months were skipped, so each festival lands only in the regular month; its
                // day is start plus day minus one.
                for (f in FEST) if (f.month == m.num) put(m.start + f.day - 1, f.name, f.type, "${m.num}/${f.day}")
                // Uses the month's actual length, so the eve is day 29 or 30.
                if (m.num == 12) put(m.start + m.days - 1, "New Year's Eve", "feast", "12/${m.days}")
            }
            put(termDay(15.0, y), "Qingming (Tomb-Sweeping Day)", "feast", "solar term")
            put(termDay(270.0, y), "Dongzhi (winter solstice)", "notable", "solar term")
        }
        return out
    }
}
