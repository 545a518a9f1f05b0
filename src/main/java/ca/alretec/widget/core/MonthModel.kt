/*
 * Builds one month of days for a chosen calendar, each with a day label, the items falling on it
 * and a flag. Apart from the lunar case, monthOf finds the month's bounds by walking outward from
 * an anchor date while keyOf's month key stays the same. It then labels each day with dayLabel and
 * titles the month with titles. The lunar case takes its days from a computed lunar year instead.
 * next and previous step one day past the month's ends and rebuild from there.
 */
package ca.alretec.widget.core

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * One month of days for the month view. The month is the run of days whose converted
 * year/month matches the anchor's.
 */
object MonthModel {

    /**
     * more is true only when the date is in the set that WidgetModel.hiddenDays returns for the
     * month's range.
     */
    class Day(val date: LocalDate, val label: String, val items: List<WidgetModel.Item>, val more: Boolean = false)

    class Month(
        val cal: Cal,
        val title: String,
        val subtitle: String,
        val days: List<Day>,
    ) {
        /**
         * Both getters call first() and last() on days, so they throw on an empty list; next and
         * previous depend on them.
         */
        val first get() = days.first().date
        val last get() = days.last().date

        /** True for the lunar calendar, whose weeks end in the Sabbath. */
        val sabbathRows get() = cal == Cal.LUNAR
    }

    /**
     * Two dates belong to the same month exactly when their keys are equal strings.
     */
    private fun keyOf(cal: Cal, d: LocalDate): String = when (cal) {
        Cal.RABBINIC    -> { val x = RabbinicCalendar.fromDate(d); "${x.year}/${x.month}" }
        // A failed conversion gives "?", so neighbouring days that also fail to convert are
        // grouped together as one month.
        Cal.SAMARITAN   -> SamaritanCalendar.fromDate(d)?.let { "${it.year}/${it.month}" } ?: "?"
        Cal.ISLAMIC     -> { val x = IslamicCalendar.fromDate(d); "${x.year}/${x.month}" }
        Cal.PERSIAN     -> { val x = PersianCalendar.fromDate(d); "${x.year}/${x.month}" }
        Cal.JULIAN      -> { val x = JulianCalendar.fromDate(d); "${x.year}/${x.month}" }
        Cal.ROMAN_ORIGINAL, Cal.ROMAN_JULIAN, Cal.ROMAN_GREGORIAN ->
            RomanCalendar.fromDate(d, cal.romanMode!!)?.let { "${it.year}/${it.month}" } ?: "?"
        Cal.GREGORIAN   -> "${d.year}/${d.monthValue}"
        // The adhika flag is part of the key, so a leap month is kept apart from the ordinary
        // month with the same index; CHINA does the same with its leap flag.
        Cal.INDIA       -> { val p = IndianCalendar.fromDate(d); "${p.shaka}/${p.monthIndex}/${p.adhika}" }
        Cal.CHINA       -> ChineseCalendar.fromDate(d)?.let { "${it.cyear}/${it.month}/${it.leap}" } ?: "?"
        // Every ALTERAN day gets the same key, so the walk in monthOf runs its full 40 steps each
        // way and yields 81 days.
        Cal.ALTERAN, Cal.LUNAR -> "?"
    }

    private fun dayLabel(cal: Cal, d: LocalDate): String = when (cal) {
        Cal.RABBINIC    -> RabbinicCalendar.fromDate(d).day.toString()
        Cal.SAMARITAN   -> (SamaritanCalendar.fromDate(d)?.day ?: 0).toString()
        Cal.ISLAMIC     -> IslamicCalendar.fromDate(d).day.toString()
        Cal.PERSIAN     -> PersianCalendar.fromDate(d).day.toString()
        Cal.JULIAN      -> JulianCalendar.fromDate(d).day.toString()
        Cal.ROMAN_ORIGINAL, Cal.ROMAN_JULIAN, Cal.ROMAN_GREGORIAN ->
            (RomanCalendar.fromDate(d, cal.romanMode!!)?.day ?: 0).toString()
        Cal.GREGORIAN   -> d.dayOfMonth.toString()
        // The k prefix marks any paksha other than Shukla, so tithi 5 in that half is labelled
        // "k5".
        Cal.INDIA       -> { val p = IndianCalendar.fromDate(d)
                             (if (p.paksha == "Shukla") "" else "k") + p.tithi }
        Cal.CHINA       -> (ChineseCalendar.fromDate(d)?.day ?: 0).toString()
        Cal.ALTERAN, Cal.LUNAR -> ""
    }

