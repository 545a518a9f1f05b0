/*
 * Resolves the Mass readings for a calendar date from a JSON table that `load` must install first.
 * `on` gets the year's frame from Liturgical and builds a cached Ctx of movable dates. It ranks
 * the date's liturgical time through `seasonal`, then weighs it against the celebrations in the
 * "rank" table, with solemnities placed by `homeOf`'s transfer rules. A smaller rank number always
 * outranks a larger one. Reading lines come from the "sunday", "weekday" and "fixed" sections,
 * with alternative references reduced by `forced`.
 */
package ca.alretec.widget.core

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/** Today's Mass Readings (Lectionary for Mass): the weekday and Sunday
 *  cycles, feasts and solemnities of the General Calendar ranked against
 *  the liturgical time, and transfers of impeded solemnities. */
object Mass {

    /**
     * Stays null until `load`; every lookup goes through `d`, which throws while it is null.
     */
    private var data: JSONObject? = null

    val loaded: Boolean get() = data != null

    /**
     * The cache is cleared because each Ctx memoizes transfers and keys that were computed by
     * reading the previous data.
     */
    fun load(json: String) { data = JSONObject(json); cache.clear() }

    private val d: JSONObject get() = data ?: error("Mass data not loaded")

    /**
     * Produced only by `on`: cycle is the Sunday letter, year is "I" or "II", and a winning
     * celebration gets anchorKind "easter" for a Sunday-row set or "date" for a fixed-date set.
     */
    class Reading(
        val title: String,
        val lines: List<String>,
        val cycle: String,          // "A" / "B" / "C"
        val year: String,           // "I" / "II" (weekday)
        val anchorKind: String,     // e.g. "date", "easter", "advent", "lent", "ordinary"
        val anchorKey: String,
        val text: String,           // liturgical-time explanation
        val celebration: Celebration?, // a memorial kept beside the day's readings
    )

    /**
     * Holds the name and reading lines of a memorial attached to a plain weekday.
     */
    class Celebration(val name: String, val lines: List<String>)

    // ===========================================================
    // Date helpers
    // ===========================================================

    private val WD = listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")
    private val DAYN = listOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")
    private val MONTH = listOf("", "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December")
    /**
     * This scale is shared with the ranks that `seasonal` returns (2, 3, 5, 6, 9 or 13), and a
     * smaller number takes precedence.
     */
    private val RANKNUM = mapOf('S' to 3, 'L' to 5, 'F' to 7, 'M' to 10, 'O' to 12)
    private val RANKNAME = mapOf('S' to "Solemnity", 'L' to "Feast of the Lord", 'F' to "Feast", 'M' to "Memorial", 'O' to "Optional memorial")
    private val RANKLOW = mapOf('S' to "solemnity", 'L' to "feast of the Lord", 'F' to "feast", 'M' to "memorial", 'O' to "optional memorial")

    /**
     * The teen test comes first, so 11 gives "11th", 112 gives "112th" and 22 gives "22nd".
     */
    private fun nth(n: Int): String {
        val s = when {
            n % 100 in 11..13 -> "th"
            n % 10 == 1 -> "st"
            n % 10 == 2 -> "nd"
            n % 10 == 3 -> "rd"
            else -> "th"
        }
        return "$n$s"
    }

    /**
     * Pads to two digits, so 3 gives "03", which builds the "MM-DD" keys of the fixed and rank
     * tables.
     */
    private fun two(n: Int): String = if (n < 10) "0$n" else "$n"

    private fun add(x: LocalDate, n: Int): LocalDate = x.plusDays(n.toLong())
    private fun days(a: LocalDate, b: LocalDate): Int = Liturgical.days(a, b)
    private fun dowOf(x: LocalDate): Int = Liturgical.dow(x)

    /**
     * A plain string serves every year or cycle; an object is tried by key a, then b, then "*".
     * For example, {"1":"x","*":"y"} with a = "2" gives "y".
     */
    private fun pick(v: Any?, a: String, b: String = ""): String = when (v) {
        null -> ""
        is String -> v
        is JSONObject -> when {
            v.has(a) -> v.getString(a)
            b.isNotEmpty() && v.has(b) -> v.getString(b)
            v.has("*") -> v.getString("*")
            else -> ""
        }
        else -> ""
    }

