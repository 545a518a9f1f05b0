/*
 * Maps a date to its place in the liturgical year, then to the psalms prayed on it, for the Roman
 * psalter and the Byzantine kathisma cycle. frame builds the year's fixed points from
 * ChristianCalendars. psalterWeek sorts the date into a season and a four-week psalter week, and
 * hours turns that week and weekday into psalm references from the loaded JSON. kathismata does
 * the same from Orthodox Pascha and the civil or Julian month-day. load must run before hours or
 * kathismata, which read the shared data object, while the date arithmetic needs no data.
 */
package ca.alretec.widget.core

import java.time.LocalDate
import java.time.temporal.ChronoUnit

import org.json.JSONArray
import org.json.JSONObject

/**
 * Liturgical day → breviary structure: the psalter week and hours of the Liturgy of the Hours and
 * the kathisma tables of the Byzantine psalter, resolved per date from the loaded JSON data.
 */
object Liturgical {
    /**
     * Parsed data shared by hours and kathismata; it is null until load is called, and each load
     * replaces it.
     */
    private var data: JSONObject? = null
    fun load(json: String) { data = JSONObject(json) }
    val loaded get() = data != null
    /**
     * error() throws IllegalStateException when load has not run.
     */
    private fun d() = data ?: error("Liturgical data not loaded")

    /**
     * java.time numbers Monday 1 to Sunday 7, so the modulo turns Sunday into 0 and the result
     * indexes DAYS directly.
     */
    fun dow(x: LocalDate): Int = x.dayOfWeek.value % 7   // 0=Sun .. 6=Sat
    /**
     * Signed day count a − b, since between takes b first; days(later, earlier) is positive.
     */
    fun days(a: LocalDate, b: LocalDate): Int = ChronoUnit.DAYS.between(b, a).toInt()
    fun sundayOnOrBefore(x: LocalDate): LocalDate = x.minusDays(dow(x).toLong())

    /**
     * The Baptism is ChristianCalendars' Sunday after 6 January of year y.
     */
    private fun baptism(y: Int): LocalDate {
        val jan6 = LocalDate.of(y, 1, 6)
        return ChristianCalendars.sundayAfter(jan6)
    }

    /**
     * a1 is the year's first Advent Sunday and a1next the next one, which ends the year; b is the
     * Baptism and e is Easter; year is the civil year of that Easter.
     */
    class Frame(
        val a1: LocalDate, val a1next: LocalDate, val b: LocalDate,
        val e: LocalDate, val ash: LocalDate, val l1: LocalDate, val p: LocalDate, val year: Int = 0,
    )

    fun frame(x: LocalDate): Frame {
        val y = x.year
        val a1y = ChristianCalendars.advent(y)
        /**
         * On or after this year's Advent, x belongs to the liturgical year of the next civil year,
         * and that year's Easter is used.
         */
        val ly = if (!x.isBefore(a1y)) y + 1 else y
        val e = ChristianCalendars.easterWestern(ly)
        return Frame(
            a1 = if (ly == y + 1) a1y else ChristianCalendars.advent(y - 1),
            a1next = ChristianCalendars.advent(ly),
            b = baptism(ly),
            e = e,
            ash = e.minusDays(46),        // Ash Wednesday, Easter − 46 days
            l1 = e.minusDays(42),         // first Sunday of Lent, Easter − 6 weeks
            p = e.plusDays(49),           // Pentecost Sunday, Easter + 49 days
            year = ly,
        )
    }

    /** week of the ORDINARY season (1-based) for the Monday `mon`. */
    private fun otWeek(f: Frame, mon: LocalDate): Int = when {
        // Between the Baptism and Ash Wednesday weeks count forward: the Monday right after the
        // Baptism gives 0 days, so week 1.
        mon.isAfter(f.b) && mon.isBefore(f.ash) ->
            (days(mon, f.b.plusDays(1)) / 7 + 1)
        // After Pentecost weeks count back from Advent: the Monday six days before Advent is week
        // 34, and the Monday seven days earlier is week 33.
        mon.isAfter(f.p) && mon.isBefore(f.a1next) ->
            34 - (days(f.a1next.minusDays(6), mon) / 7)
        else -> 0   // not ordinary season
    }

    fun otWeek(x: LocalDate): Int {
        val f = frame(x)
        val dw = dow(x)
        // Both branches give the Monday after sundayOnOrBefore, so a Sunday takes the number of
        // the week it opens.
        val mon = if (dw == 0) x.plusDays(1) else sundayOnOrBefore(x).plusDays(1)
        return otWeek(f, mon)
    }

