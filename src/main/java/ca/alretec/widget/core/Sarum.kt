/*
 * Works out which Mass is said on a date under the Sarum rules. keyOf turns a date into a
 * Temporale key through a civil calendar view, and it stores that view in `calendar` for whatever
 * runs next. planYear builds and caches one Day per date of a year: it sets each day's class,
 * weighs the Kalendar feasts of that date by rank, and queues displaced feasts for the first
 * vacant day. on joins the key, the cached plan and timeMass into an Anglican.Reading. planYear
 * and on are synchronized because keyOf rewrites the shared `calendar` and planYear fills the
 * shared cache.
 */
package ca.alretec.widget.core

import ca.alretec.widget.core.tables.SarumDays
import ca.alretec.widget.core.tables.SarumKalendar
import ca.alretec.widget.core.tables.SarumTemporale
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Readings after the use of Sarum: the Mass of the Time from the Temporale,
 * the feasts of the Kalendar, and the numbered rules that settle which of
 * them is kept on a day and which are commemorated or transferred.
 */
object Sarum {

    // --- missal data ------------------------------------------------------------

    private val columns = SarumTemporale.columns
    /**
     * Maps each Temporale column name to its position, so str and dayTable can read a row cell by
     * name.
     */
    private val columnIndex = columns.indices.associateBy { columns[it] }

    /**
     * Groups Temporale rows by their key in first-seen order, so a day with several reading rows
     * keeps them in table order; built on first use.
     */
    private val dayTable: Map<String, List<List<Any?>>> by lazy {
        linkedMapOf<String, MutableList<List<Any?>>>().apply {
            for (row in SarumTemporale.rows) {
                // The `!!` throws if the table has no "key" column.
                getOrPut(row[columnIndex["key"]!!] as String) { mutableListOf() }.add(row)
            }
        }
    }

    private val dayNames = listOf(
        "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"
    )
    private val ordinals = listOf(
        "First", "Second", "Third", "Fourth", "Fifth", "Sixth", "Seventh", "Eighth",
        "Ninth", "Tenth", "Eleventh", "Twelfth", "Thirteenth", "Fourteenth",
        "Fifteenth", "Sixteenth", "Seventeenth", "Eighteenth", "Nineteenth",
        "Twentieth", "Twenty-first", "Twenty-second", "Twenty-third",
        "Twenty-fourth", "Twenty-fifth", "Twenty-sixth", "Twenty-seventh",
    )
    /**
     * Decides whether the() puts "the" before a title: a title starting with an ordinal, "Twenty"
     * or "Sunday" gets it, and any other title is left bare.
     */
    private val THE = Regex("^(First|Second|Third|Fourth|Fifth|Sixth|Seventh|" +
        "Eighth|Ninth|Tenth|Eleventh|Twelfth|Thirteenth|Fourteenth|Fifteenth|" +
        "Sixteenth|Seventeenth|Eighteenth|Nineteenth|Twentieth|Twenty|Sunday)")
    /**
     * Matches a title that is only a weekday name; timeMass then adds "after" and its Sunday's
     * title.
     */
    private val WEEKDAY = Regex("^(Monday|Tuesday|Wednesday|Thursday|Friday|Saturday)$")

    // the calendar view of the date last keyed
    private var calendar: Civil.View = Civil.julian

    /**
     * `key` names the day's own rows and `sunday` names its week's Sunday, which is the fallback;
     * `text` records how the key was reached; `within` marks the Sunday within the octave of the
     * Epiphany.
     */
    class Key(val key: String, val sunday: String, val text: String, val within: Boolean = false)

    /** One feast of the Kalendar of Sarum. */
    class Feast(val key: String, val name: String, val rank: String, val n: Int,
                val fl: String, val epistle: String, val gospel: String, val lesson: String) {
        /**
         * Flags are stored with a space on each side, so this matches whole flag words only: "
         * vigil lxx " has "lxx" but not "xx".
         */
        fun has(f: String) = fl.contains(" $f ")
    }

