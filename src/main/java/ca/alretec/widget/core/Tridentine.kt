/*
 * Works out, for a date, its place in the one-year cycle of seasons (Advent, Christmas, Epiphany,
 * Septuagesima, Lent, Easter, after Pentecost) as a key, then uses that key to look up the Epistle
 * and Gospel and to choose Breviary psalms from JSON that load must supply first. keyOf is the
 * shared core. on turns the key's entry in "days" into a Reading, and title turns the key into an
 * English name. hours weighs the day's rank against the "sancti" rank table to pick each hour's
 * psalms from the "office" section, while hours1911 rewords the office that Anglican.breviary
 * builds.
 */
package ca.alretec.widget.core

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Mass of the Time (Epistle and Gospel) of the Roman Missal before 1911
 * and the psalter of the Roman Breviary, read from loaded JSON data.
 */
object Tridentine {
    /**
     * Set by load and read only through d(), so on and hours throw IllegalStateException until
     * load has run. A later load replaces the data.
     */
    private var data: JSONObject? = null
    val loaded get() = data != null
    fun load(json: String) { data = JSONObject(json) }
    private fun d() = data ?: error("Tridentine data not loaded")

    /**
     * on always builds this with anchorKind "time" and the cycle key as anchorKey; lines holds
     * "Epistle: …", "Gospel: …" or both, never neither.
     */
    class Reading(val title: String, val lines: List<String>,
                  val anchorKind: String, val anchorKey: String, val text: String)

    /**
     * Zero-pads to two digits for the "MM-DD" keys of the sancti and names tables, e.g. month 3,
     * day 7 gives "03-07".
     */
    private fun two(n: Int) = (if (n < 10) "0" else "") + n
    private fun cap(s: String) = if (s.isNotEmpty()) s[0].uppercase() + s.substring(1) else s
    /**
     * Ordinal n is at ORD[n - 1]; the week numbers keyOf produces stay within 1..24.
     */
    private val ORD = listOf("first","second","third","fourth","fifth","sixth","seventh","eighth",
        "ninth","tenth","eleventh","twelfth","thirteenth","fourteenth","fifteenth","sixteenth",
        "seventeenth","eighteenth","nineteenth","twentieth","twenty-first","twenty-second",
        "twenty-third","twenty-fourth")
    /**
     * Indexed by the weekday number with 0 as Sunday, as x.minusDays(dow) in keyOf relies on.
     */
    private val DAYN = listOf("Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday")
    /**
     * Used as the signed day count from b to a, negative when a is earlier, which is how keyOf
     * tells the weeks before Easter apart.
     */
    private fun days(a: LocalDate, b: LocalDate) = Liturgical.days(a, b)

    /**
     * key is both the lookup into "days" and what title parses, shaped prefix, week number, "-",
     * weekday, e.g. "Quad2-3"; text says which season matched.
     */
    private class Key(val key: String, val text: String)

