/*
 * Works out Easter for the western (Gregorian) and eastern (Julian, moved onto Gregorian dates)
 * traditions. From that it builds a date-sorted map of Sundays, fixed feasts and feasts counted
 * from Easter over a range, and it can name the season of a single date. Both events and season
 * take Easter from the computus functions. In their eastern branches, fixed dates are moved by
 * julianShift only when old is true.
 */
package ca.alretec.widget.core

import java.time.DayOfWeek
import java.time.LocalDate
import java.util.TreeMap

/**
 * Christian calendars:
 *  - easter(year)  — western Gregorian or eastern Orthodox computus (OS/NS correction)
 *  - events / season — per tradition, including Sundays and major feasts
 */
object ChristianCalendars {

    /**
     * Only EASTERN picks the Orthodox computus and feast list; any other value takes the western
     * path.
     */
    enum class Tradition { WESTERN, EASTERN }

    // Fixed-date feast: month, day, name and event type.
    private data class F(val m: Int, val d: Int, val name: String, val type: String)

    private val WEST_FIXED = listOf(
        F(1, 1, "Mary, Mother of God", "feast"),
        F(1, 6, "Epiphany", "feast"),
        F(2, 2, "Presentation of the Lord", "feast"),
        F(3, 19, "Saint Joseph", "feast"),
        F(3, 25, "Annunciation", "feast"),
        F(6, 24, "Nativity of John the Baptist", "feast"),
        F(6, 29, "Saints Peter and Paul", "feast"),
        F(8, 6, "Transfiguration", "notable"),
        F(8, 15, "Assumption of Mary", "feast"),
        F(9, 14, "Exaltation of the Holy Cross", "notable"),
        F(11, 1, "All Saints", "feast"),
        F(11, 2, "All Souls", "notable"),
        F(12, 8, "Immaculate Conception", "feast"),
        F(12, 25, "Christmas", "feast"),
    )

    /**
     * events and season use these month/day pairs as Gregorian dates when old is false, and add
     * julianShift when old is true.
     */
    private val EAST_FIXED = listOf(
        F(1, 1, "Circumcision of the Lord", "notable"),
        F(1, 6, "Theophany", "feast"),
        F(2, 2, "Meeting of the Lord", "feast"),
        F(3, 25, "Annunciation", "feast"),
        F(6, 24, "Nativity of John the Baptist", "notable"),
        F(6, 29, "Saints Peter and Paul", "feast"),
        F(8, 6, "Transfiguration", "feast"),
        F(8, 15, "Dormition of the Theotokos", "feast"),
        F(9, 8, "Nativity of the Theotokos", "feast"),
        F(9, 14, "Exaltation of the Cross", "feast"),
        F(11, 21, "Entry of the Theotokos", "feast"),
        F(12, 25, "Nativity of Christ", "feast"),
    )

    /**
     * Indexed by monthValue - 1 to build labels such as "25 Dec".
     */
    private val MON = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

    // ----- computus -----

    /** Meeus/Jones/Butcher — Gregorian (western) Easter. */
    fun easterWestern(y: Int): LocalDate {
        // Worked example for 2024: a=10, b=20, c=24, h=4, l=5, m=0, so month = 123/31 = 3 and day
        // = 123%31+1 = 31, giving 31 March.
        val a = y % 19; val b = y / 100; val c = y % 100
        val d = b / 4; val e = b % 4; val f = (b + 8) / 25; val g = (b - f + 1) / 3
        val h = (19 * a + b - d - g + 15) % 30
        val i = c / 4; val k = c % 4
        val l = (32 + 2 * e + 2 * i - h - k) % 7
        val m = (a + 11 * h + 22 * l) / 451
        val month = (h + l - 7 * m + 114) / 31
        val day = (h + l - 7 * m + 114) % 31 + 1
        return LocalDate.of(y, month, day)
    }

    /** Days between Julian and Gregorian dates in year y. */
    fun julianShift(y: Int): Int = y / 100 - y / 400 - 2