    /**
     * Feasts are grouped by key, and planYear looks them up by the "MM-DD" date string.
     */
    private val kalTable: Map<String, List<Feast>> by lazy {
        val cols = SarumKalendar.columns
        val idx = cols.indices.associateBy { cols[it] }
        SarumKalendar.rows.map { row ->
            Feast(row[idx["key"]!!] as String, row[idx["name"]!!] as String,
                row[idx["rank"]!!] as String, (row[idx["rank_n"]!!] as Number).toInt(),
                " ${row[idx["flags"]!!]} ", row[idx["epistle"]!!] as String,
                row[idx["gospel"]!!] as String, row[idx["lesson"]!!] as String)
        }.groupBy { it.key }
    }

    /** How a day of the Temporale stands against the feasts. */
    class Cls(val sunday: String = "", val feria: String = "",
              val privileged: Boolean = false, val octave: String = "")

    /**
     * associate keeps the last row when two rows share a key.
     */
    private val clsTable: Map<String, Cls> by lazy {
        val cols = SarumDays.columns
        val idx = cols.indices.associateBy { cols[it] }
        SarumDays.rows.associate { row ->
            row[idx["key"]!!] as String to Cls(
                row[idx["sunday"]!!] as String, row[idx["feria"]!!] as String,
                row[idx["privileged"]!!] as Boolean, row[idx["octave"]!!] as String)
        }
    }

    /** One civil/ecclesiastical day: the Mass of the time and what falls on it. */
    class Day(val d: LocalDate, val q: Key, val c: Cls, val sunday: Boolean, val md: String) {
        var feast: Feast? = null       // the feast kept this day
        var low: Feast? = null         // a Sunday's double commemorated under the Mass of the time
        var moved = false              // the feast was transferred here
        var vig: Feast? = null         // the vigil falling this day
        var mem: List<String> = emptyList()
        var why: List<String> = emptyList()      // the rules applied
    }

    /** One Mass of the Time: its title, reading lines and key. */
    class Tm(val title: String, val lines: List<String>, val own: Boolean,
             val key: String, val name: String)

    // --- day keys ---------------------------------------------------------------

    private fun days(a: LocalDate, b: LocalDate): Int = ChronoUnit.DAYS.between(b, a).toInt()
    /**
     * dayOfWeek.value runs from Monday 1 to Sunday 7, so % 7 gives Sunday 0, Monday 1 … Saturday
     * 6.
     */
    private fun dow(x: LocalDate): Int = x.dayOfWeek.value % 7        // Sunday = 0

    /**
     * Builds keys like "Adv2-3" (prefix, week, dash, weekday), whose Sunday fallback is "Adv2-0".
     */
    private fun keyWk(w: Int, p: String, n: Int, how: String): Key =
        Key("$p$n-$w", "$p$n-0", how)