    /**
     * Each branch claims a season and returns, so the order of the tests bounds each season. Null
     * means the date gets no key: Christmas Day, weekdays from Dec 25 and from Jan 1 to 5, days
     * before the first Sunday after the Epiphany, or unplaced weeks.
     */
    private fun keyOf(x: LocalDate): Key? {
        val y = x.year; val m = x.monthValue; val dd = x.dayOfMonth
        val dow = Liturgical.dow(x)
        val e = ChristianCalendars.easterWestern(y)
        val a = ChristianCalendars.advent(y)
        val p = e.plusDays(49)

        if (!x.isBefore(a)) {
            // From Christmas on, only a Sunday from the 26th gets a key.
            if (m == 12 && dd >= 25)
                return if (dow == 0 && dd >= 26) Key("Nat1-0", "the Sunday within the Octave of Christmas") else null
            // Week count from Advent Sunday, e.g. 10 days after it gives 10 / 7 + 1 = 2.
            val n = days(x, a) / 7 + 1
            return if (n <= 4) Key("Adv$n-$dow", "Advent Sunday and the week after it: the ${ORD[n - 1]} week") else null
        }
        if (m == 1 && dd <= 5)
            return if (dow == 0 && dd >= 2) Key("Nat2-0", "the Sunday between the Circumcision and the Epiphany") else null

        // Septuagesima Sunday, nine weeks before Easter.
        val sep = e.minusDays(63)
        if (x.isBefore(sep)) {
            val j6 = LocalDate.of(y, 1, 6)
            // Days to the first Sunday after Jan 6, never 0: a Tuesday (2) gives 5, and a Sunday
            // gives 0 from % 7, so the Sunday 7 days on is taken.
            var i = (7 - Liturgical.dow(j6)) % 7; if (i == 0) i = 7
            val s = j6.plusDays(i.toLong())
            if (x.isBefore(s)) return null
            val w = days(x, s) / 7 + 1
            return if (w <= 6) Key("Epi$w-$dow", "the ${ORD[w - 1]} week after the Epiphany") else null
        }
        val de = days(x, e)
        // Before Easter, -63..-43 are the weeks of Septuagesima, Sexagesima and Quinquagesima,
        // numbered 1 to 3; Ash Wednesday (-46) falls here.
        if (de < -42) {
            val n = days(x, sep) / 7 + 1
            return Key("Quadp$n-$dow", "the weeks of Septuagesima (Easter - 63 days)")
        }
        if (de < 0)
            // -42 gives week 1 and -1 gives floorDiv(41, 7) + 1 = 6, Holy Week.
            return Key("Quad${Math.floorDiv(de + 42, 7) + 1}-$dow", "Lent, counted from its first Sunday (Easter - 42 days)")
        if (de < 56) {
            // Week 0 is Easter week and week 7 Pentecost week, since Pentecost is de = 49.
            val pi = de / 7
            val cycleEnd = when { de == 0 -> "Easter Day"; de > 0 -> "Easter + $de days"; else -> "" }
            return Key("Pasc$pi-$dow", "Easter ($cycleEnd)")
        }
        // Here de is at least 56, so the week's Sunday is at least a week after Pentecost and wk
        // starts at 1.
        val sunday = x.minusDays(dow.toLong())
        // After Pentecost, to Advent: the Sundays number 1 = Trinity,
        // then the 2nd..23rd Sunday after Pentecost.
        val wk = days(sunday, p) / 7
        val last = a.minusDays(7)                 // the final Sunday after Pentecost
        // Tested before the week count, so the Sunday before Advent is always the 24th, and its
        // weekdays share the key.
        if (sunday == last) return Key("Pent24-$dow", "the last Sunday after Pentecost, before Advent")
        if (wk <= 23) {
            // Pads to two digits, e.g. "Pent05-2"; title's \d+ still reads it as 5.
            val pad = if (wk < 10) "0" else ""
            val name = if (wk == 1) "Sunday after Pentecost (Trinity Sunday)"
                       else "${ORD[wk - 1]} Sunday after Pentecost"
            return Key("Pent$pad$wk-$dow", "the $name")
        }
        // wk >= 24: the Epiphany Sundays left over, said after the 23rd
        // Sunday after Pentecost, the sixth just before the last Sunday.
        val xx = days(last, p) / 7 - 23        // weeks of the last Sunday beyond the 23rd
        // If the last Sunday is week 28, xx = 5 and weeks 24..27 give k = 3..6; if it is week 26,
        // xx = 3 and weeks 24, 25 give 5 and 6, so the sixth falls just before the last.
        val k = wk - xx - 16                   // pent number -> carried index
        if (3 <= k && k < 7)                   // the 3rd..6th are distributed
            return Key("PentEpi$k-$dow", "an Epiphany Sunday left over, said after the 23rd Sunday after Pentecost (the extra Sundays take the Masses of the last Sundays after the Epiphany, the sixth just before the 24th)")
        return null
    }