    /** Gauss Julian Easter (Orthodox), converted to the Gregorian world date by the OS/NS shift. */
    fun easterOrthodox(y: Int): LocalDate {
        // Worked example for 2024: a=0, b=1, c=10, d=25, e=6, so 145 gives Julian 22 April, and
        // adding 13 gives 5 May.
        val a = y % 4; val b = y % 7; val c = y % 19
        val d = (19 * c + 15) % 30
        val e = (2 * a + 4 * b - d + 34) % 7
        val month = (d + e + 114) / 31
        val day = (d + e + 114) % 31 + 1
        // The Julian month/day is first built as a Gregorian LocalDate and then moved by the
        // year's shift, which is 13 days for 2024 (20 - 5 - 2).
        return LocalDate.of(y, month, day).plusDays(julianShift(y).toLong())
    }

    fun easter(y: Int, t: Tradition): LocalDate =
        if (t == Tradition.EASTERN) easterOrthodox(y) else easterWestern(y)

    /**
     * Starts the day before d, so a Sunday d is never counted; n = 1 gives the nearest earlier
     * Sunday, and each further n steps back one more week.
     */
    private fun sundayBefore(d: LocalDate, n: Int): LocalDate {
        var x = d.minusDays(1)
        while (x.dayOfWeek != DayOfWeek.SUNDAY) x = x.minusDays(1)
        return x.minusDays(((n - 1) * 7).toLong())
    }

    /** The first Sunday strictly after the date. */
    fun sundayAfter(d: LocalDate): LocalDate {
        // Starting at d + 1 means a Sunday 6 January yields 13 January.
        var x = d.plusDays(1)
        while (x.dayOfWeek != DayOfWeek.SUNDAY) x = x.plusDays(1)
        return x
    }

    fun advent(y: Int): LocalDate {
        val christmas = LocalDate.of(y, 12, 25)
        // Both branches give the fourth Sunday before Christmas; for 2024 (Christmas on Wednesday)
        // that is 22 Dec minus 21 days, which is 1 December.
        return if (christmas.dayOfWeek == DayOfWeek.SUNDAY) christmas.minusDays(28) else sundayBefore(christmas, 4)
    }

    // ----- events -----
    fun events(first: LocalDate, last: LocalDate, t: Tradition, old: Boolean = false): Map<LocalDate, List<CalEvent>> {
        // The TreeMap keeps dates in order, and each day's list keeps insertion order, so "Lord's
        // Day" always comes first.
        val out = TreeMap<LocalDate, MutableList<CalEvent>>()
        fun put(d: LocalDate, name: String, type: String) {
            // Dates outside the range are dropped silently, so the loop below can add whole years
            // without checking.
            if (d.isBefore(first) || d.isAfter(last)) return
            out.getOrPut(d) { mutableListOf() }.add(CalEvent(name, type, "", d, "${d.dayOfMonth} ${MON[d.monthValue - 1]}"))
        }
        var d = first
        while (!d.isAfter(last)) {
            if (d.dayOfWeek == DayOfWeek.SUNDAY) put(d, "Lord's Day", "sabbath")
            d = d.plusDays(1)
        }
        // Starting a year early lets shifted dates from the year before, such as 25 Dec + 13 = 7
        // Jan, fall into the range.
        for (y in (first.year - 1)..last.year) {
            val e = easter(y, t)
            if (t == Tradition.WESTERN) {
                for (f in WEST_FIXED) put(LocalDate.of(y, f.m, f.d), f.name, f.type)
                // The offsets count from Easter; for 2024, Ash Wednesday is 31 March minus 46
                // days, which is 14 February.
                put(e.minusDays(46), "Ash Wednesday", "fast")
                put(e.minusDays(7), "Palm Sunday", "feast")
                put(e.minusDays(3), "Holy Thursday", "feast")
                put(e.minusDays(2), "Good Friday", "fast")
                put(e.minusDays(1), "Holy Saturday", "notable")
                put(e, "Easter", "feast")
                put(e.plusDays(39), "Ascension", "feast")
                put(e.plusDays(49), "Pentecost", "feast")
                put(e.plusDays(56), "Trinity Sunday", "notable")
                put(e.plusDays(60), "Corpus Christi", "notable")
                put(sundayAfter(LocalDate.of(y, 1, 6)), "Baptism of the Lord", "feast")
                val adv = advent(y)
                put(adv, "First Sunday of Advent", "feast")
                // Christ the King is placed one week before the first Sunday of Advent.
                put(adv.minusDays(7), "Christ the King", "notable")
            } else {
                // The shift applies only to fixed dates; Easter-based dates are already Gregorian
                // from easterOrthodox.
                val sh = if (old) julianShift(y).toLong() else 0L // Julian-dated feasts in the Gregorian world
                for (f in EAST_FIXED) put(LocalDate.of(y, f.m, f.d).plusDays(sh), f.name, f.type)
                // For 2024, Clean Monday is 5 May minus 48 days, which is 18 March.
                put(e.minusDays(48), "Clean Monday (Great Lent begins)", "fast")
                put(e.minusDays(8), "Lazarus Saturday", "notable")
                put(e.minusDays(7), "Palm Sunday", "feast")
                put(e.minusDays(2), "Great Friday", "fast")
                put(e, "Pascha (Easter)", "feast")
                put(e.plusDays(39), "Ascension", "feast")
                put(e.plusDays(49), "Pentecost", "feast")
                put(e.plusDays(56), "All Saints", "notable")
                put(e.plusDays(57), "Apostles' Fast begins", "fast")
                put(LocalDate.of(y, 8, 1).plusDays(sh), "Dormition Fast begins", "fast")
                put(LocalDate.of(y, 11, 15).plusDays(sh), "Nativity Fast begins", "fast")
            }
        }
        return out
    }