    /**
     * The order of the tests is significant: date-bound Masses first, then Advent and Christmas,
     * then each season counted from Easter, ending with the Sundays after Trinity. As a side
     * effect it leaves the date's calendar view in `calendar`.
     */
    fun keyOf(x: LocalDate): Key {
        calendar = Civil.of("anglican", x)
        val y = calendar.y(x)
        val m = calendar.m(x); val dd = calendar.d(x); val w = dow(x)
        // Zero-padded month and day, e.g. 3 January gives "01-03", the same form as the date keys
        // of both tables.
        val md = "${m.toString().padStart(2, '0')}-${dd.toString().padStart(2, '0')}"
        val e = calendar.easter(y)
        val a = calendar.advent(y)
        // Days from Easter to x, negative before Easter; days(a, b) counts from b to a.
        val eo = days(x, e)

        // days with a Mass of their own by date
        if (md in dayTable && md != "01-13")
            // 13 January is kept out here so that it gets the octave description below.
            return Key(md, md, "by date (${md.replace("-", "/")})")
        // A Sunday from 7 to 12 January; `within` = true later selects that Sunday's own rows from
        // the Epiphany's.
        if (m == 1 && dd >= 7 && dd < 13 && w == 0)
            return Key("01-06", "01-06", "the Sunday within the octave of the Epiphany", true)
        if (md == "01-13") return Key(md, md, "the octave of the Epiphany (13 January)")

        // Advent and Christmas, by date
        if (!x.isBefore(a)) {
            // From Christmas Eve to the year's end the date is the key; other Advent days go by
            // week, e.g. 10 days after Advent Sunday gives 10 / 7 + 1 = 2, "Adv2-w".
            if (m == 12 && dd >= 24) return Key(md, md, "by date")
            return keyWk(w, "Adv", days(x, a) / 7 + 1,
                "Advent (Advent Sunday, the Sunday nearest St Andrew, + ${days(x, a)} days)")
        }
        if (m == 1 && dd < 14) {
            // within the octave of the Epiphany the Mass of the feast is said daily
            if (dd >= 7) return Key(md, "01-06",
                "within the octave of the Epiphany: the Mass of the feast is said daily (Pearson, General Rubrics, of octaves)")
            return Key(md, md, "the days of Christmas and the Epiphany, by date (${md.replace("-", "/")})")
        }

        // after the octave of the Epiphany: Sundays after, else Septuagesima
        if (eo < -63) {
            val j = calendar.of(y, 1, 13)
            // When 13 January is itself a Sunday, 7 − 0 = 7 days are added, so s always falls
            // strictly after it; from a Wednesday (3) it is 4 days.
            val s = j.plusDays((7 - dow(j)).toLong())   // first Sunday after 13 January
            if (x.isBefore(s))                          // between 13 January and then
                return Key("EpiO0-$w", "EpiO0-0", "after the octave of the Epiphany, before its first Sunday")
            return keyWk(w, "EpiO", days(x, s) / 7 + 1,
                "the weeks after the octave of the Epiphany (the first Sunday after 13 January + ${days(x, s)} days)")
        }
        if (eo < -42) {
            // floorDiv maps eo −63…−57 to Sept, −56…−50 to Sexa and −49…−43 to Quinq; Ash
            // Wednesday (−46) is caught before the key is built.
            val pre = listOf("Sept", "Sexa", "Quinq")[java.lang.Math.floorDiv(eo + 63, 7)]
            if (eo == -46) return Key("AshW", "AshW", "Ash Wednesday (Easter - 46 days)")
            return Key("$pre-$w", "$pre-0",
                "${mapOf("Sept" to "Septuagesima", "Sexa" to "Sexagesima", "Quinq" to "Quinquagesima")[pre]} (Easter $eo days)")
        }
        if (eo < 0)
            // eo = −42 gives week 1, and eo = −1 gives floorDiv(41, 7) + 1 = 6.
            return keyWk(w, "Quad", java.lang.Math.floorDiv(eo + 42, 7) + 1, "Lent (the first Sunday, Easter - 42 days; Easter $eo days)")
        if (eo == 39) return Key("Asc", "Asc", "Ascension Day (Easter + 39 days)")
        if (eo < 49) {
            // Easter Day (eo 0) is "Pasc0-0" and eo 8 is "Pasc1-1"; the Ascension test below uses
            // the result only after it is built.
            val r = keyWk(w, "Pasc", eo / 7, "Eastertide (Easter + $eo days)")
            // after Ascension Day a weekday without a Mass of its own takes the Ascension's
            return if (eo > 39 && r.key !in dayTable) Key(r.key, "Asc", r.text) else r
        }
        // eo 49 to 55 is Whitsun week; the Sunday fallback is Whitsunday.
        if (eo < 56) return Key("Pent-$w", "Pent-0", "Whitsun week (Easter + $eo days)")

        // Whitsun to Advent: September ember days, Trinity
        val em = calendar.of(y, 9, 14)
        // Days to the next Wednesday strictly after 14 September: (3 − dow + 7) % 7, with 0 turned
        // into 7, so a Wednesday 14 September gives the 21st.
        var wed = em.plusDays(((3 - dow(em) + 7) % 7).let { if (it == 0) 7 else it }.toLong())
        // Offsets 0, 2 and 3 are Wednesday, Friday and Saturday. Both key fields carry the
        // weekday, so these days have no Sunday fallback.
        when (days(x, wed)) {
            0, 2, 3 -> return Key("EmbSep-$w", "EmbSep-$w",
                "the Ember days of September (the Wednesday after Holy Cross day, 14 September)")
        }
        val sun = x.minusDays(w.toLong())
        // sun is the Sunday on or before x. Trinity Sunday is Easter + 56, so 56 / 7 − 8 = 0;
        // Easter + 63 gives 1.
        val n = days(sun, e) / 7 - 8               // Sundays after Trinity
        // True when sun is exactly seven days before this year's Advent Sunday; such a week takes
        // week 25 ahead of the count.
        val last = days(a, sun) == 7
        if (n == 0) return keyWk(w, "Trin", 0, "Trinity Sunday and its week (Easter + 56 days)")
        if (last) return keyWk(w, "Trin", 25, "the Sunday next before Advent (Advent Sunday - 7 days)")
        if (n <= 24) return keyWk(w, "Trin", n, "the Sundays after Trinity (Trinity Sunday + ${n * 7} days)")

        // beyond the twenty-fourth Sunday its service is repeated
        return Key("Trin24-$w", "Trin24-0",
            "the ${ordinals[n - 1].lowercase()} Sunday after Trinity, more than 24 before " +
            "the Sunday next before Advent: the service of the twenty-fourth is repeated " +
            "(the Sarum rubric)")
    }