    /**
     * Names the day from the key alone; a key the regex does not match falls back to name, the
     * entry's "name" string.
     */
    private fun title(key: String, name: String): String {
        // Alternatives are tried in order with backtracking, so "PentEpi3-0" fails "Pent" at the
        // digit and then matches "PentEpi".
        val m = Regex("^(Adv|Nat|Epi|Quadp|Quad|Pasc|Pent|PentEpi)(\\d+)-(\\d)$").find(key) ?: return name
        val whole = m.groupValues[1]
        val n = m.groupValues[2].toInt()
        val dow = m.groupValues[3].toInt()
        val wd = DAYN[dow]
        return when (whole) {
            "PentEpi" -> "${if (dow == 0) "" else "$wd after the "}${cap(ORD[n - 1])} Sunday after the Epiphany (said after Pentecost)"
            "Quadp" -> {
                // Weeks 1 to 3 of Septuagesima take the names of their Sundays.
                val pseudo = listOf("Septuagesima","Sexagesima","Quinquagesima")[n - 1]
                when { dow == 0 -> pseudo
                       // The third week's Wednesday is Easter - 46; the Thursday to Saturday after
                       // it are named from Ash Wednesday.
                       n == 3 && dow == 3 -> "Ash Wednesday"
                       n == 3 && dow > 3 -> "$wd after Ash Wednesday"
                       else -> "$wd after $pseudo" }
            }
            "Quad" -> if (dow == 0) when (n) {
                        5 -> "Passion Sunday"; 6 -> "Palm Sunday"
                        else -> "${cap(ORD[n - 1])} Sunday of Lent" }
                      else if (n == 6) when (dow) { 4 -> "Maundy Thursday"
                            5 -> "Good Friday"; 6 -> "Holy Saturday"
                            else -> "$wd of Holy Week" }
                        else "$wd of the ${cap(ORD[n - 1])} Week of Lent"
            "Pasc" -> when {
                // Week 0 is Easter week; Ascension is Easter + 39, week 5 Thursday, so the week-6
                // Sunday falls in its octave.
                n == 0 -> if (dow == 0) "Easter Sunday" else "$wd in Easter Week"
                n == 1 && dow == 0 -> "Low Sunday (the Sunday after Easter)"
                n == 5 && dow == 4 -> "Ascension Day"
                n == 7 && dow == 0 -> "Whitsunday"
                // Wednesday, Friday and Saturday (dow 3, 5, 6) are marked as Ember days, as in the
                // third week of Advent.
                n == 7 -> "$wd in Whitsun Week${if (dow == 3 || dow == 5 || dow == 6) " (Ember day)" else ""}"
                dow == 0 -> if (n == 6) "The Sunday within the Octave of the Ascension"
                            else "${cap(ORD[n - 1])} Sunday after Easter"
                else -> "$wd in the ${cap(ORD[n - 1])} Week after Easter"
            }
            "Pent" -> if (n == 1 && dow == 0) "Trinity Sunday"
                      else "${if (dow == 0) "" else "$wd after the "}${cap(ORD[n - 1])} Sunday after Pentecost"
            "Epi" -> if (n == 1 && dow == 0) "The Holy Family (the Sunday after the Epiphany)"
                     else "${if (dow == 0) "${cap(ORD[n - 1])} Sunday" else wd} after the Epiphany"
            "Nat" -> if (n == 1) "The Sunday within the Octave of Christmas"
                     else "The Holy Name of Jesus (the Sunday between the Circumcision and the Epiphany)"
            "Adv" -> if (dow == 0) "${cap(ORD[n - 1])} Sunday of Advent"
                     else "$wd of the ${cap(ORD[n - 1])} Week of Advent${if (n == 3 && (dow == 3 || dow == 5 || dow == 6)) " (Ember day)" else ""}"
            else -> name
        }
    }

