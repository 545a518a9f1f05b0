package ca.alretec.widget.core

import ca.alretec.widget.core.tables.BiblicalFeasts
import ca.alretec.widget.core.tables.BiblicalMonths
import ca.alretec.widget.core.tables.BiblicalTraditional
import ca.alretec.widget.core.tables.NativeMonths
import java.time.LocalDate
import kotlin.math.floor

/**
 * The biblical lunar calendar of the new moons and the sabbaths, worked out from the sky at the
 * user's longitude (local mean time). A month begins with the new moon (day 1) and has 29 or 30
 * days; the weeks restart each month, days 2–8, 9–15, 16–22 and 23–29 ending in the Sabbaths 8,
 * 15, 22 and 29, and day 30, when there is one, is again a new moon. The year begins with Aviv in
 * spring; a thirteenth month, Adar II, is added when the next spring is thirteen moons away. The
 * holidays are the rows of tables/BiblicalFeasts, shown or hidden by a [Show].
 *
 * Days are civil days: day n of a month is day1 + (n − 1), and a moment counts with the civil date
 * it has in local mean time (UTC + 240 000 ms per degree east).
 */
object LunarCalendar {

    /** The kind of a holiday, the first layer of the settings (ids as stored under "type_"). */
    enum class Type(val id: String) {
        SABBATH("sabbath"), NEWMOON("newmoon"), FEAST("feast"), FAST("fast"), NOTABLE("notable")
    }

    /** Who commands it: cb Commanded in the Bible, b Biblical, t Tradition (minhag). */
    enum class Auth(val id: String) { CB("cb"), B("b"), T("t") }

    /**
     * A row of tables/BiblicalFeasts. [m] is the month (LAST for "last": 12, or 13 in a year with
     * Adar II), null for the sabbath and new-moon rows; [d] the day (0: counted, see Shavuot);
     * [e] the end day in the same month; [span] a count of days; [evening] begins in the evening
     * of its first day; [jewish] the Jewish spelling of a traditional day (BiblicalTraditional).
     */
    class Def(
        val id: String, val name: String, val en: String, val type: Type, val auth: Auth,
        val m: Int?, val d: Int?, val e: Int?, val span: Int?, val evening: Boolean, val jewish: String?,
    )

    const val LAST = -1

    /** Every holiday row, in table order. */
    val DEFS: List<Def> = BiblicalFeasts.rows.map { r ->
        Def(r[0] as String, r[1] as String, r[2] as String,
            Type.values().first { it.id == r[3] }, Auth.values().first { it.id == r[4] },
            r[5]?.let { if (it == "last") LAST else it as Int }, r[6] as Int?, r[7] as Int?,
            r[8] as Int?, r[9] == true,
            BiblicalTraditional.rows.firstOrNull { it[0] == r[0] }?.get(1) as String?)
    }

    /** The holidays with a box of their own: the dated rows (Sabbaths and new moons go by kind). */
    fun checkboxHolidays(): List<Def> = DEFS.filter { it.m != null }

    /**
     * Which holidays are shown: a holiday's own entry in [hol] wins; otherwise it shows unless its
     * kind or its authority is set false. A missing id counts as on.
     */
    data class Show(
        val types: Map<String, Boolean>, val auth: Map<String, Boolean>, val hol: Map<String, Boolean>,
    ) {
        fun shows(d: Def): Boolean = hol[d.id] ?: (types[d.type.id] != false && auth[d.auth.id] != false)

        companion object {
            /** Only what the Bible commands: the Biblical and traditional authorities off. */
            val TORAH_ONLY = Show(emptyMap(), mapOf("b" to false, "t" to false), emptyMap())
            val ALL_TRADITIONAL = Show(emptyMap(), emptyMap(), emptyMap())
        }
    }

    /**
     * [useEnglish]: month titles "Month N" and the holidays' English names (Trumpets, Passover).
     * [responseYears], [count], [days] and [second] are the sizes the callers ask for what they
     * list (years ahead, events, days, the widget's second line); the lists are WidgetModel's, and
     * nothing here reads them.
     */
    data class Options(
        val useEnglish: Boolean = false,
        val responseYears: Int = 3,
        val show: Show = Show.ALL_TRADITIONAL,
        val second: Int = 0,
        val count: Int = 0,
        val days: Int = 0,
    )

    /** Month [num] (1..13) of a year: its name, the civil date of day 1 and its length. */
    class Month(val num: Int, val name: String, val native: String, val day1: LocalDate, val days: Int)

    /** The lunar year whose Aviv 1 falls in Gregorian year [gYear]. */
    class Year(val gYear: Int, val hebrewYear: Int, val months: List<Month>)

    /** One day of one holiday; [dayJD] is its Julian day number, [holy] a day without work. */
    class Raw(val dayJD: Long, val date: LocalDate, val def: Def, val holy: Boolean)