    class Anchor(val kind: String, val week: Int = 0, val offset: Int = 0, val day: String = "")
    class PsalterWeek(val week: Int, val season: String, val anchor: Anchor, val text: String, val proper: String = "")

    private val DAYS = listOf("Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday")

    /**
     * Checks run in order and the first match wins, so the Triduum (week 0, proper psalms only)
     * and the Ash Wednesday days are taken out before the season ranges.
     */
    fun psalterWeek(x: LocalDate): PsalterWeek {
        val f = frame(x)
        val dw = dow(x)
        val s = sundayOnOrBefore(x)
        val mon = if (dw == 0) x.plusDays(1) else s.plusDays(1)
        val wd = DAYS[dw]

        fun out(w: Int, season: String, anchor: Anchor, text: String, proper: String = ""): PsalterWeek =
            PsalterWeek(w, season, anchor, text, proper)

        if (!x.isBefore(f.e.minusDays(3)) && !x.isAfter(f.e.minusDays(1)))
            return out(0, "lent",
                Anchor("easter", 0, days(x, f.e)),
                "the Easter Triduum (Easter ${days(x, f.e)} days): proper psalms", "triduum")
        if (!x.isBefore(f.ash) && !x.isAfter(f.ash.plusDays(3)))
            return out(4, "lent", Anchor("easter", 0, days(x, f.e)),
                "Ash Wednesday week (Easter ${days(x, f.e)} days), psalter week IV")

        when {
            x.isAfter(f.p) && x.isBefore(f.a1next) -> {
                val n = otWeek(f, mon)
                // The psalter cycles every four weeks: ordinary week 34 gives 33 % 4 + 1, psalter
                // week II.
                return out((n - 1) % 4 + 1, "ordinary", Anchor("ordinary", n, 0, wd),
                    "$wd of week $n in Ordinary Time (counted back from week 34 before Advent)")
            }
            // From Easter Sunday through Pentecost, k counts full weeks since Easter: Easter + 10
            // gives k = 1, psalter week II.
            !s.isBefore(f.e) && !x.isAfter(f.p) -> {
                val k = days(s, f.e) / 7
                val oct = !x.isAfter(f.e.plusDays(7))
                if (x == f.p)
                    return out(4, "easter", Anchor("easter", 0, 49),
                        "Pentecost Sunday (Easter + 49): a solemnity, proper psalms", "solemnity")
                return out(k % 4 + 1, "easter", Anchor("easter", 0, days(x, f.e)),
                    "$wd of Easter week ${k + 1} (Easter + ${days(x, f.e)})" +
                        if (oct && x.isBefore(f.e.plusDays(7))) ", in the Octave of Easter" else "",
                    if (oct && x.isBefore(f.e.plusDays(7))) "octave" else "")
            }
            // Covers weeks whose Sunday runs from Lent 1 to Palm Sunday; Palm Sunday is Easter −
            // 7, so k = 35 / 7 = 5, psalter week II, labelled Holy Week.
            !s.isBefore(f.l1) && !s.isAfter(f.e.minusDays(7)) -> {
                val k = days(s, f.l1) / 7
                return out(k % 4 + 1, "lent", Anchor("easter", 0, days(x, f.e)),
                    "$wd of ${if (s == f.e.minusDays(7)) "Holy Week" else "Lent week ${k + 1}"} (Easter ${days(x, f.e)} days)")
            }
            // Runs from the first Advent Sunday up to the Sunday before the Baptism; the Baptism
            // Sunday itself falls to the else branch as ordinary week 1.
            !s.isBefore(f.a1) && s.isBefore(f.b) -> {
                val k = days(s, f.a1) / 7
                // Advent ends at 25 December or after four full weeks; k keeps counting into
                // Christmas, so the psalter does not restart.
                val adv = x.isBefore(LocalDate.of(f.a1.year, 12, 25)) && k < 4
                val i = k % 4 + 1
                val text = if (adv) "$wd of Advent week ${k + 1}"
                    else "$wd in the Christmas season (the psalter weeks go on from Advent 1, so this week is psalter week ${ROMAN[i]})"
                return out(i, if (adv) "advent" else "christmas",
                    Anchor(if (adv) "advent" else "christmas", k + 1, 0, wd), text,
                    if ((x.monthValue == 12 && x.dayOfMonth == 25) || (x.monthValue == 1 && x.dayOfMonth == 1)) "solemnity" else "")
            }
            else -> {
                // The remaining dates lie between the Baptism and Ash Wednesday; a Sunday 14 days
                // after the Baptism gives week 3, psalter week III.
                val n = days(s, f.b) / 7 + 1
                return out((n - 1) % 4 + 1, "ordinary", Anchor("ordinary", n, 0, wd),
                    "$wd of week $n in Ordinary Time (counted from the Baptism of the Lord)")
            }
        }
    }