    /** Collapse an alternative reference to the one that is read. Option
     *  markers are dropped; when every later alternative opens with a digit
     *  the first is taken; a Matthew/Mark/Luke triple follows the Sunday
     *  cycle; otherwise the first is taken only if [first] is set. */
    private fun forced(x0: String, cyc: String, first: Boolean = false): String {
        val x = x0.trim()
        // Returning empty makes callers drop the line altogether.
        if (x.startsWith("opt:", ignoreCase = true)) return ""
        val parts = x.split(Regex("\\s+or\\s+"))
        if (parts.size < 2) return x
        // every later alternative opens with a digit: keep the first
        if (parts.drop(1).all { it.isNotEmpty() && it[0].isDigit() }) return parts[0]
        // a gospel for each Sunday cycle: take the cycle's
        if (parts.size == 3 && parts[0].startsWith("Matt") &&
            parts[1].startsWith("Mark") && parts[2].startsWith("Luke")) {
            // Cycle A, or any letter other than B or C, takes Matthew.
            return parts[when (cyc) { "B" -> 1; "C" -> 2; else -> 0 }]
        }
        // Without first, an unresolved choice such as "Mark 1:1 or Luke 2:2" becomes empty, so the
        // line is left out.
        return if (first) parts[0] else ""
    }

    /** Reading lines of a weekday or fixed-date set: the readings follow the
     *  weekday year, the Gospel the Sunday cycle. */
    private fun weekdayLines(e: JSONObject, yr: String, cyc: String, first: Boolean = false): List<String> {
        val out = ArrayList<String>()
        // The readings and psalm are picked by the weekday year key ("1"/"2"), and the Gospel is
        // picked by the cycle letter.
        val r1 = forced(pick(e.opt("r1"), yr), cyc, first)
        val ps = forced(pick(e.opt("ps"), yr), cyc, first)
        val r2 = forced(pick(e.opt("r2"), yr), cyc, first)
        val g = forced(pick(e.opt("g"), cyc), cyc, first)
        // Empty parts are skipped, and the four labels always keep this order.
        if (r1.isNotEmpty()) out.add("First reading: $r1")
        if (ps.isNotEmpty()) out.add("Responsorial Psalm: $ps")
        if (r2.isNotEmpty()) out.add("Second reading: $r2")
        if (g.isNotEmpty()) out.add("Gospel: $g")
        return out
    }

    /** A Sunday row is [r1, ps, r2, acclamation, gospel]; "(diff)" and
     *  "(new)" markers and trailing titles are stripped. */
    private fun sundayLines(r: JSONArray, cyc: String): List<String> {
        // The label is chosen by the row index, so a skipped entry never shifts the later labels,
        // and a row needs at most five entries.
        val f = listOf("First reading", "Responsorial Psalm", "Second reading", "Acclamation", "Gospel")
        val out = ArrayList<String>()
        for (i in 0 until r.length()) {
            val x = r.getString(i)
            if (x.isEmpty() || x == "(no bibl. ref.)") continue
            // For example, "Luke 2:1-14 (new) – The Nativity" becomes "Luke 2:1-14"; the title
            // regex needs a space on each side of the dash and a letter after it.
            val y = forced(
                x.replace(Regex("\\s*\\(diff\\)|\\s*\\(new\\)"), "")
                    .replace(Regex("\\s+[–-]\\s+[A-Za-z].*$"), ""),
                cyc
            )
            if (y.isNotEmpty()) out.add("${f[i]}: $y")
        }
        return out
    }

    /**
     * A row for the cycle takes precedence over the "*" row shared by all cycles; null means
     * neither has the key.
     */
    private fun sundayRow(key: String, cyc: String): JSONArray? {
        val s = d.getJSONObject("sunday")
        s.optJSONObject(cyc)?.optJSONArray(key)?.let { return it }
        return s.optJSONObject("*")?.optJSONArray(key)
    }

