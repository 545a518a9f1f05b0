package ca.alretec.widget.core

import ca.alretec.widget.core.tables.ChineseSexagenary
import ca.alretec.widget.core.tables.NativeMonths
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * What the screens show for a calendar face, the ticked holy-day sets and a moment: the dateline
 * with its colour cue and glyph clock, the coming lines (home list, widget, About), the month
 * grid's items and red marks, and the days for the HR letter. It is glue: every set's days come
 * from its engine's events(first, last, …), every face's date from its fromDate, and the names go
 * through EventNames.
 */
object WidgetModel {

    /** How the Gregorian time on the dateline is written: 12-hour "2:05 pm" or 24-hour "14:05". */
    enum class TimeMode {
        H12, H24;

        companion object {
            /** The stored prefs value: 1 is the 24-hour clock, anything else the 12-hour one. */
            fun of(mode: Int): TimeMode = if (mode == 1) H24 else H12
        }
    }

    /** The colour of the top line: a holy day, the day before a special day, a fast day, none. */
    enum class Cue { HOLY, EVE, FAST, NONE }

    /** The ink of the glyph clock, after the cue: black on a fast, amber on an eve. */
    enum class Ink { BLACK, AMBER, NORMAL }

    /**
     * Everything a view is computed from: the lunar result at [nowMs], the place, the lunar
     * options (its Show hides Biblical days), the clock, the names mode (EventNames.ENGLISH, LATIN
     * or ORIGINAL) and the settings of the Rabbinic, civic, Roman and Byzantine sets.
     */
    class Ctx(
        val r: LunarCalendar.Result,
        val longitude: Double,
        val options: LunarCalendar.Options,
        val nowMs: Long,
        val timeMode: TimeMode,
        val latitude: Double?,
        val nameMode: Int,
        val israel: Boolean,
        val civicOff: Set<String>,
        val vancouverOff: Set<String>,
        val romanOriginal: Boolean,
        val byzantineOld: Boolean,
    )

    /**
     * One event of one set, from [date] to [end] (inclusive). [name] is the name as the engine
     * gives it; [type] is sabbath, newmoon, feast, fast, notable or civic; [holy] marks a day of
     * rest; [evening] a day that begins in the evening of its first day (Yom Kippur).
     */
    class Item(
        val date: LocalDate,
        val end: LocalDate,
        val name: String,
        val set: HolSet,
        val type: String,
        val holy: Boolean,
        val evening: Boolean,
    )

    /**
     * One coming line. [text] is the whole line; [name] the name as given (for the notes and
     * SEASONS; "" is not tappable); [long] "display name · about"; [kind] the event type; [label]
     * the date in the face's own count ("2/15 Ziv", first token shown); [until] "7d", "10h" or
     * "5m"; [startNote] when the day begins, as the HR letter says it.
     */
    class Line(
        val text: String,
        val set: HolSet,
        val name: String,
        val long: String,
        val kind: String,
        val date: LocalDate,
        val label: String,
        val until: String,
        val end: LocalDate,
        val holy: Boolean,
        val startNote: String,
    )

    /** What a face shows now; [hiddenNames] lists the days the Biblical settings hide. */
    class View(
        val cue: Cue,
        val clockValues: List<Int>?,
        val clockInk: Ink,
        val top: String,
        val top2: String,
        val lines: List<Line>,
        val hidden: Boolean,
        val hiddenNames: String,
    )

    /**
     * The events that open a season, keyed "set:name" (or the bare name), with the season's title
     * and its length in days from the opening date.
     */
    val SEASONS: Map<String, Pair<String, (LocalDate) -> Number>> = mapOf(
        // Ash Wednesday to Holy Saturday, as ChristianCalendars.season counts Lent.
        "catholic:Ash Wednesday" to Pair("Lent") { d: LocalDate ->
            ChronoUnit.DAYS.between(d, ChristianCalendars.easterWestern(d.year)) },
        // Advent runs to Christmas Eve.
        "catholic:First Sunday of Advent" to Pair("Advent") { d: LocalDate ->
            ChronoUnit.DAYS.between(d, LocalDate.of(d.year, 12, 25)) },
        "anglican:Advent Sunday" to Pair("Advent") { d: LocalDate ->
            ChronoUnit.DAYS.between(d, LocalDate.of(d.year, 12, 25)) },
        // Clean Monday to the Friday before Lazarus Saturday, as season() counts Great Lent.
        "orthodox:Clean Monday (Great Lent begins)" to Pair("Great Lent") { d: LocalDate ->
            ChronoUnit.DAYS.between(d, ChristianCalendars.easterOrthodox(d.year).minusDays(8)) },
        // 1-14 August and 15 November-24 December, in either style.
        "orthodox:Dormition Fast begins" to Pair("Dormition Fast") { _: LocalDate -> 14 },
        "orthodox:Nativity Fast begins" to Pair("Nativity Fast") { _: LocalDate -> 40 },
        // 1 Ramadan to the day before 1 Shawwal.
        "muslim:Ramadan begins" to Pair("Ramadan") { d: LocalDate ->
            ChronoUnit.DAYS.between(d, IslamicCalendar.toDate(IslamicCalendar.fromDate(d).year, 10, 1)) },
    )