    class Hour(val key: String, val label: String, val refs: List<String>)
    class Hours(val week: Int, val roman: String, val hours: List<Hour>, val proper: String, val anchor: Anchor, val text: String)

    private fun refs(a: JSONArray): List<String> = (0 until a.length()).map { a.getString(it) }

    /**
     * Returns null for week 0 or when the week's table has no entry for the weekday; getJSONObject
     * throws when the psalter or week key is missing.
     */
    fun hours(x: LocalDate): Hours? {
        val pw = psalterWeek(x)
        if (pw.week == 0) return null
        val ps = d().getJSONObject("psalter")
        val tab = ps.getJSONObject(pw.week.toString())
        val day = tab.optJSONObject(DAYS[dow(x)]) ?: return null
        // Outside ordinary time, an ORS list, when present, replaces the usual Office of Readings.
        val seas = pw.season != "ordinary"
        val lab = mapOf("EP1" to "Evening Prayer I", "OR" to "Office of Readings", "MP" to "Morning Prayer",
            "DP" to "Daytime Prayer", "EP" to "Evening Prayer", "EP2" to "Evening Prayer II")
        val list = ArrayList<Hour>()
        for (k in listOf("OR", "MP", "DP", "EP", "EP2")) {
            val a = if (k == "OR" && seas && day.has("ORS")) day.getJSONArray("ORS") else day.optJSONArray(k) ?: continue
            // EP2 is stored under the key EP with its own label, so callers see a single Evening
            // Prayer key.
            list.add(Hour(if (k == "EP2") "EP" else k, lab[k]!!, refs(a)))
        }
        // Saturday evening also carries Evening Prayer I of the coming Sunday.
        if (dow(x) == 6) {
            // Uses the Sunday's own psalter week, which can differ from Saturday's: the Saturday
            // after Ash Wednesday is week IV, while Lent 1 is week I.
            val nx = psalterWeek(x.plusDays(1))
            val ep1 = if (nx.week > 0) ps.getJSONObject(nx.week.toString()).getJSONObject("Sunday").optJSONArray("EP1") else null
            if (ep1 != null) list.add(Hour("EP1", "Evening Prayer I (of the Sunday, psalter week ${ROMAN[nx.week]})", refs(ep1)))
        }
        return Hours(pw.week, ROMAN[pw.week], list, pw.proper, pw.anchor, pw.text)
    }
    private val ROMAN = listOf("", "I", "II", "III", "IV")

    class KHour(val key: String, val label: String, val ks: List<K>)
    class K(val n: Int, val from: Int, val to: Int)
    class Kathismata(val table: String, val hours: List<KHour>, val anchor: Anchor, val text: String)

    /**
     * Shifts the civil date back to its Julian date and packs it as month × 100 + day; with a
     * 13-day shift, 14 January becomes 101.
     */
    private fun julianMD(x: LocalDate): Int {
        val j = x.minusDays(ChristianCalendars.julianShift(x.year).toLong())
        return j.monthValue * 100 + j.dayOfMonth
    }

