package ca.alretec.widget.core

import java.time.DayOfWeek
import java.time.LocalDate
import java.util.TreeMap
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Islamic (hijri) calendar, 12 months.
 *
 * Conversion is the **tabular** (arithmetic) Islamic calendar, which is **not** the observed, moon-sighted
 * calendar, so dates can differ by a day from observed ones around new months and some feasts.
 *
 * All input is Gregorian.
 */
object IslamicCalendar {

    /** Month names, indexed by 1-based month number minus one. */
    val MONTHS = listOf(
        "Muharram", "Safar", "Rabi' al-awwal", "Rabi' al-thani",
        "Jumada al-awwal", "Jumada al-thani", "Rajab", "Sha'ban",
        "Ramadan", "Shawwal", "Dhu al-Qa'da", "Dhu al-Hijja",
    )

    /**
     * Important feasts as ((1-based month, day), name, type). Types used here are `feast` and `notable`.
     */
    private val LIST: List<Triple<Pair<Int, Int>, String, String>> = listOf(
        Triple(1 to 1, "Islamic New Year", "feast"),
        Triple(1 to 10, "Ashura", "notable"),
        Triple(3 to 12, "Mawlid (the Prophet's birthday)", "feast"),
        Triple(7 to 27, "Isra and Mi'raj", "notable"),
        Triple(8 to 15, "Mid-Sha'ban", "notable"),
        Triple(9 to 1, "Ramadan begins", "feast"),
        Triple(9 to 27, "Laylat al-Qadr (27th, by tradition)", "notable"),
        Triple(10 to 1, "Eid al-Fitr", "feast"),
        Triple(12 to 9, "Day of Arafah", "feast"),
        Triple(12 to 10, "Eid al-Adha", "feast"),
    )

    // ---------- arithmetic (tabular) calendar ----------

    /** Julian day of hijri y/m/d. */
    private fun jdOfIslamic(y: Int, m: Int, d: Int): Double =
        (d + ceil(29.5 * (m - 1)) + (y - 1) * 354
                + floor((3 + 11 * y) / 30.0) + 1948439.5 - 1)

    /** Julian day for the Gregorian date. */
    private fun jdOf(date: LocalDate): Double = (date.toEpochDay() + 2440587.5)

    /** (y, m, d) hijri → Gregorian. */
    fun toDate(y: Int, m: Int, d: Int): LocalDate {
        // jdOfIslamic always lands on a .5 value, the midnight start of the day, so subtracting
        // the epoch's Julian day leaves a whole day count; rounding absorbs floating-point error.
        return LocalDate.ofEpochDay(Math.round(jdOfIslamic(y, m, d) - 2440587.5))
    }

    /** Gregorian → (y, m, d) hijri (1-based in both). */
    fun fromDate(date: LocalDate): IDate {
        // Keeps jd on the .5 midnight boundary that jdOfIslamic also uses, so the day differences
        // below stay whole.
        val jd = floor(jdOf(date)) + 0.5
        // 10631 days is the length of the 30-year tabular cycle.
        val y = floor(((30 * (jd - 1948439.5) + 10646) / 10631.0)).toInt()
        // Month m starts ceil(29.5 * (m - 1)) days into the year, so day 30 still gives 1 and day
        // 31 gives 2. The cap is needed because the last days of a 355-day year would otherwise
        // give 13.
        val m = minOf(12, (ceil((jd - (29 + jdOfIslamic(y, 1, 1))) / 29.5)).toInt() + 1)
        val d = Math.round(jd - jdOfIslamic(y, m, 1) + 1).toInt()
        return IDate(y, m, d)
    }

    class IDate(val year: Int, val month: Int, val day: Int) {
        /** English name of the 1-based month. */
        val monthName: String get() = MONTHS[month - 1]
    }

    // ---------- feast dates (hijri → Gregorian) ----------

    /**
     * Feast events and Friday prayers whose dates fall in the Gregorian range [first]..[last].
     * Hijri years from one before to one after the range are scanned so no occurrence is missed.
     */
    fun events(first: LocalDate, last: LocalDate): Map<LocalDate, List<CalEvent>> {
        val out = TreeMap<LocalDate, MutableList<CalEvent>>()
        val f = fromDate(first)
        val l = fromDate(last)
        // One hijri year is about 11 days shorter than a Gregorian year, so the extra year on each
        // side catches feasts that fall inside the range.
        for (y in (f.year - 1)..(l.year + 1)) {
            for ((md, name, type) in LIST) {
                val d = toDate(y, md.first, md.second)
                putEvent(first, last, out, d, name, type)
            }
        }
        // Friday Jumu'ah prayer
        var d = first
        while (!d.isAfter(last)) {
            if (d.dayOfWeek == DayOfWeek.FRIDAY) {
                putEvent(first, last, out, d, "Jumu'ah (Friday prayer)", "sabbath")
            }
            d = d.plusDays(1)
        }
        return out
    }

    private fun putEvent(
        first: LocalDate, last: LocalDate, out: TreeMap<LocalDate, MutableList<CalEvent>>,
        d: LocalDate, name: String, type: String,
    ) {
        // Drops dates outside the range; both ends are inclusive.
        if (d.isBefore(first) || d.isAfter(last)) return
        // The label shows the hijri day and month of the event's own date.
        val x = fromDate(d)
        out.getOrPut(d) { mutableListOf() }
            .add(CalEvent(name, type, "", d, "${x.day} ${x.monthName}"))
    }
}
