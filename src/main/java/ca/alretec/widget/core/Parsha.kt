/*
 * Works out which reading each scheme assigns to a day, from tables that load parses into one Data
 * value. The annual and Modern Triennial schemes build a year plan that matches the ordinary
 * Sabbaths from one Bereshit to the next against the parashot, joining pairs as the year type
 * demands. The Samaritan scheme spreads its portions evenly over the year's non-festival Sabbaths.
 * The other schemes find a week or lunar-quarter position in the year and look it up in a seder or
 * lectionary table through positional. A jubilee count, taken from the computed epochs of Sirius
 * B's least apparent separation, sets the Original Triennial's cycle year and its whole-Torah
 * reading at Sukkot.
 */
package ca.alretec.widget.core

import java.time.LocalDate
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/** Torah and Bible readings for each scheme in SCHEMES, worked out from
 *  tables loaded once as JSON. Tied schemes follow the Hebrew or Samaritan
 *  year; the others count readings by position in the week or lunar month. */
object Parsha {

    /**
     * nt is true for exactly the SCHEMES entries whose id starts with "lec", which is the same
     * test hasNT makes.
     */
    class Scheme(val id: String, val label: String, val nt: Boolean, val credit: String = "")

    /**
     * These ids are the scheme strings that on, tiedReading and positional compare against. For
     * the lec ids, the digits after "lec" give the number of readings, which positional parses to
     * find the table.
     */
    val SCHEMES = listOf(
        Scheme("jewish", "Annual", false, "Annual: the 54 parashot of the Jewish calendar"),
        Scheme("modern", "Modern Triennial", false,
            "Modern Triennial: Rabbi Richard Eisenberg, Rabbinical Assembly 1988"),
        Scheme("masoretic", "Masoretic triennial", false,
            "Masoretic triennial: the Venice sedarim (1524), after Mann and Nichols"),
        Scheme("triennial", "Original Triennial", false,
            "Original Triennial: Jacob Mann (1940), Ross K. Nichols' chart"),
        Scheme("samaritan", "Samaritan", false,
            "Samaritan: the 54 portions of the Samaritan Pentateuch"),
        Scheme("lec48", "Bible in 48", true, "Bible in 48: the lectionary of readings.example"),
        Scheme("lec54", "Bible in 54", true, "Bible in 54: the lectionary of readings.example"),
        Scheme("lec60", "Bible in 60", true, "Bible in 60: the lectionary of readings.example"),
        Scheme("lec144", "Bible in 144", true, "Bible in 144: the lectionary of readings.example"),
        Scheme("lec180", "Bible in 180", true, "Bible in 180: the lectionary of readings.example"),
    )
    // Calendar a scheme falls back to when the chosen one is none of LUNAR, RABBINIC, SAMARITAN
    private val HOME = mapOf("jewish" to Cal.RABBINIC, "modern" to Cal.RABBINIC, "samaritan" to Cal.SAMARITAN)
    /**
     * Gives the scheme native to a calendar. Any other calendar gives "none", and on answers that
     * with null.
     */
    fun ownOf(cal: Cal) = when (cal) {
        Cal.LUNAR -> "lec144"; Cal.RABBINIC -> "jewish"; Cal.SAMARITAN -> "samaritan"; else -> "none"
    }
    /**
     * Decided by prefix alone, so any id beginning with "lec" counts, listed in SCHEMES or not.
     */
    fun hasNT(id: String) = id.startsWith("lec")

    /**
     * These three constants work as year zero. weekOf subtracts them from a calendar year, and
     * yearStart and sukkotStart shift a year number g by the constant minus 2026. That shift is
     * zero for the lunar and Samaritan calendars.
     */
    private const val EPOCH_LUNAR = 2026
    private const val EPOCH_RABBINIC = 5787
    private const val EPOCH_SAMARITAN = 2026