    // ----- the current season -----
    fun season(d: LocalDate, t: Tradition, old: Boolean = false): String {
        // Only d's own year is used for Easter and the fixed boundaries.
        val y = d.year
        if (t == Tradition.EASTERN) {
            val e = easterOrthodox(y)
            val sh = if (old) julianShift(y).toLong() else 0L
            // Both ends of the window are inclusive. The checks below run in order and the first
            // match wins.
            fun w(a: LocalDate, b: LocalDate): Boolean = !d.isBefore(a) && !d.isAfter(b)
            if (w(e.minusDays(48), e.minusDays(9))) return "Great Lent"
            if (w(e.minusDays(8), e.minusDays(1))) return "Holy Week"
            if (w(e, e.plusDays(48))) return "Paschal season"
            // This window is empty whenever Pascha + 57 falls after the (shifted) 28 June.
            if (w(e.plusDays(57), LocalDate.of(y, 6, 28).plusDays(sh))) return "Apostles' Fast"
            if (w(LocalDate.of(y, 8, 1).plusDays(sh), LocalDate.of(y, 8, 14).plusDays(sh))) return "Dormition Fast"
            // Covers 6 Jan + sh up to the day before 15 Nov + sh; with old in 2024 that is 19 Jan
            // through 27 Nov. All other days fall through to the Nativity result.
            if (d.isBefore(LocalDate.of(y, 11, 15).plusDays(sh)) && d.isAfter(LocalDate.of(y, 1, 6).plusDays(sh).minusDays(1))) return "Ordinary days"
            return "Nativity Fast and feasts"
        }
        val e = easterWestern(y)
        // Runs from Ash Wednesday through Holy Saturday.
        if (!d.isBefore(e.minusDays(46)) && !d.isAfter(e.minusDays(1))) return "Lent"
        // Runs from Easter through Pentecost, which is 49 days later.
        if (!d.isBefore(e) && !d.isAfter(e.plusDays(49))) return "Easter season"
        if (!d.isBefore(advent(y)) && d.isBefore(LocalDate.of(y, 12, 25))) return "Advent"
        // Starts the day after the Baptism Sunday (8 Jan in 2024). Days from 1 January through
        // that Sunday, and 25–31 December, fall through to Christmas season.
        if (d.isBefore(LocalDate.of(y, 12, 25)) && d.isAfter(sundayAfter(LocalDate.of(y, 1, 6)))) return "Ordinary Time"
        return "Christmas season"
    }
}