    // --- the year's plan: feasts against the Mass of the time -------------------

    private fun vacant(x: Day) = !x.sunday && !x.c.privileged &&
        x.c.feria != "principal" && x.c.feria != "greater" && x.c.octave.isEmpty() &&
        x.feast == null && !dated(x.md)

    /**
     * True from Easter − 3 to Easter + 7, so it covers the Thursday before Easter through Low
     * Sunday.
     */
    private fun holyWeek(e: LocalDate, x: Day): Boolean =
        -3 <= days(x.d, e) && days(x.d, e) < 8

    /**
     * Matches only the Sunday keys of Septuagesima, Sexagesima and Quinquagesima.
     */
    private val LXX = Regex("^(Sept|Sexa|Quinq)-0$")

    /**
     * A displaced feast; the search for a vacant day begins on the day after `after`.
     */
    private class Moved(val f: Feast, val after: LocalDate, val why: String)

    // one reading line: kind, label and reference
    private fun lineOf(r: List<Any?>): String {
        // Gives e.g. kind "gospel", no label → "Gospel: " plus the ref; a label is added in
        // parentheses.
        val k = str(r, "kind").replaceFirstChar { it.uppercase() }
        val l = str(r, "label")
        return "$k${if (l.isNotEmpty()) " ($l)" else ""}: ${str(r, "ref")}"
    }
    /**
     * A null cell reads as "".
     */
    private fun str(r: List<Any?>, k: String): String = r[columnIndex[k]!!] as String? ?: ""

    /**
     * True when the date has a Temporale row with a reading; such a day keeps its own Mass, and
     * planYear and vacant treat it as taken.
     */
    private fun dated(md: String): Boolean =
        dayTable[md]?.any { str(it, "ref").isNotEmpty() } ?: false

    private fun two(n: Int) = if (n < 10) "0$n" else "$n"
    private fun the(n: String) = if (THE.containsMatchIn(n)) "the $n" else n

    /**
     * Cache of finished plans by year; planYear fills it and nothing here removes entries.
     */
    private val plans = HashMap<Int, List<Day>>()

    /**
     * Lesson, Epistle and Gospel in that order, skipping empty ones; an empty result means the
     * feast has no Mass of its own.
     */
    private fun feastLines(f: Feast): List<String> = listOfNotNull(
        if (f.lesson.isNotEmpty()) "Lesson: ${f.lesson}" else null,
        if (f.epistle.isNotEmpty()) "Epistle: ${f.epistle}" else null,
        if (f.gospel.isNotEmpty()) "Gospel: ${f.gospel}" else null)