    /**
     * tri is keyed by cycle year 1 to 3 and then by split letter. modernRef treats the "" key as
     * the default reference.
     */
    private class Parashah(val id: String, val he: String, val ref: String, val tri: Map<Int, Map<String, String>>)
    /**
     * parts holds the two parashah ids read together. tri gives the joined reference per cycle
     * year. patterns maps a three-letter T/S string to a split letter.
     */
    private class PairData(
        val id: String, val parts: List<String>, val he: String, val ref: String,
        val tri: Map<Int, String>, val patterns: Map<String, String>,
    )
    /**
     * book is a 1-based index into Data.books. haft may hold alternatives separated by " | ". star
     * marks where an annual parashah begins.
     */
    private class Gen(val book: Int, val c: Int, val v: Int, val haft: String, val star: Boolean)
    private class Sam(val id: String, val he: String, val ref: String)
    /**
     * Each row holds one cell per entry of parts, plus one extra cell at index parts.size, which
     * positional reads as the label.
     */
    private class Lec(val parts: List<String>, val rows: List<List<String>>)
    /**
     * types is keyed by "isr" or "dia" and then by "weekday,length" of the Hebrew year, giving the
     * indices into pairs that are joined that year. Each sedarim entry is book, chapter and verse.
     */
    private class Data(
        val jewish: List<Parashah>,
        val pairs: List<PairData>,
        val types: Map<String, Map<String, List<Int>>>,
        val sedarim: List<IntArray>,
        val geniza: List<Gen>,
        val samaritan: List<Sam>,
        val lec: Map<Int, Lec>,
        val books: List<String>,
    )
    /**
     * Stays null until load succeeds. on returns null while it is null, and the private helpers
     * assume it is set.
     */
    private var data: Data? = null

    /** Parses the reading tables and drops the cached years. */
    @Synchronized fun load(json: String) {
        // A missing key or wrong type throws while Data is still being built, so data and the
        // caches keep their earlier state.
        val j = JSONObject(json)
        fun arr(a: JSONArray): List<String> =
            (0 until a.length()).map { a.getString(it) }
        fun nums(a: JSONArray): List<Int> =
            (0 until a.length()).map { a.getInt(it) }
        data = Data(
            jewish = (0 until j.getJSONArray("jewish").length()).map { i ->
                val o = j.getJSONArray("jewish").getJSONObject(i)
                val tri = o.getJSONObject("tri")
                // Year keys are parsed with toInt, so a key that is not a number throws
                // NumberFormatException.
                Parashah(o.getString("id"), o.getString("he"), o.getString("ref"),
                    tri.keys().asSequence().associate { y ->
                        y.toInt() to tri.getJSONObject(y).let { t ->
                            t.keys().asSequence().associateWith { t.getString(it) }
                        }
                    })
            },
            pairs = (0 until j.getJSONArray("pairs").length()).map { i ->
                val o = j.getJSONArray("pairs").getJSONObject(i)
                val tri = o.getJSONObject("tri")
                val pat = o.getJSONObject("patterns")
                PairData(o.getString("id"), arr(o.getJSONArray("parts")),
                    o.getString("he"), o.getString("ref"),
                    tri.keys().asSequence().associate { y -> y.toInt() to tri.getString(y) },
                    pat.keys().asSequence().associateWith { pat.getString(it) })
            },
            types = j.getJSONObject("types").let { tobj ->
                tobj.keys().asSequence().associateWith { k ->
                    tobj.getJSONObject(k).let { m ->
                        m.keys().asSequence().associateWith { nums(m.getJSONArray(it)) }
                    }
                }
            },
            sedarim = (0 until j.getJSONArray("sedarim").length())
                .map { nums(j.getJSONArray("sedarim").getJSONArray(it)).toIntArray() },
            geniza = (0 until j.getJSONArray("geniza").length()).map { i ->
                val a = j.getJSONArray("geniza").getJSONArray(i)
                // star is true only when the fifth element is exactly 1.
                Gen(a.getInt(0), a.getInt(1), a.getInt(2), a.getString(3), a.getInt(4) == 1)
            },
            samaritan = (0 until j.getJSONArray("samaritan").length()).map { i ->
                val o = j.getJSONArray("samaritan").getJSONObject(i)
                Sam(o.getString("id"), o.getString("he"), o.getString("ref"))
            },
            lec = j.getJSONObject("lec").let { lobj ->
                lobj.keys().asSequence().associate { k ->
                    val o = lobj.getJSONObject(k)
                    // Keyed by reading count, so positional can fetch D.lec[per] once it has
                    // parsed per from the scheme id.
                    k.toInt() to Lec(arr(o.getJSONArray("parts")),
                        (0 until o.getJSONArray("rows").length())
                            .map { arr(o.getJSONArray("rows").getJSONArray(it)) })
                }
            },
            books = arr(j.getJSONArray("books")),
        )
        // Both caches hold plans built from the old tables, so they must be cleared. jubilees
        // reads no table data and is kept.
        yearCache.clear(); samCache.clear()
    }
    val loaded get() = data != null

    // === Calendar arithmetic ===

    private fun dow(d: Long): Int = (LocalDate.ofEpochDay(d).dayOfWeek.value) % 7 // Sunday=0 … Saturday=6

