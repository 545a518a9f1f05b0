package ca.alretec.widget

import ca.alretec.widget.core.Cal
import ca.alretec.widget.core.ChineseCalendar
import ca.alretec.widget.core.IndianCalendar
import ca.alretec.widget.core.IslamicCalendar
import ca.alretec.widget.core.JulianCalendar
import ca.alretec.widget.core.LunarCalendar
import ca.alretec.widget.core.PersianCalendar
import ca.alretec.widget.core.RabbinicCalendar
import ca.alretec.widget.core.RomanCalendar
import ca.alretec.widget.core.SamaritanCalendar
import ca.alretec.widget.core.SkyChart
import ca.alretec.widget.core.WidgetModel

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.math.abs

/** The calendar months around a date, read from the calendar itself, as the
 *  month starts the sundial shows. */
object SundialMonths {

    private class Info(val key: String, val label: String)

    /** The calendar month containing [d], by the calendar's own answer, or the
     *  Gregorian month when the calendar gives none. */
    private fun monthOf(cal: Cal, d: LocalDate, c: WidgetModel.Ctx): Info = when (cal) {
        /**
         * When there is no lunar result, the Gregorian month is used.
         */
        Cal.LUNAR -> WidgetModel.lunarResult(c, d)?.let { r ->
            Info("${r.monthNum}|${r.monthName}",
                if (c.options.useEnglish) "Month ${r.monthNum}"
                else "${r.monthNum} ${r.monthName}")
        }
        Cal.RABBINIC -> RabbinicCalendar.fromDate(d).let {
            Info("${it.year}|${it.monthName}", it.monthName)
        }
        Cal.SAMARITAN -> SamaritanCalendar.fromDate(d)?.let {
            Info("${it.year}|${it.month}", "month ${it.month}")
        }
        Cal.ISLAMIC -> IslamicCalendar.fromDate(d).let {
            Info("${it.year}|${it.monthName}", it.monthName)
        }
        Cal.PERSIAN -> PersianCalendar.fromDate(d).let {
            Info("${it.year}|${it.month}", it.monthName)
        }
        /**
         * The key holds no year. It only has to differ between neighbouring days, and the "L"
         * prefix keeps a leap month apart from the regular month of the same number.
         */
        Cal.CHINA -> ChineseCalendar.fromDate(d)?.let { ym ->
            Info("${if (ym.leap) "L" else ""}${ym.month}",
                "${if (ym.leap) "leap month " else "month "}${ym.month}")
        }
        Cal.INDIA -> IndianCalendar.fromDate(d).let { Info(it.month, it.month) }
        Cal.JULIAN -> JulianCalendar.fromDate(d).let {
            Info("${it.year}|${it.month}", it.monthName)
        }
        /**
         * A day the Roman calendar cannot place gets key "?" rather than the Gregorian fallback. A
         * run of such days reads as one month with an empty label.
         */
        Cal.ROMAN_ORIGINAL, Cal.ROMAN_JULIAN, Cal.ROMAN_GREGORIAN ->
            RomanCalendar.fromDate(d, cal.romanMode!!)?.let {
                Info("${it.year}|${it.month}", it.monthName)
            } ?: Info("?", "")
        else -> null
    } ?: Info("${d.year}|${d.monthValue}", GREG[d.monthValue - 1])

    private val GREG = arrayOf("January", "February", "March", "April", "May", "June",
        "July", "August", "September", "October", "November", "December")

    /**
     * Entries are never evicted; there is one per calendar, home month and language.
     */
    private val cache = mutableMapOf<String, List<SkyChart.SdStart>>()

    /** The month starts within 183 days of [ms]. The longitude shifts the
     *  moment to local mean time to pick the home Gregorian month; the days
     *  from 200 before to 200 after the 15th of that month are scanned once
     *  and cached per calendar, home month and language. */
    fun starts(
        cal: Cal,
        ms: Long,
        lon: Double,
        c: WidgetModel.Ctx,
    ): List<SkyChart.SdStart> {
        // 360° of longitude is 86,400,000 ms, so 1° is 240,000 ms. A longitude of -75 shifts by
        // -18,000,000 ms, which is -5 h.
        val dt = Instant.ofEpochMilli(ms + (lon * 240_000.0).toLong())
            .atZone(ZoneOffset.UTC).toLocalDate()
        val key = "${cal.name}|${dt.year}-${dt.monthValue}|${c.options.useEnglish}"
        return cache.getOrPut(key) {
            val home = LocalDate.of(dt.year, dt.monthValue, 15)
            val out = mutableListOf<SkyChart.SdStart>()
            var last: String? = null
            // Any moment in the home month lies within about 16 days of the 15th. 16 + 183 = 199,
            // so ±200 days covers the filter window.
            for (off in -200..200) {
                val d = home.plusDays(off.toLong())
                val m = monthOf(cal, d, c)
                // The first day has no predecessor, so it never counts as a start. A start is
                // stamped at noon UTC of the first day whose key differs from the day before.
                if (last != null && m.key != last) out.add(
                    SkyChart.SdStart(m.label, d.atTime(12, 0)
                        .toInstant(ZoneOffset.UTC).toEpochMilli()))
                last = m.key
            }
            out
        }.filter { abs(it.ms - ms) <= 183L * 86_400_000L }
    }
}