    /**
     * Uses Pascha of x's civil year and picks one of the holy, lent, lent5, winter or summer
     * tables; returns null in Bright Week (Pascha to Pascha + 6) or when no hour has kathismata.
     */
    fun kathismata(x: LocalDate, old: Boolean = false): Kathismata? {
        val o = ChristianCalendars.easterOrthodox(x.year)
        val wd = DAYS[dow(x)]
        val md = if (old) julianMD(x) else x.monthValue * 100 + x.dayOfMonth
        val cn = if (old) "Julian" else "Revised Julian"
        if (!x.isBefore(o) && !x.isAfter(o.plusDays(6))) return null

        val tab: String; val text: String; val anchor: Anchor
        when {
            !x.isBefore(o.minusDays(7)) && x.isBefore(o) -> {
                tab = "holy"; text = "$wd of Holy Week (Pascha ${days(x, o)} days)"
                anchor = Anchor("pascha", 0, days(x, o))
            }
            // Runs from Clean Monday (Pascha − 48) to Pascha − 8; Pascha − 20 gives 28 / 7 + 1 =
            // week 5, which has its own table.
            !x.isBefore(o.minusDays(48)) && !x.isAfter(o.minusDays(8)) -> {
                val w = days(x, o.minusDays(48)) / 7 + 1
                tab = if (w == 5) "lent5" else "lent"
                text = "$wd of week $w of Great Lent (Pascha ${days(x, o)} days; Clean Monday is Pascha - 48)"
                anchor = Anchor("pascha", 0, days(x, o))
            }
            else -> {
                // Month-days below 115 or above 1219 mean 20 December to 14 January, so both 1225
                // and 110 count.
                val xmas = md !in 115..1219
                val meat = !x.isBefore(o.minusDays(56)) && !x.isAfter(o.minusDays(49))
                // A date that is neither of those is winter when its month-day is 922 or later or
                // it falls before Pascha − 70.
                val winter = !xmas && !meat && (md >= 922 || x.isBefore(o.minusDays(70)))
                // Christmas and Meatfare–Cheesefare dates also read the summer table and differ
                // only in text.
                tab = if (winter) "winter" else "summer"
                val season = if (xmas) "Christmas season (20 December to 14 January, $cn)"
                    else if (meat) "Meatfare and Cheesefare weeks (Pascha - 56 to - 49)" else "summer"
                text = if (winter) "$wd, the winter table (from 22 September, $cn, to the Sunday of the Prodigal Son)"
                    else "$wd, the $season table"
                anchor = if (winter) Anchor("julian")
                         else if (xmas) Anchor("julian")
                         else Anchor("pascha", 0, days(x, o))
            }
        }
        // The chosen table maps each hour to weekday arrays of kathisma numbers, and the kathisma
        // object maps each number to two ints read as from and to.
        val table = d().getJSONObject("orthodox").getJSONObject(tab)
        val kk = d().getJSONObject("kathisma")
        val hmap = mapOf("Matins" to "Matins", "1st Hour" to "First Hour", "3rd Hour" to "Third Hour",
            "6th Hour" to "Sixth Hour", "9th Hour" to "Ninth Hour", "Vespers" to "Vespers")
        val hours = ArrayList<KHour>()
        for (h in listOf("Matins", "1st Hour", "3rd Hour", "6th Hour", "9th Hour", "Vespers")) {
            // Skips an hour that is missing, has no entry for the weekday or has an empty list.
            val obj = table.optJSONObject(h) ?: continue
            val a = obj.optJSONArray(wd) ?: continue
            if (a.length() == 0) continue
            hours.add(KHour(h, hmap[h]!!, (0 until a.length()).map {
                val n = a.getInt(it); val v = kk.getJSONArray(n.toString()); K(n, v.getInt(0), v.getInt(1))
            }))
        }
        return if (hours.isEmpty()) null else Kathismata(tab, hours, anchor, text)
    }

    // Daniel 3 verse references are rewritten as S3Y 1 verses:
    // 24–51 → n − 23, 52 → 29, 53–90 → n − 22.
    fun readable(ref: String): String {
        // Drops a trailing parenthesised note first, so the pattern below can anchor at the end of
        // the string.
        val r = ref.replace(Regex("""\s*\([^)]*\)\s*$"""), "")
        val m = Regex("""^Dan(?:iel)?\s+3:([\d,\s\-–]+)$""").find(r) ?: return r
        val conv = { n: Int -> if (n in 24..51) n - 23 else if (n == 52) 29 else if (n in 53..90) n - 22 else n }
        val body = m.groupValues[1].trim().split(Regex("""\s*,\s*""")).joinToString(", ") { seg ->
            val p = seg.split(Regex("""\s*[-–]\s*"""))
            // A range ending at 52 ends at 30, and a lone 52 becomes 29-30; Dan 3:52-57 gives S3Y
            // 1:29-35.
            if (p.size > 1) "${conv(p[0].toInt())}-${if (p[1].toInt() == 52) 30 else conv(p[1].toInt())}"
            else "${if (seg.toInt() == 52) "29-30" else conv(seg.toInt()).toString()}"
        }
        return "S3Y 1:$body"
    }
}
