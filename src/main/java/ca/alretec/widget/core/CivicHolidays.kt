package ca.alretec.widget.core

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import java.util.TreeMap

/**
 * Government / bank / common US-international holidays as civic events.
 * Computed per year.
 *
 * Vancouver set = BC statutory holidays + Vancouver multicultural festivals.
 */
object CivicHolidays {

    /** Named sets. VANCOUVER = BC statutory holidays + local multicultural festivals. */
    enum class Set(val id: String) { CIVIC("civic"), VANCOUVER("vancouver") }

    /**
     * Links an engine event, found by engine key and exact name, to its Vancouver label and
     * greeting.
     */
    class Festival(
        val engine: String,        // key in the engines map
        val engineName: String,    // event name produced by that engine
        val shown: String,         // label as it appears in Vancouver
        val greeting: String       // text shown with the festival event
    )

    /** Civic rows left out of the Vancouver set. */
    val VANCOUVER_OFF = listOf(
        "Early May bank holiday", "Spring bank holiday", "Summer bank holiday",
        "Martin Luther King Jr. Day", "Presidents' Day"
    )

    /** Local festivals folded into the Vancouver set, using engine data by name. */
    val VANCOUVER_FESTIVALS = listOf(
        Festival("persian", "Nowruz (Persian New Year)", "Nowruz (Persian New Year)", "Nowruz Mubarak"),
        Festival("chinese", "Spring Festival", "Chinese New Year", "Gung hay fat choy"),
        Festival("hindu", "Vaisakhi / Baisakhi", "Vaisakhi", "Happy Vaisakhi"),
        Festival("hindu", "Diwali (Lakshmi Puja)", "Diwali", "Happy Diwali"),
        Festival("muslim", "Eid al-Fitr", "Eid al-Fitr", "Eid Mubarak"),
        Festival("muslim", "Eid al-Adha", "Eid al-Adha", "Eid Mubarak"),
    )

    /**
     * Callers pass n no higher than 4, so the result always stays in month m.
     */
    private fun nth(y: Int, m: Int, wd: DayOfWeek, n: Int): LocalDate {
        var d = LocalDate.of(y, m, 1); while (d.dayOfWeek != wd) d = d.plusDays(1)
        return d.plusDays(7L * (n - 1)) }
    /**
     * Starts from the month's last day and steps back to the weekday.
     */
    private fun lastWd(y: Int, m: Int, wd: DayOfWeek): LocalDate {
        var d = LocalDate.of(y, m, 1).plusMonths(1).minusDays(1)
        while (d.dayOfWeek != wd) d = d.minusDays(1); return d }

    private fun list(set: Set, y: Int): List<Pair<LocalDate, String>> {
        val e = ChristianCalendars.easterWestern(y); val mon = DayOfWeek.MONDAY
        return when (set) {
            Set.CIVIC -> buildList {
                add(LocalDate.of(y, 1, 1) to "New Year's Day")
                add(nth(y, 1, mon, 3) to "Martin Luther King Jr. Day")
                add(nth(y, 2, mon, 3) to "Presidents' Day")
                add(e.minusDays(2) to "Good Friday")
                add(e to "Easter Sunday"); add(e.plusDays(1) to "Easter Monday")
                add(nth(y, 5, mon, 1) to "Early May bank holiday")
                // Victoria Day: the Monday on or before May 24.
                var v = LocalDate.of(y, 5, 24); while (v.dayOfWeek != mon) v = v.minusDays(1)
                add(v to "Victoria Day")
                // Memorial Day and Spring bank holiday share a date but stay separate rows, so
                // each can be switched off alone.
                add(lastWd(y, 5, mon) to "Memorial Day")
                add(lastWd(y, 5, mon) to "Spring bank holiday")
                add(LocalDate.of(y, 6, 19) to "Juneteenth")
                add(LocalDate.of(y, 7, 1) to "Canada Day")
                add(LocalDate.of(y, 7, 4) to "Independence Day")
                add(lastWd(y, 8, mon) to "Summer bank holiday")
                add(nth(y, 9, mon, 1) to "Labour Day")
                add(LocalDate.of(y, 9, 30) to "National Day for Truth and Reconciliation")
                add(nth(y, 10, mon, 2) to "Columbus Day")
                add(nth(y, 10, mon, 2) to "Thanksgiving (Canadian)") // 2nd Mon of Oct
                add(LocalDate.of(y, 10, 31) to "Halloween")
                add(LocalDate.of(y, 11, 5) to "Guy Fawkes Night")
                add(LocalDate.of(y, 11, 11) to "Veterans Day / Remembrance Day")
                add(nth(y, 11, DayOfWeek.THURSDAY, 4) to "Thanksgiving (American)")
                add(LocalDate.of(y, 12, 16) to "Thanksgiving (Boer)")
                add(LocalDate.of(y, 12, 25) to "Christmas Day")
                add(LocalDate.of(y, 12, 26) to "Boxing Day")
                add(LocalDate.of(y, 12, 26) to "Kwanzaa") // Dec 26 – Jan 1
                // Plough Monday: the first Monday after Twelfth Night (Jan 6);
                // Shrove Tuesday: 47 days before Easter.
                var plough = nth(y, 1, mon, 1); if (plough.dayOfMonth < 7) plough = plough.plusDays(7)
                add(plough to "Plough Monday")
                add(e.minusDays(47) to "Shrove Tuesday")
                add(e.minusDays(21) to "Mothering Sunday")
                add(LocalDate.of(y, 4, 23) to "St George's Day")
                add(LocalDate.of(y, 5, 29) to "Oak Apple Day")
                add(LocalDate.of(y, 10, 21) to "Trafalgar Day")
                add(nth(y, 5, DayOfWeek.SUNDAY, 2) to "Mother's Day")
                add(nth(y, 6, DayOfWeek.SUNDAY, 3) to "Father's Day")
                add(LocalDate.of(y, 2, 14) to "Valentine's Day")
                add(LocalDate.of(y, 5, 1) to "May Day")
            }
            // Vancouver = civic minus the VANCOUVER_OFF rows, plus BC's own days.
            Set.VANCOUVER -> list(Set.CIVIC, y).filter { it.second !in VANCOUVER_OFF } +
                listOf(nth(y, 2, mon, 3) to "Family Day",     // 3rd Mon of Feb
                       nth(y, 8, mon, 1) to "BC Day")         // 1st Mon of Aug
        }
    }