    /**
     * A run of days of one holiday, or of the holidays of one kind that begin on the same day
     * ("Yom Teruah / Rosh Hoshanah"). [shown] is false for a holiday the options' Show hides;
     * [holy] is true when any of its days is a day without work.
     */
    class Group(
        val startJD: Long, val name: String, val defs: List<Def>, val days: List<Raw>, val shown: Boolean,
    ) {
        val start: LocalDate get() = days.first().date
        val end: LocalDate get() = days.last().date
        val type: Type get() = defs.first().type
        val auth: Auth get() = defs.first().auth
        val evening: Boolean get() = defs.any { it.evening }
        val holy: Boolean get() = days.any { it.holy }
    }

    /** The lunar date of a moment; [gYear] is the Gregorian year of its year's Aviv 1. */
    class Result(
        val monthNum: Int, val monthName: String, val monthIdx: Int, val dayOfMonth: Int,
        val gYear: Int, val gregorianDate: LocalDate, val todayHoliday: Group?,
    )

    /** A zone's longitude: its place in TimeZoneLongitudes, else the offset at 15° an hour. */
    fun longitudeFor(zoneId: String, offsetMs: Int): Double =
        TimeZoneLongitudes.table[zoneId] ?: (offsetMs / 240_000.0)

    /**
     * The civil day of the first day of lunation [k] at [lon]: the local-mean-time day of the
     * conjunction, or the next one when the conjunction comes at or after 18:00. The code leaves
     * the cut-off open; "the biblical day begins at evening" (HoursHelpActivity), and the Hebrew
     * hours start the night at 6 pm, so a conjunction in the evening falls in the next day.
     */
    private fun day1(k: Int, lon: Double): Long {
        val tt = Astro.newMoonJDE(k)
        val lmt = tt - Astro.deltaT(Astro.yearOf(tt)) / 86400 + lon / 360 - 2440587.5
        val day = floor(lmt).toLong()
        return if (lmt - day < 0.75) day else day + 1
    }

    /**
     * The lunation whose month opens the year of [gYear]: the first one whose day 1 falls on or
     * after the civil day of the March equinox. The code leaves the spring rule open; its texts
     * say the year begins with Aviv in spring, so the first month begun in spring is Aviv.
     */
    private fun avivK(gYear: Int, lon: Double): Int {
        val eq = Astro.timeOfLongitude(0.0, LocalDate.of(gYear, 3, 20).toEpochDay() + 2440587.5)
        val eqDay = floor(eq - Astro.deltaT(Astro.yearOf(eq)) / 86400 + lon / 360 - 2440587.5).toLong()
        var k = floor((eq - 2451550.09766) / 29.530588861).toInt() - 1
        while (day1(k, lon) < eqDay) k++
        return k
    }

    private val years = HashMap<String, Year>()

    /** The months of the year whose Aviv 1 falls in [gYear], at [lon]; 12, or 13 with Adar II. */
    fun computeYear(gYear: Int, lon: Double): Year = years.getOrPut("$gYear@$lon") {
        val k0 = avivK(gYear, lon); val k1 = avivK(gYear + 1, lon)
        val months = (k0 until k1).map { k ->
            val num = k - k0 + 1
            val a = day1(k, lon)
            // NativeMonths has twelve rows; Adar II is Adar again in the original script.
            Month(num, BiblicalMonths.rows.first { it[0] == num }[1] as String,
                NativeMonths.rows.first { it[0] == "lunar" && it[1] == minOf(num, 12) }[2] as String,
                LocalDate.ofEpochDay(a), (day1(k + 1, lon) - a).toInt())
        }
        // "Year N AA": the years from Adam as the Jewish count has them at Aviv (Aviv 2026 is in
        // 5786), since the year here turns at Aviv.
        Year(gYear, gYear + 3760, months)
    }

    /** The year holding civil day [day] (epoch day) at [lon]. */
    private fun yearOf(day: Long, lon: Double): Year {
        val g = LocalDate.ofEpochDay(day).year
        val y = computeYear(g, lon)
        return if (day < y.months[0].day1.toEpochDay()) computeYear(g - 1, lon) else y
    }

    /**
     * Shavuot, counted (d = 0 in the table): Leviticus 23:15-16 counts seven Sabbaths from the
     * morrow after the Sabbath and keeps the morrow after the seventh. The code leaves the count
     * open; with its weeks (the Sabbaths 8, 15, 22, 29, the new moons outside the weeks) the
     * Sabbath in Unleavened Bread is 1/15, the count starts 1/16, the seventh Sabbath is 3/8 and
     * Shavuot is 3/9: fifty days of the weeks, whatever the months' lengths.
     */
    private fun shavuot(y: Year): Long = y.months[2].day1.toEpochDay() + 8

