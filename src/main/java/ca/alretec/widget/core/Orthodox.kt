/*
 * Computes the Byzantine Divine Liturgy readings for one date from a JSON rule table that must be
 * loaded first, or r() throws. on() converts the date, then slots() places it either in the
 * Pascha-counted region or in the weeks after Pentecost and derives epistle and gospel keys.
 * placements() and anchors() find the feast-relative Saturdays and Sundays that fall on that date.
 * on() then gathers rows from the table sections kord, epi, gos, kextra, an and md, lets a col
 * entry replace them all, and builds an explanation. The calendar flags live in object fields read
 * by dow(), pascha() and kept(), so on() is synchronized and sets them before any date arithmetic.
 */
package ca.alretec.widget.core

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Byzantine lectionary as an engine, driven by the rule tables passed to [load].
 */
object Orthodox {

    /**
     * Result of on(): lines come from the first ordinary row, pascha is the day offset from
     * Pascha, and text explains how the readings were chosen.
     */
    class Reading(
        val title: String,
        val lines: List<String>,
        val rows: List<Row>,
        val pascha: Int,
        val text: String,
    )

    /**
     * kind is "day" for the ordinary reading, "service" when the label starts with a service name,
     * otherwise "feast"; lines is the display form of ot, ep and go.
     */
    class Row(val kind: String, val label: String, val lines: List<String>, val ot: List<String>,
              val ep: String, val go: String)

    /**
     * Set only by load; old and pre1917 are overwritten by every on() call and read by the date
     * helpers during it.
     */
    private var rules: JSONObject? = null
    private var old = false
    private var pre1917 = false

    val loaded: Boolean get() = rules != null

    /**
     * The string is parsed before assignment, so malformed JSON throws and the earlier rules stay
     * in place.
     */
    fun load(json: String) { rules = JSONObject(json) }

    private fun r() = rules ?: error("Byzantine rules not loaded")

    private val DN = listOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")
    private val MONTH = listOf("", "January", "February", "March", "April", "May", "June",
        "July", "August", "September", "October", "November", "December")
    /**
     * Used only in mk to tell service rows from feast rows; the match is anchored to the start of
     * the label and ignores case.
     */
    private val SERVICE = Regex("^(Matins|Vespers|Presanctified|Hours|Liturgy of St\\. Basil|1st Hour|3rd Hour|6th Hour|9th Hour|Royal Hours|Vesperal Liturgy|At Vespers)", RegexOption.IGNORE_CASE)
    // Labels of rows anchored to a feast, such as "Sunday Before the Nativity".
    private val ANCHORED_LABEL = Regex("^(Saturday|Sunday) (Before|After)")

    /**
     * A feast-relative day: key selects table rows, ev names the feast for EVNAME, side is before,
     * after, eve or range, and wd is the weekday with Sunday 0.
     */
    private class Placement(val key: String, val ev: String, val side: String, val wd: Int, val date: LocalDate)
    /**
     * Per-date lookup state: md is the "MM-DD" key, k the day offset from Pascha, region "K" for
     * Pascha-counted days or "N" otherwise; the How strings feed the explanation.
     */
    private class Slots(val md: String, val wd: Int, val k: Int, val anch: List<Placement>) {
        var region = "K"; var epiKey: String? = null; var gosKey: String? = null
        var epiHow = ""; var gosHow = ""
    }

    private fun two(n: Int) = if (n < 10) "0$n" else "$n"
    private fun days(target: LocalDate, origin: LocalDate) = ChronoUnit.DAYS.between(origin, target).toInt()
    /**
     * dayOfWeek runs Monday 1 to Sunday 7; taking it mod 7 maps Sunday to 0. On the Old Calendar
     * the dates here are Julian labels, so the weekday is that of the real day they name.
     */
    private fun dow(d: LocalDate) =
        (if (old) d.plusDays(ChristianCalendars.julianShift(d.year).toLong()) else d).dayOfWeek.value % 7 // Sunday 0
    /**
     * Strictly after d: a Sunday gives the next Sunday seven days on, and a Wednesday (3) gives
     * the day 4 days on.
     */
    private fun sundayAfter(d: LocalDate): LocalDate { val w = dow(d); return d.plusDays((if (w == 0) 7 else 7 - w).toLong()) }
    /**
     * Strictly before t: m is the backward distance to weekday w, and 0 becomes 7 so t itself is
     * never returned; a Wednesday t with w 0 gives m 3, the Sunday before.
     */
    private fun before(t: LocalDate, w: Int): LocalDate { val m = ((dow(t) - w) % 7 + 7) % 7; return t.minusDays((if (m != 0) m else 7).toLong()) }
    /**
     * Mirror of before: the nearest day with weekday w strictly after t.
     */
    private fun after(t: LocalDate, w: Int): LocalDate { val m = ((w - dow(t)) % 7 + 7) % 7; return t.plusDays((if (m != 0) m else 7).toLong()) }