    /** One day of one event, with what the lines and the rules need beyond [Item]. */
    private class Ev(
        val date: LocalDate, val name: String, val set: HolSet, val type: String,
        val detail: String, val where: String,
        val holy: Boolean, val week: Boolean, val evening: Boolean, val hidden: Boolean,
    )

    /** The Rabbinic days of rest besides the Sabbath: the yom tov days and Yom Kippur. */
    private val YOM_TOV = setOf("Rosh Hashanah", "Yom Kippur", "Sukkot", "Shemini Atzeret",
        "Simchat Torah", "Pesach", "Shavuot")

    /** The Rabbinic middle days, taken off only with the whole week. */
    private val MIDDLE = setOf("Chol HaMoed Pesach", "Chol HaMoed Sukkot", "Hoshana Rabbah")

    /**
     * A day of rest. The three Hebrew sets keep the days the Torah and their traditions forbid
     * work on (PremiumActivity: the sabbaths, the yom tov days, Yom Kippur, the Samaritan feasts),
     * so Hanukkah or Purim is a feast but no holy day; every other set counts its weekly day and
     * its feasts. Civic days are days off, not holy days.
     */
    private fun holy(set: HolSet, e: CalEvent): Boolean = when (set) {
        HolSet.RABBINIC -> e.type == "sabbath" || e.name in YOM_TOV
        // Lev 23:5-7: the sacrifice on the 14th is no day of rest, the 15th is.
        HolSet.SAMARITAN -> e.type != "notable" && e.name != "Passover (the sacrifice)"
        else -> e.type == "sabbath" || e.type == "feast"
    }

    /** The faces' own sets follow the face when [ownFollow] is on (WidgetPrefs.eventSets). */
    fun setsFor(cal: Cal, sets: Set<HolSet>, ownFollow: Boolean): Set<HolSet> =
        if (ownFollow) sets + listOfNotNull(cal.ownSet) else sets

    /** Every day of every event of [sets] in [first]..[last], in set listing order then by date. */
    private fun events(sets: Set<HolSet>, first: LocalDate, last: LocalDate, c: Ctx): List<Ev> {
        val out = ArrayList<Ev>()
        for (set in HolSet.listing) if (set in sets) {
            if (set == HolSet.BIBLICAL) { out += biblical(first, last, c); continue }
            val m = when (set) {
                HolSet.RABBINIC -> RabbinicCalendar.events(first, last, c.israel)
                HolSet.SAMARITAN -> SamaritanCalendar.events(first, last)
                HolSet.CATHOLIC -> ChristianCalendars.events(first, last, ChristianCalendars.Tradition.WESTERN)
                HolSet.ORTHODOX ->
                    ChristianCalendars.events(first, last, ChristianCalendars.Tradition.EASTERN, c.byzantineOld)
                HolSet.ANGLICAN -> Anglican.events(first, last)
                HolSet.MUSLIM -> IslamicCalendar.events(first, last)
                HolSet.CIVIC -> CivicHolidays.events(first, last, CivicHolidays.Set.CIVIC, c.civicOff)
                HolSet.VANCOUVER -> CivicHolidays.vancouver(first, last, c.vancouverOff, mapOf(
                    "persian" to PersianCalendar.events(first, last),
                    "chinese" to ChineseCalendar.events(first, last),
                    "hindu" to IndianCalendar.events(first, last),
                    "muslim" to IslamicCalendar.events(first, last)))
                HolSet.CHINESE -> ChineseCalendar.events(first, last)
                HolSet.HINDU -> IndianCalendar.events(first, last)
                HolSet.PERSIAN -> PersianCalendar.events(first, last)
                HolSet.PAGAN ->
                    if (c.romanOriginal) RomanPagan.eventsOriginal(first, last) else RomanPagan.events(first, last)
                HolSet.BIBLICAL -> emptyMap()
            }
            for (day in m.values) for (e in day) out += Ev(e.date, e.name, set, e.type, e.detail, e.where,
                holy(set, e), set == HolSet.RABBINIC && e.name in MIDDLE, false, false)
        }
        return out
    }