    /**
     * Fixed-date sets always use weekday-year key "1" and first = true, so unresolved alternatives
     * fall back to the first option.
     */
    private fun fixedLines(md: String, cyc: String = "A"): List<String> {
        val e = d.getJSONObject("fixed").optJSONObject(md) ?: return emptyList()
        return weekdayLines(e, "1", cyc, first = true)
    }

    // ===========================================================
    // The moving calendar (built from the Liturgical frame)
    // ===========================================================

    private class Ctx(
        val ly: Int,
        val e: LocalDate, val a1: LocalDate, val a1n: LocalDate,
        val ash: LocalDate, val l1: LocalDate, val p: LocalDate,
        val cyc: String, val yr: String,
    ) {
        /**
         * These fields are assigned in `context` before the Ctx is cached; reading one earlier
         * would throw.
         */
        lateinit var xmas: LocalDate
        lateinit var epi: LocalDate
        lateinit var bap: LocalDate
        lateinit var otStart: LocalDate
        lateinit var asc: LocalDate
        lateinit var sh: LocalDate
        lateinit var ih: LocalDate
        lateinit var king: LocalDate
        lateinit var hf: LocalDate
        lateinit var palm: LocalDate
        /**
         * Memo of `homeOf` results keyed by "MM-DD"; it lives as long as the cached Ctx does.
         */
        val home = HashMap<String, Home>()
    }

    /**
     * why stays empty when the celebration keeps its own date.
     */
    private class Home(val date: LocalDate, val why: String)

    private val cache = HashMap<String, Ctx>()

    /**
     * The cache key joins the frame year and the Ascension choice, so "2025sunday" and "2025" are
     * cached separately.
     */
    private fun context(f: Liturgical.Frame, asc: String): Ctx {
        val key = "${f.year}$asc"
        cache[key]?.let { return it }
        val ly = f.year
        /**
         * The cycle follows ly mod 3 (2026 gives A, 2027 gives B, 2025 gives C), and an odd ly
         * gives weekday year "1".
         */
        val c = Ctx(
            ly, f.e, f.a1, f.a1next, f.ash, f.l1, f.p,
            if (ly % 3 == 1) "A" else if (ly % 3 == 2) "B" else "C",
            if (ly % 2 == 1) "1" else "2",
        )
        c.palm = add(c.e, -7)
        /**
         * Christmas is taken in the calendar year before ly, the same year that the December keys
         * map to in `baseDate`.
         */
        c.xmas = LocalDate.of(ly - 1, 12, 25)
        val j2 = LocalDate.of(ly, 1, 2)
        /**
         * This is the first Sunday on or after 2 January (dow 0 is Sunday). For example, 2 January
         * on a Wednesday (3) adds 4, giving the 6th.
         */
        c.epi = add(j2, (7 - dowOf(j2)) % 7)
        /**
         * Epiphany on the 7th or 8th puts the Baptism on the Monday after it; otherwise it falls
         * on the next Sunday.
         */
        c.bap = if (c.epi.dayOfMonth >= 7) add(c.epi, 1) else add(c.epi, 7)
        /**
         * Ordinary Time weeks are counted from here: the Monday after a Sunday Baptism, or the
         * Monday Baptism itself.
         */
        c.otStart = if (dowOf(c.bap) == 0) add(c.bap, 1) else c.bap
        /**
         * The Sunday after Christmas; for example, Christmas on a Wednesday (3) adds 4, giving 29
         * December. A Sunday Christmas gives 30 December.
         */
        c.hf = if (dowOf(c.xmas) == 0) LocalDate.of(ly - 1, 12, 30) else add(c.xmas, 7 - dowOf(c.xmas))
        /**
         * Easter + 39 is the Thursday Ascension and Easter + 42 the Sunday one, selected by the
         * asc string passed to `context`.
         */
        c.asc = add(c.e, if (asc == "sunday") 42 else 39)
        /**
         * The Sacred Heart is Pentecost + 19 and the Immaculate Heart Pentecost + 20.
         */
        c.sh = add(c.p, 19)
        c.ih = add(c.p, 20)
        /**
         * Christ the King is the Sunday one week before the next Advent Sunday in a1n.
         */
        c.king = add(c.a1n, -7)
        cache[key] = c
        return c
    }