    // Fixed-day rows ("md|label") that are left out when the pre-1917 books are chosen.
    private val POST1917 = setOf(
        "02-27|St. Raphael", "03-31|St. Innocent", "04-07|St. Tikhon", "08-09|Saint",
        "09-24|New Martyrs", "10-06|St. Innocent", "10-09|St. Tikhon", "10-31|St. John Kochurov",
        "12-04|St. Alexander", "12-13|Saint",
    )
    /**
     * Always true unless the pre-1917 books were chosen in on().
     */
    private fun kept(md: String, label: String) = !pre1917 || "$md|$label" !in POST1917

    /**
     * On the Old Calendar, Pascha is moved back by the Julian shift so that it lines up with the
     * Julian labels used for d.
     */
    private fun pascha(y: Int): LocalDate =
        ChristianCalendars.easterOrthodox(y).let { if (old) it.minusDays(ChristianCalendars.julianShift(y).toLong()) else it }

    /**
     * Collects year yr's Saturdays and Sundays before and after Nativity, Theophany and the
     * Elevation, the feast eves, and the fixed-range days; eves are added only when 24 December or
     * 5 January is a Saturday or Sunday.
     */
    private fun placements(yr: Int): List<Placement> {
        val out = ArrayList<Placement>()
        val n = LocalDate.of(yr, 12, 25)
        val t = LocalDate.of(yr, 1, 6)
        val e = LocalDate.of(yr, 9, 14)
        val wdN = dow(n)
        out.add(Placement("A:nat:b:0", "nat", "before", 0, before(n, 0)))
        out.add(Placement("A:nat:b:6", "nat", "before", 6, before(n, 6)))
        // When Nativity is itself a Sunday, the Sunday-after slot moves to Monday 26 December
        // under its own key.
        out.add(if (wdN == 0) Placement("A:nat:a:0m", "nat", "after", 0, n.plusDays(1)) else Placement("A:nat:a:0", "nat", "after", 0, after(n, 0)))
        // When Nativity is a Saturday, the Saturday-after slot is six days later rather than the
        // next Saturday.
        out.add(Placement("A:nat:a:6", "nat", "after", 6, if (wdN == 6) n.plusDays(6) else after(n, 6)))
        // If the Sunday before Theophany is six or more days earlier, the slot becomes 1 January,
        // five days before the feast.
        val eb = before(t, 0); out.add(Placement("A:theo:b:0", "theo", "before", 0, if (days(t, eb) >= 6) t.minusDays(5) else eb))
        out.add(Placement("A:theo:b:6", "theo", "before", 6, before(t, 6)))
        out.add(Placement("A:theo:a:0", "theo", "after", 0, after(t, 0)))
        out.add(Placement("A:theo:a:6", "theo", "after", 6, after(t, 6)))
        out.add(Placement("A:elev:b:0", "elev", "before", 0, before(e, 0)))
        out.add(Placement("A:elev:b:6", "elev", "before", 6, before(e, 6)))
        out.add(Placement("A:elev:a:0", "elev", "after", 0, after(e, 0)))
        out.add(Placement("A:elev:a:6", "elev", "after", 6, after(e, 6)))
        for ((f, nm) in listOf(n to "nat", t to "theo")) {
            val ev = f.minusDays(1); val w = dow(ev)
            if (w == 0 || w == 6) out.add(Placement("A:eve:$nm:$w", nm, "eve", w, ev))
        }
        // Feasts kept on the first given weekday on or after a fixed date.
        data class Quad(val name: String, val month: Int, val day: Int, val weekday: Int)
        // Taking after() from the day before the fixed date gives the first such weekday on or
        // after it, such as the Sunday of 13-19 July.
        for (q in listOf(Quad("jul13", 7, 13, 0), Quad("oct11", 10, 11, 0), Quad("oct19", 10, 19, 6))) {
            out.add(Placement(
                "A:r:${q.name}:${q.weekday}", q.name, "range", q.weekday,
                after(LocalDate.of(yr, q.month, q.day).minusDays(1), q.weekday)))
        }
        return out
    }

