package ca.alretec.widget.core

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/** The lectionary of the 1979 Book of Common Prayer of the Episcopal Church: where a date stands
 *  in the church year, which holy days are kept and where they are transferred to, and the
 *  Eucharist and Daily Office readings for the day, read from the eucharist and office tables. */
object Episcopal1979 {

    private var eucharist: JSONObject? = null
    private var office: JSONObject? = null
    val loaded get() = eucharist != null && office != null

    @Synchronized fun load(eucharist: String, office: String) {
        this.eucharist = JSONObject(eucharist); this.office = JSONObject(office); plans.clear()
    }

    /**
     * Days from b to a, negative when a is earlier; days(x, easter) is -46 on Ash Wednesday.
     */
    private fun days(a: LocalDate, b: LocalDate) = ChronoUnit.DAYS.between(b, a).toInt()
    private fun md(x: LocalDate) = "%02d-%02d".format(x.monthValue, x.dayOfMonth)
    private fun dow(x: LocalDate) = x.dayOfWeek.value % 7 // 0=Sunday … 6=Saturday
    private fun easter(y: Int) = ChristianCalendars.easterWestern(y)
    // The Sunday closest to November 30, the First Sunday of Advent.
    fun advent(y: Int): LocalDate {
        val x = LocalDate.of(y, 11, 27)
        // Moves forward 0 to 6 days to a Sunday, so Advent falls between November 27 and December
        // 3; with November 27 a Wednesday it is December 1.
        return x.plusDays(((7 - dow(x)) % 7).toLong())
    }
    // The church year is named for the civil year in which it ends; it begins at Advent.
    fun cyOf(x: LocalDate) = if (x.isBefore(advent(x.year))) x.year else x.year + 1
    /**
     * Church year 2023 gives 2022 % 3 = 0, Year A.
     */
    fun sundayLetter(cy: Int) = listOf("A", "B", "C")[(cy - 1) % 3]
    /**
     * Odd church years read Year I: 2023 is Year I, 2024 Year II.
     */
    fun officeYear(cy: Int) = if (cy % 2 != 0) "I" else "II"
    // The Proper of the Sunday s, counted in weeks from the Sunday closest to May 11 (Proper 1), within 1 to 29.
    private fun properClosest(s: LocalDate): Int {
        val e = LocalDate.of(s.year, 5, 11)
        // Rounded weeks from May 11 of the same year: a Sunday on June 1 is 21 days on, 3 weeks,
        // Proper 4. A whole-day count never falls halfway between two weeks.
        return (Math.round(days(s, e) / 7.0).toInt() + 1).coerceIn(1, 29)
    }

    private val DAYN = listOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")
    private val ORDN = listOf("", "First", "Second", "Third", "Fourth", "Fifth", "Sixth", "Seventh", "Eighth")
    private val MONTHS = listOf("", "January", "February", "March", "April", "May", "June", "July",
        "August", "September", "October", "November", "December")
    private fun ordName(k: String): String {
        Regex("^(advent|epiphany|lent|easter)-(\\d+|last)$").find(k)?.let { m ->
            val (season, n) = m.destructured
            if (n == "last") return "The Last Sunday after the Epiphany"
            val place = when (season) { "advent" -> "of Advent"; "epiphany" -> "after the Epiphany"; "lent" -> "in Lent"; else -> "of Easter" }
            return "The ${ORDN[n.toInt()]} Sunday $place"
        }
        Regex("^proper-(\\d+)$").find(k)?.let { m ->
            val i = m.groupValues[1].toInt(); val e = LocalDate.of(2001, 5, 11).plusDays((i - 1) * 7L)
            return "Proper $i (the Sunday closest to ${e.dayOfMonth} ${MONTHS[e.monthValue]})"
        }
        return mapOf("christmas-1" to "The First Sunday after Christmas", "christmas-2" to "The Second Sunday after Christmas",
            "palm" to "Palm Sunday", "pentecost" to "The Day of Pentecost", "trinity" to "Trinity Sunday",
            "easter-1+0" to "Easter Day")[k] ?: k
    }

    /** Where a date stands in the church year: the Sunday proper, the office key, the title and any eve. */
    class Place(val sun: String, val off: String?, val title: String, val eve: String? = null)