    /** The Mass of the Time for a day: its own service, else its Sunday's, or null. */
    private fun timeMass(x: LocalDate, q: Key): Tm? {
        // Prefers the day's own rows and falls back to its Sunday's; if neither exists there is no
        // Mass of the Time.
        val use = when {
            q.key in dayTable -> q.key
            q.sunday in dayTable -> q.sunday
            else -> return null
        }
        // Only rows with a reference are kept. For the Epiphany, `within` keeps only the rows
        // labelled for the Sunday within the octave, and otherwise those rows are left out.
        var rows = dayTable[use]!!.filter { str(it, "ref").isNotEmpty() &&
            (use != "01-06" || (if (q.within) str(it, "label") == "Sunday within the octave"
                                else str(it, "label") != "Sunday within the octave")) }
        if (rows.isEmpty()) return null
        val own = use == q.key
        // The title comes from the first row of the key used, even if the filter above drops that
        // row.
        val name = str(dayTable[use]!![0], "title")
        val title = when {
            q.within -> "The Sunday within the octave of the Epiphany"
            // An own entry titled with a bare weekday is named from its Sunday, e.g. "Wednesday
            // after the First Sunday in Advent"; this reads the Sunday's rows with `!!`.
            own -> if (WEEKDAY.matches(name)) "$name after ${the(str(dayTable[q.sunday]!![0], "title"))}" else name
            use == "01-06" -> "${dayNames[dow(x)]} within the octave of the Epiphany"
            else -> "${dayNames[dow(x)]} after ${the(name)}"
        }
        // a borrowed Mass leaves out the lines said at Matins
        if (!own) rows = rows.filter { !str(it, "label").contains("at Matins") }
        return Tm(title, rows.map { lineOf(it) }, own, use, name)
    }