    /**
     * Some of year yr's placements land in a neighbouring year, such as the Sunday after Nativity
     * in January, so three years are searched.
     */
    private fun anchors(d: LocalDate): List<Placement> {
        val out = ArrayList<Placement>()
        for (y in -1..1) for (p in placements(d.year + y)) if (days(p.date, d) == 0) out.add(p)
        return out
    }

    private fun slots(d: LocalDate): Slots {
        // k is negative before Pascha; both pascha() and dow() depend on the old flag set by on().
        val y = d.year; val e = pascha(y); val k = days(d, e); val wd = dow(d)
        val md = "${two(d.monthValue)}-${two(d.dayOfMonth)}"
        val s = Slots(md, wd, k, anchors(d))
        // From 83 days before Pascha through day 49 after it, the readings are looked up by offset
        // alone.
        if (k in -83..49) { s.region = "K"; return s }
        // Days after day 49 belong to this year's Pentecost cycle; days before that range belong
        // to last year's.
        val c0 = if (k > 49) y else y - 1
        val pc = pascha(c0).plusDays(49); val dd = days(d, pc)
        // Weeks after Pentecost run Monday to Sunday: dd 1 to 7 give week 1, and dd 8 gives week
        // 2.
        val n = Math.floorDiv(dd - 1, 7) + 1
        val eb = sundayAfter(LocalDate.of(c0, 9, 14))
        val mo = d.monthValue; val dom = d.dayOfMonth
        s.region = "N"
        var dec = ""
        // Only December Sundays get special keys; dec11 replaces both epistle and gospel, while
        // dec4 replaces only the gospel.
        if (wd == 0 && mo == 12) { if (dom in 4..10) dec = "dec4" else if (dom in 11..17) dec = "dec11" }
        val edec = if (dec == "dec11") "dec11" else ""
        s.epiKey = if (edec.isNotEmpty()) "E:$edec" else "E:$n:$wd"
        s.epiHow = if (edec.isNotEmpty()) "the Sunday of 11-17 December (the Holy Forefathers)" else "week $n after Pentecost, ${DN[wd]}"
        // Up to and including the Sunday after the Elevation, the gospel follows the Pentecost
        // week count n.
        if (!d.isAfter(eb)) { s.gosKey = "G:M:$n:$wd"; s.gosHow = "week $n after Pentecost, ${DN[wd]} (Matthew; on weekdays from week 12 Mark; until the Sunday after the Elevation)"; return s }
        // The Luke week m is counted from that Sunday the same way n is counted from Pentecost.
        val m = Math.floorDiv(days(d, eb) - 1, 7) + 1
        val jan1 = LocalDate.of(y, 1, 1)
        // (8 - weekday) % 7 gives 0 when 1 January is a Monday and 1 when it is a Sunday, so
        // firstMon is the first Monday on or after 1 January.
        val firstMon = jan1.plusDays(((8 - dow(jan1)) % 7).toLong())
        if (wd == 0 && dec.isNotEmpty()) { s.gosKey = "G:$dec"; s.gosHow = if (dec == "dec4") "the Sunday of 4-10 December (the Ten Lepers)" else "the Sunday of 11-17 December (the Holy Forefathers)" }
        else if (wd != 0 && y == c0 + 1 && mo <= 3 && !d.isBefore(firstMon)) { s.gosKey = "G:W:$k"; s.gosHow = "Pascha $k days: from the first Monday of January the weekday Gospels are counted back from the coming Pascha" }
        else if (wd == 0 && y == c0 + 1 && mo <= 3 && (d.isAfter(sundayAfter(LocalDate.of(y, 1, 6))))) {
            // The Sunday after 6 January in the year of the coming Pascha e.
            val theoSunday = sundayAfter(LocalDate.of(y, 1, 6))
            // Count the Sundays after the one following Theophany that fall before the Triodion.
            var c = 0
            var t = theoSunday.plusDays(7)
            // A Sunday counts while it is at least 84 days before Pascha.
            while (days(t, e) <= -84) { c++; t = t.plusDays(7) }
            // x counts how many of the 11th and 12th Luke Sundays fall before 4 December; one
            // drops 18:18 from the priorities, two also drop 18:35.
            var x = 0; for (q in 11..12) if (eb.plusDays(q * 7L).isBefore(LocalDate.of(c0, 12, 4))) x++
            val pri = PRIORITY.filterIndexed { idx, _ -> !((x >= 1 && idx == 1) || (x >= 2 && idx == 0)) }
            // With c 2 and x 0, sel is 18:35 and 18:18, which SUNDAYS orders as 18:18 then 18:35,
            // so the first such Sunday reads 18:18.
            val sel = pri.take(c)
            val ord = SUNDAYS.filter { it in sel }
            // The Sunday 7 days after theoSunday gives jj 0. Past the end of ord, gosKey is null
            // and no Gospel is found.
            val jj = days(d, theoSunday) / 7 - 1
            s.gosKey = ord.getOrNull(jj)?.let { "G:sw:$it" }
            s.gosHow = "Sunday ${jj + 1} of $c between the Sunday after Theophany and Zacchaeus (the closing Sundays are filled in a fixed order: Luke 18:35, Luke 18:18 unless December used it, then Matthew 15:21, 25:14, 22:35)"
        } else { s.gosKey = "G:L:$m:$wd"; s.gosHow = "Luke week $m, ${DN[wd]} (Luke begins the Monday after the Sunday after the Elevation, 14 September; from week 12 the weekdays read Mark)" }
        return s
    }