    fun place(x: LocalDate): Place {
        val y = x.year; val e = easter(y); val n = days(x, e); val w = dow(x); val m = md(x)
        /**
         * epi1 is the first Sunday strictly after January 6: with January 6 a Sunday, it is
         * January 13.
         */
        val adv1 = advent(y); val ep6 = LocalDate.of(y, 1, 6); val epi1 = ep6.plusDays((7 - dow(ep6)).toLong())
        val sun = x.minusDays(w.toLong()) // the Sunday this date is in the week of
        if (-46 <= n && n < -42) { // Ash Wednesday and the days after it
            // The office suffix is the weekday: n = -46 gives lent-0+3 (Wednesday), n = -43 gives
            // lent-0+6 (Saturday).
            return Place("lent-0+3", "lent-0+${n + 49}", if (n == -46) "Ash Wednesday" else "${DAYN[w]} after Ash Wednesday")
        }
        if (-42 <= n && n < -7) { // the weeks of Lent
            // n = -42, the First Sunday in Lent, is week 1; n = -8, the Saturday before Palm
            // Sunday, is week 5.
            val wk = (n + 42) / 7 + 1
            return Place("lent-$wk", "lent-$wk+$w",
                if (w != 0) "${DAYN[w]} in the ${ORDN[wk]} Week of Lent" else ordName("lent-$wk"))
        }
        if (-7 <= n && n < 0) // Holy Week
            return Place(if (w != 0) "holy-week+$w" else "palm", "holy-week+$w",
                if (w != 0) listOf("", "Monday", "Tuesday", "Wednesday", "Maundy Thursday",
                    "Good Friday", "Holy Saturday")[w] + if (w < 4) " in Holy Week" else "" else "Palm Sunday")
        if (n in 0..6) // Easter Week
            return Place("easter-1+$w", "easter-1+$w", if (w != 0) "${DAYN[w]} in Easter Week" else "Easter Day")
        if (7 <= n && n < 49) { // the season of Easter up to the eve of Pentecost
            // n = 7, the Second Sunday of Easter, is week 2; n = 48, the eve of Pentecost, is week
            // 7.
            val wk = n / 7 + 1
            if (n == 39) return Place("ascension", "ascension", "Ascension Day")
            // The Friday and Saturday after Ascension Day keep its Eucharist but take their own
            // week's office.
            val off = if (n in 40..41) "ascension" else "easter-$wk"
            return Place(off, "easter-$wk+$w",
                if (w != 0) "${DAYN[w]} in the ${ORDN[wk]} Week of Easter" else ordName("easter-$wk"),
                eve = when (n) { 38 -> "eve-ascension"; 48 -> "eve-pentecost"; else -> null })
        }
        if (n == 49) return Place("pentecost", "pentecost", "The Day of Pentecost")
        /**
         * The week after Pentecost takes the Proper of the Sunday closest to Pentecost's own date.
         */
        if (50 <= n && n < 56) return Place("proper-${properClosest(e.plusDays(49))}",
            "proper-${properClosest(e.plusDays(49))}+$w", "${DAYN[w]} in the week of Pentecost",
            eve = if (n == 55) "eve-trinity" else null)
        if (n == 56) return Place("trinity", "trinity", "Trinity Sunday")
        if (57 <= n && n < 63) return Place("proper-${properClosest(e.plusDays(56))}",
            "proper-${properClosest(e.plusDays(56))}+$w", "${DAYN[w]} in the week of Trinity Sunday")
        if (n > 62 && x.isBefore(adv1)) { // the Sundays after Pentecost, by their Proper
            return Place("proper-${properClosest(sun)}", "proper-${properClosest(sun)}+$w",
                if (w != 0) "${DAYN[w]} of ${ordName("proper-${properClosest(sun)}")}" else ordName("proper-${properClosest(sun)}"))
        }
        /**
         * Zero-padded "MM-DD" strings compare in calendar order, so "12-03" < "12-24" holds as
         * text.
         */
        if (!x.isBefore(adv1) && m < "12-24") { // Advent
            val wk = days(x, adv1) / 7 + 1
            return Place("advent-$wk", "advent-$wk+$w",
                if (w != 0) "${DAYN[w]} in the ${ORDN[wk]} Week of Advent" else ordName("advent-$wk"))
        }
        if (m == "12-24") return Place("advent-4", if (w != 0) "dec-24" else "advent-4+0",
            if (w != 0) "The Eve of Christmas" else ordName("advent-4"), eve = "eve-christmas")
        if (m == "12-25") return Place("christmas-III", "dec-25", "Christmas Day")
        if (m > "12-25") { // the days after Christmas to December 31
            if (w == 0) return Place("christmas-1", "christmas-1", "The First Sunday after Christmas")
            val off = if (sun.isAfter(LocalDate.of(y, 12, 25))) "christmas-1" else "christmas-III"
            // December 26 to 28 have no office key, so no office-year entry is looked up for them.
            return Place(off, if (m >= "12-29") "dec-${x.dayOfMonth}" else null, "${DAYN[w]} after Christmas",
                eve = if (m == "12-31") "eve-holy-name" else null)
        }
        if (m == "01-01") return Place("jan-1", "jan-1", "The Holy Name of our Lord Jesus Christ")
        if (m <= "01-05") { // the days from January 2 to the eve of the Epiphany
            if (w == 0) return Place("christmas-2", "christmas-2", "The Second Sunday after Christmas",
                eve = if (m == "01-05") "eve-epiphany" else null)
            // A week whose Sunday was January 1 or fell in December still belongs to the First
            // Sunday after Christmas.
            val off = if (sun.isBefore(LocalDate.of(y, 1, 2))) "christmas-1" else "christmas-2"
            return Place(off, "jan-${x.dayOfMonth}", "${DAYN[w]} after the Holy Name",
                eve = if (m == "01-05") "eve-epiphany" else null)
        }
        if (m == "01-06") return Place("jan-6", "jan-6", "The Epiphany",
            eve = if (w == 6) "eve-epiphany-1" else null)
        if (x.isBefore(epi1)) // the days after the Epiphany before its Sunday
            return Place("jan-6", "jan-${x.dayOfMonth}", "${DAYN[w]} after the Epiphany",
                eve = if (w == 6) "eve-epiphany-1" else null)
        // The Sundays after the Epiphany, counted from the first Sunday after it; the Sunday
        // before Ash Wednesday is the Last.
        val lent = e.minusDays(49)
        val wk = days(x, epi1) / 7 + 1
        /**
         * The Sunday forty-nine days before Easter and the days up to Ash Wednesday are the Last
         * Sunday after the Epiphany, whatever the count.
         */
        val k = if (sun == lent) "epiphany-last" else "epiphany-$wk"
        return Place(k, "$k+$w", if (w != 0) "${DAYN[w]} after ${ordName(k).replace("^The ".toRegex(), "the ")}" else ordName(k))
    }