    /**
     * Example: a Sunday (0) gives +6, and a Saturday gives (6-6+7)%7 = 0, so it returns itself.
     * The +7 keeps the sum from going negative.
     */
    private fun satOnOrAfter(d: Long): Long = d + (6 - dow(d) + 7) % 7

    private fun iso(d: Long): String = LocalDate.ofEpochDay(d).toString()

    /**
     * Always in 0 until n for positive n. For example, mod(-1, 3) = 2, where -1 % 3 would give -1.
     */
    private fun mod(a: Int, n: Int): Int = ((a % n) + n) % n

    /**
     * The +1 makes this the first Saturday strictly after Tishrei 22 in Israel or Tishrei 23 in
     * the diaspora.
     */
    private fun bereshit(y: Int, israel: Boolean): Long =
        satOnOrAfter(RabbinicCalendar.toDate(y, 7, if (israel) 22 else 23).toEpochDay() + 1)

    /**
     * The length of Hebrew year y in days, taken from its 1 Tishrei and the next year's.
     */
    private fun daysInYear(y: Int): Long =
        RabbinicCalendar.toDate(y + 1, 7, 1).toEpochDay() - RabbinicCalendar.toDate(y, 7, 1).toEpochDay()

    /**
     * A Sabbath on any of these days is marked festival and gets no ordinary parashah.
     */
    private fun festival(d: Long, israel: Boolean): Boolean {
        val h = RabbinicCalendar.fromDate(LocalDate.ofEpochDay(d))
        val m = h.month; val dd = h.day
        if (m == 7) return dd == 1 || dd == 2 || dd == 10 || dd in 15..22 // Tishrei
        if (m == 1) return dd >= 15 && dd <= (if (israel) 21 else 22) // Nisan
        if (m == 3) return dd == 6 || (!israel && dd == 7) // Sivan; Shavuot II is diaspora-only
        return false
    }

    private class Slot(val pair: Int?, val ids: List<String>)
    private class Sab(val d: Long, val festival: Boolean, var unit: Slot? = null)
    private class YearPlan(val sabbaths: List<Sab>, val ok: Boolean, val combo: List<Int>) // Sabbaths from Bereshit of year Y
    private val yearCache = HashMap<String, YearPlan>()

    /**
     * Walks all Saturdays from Bereshit of Y up to, but not including, Bereshit of Y+1, and hands
     * out the reading units in order to the non-festival ones. The key adds i or d, so the Israel
     * and diaspora plans are cached apart.
     */
    @Synchronized private fun annualYear(Y: Int, israel: Boolean): YearPlan {
        val key = "$Y${if (israel) "i" else "d"}"
        yearCache[key]?.let { return it }
        val D = data!!
        val start = bereshit(Y, israel); val end = bereshit(Y + 1, israel)
        /**
         * dayOfWeek.value - 1 makes Monday 0 and Sunday 6, so a 355-day year starting on a Monday
         * gives "0,355". An unknown type yields an empty combo, which means no pairs are joined.
         */
        val type = "${RabbinicCalendar.toDate(Y, 7, 1).dayOfWeek.value - 1},${daysInYear(Y)}"
        val combo = D.types[if (israel) "isr" else "dia"]!![type] ?: emptyList()
        val joined = HashMap<String, Int>() // first half of a joined pair -> pair index
        for (p in combo) joined[D.pairs[p].parts[0]] = p
        val units = ArrayList<Slot>()
        var i = 0
        /**
         * Takes two parashot at once when the current one begins a pair joined this year, and
         * otherwise takes one.
         */
        while (i < 53) {
            val p = joined[D.jewish[i].id]
            if (p != null) { units.add(Slot(p, D.pairs[p].parts)); i += 2 }
            else { units.add(Slot(null, listOf(D.jewish[i].id))); i += 1 }
        }
        val sab = ArrayList<Sab>(); val ord = ArrayList<Sab>()
        var d = start
        while (d < end) {
            val f = festival(d, israel); val s = Sab(d, f); sab.add(s); if (!f) ord.add(s)
            d += 7
        }
        /**
         * When the counts differ, no Sab gets a unit and tiedReading returns null for every
         * Sabbath of the year.
         */
        val ok = ord.size == units.size
        if (ok) for ((n, s) in ord.withIndex()) s.unit = units[n]
        val yp = YearPlan(sab, ok, combo)
        yearCache[key] = yp
        return yp
    }

    /**
     * A date in Hebrew year y before that year's Bereshit still belongs to reading year y-1.
     */
    private fun readingYearOf(d: Long, israel: Boolean): Int {
        val y = RabbinicCalendar.fromDate(LocalDate.ofEpochDay(d)).year
        return if (d >= bereshit(y, israel)) y else y - 1
    }