    /** The Epistle and Gospel of the Mass of the Time for this date, or null
     *  when none is given or a higher-ranked saint's day displaces it. */
    fun on(x: LocalDate): Reading? {
        // Null when there is no key, no entry in "days", or an entry with neither reading.
        val k = keyOf(x) ?: return null
        val dobj = d().getJSONObject("days").optJSONObject(k.key) ?: return null
        val ep = if (dobj.has("epistle")) dobj.getString("epistle") else null
        val go = if (dobj.has("gospel")) dobj.getString("gospel") else null
        if (ep == null && go == null) return null
        // a saint's day of higher rank than the day displaces the Mass of the Time
        val mmdd = two(x.monthValue) + "-" + two(x.dayOfMonth)
        val pr = d().getJSONObject("sancti").optDouble(mmdd, Double.NaN)
        // Displacement needs both ranks: a date missing from sancti or a day without a numeric
        // rank keeps the Mass of the Time, and so do equal ranks.
        if (!pr.isNaN() && dobj.has("rank") && !dobj.isNull("rank") && pr > dobj.getDouble("rank")) return null
        val lines = ArrayList<String>()
        if (ep != null) lines.add("Epistle: $ep")
        if (go != null) lines.add("Gospel: $go")
        val raw = dobj.optString("name")
        return Reading(
            title = title(k.key, raw),
            lines = lines,
            anchorKind = "time",
            anchorKey = k.key,
            text = "the Roman Missal before 1911: ${k.text}; the Mass of the Time (the one-year cycle of the Missal of 1570)"
        )
    }

    // ── the psalter of the Roman Breviary ──

    class Hour(val key: String, val label: String, val refs: List<String>)
    /**
     * feast names the outranking saint ("" when unnamed) or is null; proper is "triduum" only for
     * the three days before Easter, whose hours are empty.
     */
    class Office(
        val hours: List<Hour>,
        val anchorKind: String,
        val anchorKey: String,
        val text: String,
        val feast: String?,
        val proper: String?,
    )

    /**
     * Labels for the hour keys of the "office" data; hour() reads them with getValue, which throws
     * on an unlisted key.
     */
    private val HNAME = mapOf(
        "MA" to "Matins", "LA" to "Lauds", "PR" to "Prime", "TE" to "Terce",
        "SE" to "Sext", "NO" to "None", "VE" to "Vespers", "CO" to "Compline",
    )

    /**
     * A null array gives an empty list.
     */
    private fun strs(a: JSONArray?): List<String> =
        if (a == null) emptyList() else (0 until a.length()).map { a.getString(it) }

    /** The Anglican Breviary's office for this date, its description
     *  reworded for the Roman Breviary of Divino Afflatu (1911). */
    fun hours1911(x: LocalDate): Anglican.Office {
        // Only the text changes; hours and anchors are copied.
        val b = Anglican.breviary(x)
        // The two long phrases are replaced before the bare "Anglican Breviary", which would
        // otherwise alter them first and stop them matching.
        val t = b.text
            .replace("the weekly psalter of the Anglican Breviary (the Roman psalter of Divino Afflatu in the Prayer Book's psalms)",
                "the weekly psalter of the Roman Breviary of Divino Afflatu (1911)")
            .replace("(the Roman Breviary of Divino Afflatu, in the Prayer Book's numbering)",
                "(the Roman Breviary of Divino Afflatu, 1911)")
            .replace("Anglican Breviary", "Roman Breviary")
        return Anglican.Office(b.hours, b.anchorKind, b.anchorKey, t)
    }

