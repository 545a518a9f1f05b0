package ca.alretec.widget.core

import ca.alretec.widget.core.tables.LiturgicalRules
import java.time.LocalDate

/**
 * Which book stands for a given Part of the office on a given day.
 */
object Timeline {

    data class Row(
        val church: String,
        val part: String,
        val from: String,            // ISO day this binding begins
        val book: String?,
        val keyed: Boolean,          // the book has been keyed
        val label: String,
        val source: String,
    )

    data class At(
        val book: String?,
        val label: String,
        val source: String,
        val earliest: Boolean,       // showing the earliest book because nothing earlier is keyed
        val keyed: Boolean,          // the book standing here is keyed
        val inForce: Row,            // the binding in force at this date
        val ancestor: String? = null,
    )

    private val lines: Map<String, List<Row>> by lazy {
        val c = LiturgicalRules.columns
        LiturgicalRules.rows
            .filter { it[c.indexOf("kind")] == "book" }
            .map { r ->
                Row(
                    church = r[c.indexOf("church")] as String,
                    part = r[c.indexOf("key")] as String,
                    from = r[c.indexOf("from")] as String,
                    book = r[c.indexOf("value")] as String?,
                    keyed = r[c.indexOf("keyed")] as Boolean,
                    label = r[c.indexOf("label")] as String,
                    source = r[c.indexOf("source")] as String,
                )
            }
            .groupBy { "${it.church}|${it.part}" }
            .mapValues { (_, v) -> v.sortedBy { it.from } }
    }

    private val anc: Map<String, Pair<String, String>> by lazy {
        val c = LiturgicalRules.columns
        LiturgicalRules.rows
            .filter { it[c.indexOf("kind")] == "ancestor" }
            .associate { r ->
                "${r[c.indexOf("church")] as String}|${r[c.indexOf("key")] as String}" to
                    Pair(r[c.indexOf("from")] as String, r[c.indexOf("value")] as String)
            }
    }

    private val cal: Map<String, List<Pair<String, String>>> by lazy {
        val c = LiturgicalRules.columns
        LiturgicalRules.rows
            .filter { it[c.indexOf("kind")] == "calendar" }
            .map { r ->
                Triple(
                    r[c.indexOf("church")] as String,
                    r[c.indexOf("from")] as String,
                    r[c.indexOf("value")] as String,
                )
            }
            .groupBy { it.first }
            .mapValues { (_, v) -> v.map { Pair(it.second, it.third) }.sortedBy { it.first } }
    }

    private fun usable(r: Row) = r.keyed && r.book != null

    /** The calendar a church kept in the given year ("gregorian" default). */
    fun calendarOfYear(church: String, y: Int): String {
        // The calendar is judged at 1 January, so a changeover dated 1752-09-14 takes effect for
        // year 1753, not 1752.
        val day = "%04d-01-01".format(y)
        var v = "gregorian"
        cal[church].orEmpty().forEach { (f, n) -> if (f <= day) v = n }
        return v
    }

    /**
     * The day as ISO YYYY-MM-DD, in the civil calendar the church used on
     * that day (Julian before the changeover, Gregorian after).
     */
    fun civilIso(church: String, date: LocalDate): String {
        if (church !in cal) return "%04d-%02d-%02d".format(date.year, date.monthValue, date.dayOfMonth)
        // The Julian year picks the calendar, since near New Year it can differ from the Gregorian
        // year.
        val j = JulianCalendar.fromDate(date)
        return if (calendarOfYear(church, j.year) == "julian")
            "%04d-%02d-%02d".format(j.year, j.month, j.day)
        else "%04d-%02d-%02d".format(date.year, date.monthValue, date.dayOfMonth)
    }

    /** The book standing for [part] in [church] on [date] (civil calendar). */
    fun at(church: String, part: String, date: LocalDate): At? =
        at(church, part, civilIso(church, date))

    /** The book standing for [part] at ISO day [day], walking the timeline. */
    fun at(church: String, part: String, day: String): At? {
        val line = lines["$church|$part"] ?: return null
        // Rows are sorted by their ISO "from" string, and zero-padded YYYY-MM-DD strings order
        // like dates, so this finds the last binding starting on or before the day.
        val i = line.indexOfLast { it.from <= day }
        if (i < 0) {
            // Before the earliest known book: we do not know what, if
            // anything, stood before, so show the earliest book and say so.
            val r = line.firstOrNull { usable(it) } ?: return null
            // A book written as "@" plus a church name borrows that church's line for the same
            // part, looked up at the date this binding begins.
            if (r.book!!.startsWith("@"))
                return at(r.book.substring(1), part, r.from)!!
                    .copy(earliest = true)
            return At(r.book, r.label, r.source, earliest = true, keyed = true, inForce = r)
        }
        val cur = line[i]
        // A binding in force with no book is reported as such rather than filled in from earlier
        // rows.
        if (cur.book == null)
            return At(null, cur.label, cur.source, false, keyed = true, inForce = cur)
        // Walks back from the binding in force to the latest one that is keyed and has a book.
        for (j in i downTo 0) {
            val r = line[j]
            if (usable(r)) {
                if (r.book!!.startsWith("@")) {
                    val o = at(r.book.substring(1), part, day)!!
                    // Only the binding in force counts as keyed; an older borrowed book is
                    // reported as unkeyed and tied to the current binding.
                    return if (j == i) o else o.copy(keyed = false, inForce = cur)
                }
                return At(r.book, r.label, r.source, false, keyed = (j == i), inForce = cur)
            }
        }
        // Reached only when nothing at or before the binding in force is usable; the ancestor
        // applies only from its own date.
        val a = anc["$church|$part"]
        if (a != null && a.first <= day) {
            at(a.second, part, day)?.let {
                return it.copy(keyed = false, inForce = cur, ancestor = a.second)
            }
        }
        // Last resort: the earliest usable book, even though it begins after the day.
        val r = line.firstOrNull { usable(it) } ?: return null
        return At(r.book, r.label, r.source, earliest = false, keyed = false, inForce = cur)
    }

    /** All stored rows for a church of a given kind, each as a column-to-value map. */
    fun rows(church: String, kind: String): List<Map<String, Any?>> {
        val c = LiturgicalRules.columns
        return LiturgicalRules.rows
            .filter { it[c.indexOf("church")] == church && it[c.indexOf("kind")] == kind }
            .map { r -> c.indices.associate { c[it] to r[it] } }
    }

    /**
     * The ancestor note wins over the earliest note, which wins over the keyed check.
     */
    fun note(r: At?): String =
        if (r == null) ""
        else if (r.ancestor != null) " (standing in for ${r.inForce.label}, not yet keyed)"
        else if (r.earliest) " (the earliest book)"
        else if (r.keyed) ""
        else " (the book in force, ${r.inForce.label}, not yet keyed)"
}