    /**
     * A dated day without work: the rest days of Leviticus 23, the first and seventh days of
     * Unleavened Bread, 7/1, 7/10, and the first and eighth days of Tabernacles (HrActivity);
     * Shavuot, the Sabbaths and the new moons (PremiumActivity) are marked where they are made.
     */
    private fun holy(m: Int, d: Int): Boolean =
        (m == 1 && (d == 15 || d == 21)) || (m == 7 && d in setOf(1, 10, 15, 22))

    /** The holiday days of year [y], in table order. */
    private fun raws(y: Year): List<Raw> {
        val out = ArrayList<Raw>()
        fun add(day: Long, def: Def, holy: Boolean) =
            out.add(Raw(day + 2440588, LocalDate.ofEpochDay(day), def, holy))
        for (def in DEFS) {
            val m = def.m
            if (m == null) {
                for (mo in y.months) for (d in 1..mo.days) {
                    // Day 29 is the Sabbath before the new moon, Shabbat Mevarekhim, in place of Shabbat.
                    val hit = if (def.type == Type.NEWMOON) d == 1 || d == 30
                        else d % 7 == 1 && d > 1 && (d == 29) == (def.id == "mevarekhim")
                    if (hit) add(mo.day1.toEpochDay() + d - 1, def, true)
                }
                continue
            }
            if (def.d == 0) { add(shavuot(y), def, true); continue }
            val mo = y.months[(if (m == LAST) y.months.size else m) - 1]
            val d0 = def.d!!
            // A span counts on in civil days, so Hanukkah's eight days run into the tenth month.
            for (i in 0 until (def.span ?: ((def.e ?: d0) - d0 + 1)))
                add(mo.day1.toEpochDay() + d0 + i - 1, def, holy(mo.num, d0 + i))
        }
        return out
    }

    private val rawCache = HashMap<Year, List<Raw>>()

    /**
     * The holidays that touch [first]..[last] (civil days at [lon]), sorted by start: what
     * WidgetModel lists for the BIBLICAL set. Each is a run of consecutive days of one row
     * (Pesach 1/14-21, a new moon on day 30 and day 1), and the runs of one kind that begin on the
     * same day merge into one ("Yom Teruah / Rosh Hoshanah"). A holiday options.show hides stays
     * in with shown = false (the red dot and the hidden names); names follow options.useEnglish.
     */
    fun groups(first: LocalDate, last: LocalDate, lon: Double, options: Options): List<Group> {
        val a = first.toEpochDay(); val b = last.toEpochDay()
        val all = ArrayList<Raw>()
        // A month back, so a run that began before first is whole.
        var y = yearOf(a - 31, lon)
        while (y.months[0].day1.toEpochDay() <= b) {
            all += rawCache.getOrPut(y) { raws(y) }
            y = computeYear(y.gYear + 1, lon)
        }
        val runs = ArrayList<MutableList<Raw>>()
        val open = HashMap<String, MutableList<Raw>>()
        for (r in all.sortedWith(RawByDayJd())) {
            val run = open[r.def.id]
            if (run != null && run.last().dayJD == r.dayJD - 1) run += r
            else mutableListOf(r).also { runs += it; open[r.def.id] = it }
        }
        val out = ArrayList<Group>()
        for ((key, same) in runs.filter { it.last().dayJD - 2440588 >= a && it.first().dayJD - 2440588 <= b }
            .groupBy { it.first().dayJD to it.first().def.type }) {
            val shown = same.filter { options.show.shows(it.first().def) }
            val use = shown.ifEmpty { same }
            val defs = use.map { it.first().def }
            out += Group(key.first, defs.joinToString(" / ") { if (options.useEnglish) it.en else it.name },
                defs, use.maxBy { it.size }, shown.isNotEmpty())
        }
        return out.sortedWith(GroupByStartJd())
    }

    /**
     * The lunar date in force at [nowMs] at [lon]; null when it cannot be worked out (a longitude
     * that is not a number).
     */
    fun compute(lon: Double, nowMs: Long, options: Options = Options()): Result? {
        if (!lon.isFinite()) return null
        val day = Math.floorDiv(nowMs + Math.round(lon * 240_000), 86_400_000L)
        val y = yearOf(day, lon)
        val idx = y.months.indexOfLast { it.day1.toEpochDay() <= day }
        val m = y.months[idx]
        val date = LocalDate.ofEpochDay(day)
        // Today's holiday: a dated feast or fast before the Sabbath or new moon it falls on.
        val today = groups(date, date, lon, options).filter { it.shown }
            .sortedBy { it.defs.first().m == null }.firstOrNull()
        return Result(m.num, m.name, idx,
            (day - m.day1.toEpochDay()).toInt() + 1, y.gYear, date, today)
    }
}