    private class Found(val Y: Int, val s: Sab, val ok: Boolean)
    /**
     * Null when d is not one of the plan's Saturdays. on passes only Saturdays here.
     */
    private fun annualUnit(d: Long, israel: Boolean): Found? {
        val Y = readingYearOf(d, israel)
        val yr = annualYear(Y, israel)
        val s = yr.sabbaths.firstOrNull { it.d == d }
        return if (s != null) Found(Y, s, yr.ok) else null
    }

    // === Modern Triennial: a portion's reference by reading year ===
    fun cycleYear(Y: Int): Int = mod(Y - 5774, 3) + 1 // cycle years counted from 5774

    /**
     * c0 is the first year of the cycle, so with n = 2 it is Y-1. A joined pair uses its own
     * reference for the cycle year. A single parashah's split depends on whether its pair was
     * joined in each of the three cycle years.
     */
    private fun modernRef(unit: Slot, Y: Int, israel: Boolean): String {
        val D = data!!
        val n = cycleYear(Y); val c0 = Y - (n - 1)
        val pair = unit.pair
        if (pair != null) return D.pairs[pair].tri[n] ?: ""
        val id = unit.ids[0]
        val t = D.jewish.first { it.id == id }.tri[n] ?: emptyMap()
        // joined (T) or separate (S) over the three cycle years picks the portion's split
        val pi = D.pairs.indexOfFirst { id in it.parts }
        if (pi >= 0) {
            // Builds a string such as "TST" from the three years' combos. Each year comes through
            // the annualYear cache.
            val pat = (0 until 3).joinToString("") { k -> if (pi in annualYear(c0 + k, israel).combo) "T" else "S" }
            val letter = D.pairs[pi].patterns[pat]
            if (letter != null && t[letter] != null) return t[letter]!!
        }
        // Falls back to the default "" key, then to any split, then to an empty reference.
        return t[""] ?: t.values.firstOrNull() ?: ""
    }

    // === Samaritan tiling: 54 portions over the year's weeks from Bereshit ===

    private fun samFestival(h: SamaritanCalendar.SDate): Boolean {
        // Days 1 to 10 and 15 to 21 of month 7, and days 14 to 21 of month 1, count as festival
        // days.
        if (h.month == 7) {
            if (h.day <= 10) return true
            if (h.day in 15..21) return true
        }
        if (h.month == 1) {
            if (h.day in 14..21) return true
        }
        return false
    }

    /**
     * Index 6 is the seventh month. floorDiv turns milliseconds into an epoch day and rounds down
     * before 1970. Adding 22 and then taking the Saturday on or after gives the Bereshit Sabbath.
     */
    private fun samBereshit(g: Int): Long =
        satOnOrAfter(SamaritanCalendar.yearMonths(g)[6].startMs.floorDiv(86_400_000L) + 22)

    private class SamYear(val ord: List<Long>)
    private val samCache = HashMap<Int, SamYear>()

    /**
     * Lists the non-festival Saturdays from Bereshit of g up to, but not including, the next
     * Bereshit.
     */
    @Synchronized private fun samYear(g: Int): SamYear {
        samCache[g]?.let { return it }
        val b0 = samBereshit(g); val b1 = samBereshit(g + 1)
        val ord = ArrayList<Long>()
        var d = b0
        while (d < b1) {
            if (!samFestival(SamaritanCalendar.fromDate(LocalDate.ofEpochDay(d))!!)) ord.add(d)
            d += 7
        }
        return SamYear(ord).also { samCache[g] = it }
    }

    private class SamRead(val festival: Boolean, val names: List<String> = emptyList(),
                          val he: String = "", val ref: String = "", val n: Int = 0)
    /**
     * The i-th ordinary Sabbath of N covers portions a through b. Example with N = 50: i = 0 gives
     * only the first portion, and i = 49 gives a = 52 and b = 53, so two portions are read
     * together. When N is over 54, neighbouring weeks can repeat a portion. The table needs 54
     * entries for subList to succeed.
     */
    private fun samaritanOf(d: Long): SamRead {
        val D = data!!
        val h = SamaritanCalendar.fromDate(LocalDate.ofEpochDay(d))!!
        var g = h.year
        /**
         * A date before this year's Bereshit belongs to the previous reading year.
         */
        if (d < samBereshit(g)) g -= 1
        val ord = samYear(g).ord
        val i = ord.indexOf(d)
        /**
         * Both festival Sabbaths and days that are not Saturdays land here.
         */
        if (i < 0) return SamRead(festival = true)
        val N = ord.size
        val a = i * 54 / N
        val b = max(a, (i + 1) * 54 / N - 1)
        val ps = D.samaritan.subList(a, b + 1)
        return SamRead(false, ps.map { it.id }, ps.joinToString(" · ") { it.he },
            ps.joinToString(" + ") { it.ref }, a + 1)
    }