    /**
     * Null when the data has no "office" section.
     */
    fun hours(x: LocalDate): Office? {
        val o = d().optJSONObject("office") ?: return null
        val y = x.year
        val dow = Liturgical.dow(x)
        val e = ChristianCalendars.easterWestern(y)
        val n = days(x, e)
        val k = keyOf(x)

        val dayObj = k?.let { d().getJSONObject("days").optJSONObject(it.key) }
        val tr = if (dayObj != null && dayObj.has("rank") && !dayObj.isNull("rank"))
            // Without a ranked entry a Sunday counts as 5 and a weekday as 1; a date absent from
            // sancti gets 0, so it never counts as a saint's day.
            dayObj.getDouble("rank") else if (dow == 0) 5.0 else 1.0
        val sd = two(x.monthValue) + "-" + two(x.dayOfMonth)
        val pr = d().getJSONObject("sancti").optDouble(sd, 0.0)
        val saint = pr > tr
        // A weekday (1) with a saint of 1.5 is saint but not big; with 3 it is big, and Matins and
        // Vespers are left out below.
        val big = saint && pr >= 2                 // simplex feasts keep the day's psalms
        // pasch runs from Easter Day to Easter + 56; lent runs from Septuagesima Sunday to Holy
        // Saturday.
        val pasch = n in 0..56
        val lent = n in -63..-1
        val wk = k?.key ?: ""

        val names = d().optJSONObject("names")
        val name = names?.optString(sd)?.takeIf { it.isNotEmpty() }

        val why = (k?.text ?: "a day of the psalter week") +
            if (saint) "; the feast of ${name ?: "a saint"}${
                if (big) " (its own psalms at Matins and Vespers: details tbd)"
                else " (a simplex feast: the day's psalms)"}" else ""

        // Easter - 3 to Easter - 1 return here, before any hour is built.
        if (n in -3..-1)
            return Office(
                hours = emptyList(),
                anchorKind = "easter", anchorKey = "$n",
                text = "the Roman Breviary before 1911: $why; the Triduum has the psalms of Tenebrae (details tbd)",
                feast = null,
                proper = "triduum",
            )

        val out = ArrayList<Hour>()
        // Appends in call order, so the hours come out Matins to Compline.
        fun hour(key: String, refs: List<String>) {
            out.add(Hour(key, HNAME.getValue(key), refs))
        }
        // MA holds one entry per weekday, each a list of groups of refs flattened into one list.
        if (!big) hour("MA", o.getJSONArray("MA")
            .getJSONArray(dow).let { ma -> (0 until ma.length()).flatMap { i -> strs(ma.getJSONArray(i)) } })

        val la = o.getJSONObject("LA")
        // Lauds takes the Sunday scheme on Sundays, in Paschal time and on big feasts, otherwise
        // the weekday's entry keyed by its number as a string.
        hour("LA", strs(if (dow == 0 || pasch || big)
            la.getJSONArray("sun") else la.getJSONObject("d").getJSONArray(dow.toString())))

        val prObj = o.getJSONObject("PR")
        val festis = saint || pasch || wk.matches(Regex("^Quad6-[45]$")) || wk == "Nat1-0"
        // festis takes in any saint that outranks the day, not only big feasts; an ordinary Sunday
        // uses "sqp" in lent, else "sun".
        hour("PR", strs(if (festis) prObj.getJSONArray("festis")
            else if (dow != 0) prObj.getJSONObject("feria").getJSONArray(dow.toString())
            else prObj.getJSONArray(if (lent) "sqp" else "sun")))

        for (h in listOf("TE", "SE", "NO"))
            hour(h, strs(o.getJSONObject(h).getJSONArray(if (dow == 0) "sun" else "feria")))

        // Vespers, like Matins, is indexed by weekday and dropped on big feasts; Compline has one
        // list for every day.
        if (!big) hour("VE", strs(o.getJSONArray("VE").getJSONArray(dow)))
        hour("CO", strs(o.getJSONArray("CO")))

        // anchorKind is "time" with the cycle key when keyOf found one, else "weekday" with the
        // weekday number.
        return Office(
            hours = out,
            anchorKind = if (k != null) "time" else "weekday",
            anchorKey = k?.key ?: dow.toString(),
            text = "the Roman Breviary before 1911 (the psalter of Pius V): $why",
            feast = if (saint) (name ?: "") else null,
            proper = null)
    }
}