    @Synchronized
    fun planYear(y: Int): List<Day> {
        // Returns the cached list itself, so callers share the same mutable Day objects.
        plans[y]?.let { return it }
        val v0 = Civil.ofYear("anglican", y)
        val start = v0.of(y, 1, 1); val n = if (v0.leap(y)) 366 else 365
        val e = v0.easter(y)
        val lowSun = e.plusDays(7L)
        val queue = mutableListOf<Moved>()
        // First pass: a key and a class for each date. keyOf resets `calendar`, so the month and
        // day read right after it use that date's own view.
        val dd = (0 until n).map { i ->
            val date = start.plusDays(i.toLong())
            val key = keyOf(date)
            Day(date, key, clsTable[key.key] ?: Cls(), dow(date) == 0,
                "${two(calendar.m(date))}-${two(calendar.d(date))}")
        }

        // Second pass: the Kalendar feasts of each date are weighed against the day's class.
        for (x in dd) {
            val rows = kalTable[x.md] ?: emptyList()
            val c = x.c
            val mem = mutableListOf<String>(); var keep: Feast? = null
            val why = mutableListOf<String>()
            // a day with a dated Mass keeps it: only the memorials are noted
            if (dated(x.md)) { x.mem = rows.filter { it.n == 1 }.map { it.name }; continue }
            val vig = rows.lastOrNull { it.has("vigil") }      // the last vigil listed
            for (f in rows) if (f.n == 1) mem += f.name         // the lowest grade is only commemorated
            // Feasts of grade 2 and above are taken highest first, so the first feast not
            // displaced becomes `keep`.
            for ((j, f) in rows.filter { it.n >= 2 }.sortedByDescending { it.n }.withIndex()) {
                val g = f.n
                var move: Boolean
                var r = ""
                // Once a feast is kept, each later feast is either commemorated (below 3) or
                // transferred.
                if (j > 0 && keep != null) { // a feast is already kept
                    if (g < 3) { mem += f.name; continue }
                    move = true; r = "R6: the lesser feast of the day is transferred"
                } else {
                    // In the Easter range, a grade-3 feast is passed over unless the day is Low
                    // Sunday itself. Grade 4 and above, and grade 3 on Low Sunday, are queued for
                    // the days after Low Sunday.
                    if (holyWeek(e, x) && g >= 3) { if (g < 4 && days(x.d, lowSun) != 0) { mem += "${f.name} (passed over this year: R2)"; continue }
                        queue += Moved(f, lowSun, "R2: kept after the octave of Easter"); continue }
                    if (c.octave in setOf("epiphany", "ascension")) {
                        if (g < 3) { mem += f.name; continue }
                        move = true; r = "R5: no feast is kept in the octave of ${if (c.octave == "epiphany") "the Epiphany" else "the Ascension"}"
                    }
                    else if (c.privileged && !(f.has("lxx") && LXX.matches(x.q.key))) {
                        if (g < 3) { mem += f.name; continue }
                        move = true; r = "R1: ${x.q.key} is a privileged day"
                    }
                    else if (x.sunday && c.sunday == "principal") {
                        if (g < 3) { mem += f.name; continue }
                        move = true; r = "R3: a principal Sunday"
                    }
                    else if (x.sunday && c.sunday == "greater" && g < 6 && !f.has("lxx")) {
                        if (g < 3) { mem += f.name; continue }
                        move = true; r = "R3: a greater Sunday keeps all but principal and greater doubles"
                    }
                    else if (x.sunday && c.sunday == "lesser" && g == 3) { move = true; r = "R3: a lesser Sunday keeps a double; a simple feast is transferred" }
                    else if (x.sunday && g == 2 && !f.has("sunday-mass")) { mem += f.name; x.low = x.low ?: f; continue }
                    else if (c.feria == "greater" && g < 4) { mem += "${f.name} (passed over: R4)"; continue }
                    else if (g == 2 && x.q.key.startsWith("Adv") && !f.has("octave-day")) { continue }
                    else if (g == 2 && (vig != null || x.q.key.startsWith("EmbSep")) && !f.has("sunday-mass")) { mem += f.name; continue }
                    else { move = false }
                }
                // Only grades of 3 and above are queued for transfer.
                if (move) { if (g >= 3) queue += Moved(f, x.d, r) }
                else keep = f
            }
            x.feast = keep; x.mem = mem; x.vig = vig
            // The explanation depends on the Sunday's class; an empty class counts as inferior.
            if (keep != null && x.sunday) why += if (c.sunday == "inferior" || c.sunday.isEmpty()) "R3: the feast takes the Sunday; the Sunday Mass is said in the chapter-house"
                else if (c.sunday == "lesser") "R3: a double on a lesser Sunday, the Sunday commemorated"
                else if (keep.has("lxx")) "R3: the Purification is kept on the Sunday, the Sunday's service moved to a weekday (details tbd)"
                else "R3: a principal or greater double keeps the Sunday"
            if (keep != null && c.feria == "lesser") why += "R4: the Mass of the feast after Terce, the Mass of the fast after None"
            if (keep != null && (c.feria == "greater" || c.feria == "inferior")) why += "R4: a memorial of the feria"
            x.why = why
        }
        // Queued feasts are placed in the order they were queued. The search starts at the day
        // after the origin (index days + 1, never below 0), and vacant requires an empty day, so
        // earlier transfers fill days first. A feast with no vacant day before year's end gets no
        // day.
        for (t in queue) for (k in maxOf(0, days(t.after, start) + 1) until n)
            if (vacant(dd[k]) && dd[k].d.isAfter(t.after)) {
                val x = dd[k]; x.feast = t.f; x.moved = true
                // The origin date is labelled with the year's view, without its " (Julian)"
                // suffix.
                x.why = x.why + "${t.why}; transferred from ${t.after.let { v0.label(it).replace(" (Julian)", "") }} to the first vacant day (R8)"
                break
            }
        plans[y] = dd
        return dd
    }

    // --- full accounts ------------------------------------------------------------