    // === Sirius B's orbit: the epochs of least apparent separation ===

    private const val SIRIUS_P = 50.1284
    private const val SIRIUS_T = 1994.5715
    private const val SIRIUS_E = 0.59142
    private const val SIRIUS_A = 7.4957
    private val SIRIUS_INC = Math.toRadians(136.336)
    private val SIRIUS_NODE = Math.toRadians(45.4)
    private val SIRIUS_W = Math.toRadians(149.161)

    /**
     * Solves Kepler's equation by 60 Newton steps starting from the mean anomaly. It then finds
     * the true anomaly and radius and projects the orbit onto the sky using the node and
     * inclination. The result is the projected distance, in the units of SIRIUS_A.
     */
    private fun apparentSep(t: Double): Double {
        // Adding 1.0 before the final modulo keeps the mean anomaly within 0 to 2π when t falls
        // before SIRIUS_T.
        val m = (((t - SIRIUS_T) / SIRIUS_P) % 1.0 + 1.0) * 2 * Math.PI % (2 * Math.PI)
        var E = m
        repeat(60) { E -= (E - SIRIUS_E * Math.sin(E) - m) / (1 - SIRIUS_E * Math.cos(E)) }
        val nu = 2 * atan2(sqrt(1 + SIRIUS_E) * Math.sin(E / 2), sqrt(1 - SIRIUS_E) * Math.cos(E / 2))
        val r = SIRIUS_A * (1 - SIRIUS_E * Math.cos(E))
        val u = SIRIUS_W + nu
        val x = r * (cos(SIRIUS_NODE) * cos(u) - sin(SIRIUS_NODE) * sin(u) * cos(SIRIUS_INC))
        val y = r * (sin(SIRIUS_NODE) * cos(u) + cos(SIRIUS_NODE) * sin(u) * cos(SIRIUS_INC))
        return sqrt(x * x + y * y)
    }

    /**
     * Scans from three years before the k-th orbit's SIRIUS_T-based epoch to one year after, in
     * 0.01-year steps. It then refines the best sample with 60 rounds of ternary search within
     * ±0.01, which assumes a single minimum there. A negative k counts orbits back in time.
     */
    fun minSepEpoch(k: Int): Double {
        val center = SIRIUS_T + k * SIRIUS_P
        var best = center - 3; var bv = Double.MAX_VALUE
        var t = center - 3
        while (t <= center + 1) {
            val v = apparentSep(t)
            if (v < bv) { bv = v; best = t }
            t += 0.01
        }
        var lo = best - 0.01; var hi = best + 0.01
        repeat(60) {
            val a = lo + (hi - lo) / 3; val b = hi - (hi - lo) / 3
            if (apparentSep(a) < apparentSep(b)) hi = b else lo = a
        }
        return (lo + hi) / 2
    }

    /** Epoch day on which calendar year g begins at lon. */
    private fun yearStart(cal: Cal, g: Int, lon: Double): Long = when (cal) {
        // Month 7 day 1 is Rabbinic New Year. The Samaritan and lunar years start at their first
        // month.
        Cal.RABBINIC -> RabbinicCalendar.toDate(g + (EPOCH_RABBINIC - 2026), 7, 1).toEpochDay()
        Cal.SAMARITAN -> SamaritanCalendar.yearMonths(g + (EPOCH_SAMARITAN - 2026))[0].startMs.floorDiv(86_400_000L)
        else -> LunarCalendar.computeYear(g + (EPOCH_LUNAR - 2026), lon).months[0].day1.toEpochDay()
    }

    /**
     * Keyed by k, calendar id and longitude, since the lunar year start depends on longitude.
     */
    private val jubilees = HashMap<String, Int>()

    /** Jubilee year k: the first calendar year that begins after the k-th epoch of least separation. */
    @Synchronized fun jubileeYear(k: Int, cal: Cal, lon: Double): Int {
        val key = "$k@${cal.id}@$lon"; jubilees[key]?.let { return it }
        val td = minSepEpoch(k)
        // Turns the fractional year td into an epoch day by a linear scale and offset.
        val win = Math.floor((td - 1900.0) * 365.242198781 + 2415020.31352 - 2440587.5).toLong()
        // Takes the first of the three candidate years whose start comes after that day. If none
        // of them does, first throws.
        val p = (Math.floor(td).toInt()..Math.floor(td).toInt() + 2)
            .first { yearStart(cal, it, lon) > win }
        jubilees[key] = p; return p
    }