    /**
     * Order in which the closing Sundays are filled when fewer slots than entries are available.
     */
    private val PRIORITY = listOf("18:35", "18:18", "15:21", "25:14", "22:35")
    /**
     * Order in which the chosen closing Sundays are read.
     */
    private val SUNDAYS = listOf("18:18", "18:35", "22:35", "25:14", "15:21")

    /**
     * A null array gives an empty list.
     */
    private fun strList(a: JSONArray?): List<String> {
        val o = ArrayList<String>()
        if (a != null) for (i in 0 until a.length()) o.add(a.getString(i))
        return o
    }

    /**
     * Old Testament lines come first, then the epistle, then the gospel; an empty epistle or
     * gospel is left out.
     */
    private fun lines(ot: List<String>, ep: String, go: String): List<String> {
        val out = ArrayList<String>()
        for (s in ot) out.add("Old Testament: $s")
        if (ep.isNotEmpty()) out.add("Epistle: $ep")
        if (go.isNotEmpty()) out.add("Gospel: $go")
        return out
    }

    private fun mk(label: String, ot: List<String>, ep: String, go: String, ordinary: Boolean): Row {
        val kind = if (ordinary) "day" else if (SERVICE.containsMatchIn(label)) "service" else "feast"
        return Row(kind, label, lines(ot, ep, go), ot, ep, go)
    }

    /**
     * Table rows are arrays of label, Old Testament list, epistle and gospel, with missing entries
     * read as empty; epOverride replaces the epistle.
     */
    private fun mkRow(a: JSONArray, ordinary: Boolean, epOverride: String? = null): Row {
        val label = a.getString(0)
        val ot = strList(a.optJSONArray(1))
        val ep = epOverride ?: a.optString(2, "")
        val go = a.optString(3, "")
        return mk(label, ot, ep, go, ordinary)
    }

