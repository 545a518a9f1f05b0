/*
 * Converts dates to Maya calendar values and lists calendar landmarks over a date range. dayCount
 * turns a LocalDate into days from the Long Count's zero date, and fromDays splits that count into
 * an MDate. events runs each day of a range through both and collects CalEvents. Name lists come
 * from MayaNames rows tagged in their first column.
 */
package ca.alretec.widget.core

import ca.alretec.widget.core.tables.MayaNames
import java.time.LocalDate

/**
 * The Long Count is counted from the correlation 584283;
 * the Tzolk'in and Haab' run together as the Calendar Round.
 */
object MayaCalendar {

    const val CORRELATION = 584283L

    /**
     * fromDays indexes TZOLKIN with 0..19 and HAAB with 0..18, so the rows must supply at least
     * that many names, in order.
     */
    val TZOLKIN: List<String> =
        MayaNames.rows.filter { it[0] == "tzolkin" }.map { it[1] as String }
    val HAAB: List<String> =
        MayaNames.rows.filter { it[0] == "haab" }.map { it[1] as String }

    /** Days since the Long Count's zero date. */
    fun dayCount(date: LocalDate): Long = (date.toEpochDay() + 2440588L) - CORRELATION

    fun fromDate(date: LocalDate): MDate = fromDays(dayCount(date))

    fun fromDays(d: Long): MDate {
        // Floor division keeps every digit in range even for negative counts; for d = 1872000 the
        // digits are 13.0.0.0.0.
        val longCount = listOf(
            Math.floorDiv(d, 144000L),
            Math.floorMod(Math.floorDiv(d, 7200L), 20L),
            Math.floorMod(Math.floorDiv(d, 360L), 20L),
            Math.floorMod(Math.floorDiv(d, 20L), 18L),
            Math.floorMod(d, 20L),
        )
        // Each offset is added to d before the modulo; at d = 0 this gives number 4, name index
        // 19, Haab' position 348 (month 17, day 8) and lord 9.
        val tzNumber = (Math.floorMod(3 + d, 13L) + 1).toInt()
        val tzIndex = Math.floorMod(19 + d, 20L).toInt()
        val pos = Math.floorMod(348 + d, 365L).toInt()
        val haabMonth = pos / 20
        val haabDay = pos % 20
        val lord = (Math.floorMod(d - 1, 9L) + 1).toInt()
        return MDate(d, longCount, tzNumber, TZOLKIN[tzIndex], tzIndex,
            haabDay, haabMonth, HAAB[haabMonth], pos,
            Math.floorDiv(348 + d, 365L), lord)
    }

    /** Calendar landmarks between [first] and [last]. */
    fun events(first: LocalDate, last: LocalDate): Map<LocalDate, List<CalEvent>> {
        // The sorted map returns dates in order, and one date can hold several events.
        val out = sortedMapOf<LocalDate, MutableList<CalEvent>>()
        fun put(date: LocalDate, name: String, type: String, where: String) {
            out.getOrPut(date) { mutableListOf() }
                .add(CalEvent(name, type, "", date, where))
        }
        var t = first
        // Both ends are inclusive; if first is after last, the map comes back empty.
        while (!t.isAfter(last)) {
            val d = dayCount(t)
            val m = fromDays(d)
            val where = m.round + " \u00b7 " + m.text
            when {
                // Position 360 is day 0 of month 18, the last month.
                m.haabPos == 360 -> put(t, "Wayeb' begins (the five nameless days)", "feast", where)
                m.haabPos == 0 -> put(t, "Haab' new year (seating of Pop)", "notable", where)
            }
            if (m.tzNumber == 8 && m.tzIndex == 10) {
                put(t, "Wajxaqib' B'atz' (8 B'atz', the K'iche' count's new year)", "feast", where)
            }
            // Every b'ak'tun ending is also a k'atun ending, so the else records only the b'ak'tun
            // entry.
            if (Math.floorMod(d, 144000L) == 0L) {
                put(t, "B'ak'tun ending (${m.text})", "feast", where)
            } else if (Math.floorMod(d, 7200L) == 0L) {
                put(t, "K'atun ending (${m.text})", "notable", where)
            }
            t = t.plusDays(1)
        }
        return out
    }

    @Suppress("unused")
    class MDate(
        val days: Long,
        val longCount: List<Long>,
        val tzNumber: Int,
        val tzName: String,
        val tzIndex: Int,
        val haabDay: Int,
        val haabMonth: Int,
        val haabName: String,
        val haabPos: Int,
        val haabYear: Long,
        val lord: Int,
    ) {
        /** The Calendar Round: Tzolk'in number and name, then Haab' day and month. */
        val round: String get() = "$tzNumber $tzName $haabDay $haabName"

        /** The Long Count as dotted numbers, e.g. 12.9.16.14.4. */
        val text: String get() = longCount.joinToString(".")
    }
}