    /** Title and source note for the month. */
    private fun titles(cal: Cal, d: LocalDate, c: WidgetModel.Ctx): Pair<String, String> = when (cal) {
        Cal.RABBINIC -> Pair(
            RabbinicCalendar.fromDate(d).let { "${it.monthName} ${it.year}" },
            "Jewish (Hillel II)"
        )
        Cal.SAMARITAN -> SamaritanCalendar.fromDate(d)?.let { s -> Pair(
            "Month ${s.month} · year ${s.yearNumber}",
            "Samaritan: the daytime of each day; a day begins at the evening before"
        ) } ?: Pair("?", "")
        Cal.ISLAMIC -> Pair(
            IslamicCalendar.fromDate(d).let { "${it.monthName} ${it.year} AH" },
            "Islamic (tabular: a day or two from the crescent)"
        )
        Cal.PERSIAN -> Pair(
            PersianCalendar.fromDate(d).let { "${it.monthName} ${it.year} SH" },
            "Persian (Solar Hijri): the year begins at the March equinox, by Tehran noon"
        )
        Cal.JULIAN -> Pair(
            JulianCalendar.fromDate(d).let { "${it.monthName} ${it.year} (Julian)" },
            "Julian: the old calendar, thirteen days behind the Gregorian until 2100"
        )
        Cal.ROMAN_ORIGINAL, Cal.ROMAN_JULIAN, Cal.ROMAN_GREGORIAN -> {
            val mode = cal.romanMode!!
            RomanCalendar.fromDate(d, mode)?.let { r -> Pair(
                "${r.monthName} ${r.auc} AUC",
                when (cal) {
                    Cal.ROMAN_ORIGINAL -> "Roman (Original): the calendar before Julius Caesar, 355 days with Mercedonius intercalated by the rule Macrobius gives (a reconstruction); the day number is the day of the month"
                    Cal.ROMAN_JULIAN   -> "Roman (Julian): the Julian calendar's days with the Roman names (Kalends, Nones, Ides), years from the founding of the City"
                    else               -> "Roman (Gregorian): the Gregorian calendar's days with the Roman names (Kalends, Nones, Ides), years from the founding of the City"
                }
            ) } ?: Pair("?", "")
        }
        Cal.ALTERAN -> Pair("", "")
        Cal.GREGORIAN -> Pair(
            d.format(MONTH_NAME),
            "Gregorian: the civil calendar"
        )
        Cal.INDIA -> Pair(
            IndianCalendar.fromDate(d).let { "${it.month}${if (it.adhika) " (adhika)" else ""} · Shaka ${it.shaka}" },
            "India: amanta months; the day is numbered by its tithi at sunrise"
        )
        Cal.CHINA -> ChineseCalendar.fromDate(d)?.let { s -> Pair(
            "Month ${if (s.leap) "leap " else ""}${s.month} · ${s.stemBranch} (${s.animal}) year",
            "China (GB/T 33661-2017)"
        ) } ?: Pair("?", "")
        Cal.LUNAR -> Pair("", "")
    }

    /**
     * For example, 2024-03-01 formats as "March 2024".
     */
    private val MONTH_NAME = DateTimeFormatter
        .ofPattern("MMMM yyyy", Locale.ENGLISH)

    /**
     * The month containing [date]: for most calendars, walk back/forward (at most 40 days each
     * way) while the converted month key matches; the lunar month comes from its computed year.
     */
    fun monthOf(cal: Cal, date: LocalDate, sets: Set<HolSet>, c: WidgetModel.Ctx): Month {
        val keys = ArrayList<LocalDate>()
        val labels = ArrayList<String>()
        val title: String; val note: String
        if (cal == Cal.LUNAR) {
            // The !! throws if lunarResult returns null for this date.
            val r = WidgetModel.lunarResult(c, date)!!
            val y = LunarCalendar.computeYear(r.gYear, c.longitude)
            val m = y.months[r.monthIdx]
            // Day i is day1 plus i, labelled i + 1, so a 30-day month runs 1 to 30.
            for (i in 0 until m.days) {
                keys.add(m.day1.plusDays(i.toLong()))
                labels.add((i + 1).toString())
            }
            title = if (c.options.useEnglish) "Month ${m.num}" else "${m.num} ${m.name}"
            note = "Hebrew · year ${y.hebrewYear} AA · the week ends in the " +
                "Sabbath; day 1 and day 30 are the new moon"
        } else {
            // The anchor date is always included, so keys is never empty on this path.
            val key = keyOf(cal, date)
            var first = date; var last = date
            // return@repeat only ends the current iteration, not the loop. Once a key differs,
            // first stops moving, and the remaining iterations re-test the same day without
            // changing anything. For example, from 2024-03-15 (key "2024/3") the walk back stops
            // at 03-01 and the walk forward stops at 03-31, giving 31 days.
            repeat(40) { if (keyOf(cal, first.minusDays(1)) == key) first = first.minusDays(1) else return@repeat }
            repeat(40) { if (keyOf(cal, last.plusDays(1)) == key) last = last.plusDays(1) else return@repeat }
            var d = first
            while (!d.isAfter(last)) {
                keys.add(d); labels.add(dayLabel(cal, d)); d = d.plusDays(1)
            }
            // The title comes from the month's first day rather than the anchor, though both share
            // one key.
            val t = titles(cal, first, c)
            title = t.first; note = t.second
        }
        // Items are fetched once for the whole range and then looked up per day; a day with no
        // entry gets an empty list.
        val items = WidgetModel.itemsBetween(sets, keys.first(), keys.last(), c)
        val more = WidgetModel.hiddenDays(sets, keys.first(), keys.last(), c)
        return Month(cal, title, note, (keys.indices).map { i ->
            Day(keys[i], labels[i], items[keys[i]] ?: emptyList(), more.contains(keys[i]))
        })
    }

    /** The next month, jumping to one day past the current month's last day. */
    fun next(m: Month, sets: Set<HolSet>, c: WidgetModel.Ctx): Month =
        monthOf(m.cal, m.last.plusDays(1), sets, c)

    /**
     * The day before first always lies in an earlier month, so monthOf rebuilds that month's full
     * bounds around it.
     */
    fun previous(m: Month, sets: Set<HolSet>, c: WidgetModel.Ctx): Month =
        monthOf(m.cal, m.first.minusDays(1), sets, c)
}