    /**
     * src says which table `on` reads (null means no seasonal readings), and key is the row key in
     * that table.
     */
    private class Seasonal(
        val rank: Int,
        val src: String?,      // null, "sunday" or "weekday"
        val key: String,
        val title: String,
        val ak: String,
        val text: String,
    )

    private fun sundaySeason(rank: Int, key: String, title: String, ak: String, txt: String) =
        Seasonal(rank, "sunday", key, title, ak, txt)

    private fun weekdaySeason(rank: Int, key: String, title: String, ak: String, txt: String) =
        Seasonal(rank, "weekday", key, title, ak, txt)

    /**
     * The tests run in a fixed order and the first match wins, so the Triduum, Easter, Pentecost,
     * Ascension and the Christmas-cycle days are checked before the generic Sunday and weekday
     * rules. Here k is x minus Easter in days, negative before it.
     */
    private fun seasonal(x: LocalDate, c: Ctx): Seasonal {
        val dow = dowOf(x)
        val k = days(x, c.e)
        val md = x.monthValue
        val dd = x.dayOfMonth
        /**
         * s is the Sunday that opens x's week and mon the Monday after it; both are used for the
         * week counts.
         */
        val s = Liturgical.sundayOnOrBefore(x)
        val mon = add(s, 1)
        val dn = DAYN[dow]
        val cyc = c.cyc
        val roman = if (c.yr == "1") "I" else "II"
        if (k == -3) return sundaySeason(2, "holythu", "Holy Thursday: the Mass of the Lord's Supper", "easter", "Easter - 3 days")
        if (k == -2) return sundaySeason(2, "goodfri", "Good Friday of the Lord's Passion", "easter", "Easter - 2 days")
        if (k == -1) return Seasonal(2, null, "", "Holy Saturday", "easter", "Easter - 1 day: no Mass but the Easter Vigil")
        if (k == 0) return sundaySeason(2, "easter:0", "Easter Sunday of the Resurrection of the Lord", "easter", "Easter Sunday (Cycle $cyc)")
        if (x == c.p) return sundaySeason(2, "pentecost", "Pentecost Sunday", "easter", "Easter + 49 days")
        if (x == c.asc) return sundaySeason(
            2, "ascension", "The Ascension of the Lord", "easter",
            (if (k == 39) "Easter + 39 days: the Thursday of the sixth week of Easter"
             else "Easter + 42 days: the Seventh Sunday of Easter, where the province has moved the Ascension to the Sunday") +
                " (Cycle $cyc)"
        )
        if (md == 12 && dd == 25) return sundaySeason(2, "xmas:day", "The Nativity of the Lord: Mass during the Day", "date", "25 December")
        if (md == 1 && dd == 1) return sundaySeason(3, "jan1", "Mary, the Holy Mother of God", "date", "1 January, the Octave of Christmas")
        if (x == c.epi) return sundaySeason(2, "epiphany", "The Epiphany of the Lord", "date", "the Sunday between 2 and 8 January (USA)")
        if (x == c.bap) return sundaySeason(
            5, "baptism", "The Baptism of the Lord", "baptism",
            (if (dow == 0) "the Sunday after Epiphany"
             else "the Monday after Epiphany (Epiphany is on the 7th or 8th of January)") +
                " (Cycle $cyc)"
        )
        if (x == c.hf) return sundaySeason(
            5, "holyfamily", "The Holy Family of Jesus, Mary and Joseph", "christmas",
            (if (dow == 0) "the Sunday in the Octave of Christmas" else "30 December: Christmas is on a Sunday, so there is no Sunday in the Octave") +
                " (Cycle $cyc)"
        )
        if (dow == 0) {
            if (!x.isBefore(c.a1) && x.isBefore(c.xmas)) {
                // Counted from a1; for example, x = a1 + 14 gives n = 3.
                val n = days(x, c.a1) / 7 + 1
                return sundaySeason(2, "advent:$n", "${nth(n)} Sunday of Advent", "advent", "Sunday of Advent week $n (Cycle $cyc)")
            }
            // Lent Sundays run up to Easter - 14; Easter - 7 goes to Palm Sunday on the next test.
            if (!x.isBefore(c.l1) && k <= -14) {
                val n = days(x, c.l1) / 7 + 1
                return sundaySeason(2, "lent:$n", "${nth(n)} Sunday of Lent", "lent", "Sunday of Lent week $n (Cycle $cyc)")
            }
            if (k == -7) return sundaySeason(2, "palm", "Palm Sunday of the Passion of the Lord", "easter", "Easter - 7 days (Cycle $cyc)")
            if (k > 0 && x.isBefore(c.p)) {
                // For example, k = 7 gives the 2nd Sunday of Easter and k = 42 the 7th.
                val n = k / 7 + 1
                return sundaySeason(2, "easter:$n", "${nth(n)} Sunday of Easter", "easter", "Sunday of Easter week $n (Cycle $cyc)")
            }
            if (x.isAfter(c.p) && x.isBefore(c.a1n)) {
                if (days(x, c.p) == 7) return sundaySeason(3, "trinity", "The Most Holy Trinity", "easter", "Pentecost + 7 days (Cycle $cyc)")
                if (days(x, c.p) == 14) return sundaySeason(3, "corpus", "The Most Holy Body and Blood of Christ", "easter", "Pentecost + 14 days: the Sunday after Trinity (Cycle $cyc)")
                if (x == c.king) return sundaySeason(3, "ord:34", "Our Lord Jesus Christ, King of the Universe", "ordinary", "the last Sunday of the year, week 34, the Sunday before Advent (Cycle $cyc)")
                // Counted back from Christ the King; a Sunday three weeks before it gives n = 31.
                val n = 34 - days(c.king, x) / 7
                return sundaySeason(6, "ord:$n", "${nth(n)} Sunday in Ordinary Time", "ordinary", "Sunday in Ordinary Time, week $n, counted back from week 34 (Cycle $cyc)")
            }
            if (x.isAfter(c.bap) && x.isBefore(c.ash)) {
                // Measuring from the following Monday makes the first Sunday after a Sunday
                // Baptism week 2 (mon = bap + 8, otStart = bap + 1). It gives week 2 for a Monday
                // Baptism too (mon = bap + 7, otStart = bap).
                val n = Math.floorDiv(days(mon, c.otStart), 7) + 1
                return sundaySeason(6, "ord:$n", "${nth(n)} Sunday in Ordinary Time", "ordinary", "Sunday in Ordinary Time, week $n, counted from the Baptism of the Lord (Cycle $cyc)")
            }
            // Any other Sunday has rank 6 and no source, so `on` returns null for it unless a
            // celebration wins.
            return Seasonal(6, null, "", "", "", "")
        }
        // weekdays
        if (x == c.ash) return weekdaySeason(2, "lent:ash", "Ash Wednesday", "easter", "Easter - 46 days")
        /**
         * Thursday to Saturday after Ash Wednesday give keys lent:ash+1 through lent:ash+3.
         */
        if (x.isAfter(c.ash) && x.isBefore(c.l1)) return weekdaySeason(9, "lent:ash+${days(x, c.ash)}", "$dn after Ash Wednesday", "easter", "Ash Wednesday + ${days(x, c.ash)} days")
        /**
         * Ends at Easter - 7; for example, the Monday after the third Sunday of Lent gives w = 3.
         */
        if (!x.isBefore(c.l1) && k < -7) {
            val w = days(s, c.l1) / 7 + 1
            return weekdaySeason(9, "lent:$w:${WD[dow]}", "$dn of the ${nth(w)} week of Lent", "lent", "$dn of Lent week $w")
        }
        /**
         * k from -6 to -4 covers Monday to Wednesday of Holy Week; Thursday to Saturday were
         * handled above.
         */
        if (k > -7 && k < -3) return weekdaySeason(2, "holy:${WD[dow]}", "$dn of Holy Week", "easter", "Easter - ${-k} days")
        if (k in 1..6) return weekdaySeason(2, "easter:octave:${WD[dow]}", "$dn in the Octave of Easter", "easter", "Easter + $k days")
        /**
         * k = 7 is a Sunday and was handled above, so only weekdays from Easter + 8 to Pentecost
         * reach this test.
         */
        if (k > 7 && x.isBefore(c.p)) {
            val w = days(s, c.e) / 7 + 1
            return weekdaySeason(13, "easter:$w:${WD[dow]}", "$dn of the ${nth(w)} week of Easter", "easter", "$dn of Easter week $w (Easter + $k)")
        }
        if (x.isAfter(c.p) && x.isBefore(c.a1n)) {
            // a1n - 6 is the Monday of week 34. In the last week mon equals it, giving 34; one
            // week earlier gives 33.
            val w = 34 - days(add(c.a1n, -6), mon) / 7
            return weekdaySeason(13, "ord:$w:${WD[dow]}", "$dn of week $w in Ordinary Time (Year $roman)", "ordinary", "$dn of week $w in Ordinary Time, counted back from week 34 (weekday Year $roman)")
        }
        if (x.isAfter(c.bap) && x.isBefore(c.ash)) {
            val w = Math.floorDiv(days(mon, c.otStart), 7) + 1
            return weekdaySeason(13, "ord:$w:${WD[dow]}", "$dn of week $w in Ordinary Time (Year $roman)", "ordinary", "$dn of week $w in Ordinary Time, counted from the Baptism of the Lord (weekday Year $roman)")
        }
        if (!x.isBefore(c.a1) && x.isBefore(c.xmas)) {
            if (md == 12 && dd >= 17) {
                // On the 24th, an "advent:Dec24m" row is used whenever the weekday table has one.
                val kd = "advent:Dec$dd" + if (dd == 24 && d.getJSONObject("weekday").has("advent:Dec24m")) "m" else ""
                return weekdaySeason(9, kd, "Advent weekday, $dd December", "date", "$dd December")
            }
            val w = days(s, c.a1) / 7 + 1
            return weekdaySeason(13, "advent:$w:${WD[dow]}", "$dn of the ${nth(w)} week of Advent", "advent", "$dn of Advent week $w")
        }
        if (x.isAfter(c.xmas) && x.isBefore(c.bap)) {
            if (md == 12 && dd >= 29) return weekdaySeason(9, "xmas:Dec$dd", "Christmas weekday, $dd December", "date", "$dd December, in the Octave of Christmas")
            // 26 to 28 December have no seasonal readings here; only a winning celebration from
            // the rank table yields a Reading.
            if (md == 12) return Seasonal(9, null, "", "", "", "")
            // From the 6th on, the text notes on which day Epiphany fell that year.
            if (md == 1 && x.isBefore(c.epi)) return weekdaySeason(13, "xmas:Jan$dd", "Christmas weekday, $dd January", "date", "$dd January" + if (dd >= 6) " (Epiphany is on the ${nth(c.epi.dayOfMonth)})" else "")
            if (x.isAfter(c.epi)) return weekdaySeason(13, "epiphany:${WD[dow]}", "$dn after Epiphany", "epiphany", "$dn after the Sunday of Epiphany (before the Baptism of the Lord)")
        }
        /**
         * Any date matched by no rule is a rank-13 day with no readings.
         */
        return Seasonal(13, null, "", "", "", "")
    }