    /** The reading for one day under the Sarum rules, or null. */
    @Synchronized
    fun on(x: LocalDate): Anglican.Reading? {
        val q = keyOf(x) ?: return null
        // The view is captured first, because planYear may run keyOf over a whole year and leave
        // `calendar` on a different date.
        val vd = calendar; val y = vd.y(x); val dd = planYear(y)
        // The plan index is days since 1 January; getOrNull gives null when the date lies outside
        // the list.
        val p = dd.getOrNull(days(x, vd.of(y, 1, 1)))
        calendar = vd                            // necessary: keyOf left a different one
        val tm = timeMass(x, q)

        var f = p?.feast
        val vig = p?.vig
        val c = p?.c ?: Cls()
        var mem = p?.mem ?: emptyList<String>()
        val texts = mutableListOf(q.text)
        val empty = Anglican.Part("", emptyList())
        var cel: Anglican.Celebration? = null

        // a feast with no Mass of its own in the Missal is only a memorial
        if (f != null && feastLines(f).isEmpty() && tm != null) {
            mem += f.name
            texts += "the Kalendar of Sarum: ${f.name} (${f.rank}), with no Mass of its own in the Missal, is a memorial"
            f = null
        }

        val title: String
        val lines: List<String>
        val kind: String
        val key: String
        if (f != null) {
            title = f.name; lines = feastLines(f); kind = "feast"; key = f.key
            texts += "the Kalendar of Sarum: ${f.name} (${f.rank})"
            // on a lower Sunday, or a lesser feria, the Mass of the Time is said besides
            var timeMassToo = false
            if (tm != null) {
                // On a Sunday the Mass of the Time is said besides when the Sunday's class is none
                // of lesser, principal or greater, or when the feast has "lxx"; on a weekday it is
                // said only on a lesser feria.
                timeMassToo = if (p!!.sunday)
                    c.sunday != "lesser" && c.sunday != "principal" && c.sunday != "greater" || f.has("lxx")
                else c.feria == "lesser"
                if (timeMassToo) cel = Anglican.Celebration(
                    tm.title + if (p.sunday) " (said in the chapter-house or on a weekday)" else " (the Mass of the fast)", tm.lines)
            }
            // The vigil's Mass becomes the second celebration only when the Mass of the Time has
            // not taken that place.
            if (!timeMassToo && vig != null)
                cel = Anglican.Celebration("${vig.name} (the Mass of the vigil, after Sext)", feastLines(vig))
        } else if (vig != null && !p!!.sunday && !q.key.startsWith("EmbSep")) {
            // the Mass of the vigil is the Mass of the day
            title = vig.name; lines = feastLines(vig); kind = "vigil"; key = vig.key
            texts += "the Kalendar of Sarum: the Mass of the vigil (the fast)"
            // On a vigil day, a Mass of the Time is added as the second celebration only when it
            // is the day's own.
            if (tm != null && tm.own) cel = Anglican.Celebration(tm.title, tm.lines)
        } else {
            // the Sunday's double, usurped by the Mass of the time, is the Mass of the day
            val lo = p?.low
            // With no Mass of the Time, a Sunday's commemorated double becomes the Mass of the
            // day. It is removed from the memorials, and the plan's rules are not added to the
            // text.
            if (tm == null && lo != null) {
                mem -= lo.name
                return Anglican.Reading(lo.name, feastLines(lo), empty, empty, "feast", lo.key,
                    (listOf(q.text, "the Kalendar of Sarum: ${lo.name} (${lo.rank}); no Mass of the Time this day: the Mass of the feast") +
                     (if (mem.isNotEmpty()) listOf("memorial of ${mem.joinToString(", ")}") else emptyList()) +
                     (if (calendar.name == "julian") listOf("the civil date then: ${calendar.label(x)}") else emptyList())).joinToString("; "),
                    null)
            }
            if (tm == null) return null
            title = tm.title; lines = tm.lines
            // A Sunday is "sunday"; other days are "day" with their own Mass and "weekday" with a
            // borrowed one.
            kind = if (dow(x) == 0) "sunday" else if (tm.own) "day" else "weekday"
            key = tm.key
            if (!tm.own) texts += "a weekday with no Mass of its own: the Mass of ${tm.name}"
            if (vig != null) {
                // the vigil's Mass in the chapter-house, else its memorial
                if (!vig.has("sunday-memorial") && !q.key.startsWith("EmbSep"))
                    cel = Anglican.Celebration("${vig.name} (its Mass in the chapter-house)", feastLines(vig))
                else mem = mem + vig.name
            }
        }
        // The plan's rules follow the key's explanation, and the memorials come after them.
        if (p != null) texts.addAll(p.why)
        if (mem.isNotEmpty()) texts += "memorial of ${mem.joinToString(", ")}"
        // Read from `calendar`, which was restored to this date's view above.
        if (calendar.name == "julian") texts += "the civil date then: ${calendar.label(x)}"
        return Anglican.Reading(title, lines, empty, empty, kind, key, texts.joinToString("; "), cel)
    }
}