    /** Years since the jubilee year in force at year G. */
    fun countPos(G: Int, cal: Cal, lon: Double): Int {
        // Begins from an estimate, then moves k until jubileeYear(k) <= G < jubileeYear(k+1). The
        // jubilee year itself gives 0.
        var k = floor((G - 1993.36) / SIRIUS_P).toInt()
        while (jubileeYear(k + 1, cal, lon) <= G) k++
        while (jubileeYear(k, cal, lon) > G) k--
        return G - jubileeYear(k, cal, lon)
    }

    /**
     * Returns the 15th day of the seventh month: Tishrei 15, or the month's first day plus 14.
     */
    private fun sukkotStart(cal: Cal, g: Int, lon: Double): Long = when (cal) {
        Cal.RABBINIC -> RabbinicCalendar.toDate(g + (EPOCH_RABBINIC - 2026), 7, 15).toEpochDay()
        Cal.SAMARITAN -> SamaritanCalendar.yearMonths(g + (EPOCH_SAMARITAN - 2026))[6].startMs.floorDiv(86_400_000L) + 14
        else -> LunarCalendar.computeYear(g + (EPOCH_LUNAR - 2026), lon).months[6].day1.toEpochDay() + 14
    }

    /** A year of release: a multiple of seven years into the jubilee cycle. */
    private fun isShmitah(g: Int, cal: Cal, lon: Double): Boolean {
        // True for p = 7, 14, …, 49. For example, 49 is true, while 50, the jubilee year, is
        // false.
        val p = countPos(g, cal, lon)
        return p in 7..49 && p % 7 == 0
    }

    /**
     * Applies only on the eight days from s through s+7, and only in or just after a year of
     * release, always counted on the lunar calendar.
     */
    private fun wholeTorah(cal: Cal, d: Long, lon: Double): Reading? {
        val s = sukkotStart(cal, LocalDate.ofEpochDay(d).year, lon)
        if (d < s || d > s + 7) return null
        val g = LocalDate.ofEpochDay(d).year
        val label = when {
            isShmitah(g, Cal.LUNAR, lon) -> "at Sukkot of the year of release (Deuteronomy 31:10-13)"
            isShmitah(g - 1, Cal.LUNAR, lon) -> "at Sukkot after the year of release (Deuteronomy 31:10-13)"
            else -> return null
        }
        return Reading("triennial", "The whole Torah is read", null,
            "Genesis 1:1–Deuteronomy 34:12", emptyList(), label, "", null, null, null)
    }

    // === Weeks of the year ===

    private class Week(val n: Int, val y: Int)

    /**
     * back is the number of days since the last Saturday. Sunday (back 1) through Tuesday (back 3)
     * go back, and Wednesday (back 4) goes forward 3.
     */
    private fun nearestSat(d: Long): Long {
        val back = (dow(d) + 1) % 7
        return if (back <= 3) d - back else d + (7 - back)
    }

    /**
     * Week 1 ends on the first Saturday on or after the year's start. Every calendar other than
     * Rabbinic takes the Samaritan branch.
     */
    private fun weekOf(cal: Cal, S: Long): Week {
        if (cal == Cal.RABBINIC) {
            val y = RabbinicCalendar.fromDate(LocalDate.ofEpochDay(S)).year
            val w0 = satOnOrAfter(RabbinicCalendar.toDate(y, 7, 1).toEpochDay())
            return Week(((S - w0) / 7).toInt() + 1, y - EPOCH_RABBINIC)
        }
        val y = SamaritanCalendar.fromDate(LocalDate.ofEpochDay(S))!!.year
        val w0 = satOnOrAfter(SamaritanCalendar.yearMonths(y)[0].startMs.floorDiv(86_400_000L))
        return Week(((S - w0) / 7).toInt() + 1, y - EPOCH_SAMARITAN)
    }