    // ---- holy days and their transfers ----
    // the holy days of each year, by the date on which they are kept
    private val plans = HashMap<Int, Map<LocalDate, Kept>>()
    class Kept(val key: String, val why: String?)
    private class Eve(val key: String, val feast: String)
    private val APOSTLE = setOf("st-andrew", "st-thomas", "st-matthias", "st-mark", "ss-philip-and-james",
        "st-barnabas", "ss-peter-and-paul", "st-james", "st-bartholomew", "st-matthew", "st-luke", "ss-simon-and-jude")
    private fun classes(y: Int): Map<String, Set<String>> {
        val end = "$y-12-31"
        val c = HashMap<String, HashSet<String>>()
        for (r in Timeline.rows("episcopalian", "class")) {
            val v = r["value"] as? String ?: continue
            // ISO date strings compare in date order, so a row counts once it is in force by the
            // end of year y; only rows ending in -1979 are kept.
            if ((r["from"] as String) <= end && v.endsWith("-1979"))
                c.getOrPut(v) { HashSet() }.add(r["key"] as String)
        }
        return c
    }
    private fun isIn(c: Map<String, Set<String>>, cls: String, x: LocalDate, e: LocalDate, key: String? = null): Boolean {
        val s = c[cls] ?: return false; val n = days(x, e)
        // Easter-relative keys carry their sign: "easter-3" is three days before Easter,
        // "easter+0" Easter Day, "easter+49" Pentecost.
        return s.contains(md(x)) || s.contains("easter${if (n < 0) "" else "+"}$n") || (key != null && s.contains(key))
    }
    // Thanksgiving Day: the fourth Thursday of November.
    private fun thanksgiving(y: Int): LocalDate {
        // (4 - dow + 7) % 7 is the offset to the first Thursday; adding 21 gives the fourth. With
        // November 1 a Saturday, 5 + 21 gives November 27.
        val x = LocalDate.of(y, 11, 1); return x.plusDays(((4 - dow(x) + 7) % 7 + 21).toLong())
    }
    /**
     * Synchronized because the per-year cache is a plain HashMap shared by callers.
     */
    @Synchronized
    fun plan(y: Int): Map<LocalDate, Kept> {
        // Cached per year; load() clears the cache because the plan is built from the office
        // table.
        plans[y]?.let { return it }
        // Throws NullPointerException if load() has not been called.
        val holy = office!!.getJSONObject("holy"); val e = easter(y); val c = classes(y)
        val taken = HashSet<LocalDate>(); val out = HashMap<LocalDate, Kept>()
        val list = ArrayList<Pair<String, LocalDate>>()
        for (k in holy.keys()) {
            var s = holy.getJSONObject(k).optString("date", "")
            // An explicit JSON null counts the same as a missing date.
            if (holy.getJSONObject(k).isNull("date")) s = ""
            // Dates are "MM-DD"; an undated holy day other than Thanksgiving Day gets no place in
            // the year.
            if (s.isNotEmpty()) list.add(k to LocalDate.of(y, s.substring(0, 2).toInt(), s.substring(3).toInt()))
            else if (k == "thanksgiving-day") list.add(k to thanksgiving(y))
        }
        // Sorting by date lets earlier holy days claim open days first, so a transfer never
        // displaces a day already placed.
        if (list.size > 1) list.sortBy { it.second }
        val after = ArrayList<Pair<String, LocalDate>>() // holy days in Holy Week or Easter Week, kept after them
        for ((key, day) in list) {
            var x = day; var why: String? = null
            when {
                // A principal feast keeps its own date whatever else falls there, and claims that
                // date before later holy days look for room.
                isIn(c, "principal-1979", day, e, key) -> { taken.add(x); out[x] = Kept(key, null); continue }
                // Holy days falling in Holy Week or Easter Week are set aside here and placed
                // after the Second Sunday of Easter, in date order.
                isIn(c, "paschal-weeks-1979", day, e) -> { after.add(key to day); continue }
                (dow(day) == 0 && !isIn(c, "sunday-1979", day, e, key)) || // a Sunday sets aside a holy day not kept on Sundays
                isIn(c, "principal-1979", day, e) || isIn(c, "fast-1979", day, e) ->
                    do { x = x.plusDays(1) } while (closed(c, e, taken, x)) // forward, to the next open day
            }
            // A date already taken by a holy day placed earlier pushes this one on to the next
            // open day.
            if (x in taken) do { x = x.plusDays(1) } while (closed(c, e, taken, x))
            if (x != day) why = "transferred from $day"
            taken.add(x); out[x] = Kept(key, why)
        }
        // Each deferred holy day goes to the next open day after the previous one, starting with
        // Easter + 8, the Monday after the Second Sunday of Easter.
        var x = e.plusDays(7) // the Second Sunday of Easter; the search starts the day after it
        for ((key, day) in after) { do { x = x.plusDays(1) } while (closed(c, e, taken, x))
            taken.add(x); out[x] = Kept(key, "transferred from $day (Holy Week or Easter Week)") }
        plans[y] = out
        return out
    }
    /**
     * Sundays, principal days, the paschal weeks, fast days and days already taken are never
     * targets of a transfer.
     */
    private fun closed(c: Map<String, Set<String>>, e: LocalDate, taken: Set<LocalDate>, x: LocalDate) =
        dow(x) == 0 || isIn(c, "principal-1979", x, e) || isIn(c, "paschal-weeks-1979", x, e) ||
            isIn(c, "fast-1979", x, e) || taken.contains(x)
    fun holyOn(x: LocalDate): Kept? = plan(x.year)[x]
    private fun eveOf(x: LocalDate): Eve? {
        // No eve on a Sunday or on a day that is itself a holy day.
        if (dow(x) == 0 || holyOn(x) != null) return null
        val h = holyOn(x + java.time.Period.ofDays(1)) ?: return null
        val holy = office!!.getJSONObject("holy")
        // A holy-day entry whose "of" names tomorrow's feast is its eve; apostles and evangelists
        // without one share the common eve.
        holy.keys().asSequence().firstOrNull { holy.getJSONObject(it).optString("of", "") == h.key }
            ?.let { return Eve(it, h.key) }
        if (h.key in APOSTLE) return Eve("eves-of-apostles-and-evangelists", h.key)
        return null
    }