    /** The Byzantine readings for a date. [oldCalendar] reads the Julian date; [books1917]
     *  leaves out the fixed-day rows listed in POST1917. */
    @Synchronized fun on(d0: LocalDate, oldCalendar: Boolean = false, books1917: Boolean = false): Reading {
        // These must be set before any date arithmetic, since dow, pascha and kept read them.
        old = oldCalendar; pre1917 = books1917
        // On the Old Calendar, d is the Julian label of the civil date d0.
        val d = if (oldCalendar) d0.minusDays(ChristianCalendars.julianShift(d0.year).toLong()) else d0
        val r = r()
        val s = slots(d)
        var rows = ArrayList<Row>()
        val dispMd = r.optJSONObject("dispMd")
        // When disp is set, the ordinary reading is displaced, either by the date or by the exact
        // set of anchors found.
        var disp = dispMd != null && dispMd.has(s.md)
        val an = r.optJSONObject("an"); val anSup = r.optJSONObject("anSup")
        val anchFound = s.anch.filter { an?.has(it.key) == true }
        // Sort the keys so the signature does not depend on their order.
        val sig = anchFound.map { it.key }.sorted().joinToString("+")
        val sup = ArrayList<String>()
        if (sig.isNotEmpty()) { if (r.optJSONObject("dispSig")?.has(sig) == true) disp = true }
        // Labels listed under anSup for any anchor of this date are suppressed from the fixed-day
        // rows below.
        for (p in s.anch) for (x in strList(anSup?.optJSONArray(p.key))) sup.add(x)
        if (!disp) {
            if (s.region == "K") {
                val a = r.optJSONObject("kord")?.optJSONArray("${s.k}")
                if (a != null) for (i in 0 until a.length()) rows.add(mkRow(a.getJSONArray(i), true))
            } else {
                val ep = s.epiKey?.let { r.optJSONObject("epi")?.optString(it, "") } ?: ""
                val go = s.gosKey?.let { r.optJSONObject("gos")?.optString(it, "") } ?: ""
                // In region N, a single unlabelled ordinary row carries the epistle and gospel
                // when either is found.
                if (ep.isNotEmpty() || go.isNotEmpty()) rows.add(mk("", emptyList(), ep, go, true))
            }
        }
        // Extra rows by Pascha offset are added even when disp is set, and also for offsets 50 to
        // 70.
        if (s.region == "K" || s.k in 50..70) {
            val a = r.optJSONObject("kextra")?.optJSONArray("${s.k}")
            if (a != null) for (i in 0 until a.length()) rows.add(mkRow(a.getJSONArray(i), false))
        }
        for (p in s.anch) { val a = an?.optJSONArray(p.key) ?: continue; for (i in 0 until a.length()) rows.add(mkRow(a.getJSONArray(i), false)) }
        // In region N this is the ordinary epistle, put into fixed-day rows whose epistle is "@";
        // elsewhere it is empty.
        val epOrd = if (s.region == "N") s.epiKey?.let { r.optJSONObject("epi")?.optString(it, "") } ?: "" else ""
        val mdRows = r.optJSONObject("md")?.optJSONArray(s.md)
        if (mdRows != null) {
            for (i in 0 until mdRows.length()) {
                val a = mdRows.getJSONArray(i)
                if (a.getString(0) !in sup && kept(s.md, a.getString(0)))
                    rows.add(mkRow(a, false, if (a.optString(2, "") == "@") epOrd else null))
            }
        }
        // An "md@k" entry replaces every row gathered so far, and its rows with an empty label
        // become ordinary rows.
        val col = r.optJSONObject("col")?.optJSONArray("${s.md}@${s.k}")
        if (col != null) { rows = ArrayList()
            for (i in 0 until col.length()) { val a = col.getJSONArray(i); if (kept(s.md, a.getString(0))) rows.add(mkRow(a, a.getString(0).isEmpty())) }
        }
        // The first ordinary row supplies Reading.lines and decides the first part of the
        // explanation.
        val day = rows.firstOrNull { it.kind == "day" }
        var how = if (day != null) {
            if (s.region != "K") "Epistle: ${s.epiHow}; Gospel: ${s.gosHow}"
            else {
                // For example, k -5 gives "- 5 days" and k 0 gives "itself".
                val sd = if (s.k == 0) "itself" else (if (s.k > 0) "+ " else "- ") + kotlin.math.abs(s.k) + " days"
                "the reading of the day: Pascha $sd (the Triodion, Lent and the fifty days are counted from Pascha)"
            }
        } else if (disp) "the ordinary reading gives way to the feast" else ""
        // Explain each feast anchor that supplies rows for this day.
        for (p in s.anch) if (an?.has(p.key) == true) {
            how += "; ${DN[p.wd]} ${p.side} ${EVNAME[p.ev]}: anchored to that feast"
        }
        // Rows taken unchanged from the fixed-day table are explained by the calendar date.
        for (row in rows) {
            if (row.kind == "day" || ANCHORED_LABEL.containsMatchIn(row.label) || mdRows == null) continue
            var twin = false
            for (j in 0 until mdRows.length()) {
                val a = mdRows.getJSONArray(j)
                // A row is explained as a fixed day only when some md row has the same label,
                // epistle and gospel.
                if (a.getString(0) == row.label && a.optString(2, "") == row.ep && a.optString(3, "") == row.go)
                    twin = true
            }
            if (twin) how += "; ${row.label.ifEmpty { "feast" }}: a fixed day, ${d.dayOfMonth} ${MONTH[d.monthValue]} (${if (old) "the Old Calendar: the Julian date" else "the New Calendar, as the OCA lists it"})"
        }
        // how starts with "; " when only anchor or fixed-day notes were added, and removePrefix
        // drops that.
        return Reading("Byzantine Divine Liturgy: the readings of the day", day?.lines ?: emptyList(), rows, s.k, how.removePrefix("; "))
    }

    /**
     * Display names for Placement.ev, used only in the anchor explanation.
     */
    private val EVNAME = mapOf("nat" to "the Nativity", "theo" to "Theophany", "elev" to "the Elevation of the Cross",
        "jul13" to "the Fathers of the Councils (Sunday of 13-19 July)",
        "oct11" to "the Fathers of the Seventh Council (Sunday of 11-17 October)",
        "oct19" to "St Demetrius (Saturday of 19-25 October)")
}