    /** A reading by position: a seder of the triennial cycles, or a lectionary row. */
    private class Pos(val wait: Boolean, val title: String = "", val lines: List<String> = emptyList(),
                      val label: String = "", val ref: String? = null)
    /**
     * Turns week or quarter n of year y into a seder or lectionary reading, returning wait when
     * none is read.
     */
    private fun positional(id: String, n: Int, y: Int, hebrew: Boolean, nt: Boolean, hy: Int, lon: Double, cal: Cal): Pos {
        val D = data!!
        if (id == "masoretic" || id == "triennial") {
            val gen = id == "triennial"
            val per = if (gen) 48 else 52
            // y can be negative before the epoch, so mod keeps the cycle year between 0 and 2.
            var cy = mod(y, 3)
            if (gen) {
                val p = countPos(hy, cal, lon)
                if (p % 7 == 0 || p >= 50) return Pos(true) // years of release and of jubilee read no seder
                // Example: p = 1 and p = 4 give cycle year 0, and p = 3 gives 2. Each seven-year
                // span restarts at 0 after its release year.
                cy = ((p - 1) % 7) % 3
            }
            if (n > per) return Pos(true)
            // Example: a masoretic second-year week 3 gives idx = 52 + 2 = 54, which is shown as
            // seder 55.
            val idx = cy * per + n - 1
            val total = if (gen) D.geniza.size else D.sedarim.size
            if (idx >= total) return Pos(true) // past the table's last seder
            val book: Int; val c: Int; val v: Int; var nb: Int? = null; var nc = 0; var nv = 0
            if (gen) {
                val g = D.geniza[idx]
                book = g.book; c = g.c; v = g.v
                D.geniza.getOrNull(idx + 1)?.let { nb = it.book; nc = it.c; nv = it.v }
            } else {
                val s = D.sedarim[idx]
                book = s[0]; c = s[1]; v = s[2]
                D.sedarim.getOrNull(idx + 1)?.let { nb = it[0]; nc = it[1]; nv = it[2] }
            }
            // When the next seder is missing or in another book, the reading runs to the end of
            // the book. Otherwise it stops just before the next seder's chapter and verse.
            val end = if (nb == null || nb != book) " – the end of ${D.books[book - 1]}" else " – before $nc:$nv"
            val g0 = if (gen) D.geniza[idx] else null
            val lines = if (g0 != null && g0.haft.isNotEmpty())
                listOf("Haftarah: " + g0.haft.split(" | ").joinToString(" · or ")) else emptyList()
            return Pos(false, "Seder ${idx + 1} of $total",
                lines, if (gen) "Geniza evidence, after Mann (Ross K Nichols' chart)${if (g0!!.star) " · the annual parashah begins here" else ""}"
                else "the old Palestinian triennial (Mann; Venice 1524-25)",
                "${D.books[book - 1]} $c:$v$end")
        }
        // the lectionaries through the Bible
        val per = id.substring(3).toInt()
        /**
         * For example, "lec144" gives per = 144, and D.lec must hold that key.
         */
        val L = D.lec[per]!!
        /**
         * Schemes of 144 or more spread over three years. lec144 reads 48 a year, so idx =
         * mod(y,3)*48 + n - 1, and n past 48 waits.
         */
        val years = if (per < 144) 1 else 3
        if (n > per / years) return Pos(true)
        val idx = mod(y, years) * (per / years) + n - 1
        val row = L.rows[idx]
        /**
         * The last part is left out unless nt is set. Empty cells are skipped.
         */
        val segs = L.parts.size - (if (nt) 0 else 1)
        return Pos(false, "Reading ${idx + 1} of $per",
            (0 until segs).filter { row[it].isNotEmpty() }.map { L.parts[it] + ": " + row[it] },
            if (hebrew) row[L.parts.size] else "")
    }

    // === The scheme's reading on one day ===

    class Reading(val scheme: String, val title: String, val he: String?, val ref: String?,
                  val lines: List<String>, val label: String, val note: String,
                  val sabbath: String?, val from: String?, val to: String?)

    /**
     * Gives null for Samaritan festival Sabbaths, for days missing from the annual plan, for
     * annual years whose counts fail, and for festival Sabbaths.
     */
    private fun tiedReading(scheme: String, S: Long, israel: Boolean, sabbath: String, from: String, to: String): Reading? {
        if (scheme == "samaritan") {
            val r = samaritanOf(S)
            if (r.festival) return null
            return Reading(scheme, r.names.joinToString(" · "), r.he, r.ref, emptyList(),
                "portion ${r.n} of 54", "", sabbath, from, to)
        }
        val u = annualUnit(S, israel) ?: return null
        if (!u.ok) return null
        if (u.s.festival) return null
        val unit = u.s.unit!!
        val name: String; val he: String; val ref: String
        if (unit.pair != null) {
            val p = data!!.pairs[unit.pair]
            name = p.parts.joinToString(" & "); he = p.he; ref = p.ref
        } else {
            val o = data!!.jewish.first { it.id == unit.ids[0] }
            name = o.id; he = o.he; ref = o.ref
        }
        /**
         * Only the Modern Triennial replaces the full parashah reference with the cycle-year
         * section.
         */
        if (scheme == "modern")
            return Reading(scheme, "Parashat $name", he, modernRef(unit, u.Y, israel), emptyList(),
                "year ${cycleYear(u.Y)} of the triennial", "", sabbath, from, to)
        return Reading(scheme, "Parashat $name", he, ref, emptyList(), "", "", sabbath, from, to)
    }