    // ---- the readings ----
    private fun eucHoly(key: String): JSONObject? {
        val eh = eucharist!!.getJSONObject("holy")
        // Thanksgiving Day is found by key; every other holy day is matched to the Eucharist table
        // by its "MM-DD" date, and an undated one has no Eucharist.
        if (key == "thanksgiving-day") return eh.optJSONObject("thanksgiving-day")
        val h = office!!.getJSONObject("holy").getJSONObject(key)
        if (h.isNull("date")) return null
        val date = h.getString("date"); return eh.keys().asSequence().map { eh.getJSONObject(it) }.firstOrNull { !it.isNull("date") && it.getString("date") == date }
    }
    /**
     * A lesson is either a plain reference or an object holding it under "ref".
     */
    private fun ref(a: org.json.JSONArray, i: Int) = a.get(i).let { if (it is JSONObject) it.getString("ref") else it as String }
    private fun timeOf(a: org.json.JSONArray, i: Int) = a.get(i).let { if (it is JSONObject && it.has("at")) it.getString("at") else null }
    private fun refs(a: org.json.JSONArray?): List<String> =
        if (a == null) emptyList() else (0 until a.length()).map { ref(a, it) }
    /**
     * The anchored name and trailing space keep a book such as Judges from matching Jude.
     */
    private val NT = Regex("^(Matthew|Mark|Luke|John|Acts|Romans|[12] Corinthians|Galatians|Ephesians|Philippians|Colossians|[12] Thessalonians|[12] Timothy|Titus|Philemon|Hebrews|James|[12] Peter|[123] John|Jude|Revelation) ")
    private fun linesOf(p: JSONObject?): List<String> {
        if (p == null) return emptyList(); val L = ArrayList<String>(); val ls = p.getJSONArray("lessons"); val n = ls.length()
        if (p.optString("psalm", "").isNotEmpty()) L.add("Psalm: ${p.getString("psalm")}")
        for (i in 0 until n) ref(ls, i).takeIf { it.isNotEmpty() }?.let { r ->
            L.add((if (i == n - 1) "Gospel" else if (i == 0 && !NT.containsMatchIn(r)) "Old Testament" else if (i == 0) "Lesson" else "Epistle") + ": $r")
        }
        return L
    }
    private fun name(k: String): String = office!!.getJSONObject("holy").getJSONObject(k).getString("name")
    @Synchronized
    fun on(x: LocalDate): Anglican.Reading {
        val cycleYear = cyOf(x); val L = sundayLetter(cycleYear); val Y = officeYear(cycleYear)
        val pl = place(x); val h = holyOn(x); val ev = eveOf(x)
        val basis = ArrayList<String>(); var title = pl.title
        // The Eucharist: the holy day's own, else the Sunday's proper in the year's letter.
        val euc: JSONObject?
        if (h != null) {
            euc = eucHoly(h.key)
            title = Regex("^St\\. ").replace(Regex("^SS\\. ").replace(name(h.key), "Saints "), "Saint ") +
                (if (h.why != null) " (${h.why})" else "")
            basis.add("a Holy Day: its Psalm and Lessons (the Lectionary, pp. 921-930)${if (h.why != null) "; ${h.why}" else ""}")
        } else {
            euc = eucharist!!.optJSONObject(L)?.optJSONObject(pl.sun)
            // The weekday note is left off for keys with their own readings: holy-week, easter-1,
            // lent-0, ascension, jan- and christmas-III.
            basis.add((if (dow(x) != 0 && !Regex("^(holy-week|easter-1|lent-0|ascension|jan-|christmas-III)").containsMatchIn(pl.sun)) "a weekday: the Proper of the Sunday serves the week after (p. 158), " else "") +
                "Year $L of the Lectionary for Sundays (${pl.sun})")
        }
        // The Daily Office for the day, from Year I or II.
        val o: JSONObject? = pl.off?.let { office!!.optJSONObject(Y)?.optJSONObject(it) }
        val H = h?.let { office!!.getJSONObject("holy").getJSONObject(it.key) }
        var mp: Anglican.Part; var ep: Anglican.Part
        when {
            H != null -> { // the Holy Day's own morning and evening Lessons
                mp = Anglican.Part(H.getString("mp"), refs(H.optJSONArray("mpLessons")))
                ep = Anglican.Part(H.getString("ep"), refs(H.optJSONArray("epLessons")))
                basis.add("Morning and Evening Prayer: the Holy Day's (pp. 996-1000)")
            }
            o != null -> { // lessons marked for the evening go there; the rest are read in the morning
                val ls = o.getJSONArray("lessons"); val all = (0 until ls.length())
                val none = all.filter { timeOf(ls, it) == null }; val amS = all.filter { timeOf(ls, it) == "morning" }; val pm = all.filter { timeOf(ls, it) == "evening" }
                val tagged = amS.isNotEmpty() || pm.isNotEmpty()
                // Untagged and "morning" lessons go to Morning Prayer, "evening" ones to Evening
                // Prayer; empty references are dropped.
                if (tagged) { mp = Anglican.Part(o.getString("mp"), (none + amS).map { ref(ls, it) }.filter { it.isNotEmpty() })
                    ep = Anglican.Part(o.getString("ep"), pm.map { ref(ls, it) }.filter { it.isNotEmpty() }) }
                else if (ls.length() == 3) { // three lessons: the third in the evening in Year One,
                    // the second in the evening in Year Two
                    mp = Anglican.Part(o.getString("mp"), if (Y == "I") listOf(ref(ls, 0), ref(ls, 1)) else listOf(ref(ls, 0), ref(ls, 2)))
                    ep = Anglican.Part(o.getString("ep"), if (Y == "I") listOf(ref(ls, 2)) else listOf(ref(ls, 1)))
                } else { mp = Anglican.Part(o.getString("mp"), refs(ls).filter { it.isNotEmpty() }); ep = Anglican.Part(o.getString("ep"), emptyList()) }
                // On Saturdays "saturdayEp" replaces the evening entry but keeps its lessons.
                if (o.has("saturdayEp") && !o.isNull("saturdayEp") && o.getString("saturdayEp").isNotEmpty() && dow(x) == 6)
                    ep = Anglican.Part(o.getString("saturdayEp"), ep.lessons)
                basis.add("Morning and Evening Prayer: Year ${if (Y == "I") "One" else "Two"} of the Daily Office Lectionary (${pl.off})${if (ls.length() == 3 && !tagged) ", the Gospel ${if (Y == "I") "in the evening" else "in the morning"} (p. 934)" else ""}")
            }
            else -> { mp = Anglican.Part("", emptyList()); ep = Anglican.Part("", emptyList()) }
        }
        // An Eve's own Evening Prayer replaces the day's: a holy day's eve from the holy-day table,
        // else a season's eve from the office year.
        val eve: JSONObject? = ev?.let { office!!.getJSONObject("holy").getJSONObject(it.key) }
        // A season's eve applies only when today is no holy day and no holy day's eve, so a
        // holy-day eve wins.
        val evKey = if (h == null) pl.eve?.takeIf { ev == null } else null // not on a holy day, nor on a holy day's eve
        val eo: JSONObject? = evKey?.let { office!!.optJSONObject(Y)?.optJSONObject(it) }
        when {
            eve != null -> { // on the eves of apostles and evangelists, the first lesson's alternative
                // is read on the eve of St. Thomas
                val el = eve.optJSONArray("eveLessons") ?: org.json.JSONArray()
                ep = Anglican.Part(eve.getString("ep"),
                    (0 until el.length()).map { i -> el.get(i).let { l ->
                        if (ev!!.key == "eves-of-apostles-and-evangelists" && i == 0 && l is JSONObject && l.has("or"))
                            (if (ev.feast == "st-thomas") l.getJSONArray("or").getString(0) else l.getString("ref"))
                        else ref(el, i)
                    } })
                basis.add("Evening Prayer: the Eve of ${name(ev!!.feast)}")
            }
            eo != null && evKey != null -> {
                ep = Anglican.Part(eo.getString("ep"), refs(eo.getJSONArray("lessons")).filter { it.isNotEmpty() })
                basis.add("Evening Prayer: ${evKey.replaceFirst("^eve-".toRegex(), "the Eve of ").replace("-", " ")}")
            }
        }
        val mass = linesOf(euc)
        val anchor = if (h != null) "holyday" else if (dow(x) != 0) "weekday" else "sunday"
        val anchorKey = h?.key ?: pl.sun
        return Anglican.Reading(title, mass, mp, ep, anchor, anchorKey, basis.joinToString("; "), null)
    }
}