    // ===========================================================
    // Transfers: impeded solemnities move to the next free day
    // ===========================================================

    private fun baseDate(md: String, c: Ctx): LocalDate {
        // The key must be "MM-DD". December keys belong to the year before ly, so "12-08" maps to
        // 8 December of ly - 1.
        val m = md.substring(0, 2).toInt()
        return LocalDate.of(if (m == 12) c.ly - 1 else c.ly, m, md.substring(3).toInt())
    }

    private fun rankAt(x: LocalDate, c: Ctx): Int {
        val r = seasonal(x, c).rank
        // The Sacred Heart counts as at least solemnity rank 3 here, because `seasonal` ranks that
        // Friday as an ordinary weekday.
        return if (x == c.sh) minOf(r, 3) else r
    }

    /**
     * Computes the date on which the solemnity keyed md is kept, together with a note on any move,
     * and memoizes it in c.home.
     */
    private fun homeOf(md: String, c: Ctx): Home {
        c.home[md]?.let { return it }
        val base = baseDate(md, c)
        val r = rankAt(base, c)
        val out: Home
        // The span runs from Palm Sunday up to, but not including, Easter.
        if (md == "03-19" && !base.isBefore(c.palm) && base.isBefore(c.e)) {
            out = Home(add(c.palm, -1), "19 March falls in Holy Week: the solemnity is kept on the Saturday before Palm Sunday")
        } else if (md == "03-25" && !base.isBefore(c.palm) && !base.isAfter(add(c.e, 7))) {
            out = Home(add(c.e, 8), "25 March falls in Holy Week or the Octave of Easter: the solemnity is kept on the Monday after the Second Sunday of Easter")
        } else if (r <= 2 || (r == 3 && (base == c.sh || (seasonal(base, c).src == "sunday" && seasonal(base, c).rank == 3)))) {
            if (md == "06-24") {
                out = Home(add(base, -1), "24 June is taken by the Sacred Heart or Corpus Christi: the solemnity is kept the day before")
            } else {
                var x = add(base, 1)
                // Moves forward past every day ranked 8 or better. For example, Easter Monday
                // steps through the octave and the Second Sunday of Easter to the following Monday
                // (rank 13). Other transferred solemnities are not considered.
                while (rankAt(x, c) <= 8) x = add(x, 1)
                val t = seasonal(base, c).title
                out = Home(x, "the day is taken by " +
                    (if (t.isNotEmpty()) t else "a day of higher rank") +
                    ": the solemnity is transferred to the next free day")
            }
        } else {
            out = Home(base, "")
        }
        c.home[md] = out
        return out
    }