    /** The kinds of the weekly and monthly days. */
    private val WEEKLY = setOf("sabbath", "newmoon")

    /** The rows whose middle days are taken off only with the whole week. */
    private val WEEK = setOf("pesach", "sukkot")

    /**
     * The Biblical days, from LunarCalendar's runs: a day is holy as the lunar calendar marks it;
     * the middle days of Pesach (not the 14th, the sacrifice) and Sukkot go with the whole week;
     * a day the options' Show hides stays in, hidden.
     */
    private fun biblical(first: LocalDate, last: LocalDate, c: Ctx): List<Ev> =
        LunarCalendar.groups(first, last, c.longitude, c.options).flatMap { g ->
            g.days.filter { !it.date.isBefore(first) && !it.date.isAfter(last) }.map { r ->
                Ev(r.date, g.name, HolSet.BIBLICAL, g.type.id, "", "", r.holy,
                    r.def.id in WEEK && !r.holy && r !== g.days.first(), g.evening, !g.shown)
            }
        }

    /**
     * Consecutive days of one event of one set become one item, holy when any of its days is.
     * The stable sort keeps the set order within a date.
     */
    private fun spans(days: List<Ev>): List<Pair<Item, Ev>> {
        val out = ArrayList<Pair<Item, Ev>>()
        val open = HashMap<Pair<HolSet, String>, Int>()
        for (e in days.sortedWith(compareBy { it.date })) {
            val k = e.set to e.name
            val i = open[k]
            if (i != null && out[i].first.end.plusDays(1) == e.date) {
                val (it, ev) = out[i]
                out[i] = Item(it.date, e.date, it.name, it.set, it.type, it.holy || e.holy,
                    it.evening || e.evening) to ev
            } else {
                open[k] = out.size
                out += Item(e.date, e.date, e.name, e.set, e.type, e.holy, e.evening) to e
            }
        }
        return out.sortedWith { a, b -> WidgetModelSpansComparator().compare(a.first, b.first) }
    }