    /** Event names in a set (2026 list by date, plus the Vancouver festivals). */
    fun names(set: Set = Set.CIVIC): List<String> {
        // The year is fixed only to give a stable date order for the names. Real dates come from
        // events().
        val base = list(set, 2026).sortedBy { it.first }.map { it.second }.toMutableList()
        // Festivals go after the dated rows, by their shown label, and a label already present is
        // not added twice.
        if (set == Set.VANCOUVER) VANCOUVER_FESTIVALS.forEach { f ->
            if (f.shown !in base) base.add(f.shown)
        }
        return base
    }

    /**
     * Vancouver events for [first, last]: statutory list + the Vancouver
     * multicultural festival events found by name in [engines], unless in [off].
     */
    fun vancouver(
        first: LocalDate, last: LocalDate, off: kotlin.collections.Set<String>,
        engines: Map<String, Map<LocalDate, List<CalEvent>>>
    ): Map<LocalDate, List<CalEvent>> {
        val out = TreeMap<LocalDate, MutableList<CalEvent>>()
        // Statutory events go in first, so on a shared date they come before festival events.
        events(first, last, Set.VANCOUVER, off).forEach { out.getOrPut(it.key) { mutableListOf() }.addAll(it.value) }
        for (f in VANCOUVER_FESTIVALS) {
            // Festivals are switched off by their shown label, not by the engine's event name.
            if (f.shown in off) continue
            // An engine missing from the map adds nothing for its festivals.
            engines[f.engine]?.forEach { (d, evs) ->
                evs.filter { it.name == f.engineName }.forEach {
                    // Keeps the engine event's date and where, but relabels it as a civic event
                    // with the Vancouver name and greeting.
                    out.getOrPut(d) { mutableListOf() }.add(CalEvent(f.shown, "civic", f.greeting, d, it.where))
                }
            }
        }
        return out
    }

    /**
     * Events in [first, last] for a set, excluding anything whose name is in
     * [off]. "Kwanzaa" expands to each of its seven days.
     */
    fun events(first: LocalDate, last: LocalDate, set: Set,
               off: kotlin.collections.Set<String> = emptySet()): Map<LocalDate, List<CalEvent>> {
        val out = TreeMap<LocalDate, MutableList<CalEvent>>()
        // Starts a year early so that Kwanzaa from the prior December still reaches into the
        // range: Dec 26 2025 plus 6 days is Jan 1 2026.
        for (y in (first.year - 1)..(last.year)) {
            for ((dRaw, name) in list(set, y)) {
                if (name in off) continue
                // Kwanzaa is stored once, on Dec 26, and expanded here into Dec 26 through Jan 1,
                // each marked "day N of 7".
                val days = if (name == "Kwanzaa") 7 else 1
                for (i in 0 until days) {
                    val d = dRaw.plusDays(i.toLong())
                    // Each expanded day is clipped on its own, so a range starting Dec 28 keeps
                    // days 3 to 7.
                    if (d.isBefore(first) || d.isAfter(last)) continue
                    out.getOrPut(d) { mutableListOf() }.add(
                        CalEvent(name, "civic",
                            if (name == "Kwanzaa") "day ${i + 1} of 7" else "",
                            d, "${d.dayOfMonth} ${d.month.getDisplayName(
                                TextStyle.SHORT, Locale.ENGLISH)}"))
                }
            }
        }
        return out
    }
}