    // ===========================================================
    // The calendar of one date
    // ===========================================================

    private class Cand(
        val code: Char,
        val md: String,            // fixed-date key, or "" for a movable feast
        val name: String,
        val why: String,           // transfer note
        val from: String,          // fixed-date key the celebration belongs to
        val sunday: String?,       // sunday-row key, or null for a fixed-date set
        val text: String,          // resolved liturgical-time text
        val lines: List<String>?,  // inline readings, or null to use the fixed-date set
    )

    /**
     * Returns null when neither a celebration nor the liturgical time has readings for x.
     */
    fun on(x: LocalDate, ascensionSunday: Boolean = false): Reading? {
        val f = Liturgical.frame(x)
        val c = context(f, if (ascensionSunday) "sunday" else "")
        val sea = seasonal(x, c)
        val md = "${two(x.monthValue)}-${two(x.dayOfMonth)}"
        val dd = x.dayOfMonth
        val mm = x.monthValue
        val roman = if (c.yr == "1") "I" else "II"

        // Candidates: solemnities kept on this date (on their own date or
        // transferred here), and the feasts and memorials of this date.
        val cands = ArrayList<Cand>()
        val rankObj = d.getJSONObject("rank")
        /**
         * The keys are sorted so the order is deterministic; among equal ranks, the first key
         * wins, because a winner is replaced only by a strictly smaller rank.
         */
        for (k in rankObj.keys().asSequence().sorted()) {
            // Each entry is an array whose first string starts with the rank code and whose second
            // string is the name.
            val code = rankObj.getJSONArray(k).getString(0)[0]
            val name = rankObj.getJSONArray(k).getString(1)
            if (code == 'S') {
                // A solemnity is matched by its resolved date, so it can appear on a day other
                // than its own key. Other ranks appear only on their own key.
                val h = homeOf(k, c)
                if (h.date == x) {
                    val home = baseDate(k, c) == x
                    // The transfer note is kept only when the solemnity is away from its own date.
                    cands.add(Cand(code, k, name, if (home) "" else h.why, k, null, "", null))
                }
            } else if (k == md) {
                cands.add(Cand(code, k, name, "", k, null, "", null))
            }
        }
        /**
         * The Sacred Heart has no date key and takes its readings from the Sunday row
         * "sacredheart".
         */
        if (x == c.sh) cands.add(Cand('S', "", "The Most Sacred Heart of Jesus", "", "",
            "sacredheart", "the Friday after Corpus Christi (Pentecost + 19 days) (Cycle ${c.cyc})", null))
        /**
         * The Immaculate Heart carries its own Gospel line, because it has no fixed-date set.
         */
        if (x == c.ih) cands.add(Cand('M', "", "The Immaculate Heart of the Blessed Virgin Mary", "", "",
            null, "the Saturday after the Sacred Heart (Pentecost + 20 days)",
            listOf("Gospel: Luke 2:41-51")))

        var win: Cand? = null
        var beside: Cand? = null
        for (cd in cands) {
            val rk = RANKNUM[cd.code]!!
            if (cd.code == 'O') continue           // optional memorials are skipped
            // A memorial never displaces the day; only the first one found on a rank-13 weekday is
            // kept, to be shown beside it.
            if (cd.code == 'M') {
                if (rk < sea.rank && sea.rank == 13 && beside == null) beside = cd
                continue
            }
            // For example, a feast of the Lord (5) beats a Sunday in Ordinary Time (6), a feast
            // (7) does not, and a solemnity (3) beats an Advent weekday (9) but not an Advent
            // Sunday (2).
            if (rk < sea.rank && (win == null || rk < RANKNUM[win.code]!!)) win = cd
        }

        if (win != null) {
            val cand = win
            // A missing Sunday row becomes an empty array, which yields no lines and a null result
            // below.
            val lines = if (cand.sunday != null) sundayLines(sundayRow(cand.sunday, c.cyc) ?: JSONArray(), c.cyc)
                        else fixedLines(cand.md, c.cyc)
            val text = if (cand.sunday != null) cand.text
                       else "${dd} ${MONTH[mm]}: ${RANKLOW[cand.code]}, kept on its fixed date"
            var body = if (cand.why.isNotEmpty())
                "${RANKNAME[cand.code]} transferred from ${cand.from.substring(3).toInt()} ${MONTH[cand.from.substring(0, 2).toInt()]} (${cand.why})"
            else text
            body = when {
                cand.code == 'L' && sea.rank == 6 -> "$body; a feast of the Lord displaces the Sunday in Ordinary Time"
                // The " (Year …)" suffix is cut from the displaced day's title.
                sea.title.isNotEmpty() && sea.rank > RANKNUM[cand.code]!! ->
                    "$body; it takes the place of the ${sea.title.replace(Regex(" \\(Year .*$"), "")}"
                else -> body
            }
            // A winner without readings gives null and does not fall back to the seasonal
            // readings.
            if (lines.isEmpty()) return null
            return readingOf(c, roman, cand.name, lines,
                if (cand.sunday != null) "easter" else "date",
                if (cand.sunday != null) cand.sunday else cand.md, body, null)
        }

        /**
         * Days ranked without a source have no readings of their own.
         */
        if (sea.src == null) return null

        val out: Reading =
            if (sea.src == "sunday") {
                // A missing row in either table gives null.
                val row = sundayRow(sea.key, c.cyc) ?: return null
                readingOf(c, roman, sea.title, sundayLines(row, c.cyc), sea.ak, sea.key, sea.text, null)
            } else {
                val row = d.getJSONObject("weekday").optJSONObject(sea.key) ?: return null
                readingOf(c, roman, sea.title, weekdayLines(row, c.yr, c.cyc), sea.ak, sea.key, sea.text, null)
            }
        // A memorial on an ordinary weekday is shown beside the day's readings.
        if (beside != null) {
            // Inline lines take precedence over the memorial's fixed-date set.
            val bl = beside.lines ?: fixedLines(beside.md, c.cyc)
            if (bl.isNotEmpty()) {
                // A new Reading is built because Reading's fields are read-only vals.
                return Reading(out.title, out.lines, out.cycle, out.year, out.anchorKind,
                    out.anchorKey, out.text, Celebration(beside.name, bl))
            }
        }
        return out
    }

    /**
     * Fills in the Sunday cycle from the context and the weekday year as a Roman numeral.
     */
    private fun readingOf(c: Ctx, roman: String, title: String, lines: List<String>,
                          ak: String, k2: String, txt: String, cel: Celebration?) =
        Reading(title, lines, c.cyc, roman, ak, k2, txt, cel)
}