    /** The scheme's reading for the Sabbath of the week, or of the lunar
     *  quarter, that holds day; null when none is read. */
    fun on(scheme: String, day: LocalDate, cal: Cal, lon: Double, israel: Boolean, nt: Boolean): Reading? {
        // A calendar other than these three falls back to the scheme's home calendar, or to lunar
        // when the scheme has none.
        if (data == null || scheme == "none") return null
        var c = cal
        if (cal != Cal.LUNAR && cal != Cal.RABBINIC && cal != Cal.SAMARITAN) c = HOME[scheme] ?: Cal.LUNAR
        val d = day.toEpochDay()
        val tied = scheme == "jewish" || scheme == "modern" || scheme == "samaritan"
        // The whole-Torah reading takes priority over the weekly seder for the Original Triennial.
        if (scheme == "triennial") wholeTorah(c, d, lon)?.let { return it }

        if (c == Cal.LUNAR) {
            // Noon UTC moved by 240,000 ms per degree of longitude gives local mean noon of day d.
            val inst = d * 86_400_000L + 43_200_000L - Math.round(240000.0 * lon)
            val r = LunarCalendar.compute(lon, inst) ?: return null
            val dm = r.dayOfMonth
            // Days 2–8 belong to the 8th, 9–15 to the 15th, and so on. For example, dm = 10 gives
            // sab 2 and sabDay 15.
            val sab = when {
                dm == 1 -> 0; dm <= 8 -> 1; dm <= 15 -> 2; dm <= 22 -> 3
                dm <= 29 -> 4; else -> return null // days after the 29th have no Sabbath
            }
            val sabDay = intArrayOf(1, 8, 15, 22, 29)[sab]
            // Bible in 60 and 180 also read on the New Moon, five readings a month
            val hasNT = scheme == "lec60" || scheme == "lec180"
            if (sab == 0 && !hasNT) return null
            // For Sabbaths after the New Moon, the span is the six days before sabDay plus sabDay
            // itself, for example days 9 to 15. For the New Moon, from and to are both day 1.
            val from = iso(d - (dm - if (sab != 0) sabDay - 6 else 1))
            val to = iso(d - dm + sabDay)
            // Tied schemes need a real Saturday, so the lunar Sabbath moves to the nearest one.
            if (tied) return tiedReading(scheme, nearestSat(d - dm + sabDay), israel, to, from, to)
            // Example: monthIdx 2 with four readings a month and sab 3 gives n = 11. With five a
            // month and sab 0, it also gives 11.
            val n = r.monthIdx * (if (hasNT) 5 else 4) + if (hasNT) sab + 1 else sab
            return finish(scheme, positional(scheme, n, r.gYear - EPOCH_LUNAR, true, nt, r.gYear, lon, Cal.LUNAR), to, from, to)
        }
        // other calendars: the week ends on its Saturday
        val S = satOnOrAfter(d)
        // The week runs from Sunday to its Saturday S.
        val from = iso(S - 6); val to = iso(S)
        if (tied) return tiedReading(scheme, S, israel, to, from, to)
        // The week number and year come from the calendar, but positional is always given
        // Cal.LUNAR for the jubilee count.
        val w = weekOf(c, S)
        // the Original Triennial places the year in the jubilee cycle by the lunar year
        val hy = if (scheme == "triennial") {
            (LunarCalendar.compute(lon, S * 86_400_000L + 43_200_000L - Math.round(240000.0 * lon)) ?: return null).gYear
        } else 0
        return finish(scheme, positional(scheme, w.n, w.y, false, nt, hy, lon, Cal.LUNAR), to, from, to)
    }

    /**
     * Maps a Pos to a Reading, or to null while the position is waiting.
     */
    private fun finish(scheme: String, p: Pos, sabbath: String, from: String, to: String): Reading? {
        if (p.wait) return null
        return Reading(scheme, p.title, null, p.ref, p.lines, p.label, "", sabbath, from, to)
    }
}