    /** The civil date of [ms] on this phone. */
    private fun civil(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate()

    /**
     * The face at [nowMs]: the cue, the glyph clock, the dateline and its second line, and the
     * coming lines. [preview] is the most lines and [tick] the days looked ahead. A [widget] view
     * keeps the nearest sabbath, new moon and other event (HelpActivity: "the nearest two of the
     * coming sabbath, new moon and other event, in date order"); otherwise every coming event.
     */
    fun view(
        cal: Cal, sets: Set<HolSet>, c: Ctx, preview: Int, tick: Long, ownFollow: Boolean,
        widget: Boolean = false,
    ): View {
        // The lunar faces take today from the lunar date in force, so the dateline and its events agree.
        val today = if (cal == Cal.LUNAR || cal.isClock()) c.r.gregorianDate else civil(c.nowMs)
        // A month back, so an event under way (Pesach on its 15th) is listed whole.
        val all = events(setsFor(cal, sets, ownFollow), today.minusDays(31), today.plusDays(tick), c)
        val shown = all.filter { !it.hidden }
        val todays = shown.filter { it.date == today }
        val next = shown.filter { it.date == today.plusDays(1) }
        // A fast outranks the holy day it falls on (Yom Kippur is both). The first day of a fast
        // that begins in the evening (Biblical 7/9) is its eve: "dark over amber" in the widget.
        val cue = when {
            todays.any { it.type == "fast" && !(it.evening && !it.holy) } -> Cue.FAST
            todays.any { it.holy } -> Cue.HOLY
            next.any { it.holy || it.type == "fast" } -> Cue.EVE
            else -> Cue.NONE
        }
        var coming = spans(shown).filter { !it.first.end.isBefore(today) }
        if (widget) {
            val ahead = coming.filter { it.first.date.isAfter(today) }
            coming = listOfNotNull(
                ahead.firstOrNull { it.first.type == "sabbath" },
                ahead.firstOrNull { it.first.type == "newmoon" },
                ahead.firstOrNull { it.first.type !in WEEKLY },
            ).sortedWith { a, b -> WidgetModelNearestOfEachKindComparator().compare(a.first, b.first) }
        }
        val lines = coming.take(preview).map { (it, e) ->
            val shownName = EventNames.display(it.name, it.set, c.nameMode)
            val label = face(cal, it.date, c).let { f -> "${f.m}/${f.d} ${f.month}" }
            val until = until(it.date, today, c.nowMs)
            val about = listOf(it.set.short, e.where, e.detail).filter { s -> s.isNotEmpty() }.joinToString(", ")
            Line("${label.substringBefore(' ')} $shownName $until".trim(), it.set, it.name,
                "$shownName · $about", it.type, it.date, label, until, it.end, it.holy, startNote(it))
        }
        // Today's holy day before its other events, and those before the weekly days.
        val event = (todays.firstOrNull { it.holy && it.type !in WEEKLY }
            ?: todays.firstOrNull { it.type !in WEEKLY } ?: todays.firstOrNull())
            ?.let { EventNames.display(it.name, it.set, c.nameMode) }
        val f = face(cal, today, c)
        val top = listOfNotNull("M${f.m}D${f.d}/${f.year}", f.month, event).joinToString(" · ")
        val hiddenNames = all.filter { it.hidden && !it.date.isBefore(today) }
            .map { EventNames.display(it.name, it.set, c.nameMode) }.distinct()
        return View(
            cue,
            if (cal.isClock()) AlteranGlyphs.clockValues(c.r.monthNum, c.r.dayOfMonth, c.nowMs) else null,
            when (cue) { Cue.FAST -> Ink.BLACK; Cue.EVE -> Ink.AMBER; else -> Ink.NORMAL },
            top, top2(cal, c), lines, hiddenNames.isNotEmpty(), hiddenNames.joinToString(", "),
        )
    }

    /** "7d"; on the day before, the hours "10h"; in the last hour, the minutes "5m"; "" once begun. */
    private fun until(d: LocalDate, today: LocalDate, nowMs: Long): String {
        val days = ChronoUnit.DAYS.between(today, d)
        if (days > 1) return "${days}d"
        val ms = d.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - nowMs
        return when {
            ms <= 0 -> ""
            ms >= 3_600_000L -> "${ms / 3_600_000L}h"
            else -> "${(ms + 59_999L) / 60_000L}m"
        }
    }

    /** When the day begins, as HrActivity words it. */
    private fun startNote(it: Item): String = when {
        it.set == HolSet.RABBINIC || it.set == HolSet.SAMARITAN -> "begins at sunset on the evening before"
        it.evening -> "begins in the evening of its first day"
        else -> ""
    }

    /** A date in a face's own count: month and day numbers, the year with its era, the month. */
    private class Face(val m: Int, val d: Int, val year: String, val month: String)

    /** The month's name in the original script when the names mode asks for it and one is known. */
    private fun native(cal: Cal, n: Int, c: Ctx, name: String): String {
        if (c.nameMode != EventNames.ORIGINAL) return name
        return NativeMonths.rows.firstOrNull { it[0] == cal.id && it[1] == n }?.get(2) as String? ?: name
    }

    private fun face(cal: Cal, d: LocalDate, c: Ctx): Face = when (cal) {
        // Read from the computed year (day n is day1 + n - 1), so a list of lines costs no sky.
        Cal.LUNAR, Cal.ALTERAN -> {
            val y = LunarCalendar.computeYear(d.year, c.longitude)
                .let { if (d.isBefore(it.months[0].day1)) LunarCalendar.computeYear(d.year - 1, c.longitude) else it }
            val m = y.months.last { !it.day1.isAfter(d) }
            Face(m.num, ChronoUnit.DAYS.between(m.day1, d).toInt() + 1, "${y.hebrewYear} AA", when {
                c.options.useEnglish -> "Month ${m.num}"
                c.nameMode == EventNames.ORIGINAL -> phoenicianScript(m.native)
                else -> m.name
            })
        }
        Cal.RABBINIC -> RabbinicCalendar.fromDate(d)
            .let { Face(it.month, it.day, "${it.year} AM", native(cal, it.month, c, it.monthName)) }
        // The Samaritan month is a number; beside it stands the Muslim month it falls in
        // (HelpActivity). Its years are counted from the entry into Canaan, with no era name.
        Cal.SAMARITAN -> SamaritanCalendar.fromDate(d)?.let {
            Face(it.month, it.day, "${it.yearNumber}", "month ${it.month}, ${IslamicCalendar.fromDate(d).monthName}")
        } ?: Face(d.monthValue, d.dayOfMonth, "${d.year}", "?")
        Cal.ISLAMIC -> IslamicCalendar.fromDate(d)
            .let { Face(it.month, it.day, "${it.year} AH", native(cal, it.month, c, it.monthName)) }
        Cal.PERSIAN -> PersianCalendar.fromDate(d).let {
            Face(it.month, it.day, "${it.year} SH",
                if (c.nameMode == EventNames.ORIGINAL) it.monthNameFa else it.monthName)
        }
        Cal.JULIAN -> JulianCalendar.fromDate(d)
            .let { Face(it.month, it.day, "${it.year} AD", native(cal, it.month, c, it.monthName)) }
        Cal.GREGORIAN ->
            Face(d.monthValue, d.dayOfMonth, "${d.year} AD", d.month.getDisplayName(TextStyle.FULL, Locale.ENGLISH))
        Cal.ROMAN_ORIGINAL, Cal.ROMAN_JULIAN, Cal.ROMAN_GREGORIAN -> RomanCalendar.fromDate(d, cal.romanMode!!)
            ?.let { Face(it.month, it.day, "${it.auc} AUC", it.monthName) }
            ?: Face(d.monthValue, d.dayOfMonth, "${d.year}", "?")
        // The day is the tithi of the amanta month, 1 to 30; MonthModel's Ujjain defaults.
        Cal.INDIA -> IndianCalendar.fromDate(d).let {
            Face(it.monthIndex + 1, it.tithiNo, "${it.shaka} Shaka",
                native(cal, it.monthIndex + 1, c, it.month) + if (it.adhika) " (adhika)" else "")
        }
        // Chinese years are counted in the sixty-year cycle.
        Cal.CHINA -> ChineseCalendar.fromDate(d)?.let {
            Face(it.month, it.day, "${it.cyear} ${it.stemBranch}",
                (if (it.leap) "leap " else "") + native(cal, it.month, c, "month ${it.month}"))
        } ?: Face(d.monthValue, d.dayOfMonth, "${d.year}", "?")
    }

    private val H12 = DateTimeFormatter.ofPattern("EEE d MMM yyyy, h:mm a", Locale.ENGLISH)
    private val H24 = DateTimeFormatter.ofPattern("EEE d MMM yyyy, H:mm", Locale.ENGLISH)
    private val BRANCHES = ChineseSexagenary.rows.filter { it[0] == "branch" }.map { it[1] as String }

    /**
     * The second line: the Gregorian date and time per [TimeMode], then the face's own clock
     * where it has one (SettingsActivity's Time text and HoursHelpActivity), in local mean time
     * at the longitude. The Samaritan clock is left out: no text here says how it counts.
     */
    private fun top2(cal: Cal, c: Ctx): String {
        val now = Instant.ofEpochMilli(c.nowMs).atZone(ZoneId.systemDefault())
        val greg = now.format(if (c.timeMode == TimeMode.H24) H24 else H12)
            .replace(" AM", " am").replace(" PM", " pm")
        val lmtMs = c.nowMs + Math.round(c.longitude * 240_000.0)
        val min = Math.floorMod(lmtMs / 60_000L, 1440L).toInt()
        val own = when (cal) {
            // Twelve equal hours of the day from 6 am and of the night from 6 pm, counted as the
            // hours and minutes completed; the night in three watches of four hours.
            Cal.LUNAR, Cal.ALTERAN -> {
                val t = Math.floorMod(min - 360, 1440); val n = t % 720
                "Hebrew ${n / 60}:${two(n % 60)} " +
                    if (t < 720) "of the day" else "of the night, watch ${n / 240 + 1}"
            }
            Cal.RABBINIC -> jewishHours(c, lmtMs)
            // Twelve double hours, Zi from 23:00 to 1:00.
            Cal.CHINA -> "${BRANCHES[((min / 60 + 1) / 2) % 12]} double hour"
            else -> null
        }
        return listOfNotNull(greg, own).joinToString(" · ")
    }

    /** Two digits, in Latin numerals whatever the phone's locale. */
    private fun two(n: Int) = n.toString().padStart(2, '0')

    /**
     * The Jewish stretchy hours, 0 to 23 from sunset, the night first and the day from sunrise at
     * 12:00, read as the Sky screen reads them (SkyChart.sundialText), at the latitude held within
     * 56 degrees (HoursHelpActivity); none without a latitude or without a sunrise and sunset.
     */
    private fun jewishHours(c: Ctx, lmtMs: Long): String? {
        val lat = (c.latitude ?: return null).coerceIn(-56.0, 56.0)
        val day = Math.floorDiv(lmtMs, 86_400_000L)
        fun hours(rise: Boolean) = Astro.sunEvent(day, c.longitude, lat, rise).takeIf { it.isFinite() }
            ?.let { SkyChart.meanSolarHours(((it - 2440587.5) * 86_400_000).toLong(), c.longitude) }
        val sun = SkyChart.Sun(hours(true) ?: return null, hours(false) ?: return null)
        return "Jewish " + SkyChart.sundialText(3, SkyChart.meanSolarHours(c.nowMs, c.longitude), sun)
    }

    /** The lunar date of civil day [d]: the one in force at local mean noon there (Parsha's rule). */
    fun lunarResult(c: Ctx, d: LocalDate): LunarCalendar.Result? =
        LunarCalendar.compute(c.longitude, d.toEpochDay() * 86_400_000L + 43_200_000L -
            Math.round(240_000.0 * c.longitude), c.options)

    /** The shown items of each day in [from]..[to], for the month grid. */
    fun itemsBetween(sets: Set<HolSet>, from: LocalDate, to: LocalDate, c: Ctx): Map<LocalDate, List<Item>> =
        events(sets, from, to, c).filter { !it.hidden }.sortedWith(compareBy { it.date })
            .groupBy({ it.date }, { Item(it.date, it.date, it.name, it.set, it.type, it.holy, it.evening) })

    /** The days in [from]..[to] with Biblical days the settings hide (the red mark). */
    fun hiddenDays(sets: Set<HolSet>, from: LocalDate, to: LocalDate, c: Ctx): Set<LocalDate> =
        events(sets, from, to, c).filter { it.hidden }.map { it.date }.toSet()

    /**
     * The days of rest in the [days] from today, for the HR letter: the holy days (one that
     * begins in the evening from its first day), and with [wholeWeek] the middle days of
     * Unleavened Bread and Tabernacles too. A sabbath or new moon that falls on another day asked
     * for is not asked for twice.
     */
    fun hrDays(cal: Cal, sets: Set<HolSet>, c: Ctx, days: Int, ownFollow: Boolean, wholeWeek: Boolean): List<Item> {
        val today = civil(c.nowMs)
        val kept = events(setsFor(cal, sets, ownFollow), today, today.plusDays(days - 1L), c)
            .filter { !it.hidden && (it.holy || it.evening || wholeWeek && it.week) }
        val main = kept.filter { it.type !in WEEKLY }.map { it.date }.toSet()
        return spans(kept.filter { it.type !in WEEKLY || it.date !in main }).map { it.first }
            .sortedWith(WidgetModelHrDaysComparator())
    }

    private const val HEBREW = "אבגדהוזחטיכלמנסעפצקרשת"
    private val FINALS = mapOf('ך' to 'כ', 'ם' to 'מ', 'ן' to 'נ', 'ף' to 'פ', 'ץ' to 'צ')

    /**
     * Hebrew letters carried letter for letter into another alphabet from [base] (finals folded,
     * as Translit does); points and gershayim are dropped, spaces and the rest are kept.
     */
    private fun script(s: String, base: Int): String {
        val sb = StringBuilder()
        for (raw in s) {
            val i = HEBREW.indexOf(FINALS[raw] ?: raw)
            if (i >= 0) sb.appendCodePoint(base + i) else if (raw !in '\u0590'..'\u05FF') sb.append(raw)
        }
        return sb.toString()
    }

    /** Hebrew in Phoenician (paleo-Hebrew) letters, U+10900 on. */
    fun phoenicianScript(s: String): String = script(s, 0x10900)

    /** Hebrew in Samaritan letters, U+0800 on. */
    fun samaritanScript(s: String): String = script(s, 0x0800)
}
