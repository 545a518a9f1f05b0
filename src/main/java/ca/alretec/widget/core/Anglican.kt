/*
 * Works out, for a date, which Prayer Book psalms, lessons, Collect-Epistle-Gospel references and
 * Anglican Breviary hours apply, using JSON payloads loaded for each prayer book. Callers load at
 * least the 1662 payload, can choose separate readings and singing books with setBooks, and then
 * call on, office, breviary or events. sundayOf and holyOf place a date against Easter, Advent
 * Sunday and fixed dates. on combines that with the calendar, proper, lesson-table and psalter
 * tables and records each choice in a rubric string joined with "; ". The breviary and its year
 * rows always read the 1662 payload, whatever book is selected.
 */
package ca.alretec.widget.core

import java.time.LocalDate
import java.time.Year
import java.time.format.TextStyle
import java.util.Locale
import java.util.TreeMap
import org.json.JSONArray
import org.json.JSONObject

object Anglican {
    private var data: JSONObject? = null     // readings payload (Lessons/Epistle/Gospel)
    private var sdata: JSONObject? = null    // singing payload (psalter and proper psalms)
    /**
     * Payloads keyed by book name ("1662", "1549", "1928"); loading the same name again replaces
     * the earlier payload.
     */
    private val books = HashMap<String, JSONObject>()
    private var book = "1662"                // readings book
    private var sbook = "1662"               // singing book

    /**
     * Besides storing 1662, makes it current at once for each selection that still names 1662, so
     * a single load is enough for on() to work without setBooks.
     */
    fun load(json: String) { val o = JSONObject(json); books["1662"] = o; if (book == "1662") data = o; if (sbook == "1662") sdata = o }
    /**
     * Only registers the payload; it becomes current only through setBooks or setBook.
     */
    fun load1549(json: String) { books["1549"] = JSONObject(json) }
    fun load1928(json: String) { books["1928"] = JSONObject(json) }
    fun has(name: String) = books.containsKey(name)
    /**
     * Each selection falls back to 1662 when the requested book isn't loaded, so setBooks("1928",
     * "1549") with only 1662 and 1549 loaded gives readings 1662 and psalms 1549; if 1662 is
     * missing too, that selection keeps its previous value.
     */
    fun setBooks(readings: String, singings: String) {
        val r = books[readings]
        if (r != null) { data = r; book = readings } else books["1662"]?.let { data = it; book = "1662" }
        val s = books[singings]
        if (s != null) { sdata = s; sbook = singings } else books["1662"]?.let { sdata = it; sbook = "1662" }
    }
    fun setBook(name: String) = setBooks(name, name)
    /**
     * True once a readings payload is current, which load or a successful setBooks provides.
     */
    val loaded get() = data != null
    fun book() = book
    fun singingBook() = sbook
    /**
     * Readings 1928 with psalms 1662 gives "Prayer Book (readings 1928, psalms 1662)"; both 1549
     * gives "Prayer Book 1549"; both 1662 gives plain "Prayer Book".
     */
    fun label() = if (book != sbook) "Prayer Book (readings $book, psalms $sbook)" else if (book == "1662") "Prayer Book" else "Prayer Book $book"
    /**
     * Psalm tables come from the singing book, falling back to the readings payload, and so throw
     * when neither is loaded.
     */
    private fun sd(): JSONObject = sdata ?: d()
    /**
     * Unknown keys come back unchanged as their own label.
     */
    fun bookName(k: String = book) = mapOf("1662" to "Prayer Book 1662", "1549" to "Prayer Book 1549 (Cranmer)", "1928" to "Prayer Book 1928 (American)")[k] ?: k

    private fun d(): JSONObject = data ?: throw IllegalStateException("Anglican data not loaded")
    /**
     * Used by the breviary only, which therefore needs the 1662 payload even when another book is
     * selected.
     */
    private fun b62(): JSONObject = books["1662"] ?: throw IllegalStateException("Anglican data not loaded")
    /**
     * The readings book's extraHoly entries are consulted before the built-in tables by name, slug
     * and date lookups and by events.
     */
    private fun extra(): JSONObject? = data?.optJSONObject("extraHoly")
    private fun holyName(k: String): String? = extra()?.optJSONObject(k)?.optString("name") ?: HOLY_NAME[k]
    private fun holySlug(k: String): String? = extra()?.optJSONObject(k)?.optString("slug") ?: HOLY_SLUG[k]
    private fun fixedOf(m: String): String? {
        val e = extra()
        // The first extraHoly entry whose "date" equals the MM-DD key wins over HOLY_FIXED for
        // that date.
        if (e != null) for (k in e.keys()) if (e.getJSONObject(k).optString("date") == m) return k
        return HOLY_FIXED[m]
    }

    /**
     * Zero-pads to two digits: 3 gives "03", 12 gives "12".
     */
    private fun two(n: Int) = (if (n < 10) "0" else "") + n
    // 1st, 2nd, 3rd, 4th ... 11th, 12th, 13th ... 21st
    private fun nth(n: Int): String {
        // 11 to 13 of each hundred take "th" before the last digit is looked at: 12 gives "12th",
        // 22 gives "22nd", 113 gives "113th".
        val s = if (n % 100 in 11..13) "th" else when (n % 10) { 1 -> "st"; 2 -> "nd"; 3 -> "rd"; else -> "th" }
        return "$n$s"
    }
    private fun add(x: LocalDate, n: Int): LocalDate = x.plusDays(n.toLong())
    /**
     * Counts a minus b in days, as the later uses show: days(x, Easter) is negative before Easter.
     */
    private fun days(a: LocalDate, b: LocalDate) = Liturgical.days(a, b)
    /**
     * The "MM-DD" key used by every date table, e.g. 1 March gives "03-01".
     */
    private fun md(x: LocalDate) = two(x.monthValue) + "-" + two(x.dayOfMonth)

    // ---- movable cycle -----------------------------------------------------------------------------
    private val ORD = listOf("first","second","third","fourth","fifth","sixth","seventh","eighth","ninth","tenth","eleventh","twelfth","thirteenth","fourteenth","fifteenth","sixteenth","seventeenth","eighteenth","nineteenth","twentieth","twenty-first","twenty-second","twenty-third","twenty-fourth","twenty-fifth","twenty-sixth","twenty-seventh")
    /**
     * Indexed by Liturgical.dow, where 0 is Sunday.
     */
    private val DAYN = listOf("Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday")
    /**
     * key chooses lessons and psalms, ceg chooses the Collect, Epistle and Gospel, and the two can
     * differ (trinity-27 against trinity-25); slug and name override the lookups when a Holy Day
     * stands in as a week's anchor.
     */
    private class Sun(val key: String, val ceg: String?, val text: String, val slug: String? = null, val name: String? = null)
    private class Holy(val key: String, val name: String, val text: String)

    // ---- name + slug tables ------------------------------------------------------------------------
    private val HOLY_FIXED = linkedMapOf(
        "01-01" to "circumcision", "01-06" to "epiphany", "01-25" to "paul", "02-02" to "purification",
        "02-24" to "matthias", "03-25" to "annunciation", "04-25" to "mark", "05-01" to "philip-james",
        "06-11" to "barnabas", "06-24" to "john-baptist", "06-29" to "peter", "07-25" to "james",
        "08-24" to "bartholomew", "09-21" to "matthew", "09-29" to "michael", "10-18" to "luke",
        "10-28" to "simon-jude", "11-01" to "all-saints", "11-30" to "andrew", "12-21" to "thomas",
        "12-25" to "nativity", "12-26" to "stephen", "12-27" to "john", "12-28" to "innocents"
    )
    /**
     * Offsets in days from Easter Day: -46 is Ash Wednesday, 39 Ascension Day, 49 Whitsunday;
     * linkedMapOf keeps this order for events().
     */
    private val HOLY_EASTER = linkedMapOf(
        -46 to "ash-wednesday",
        -6 to "monday-before-easter", -5 to "tuesday-before-easter", -4 to "wednesday-before-easter",
        -3 to "thursday-before-easter", -2 to "good-friday", -1 to "easter-even", 0 to "easter-day",
        1 to "easter-monday", 2 to "easter-tuesday",
        39 to "ascension", 49 to "whitsunday", 50 to "whit-monday", 51 to "whit-tuesday"
    )
    /**
     * Display names for every key in HOLY_FIXED and HOLY_EASTER; holyOf and on rely on each key
     * having one through the !! calls.
     */
    private val HOLY_NAME = mapOf(
        "circumcision" to "The Circumcision of Christ", "epiphany" to "The Epiphany",
        "paul" to "The Conversion of St Paul", "purification" to "The Purification of the Blessed Virgin Mary",
        "matthias" to "St Matthias", "annunciation" to "The Annunciation of the Blessed Virgin Mary",
        "mark" to "St Mark", "philip-james" to "St Philip and St James", "barnabas" to "St Barnabas",
        "john-baptist" to "The Nativity of St John Baptist", "peter" to "St Peter", "james" to "St James",
        "bartholomew" to "St Bartholomew", "matthew" to "St Matthew", "michael" to "St Michael and All Angels",
        "luke" to "St Luke", "simon-jude" to "St Simon and St Jude", "all-saints" to "All Saints",
        "andrew" to "St Andrew", "thomas" to "St Thomas", "nativity" to "The Nativity of Christ (Christmas Day)",
        "stephen" to "St Stephen", "john" to "St John the Evangelist", "innocents" to "The Holy Innocents",
        "ash-wednesday" to "Ash Wednesday",
        "monday-before-easter" to "The Monday before Easter", "tuesday-before-easter" to "The Tuesday before Easter",
        "wednesday-before-easter" to "The Wednesday before Easter", "thursday-before-easter" to "The Thursday before Easter",
        "good-friday" to "Good Friday", "easter-even" to "Easter Even", "easter-day" to "Easter Day",
        "easter-monday" to "Monday in Easter Week", "easter-tuesday" to "Tuesday in Easter Week",
        "ascension" to "Ascension Day", "whitsunday" to "Whitsunday", "whit-monday" to "Monday in Whitsun Week",
        "whit-tuesday" to "Tuesday in Whitsun Week"
    )
    /**
     * Slugs into the readings book's "ceg" map, one for each Holy Day key.
     */
    private val HOLY_SLUG = mapOf(
        "circumcision" to "circumcision-christ", "epiphany" to "epiphany", "paul" to "conversion-saint-paul",
        "purification" to "purification-saint-mary-virgin", "matthias" to "saint-matthiass-day",
        "annunciation" to "annunciation-blessed-virgin-mary", "mark" to "saint-marks-day",
        "philip-james" to "saint-philip-and-saint-jamess-day", "barnabas" to "saint-barnabas-apostle",
        "john-baptist" to "saint-john-baptists-day", "peter" to "saint-peters-day", "james" to "saint-james-apostle",
        "bartholomew" to "saint-bartholemew-apostle", "matthew" to "saint-matthew-apostle",
        "michael" to "saint-michael-and-all-angels", "luke" to "saint-luke-evangelist",
        "simon-jude" to "saint-simon-and-saint-jude-apostles", "all-saints" to "all-saints-day",
        "andrew" to "saint-andrews-day", "thomas" to "saint-thomas-apostle", "nativity" to "christmas-day",
        "stephen" to "saint-stephens-day", "john" to "saint-john-evangelists-day", "innocents" to "innocents-day",
        "ash-wednesday" to "ash-wednesday",
        "monday-before-easter" to "monday-easter", "tuesday-before-easter" to "tuesday-easter",
        "wednesday-before-easter" to "wednesday-easter", "thursday-before-easter" to "thursday-easter",
        "good-friday" to "good-friday", "easter-even" to "easter-even", "easter-day" to "easter-day",
        "easter-monday" to "monday-easter-week", "easter-tuesday" to "tuesday-easter-week",
        "ascension" to "ascension-day", "whitsunday" to "whitsunday", "whit-monday" to "monday-whitsun-week",
        "whit-tuesday" to "tuesday-whitsun-week"
    )

    // ---- readings + sundays + on -------------------------------------------------------------------
    private val PREVAIL = setOf("advent-1", "easter-day", "whitsunday", "trinity")
    // returns the logical Sunday key(s) on a date
    private fun sundayOf(x: LocalDate): Sun? {
        // Weekdays give null; callers derive weekday anchors from the preceding Sunday instead.
        if (Liturgical.dow(x) != 0) return null
        val y = x.year
        // Easter and Advent Sunday of x's calendar year, so a December Sunday is measured against
        // that year's Easter.
        val e = ChristianCalendars.easterWestern(y)
        val adv = ChristianCalendars.advent(y)
        val eo = days(x, e)  // days from Easter
        val xmas = LocalDate.of(y, 12, 25)
        // A Sunday on Christmas Day or 6 January gets no Sunday key; holyOf names those days
        // instead.
        if (days(x, xmas) == 0 || (x.monthValue == 1 && x.dayOfMonth == 6)) return null
        if (!x.isBefore(adv)) {
            if (x.isBefore(xmas)) {
                // Weeks since Advent Sunday plus one: Advent Sunday itself (0 days) gives
                // advent-1, 21 days later advent-4.
                val n = days(x, adv) / 7 + 1
                val ord = ORD[n - 1]
                return Sun("advent-$n", "advent-$n", "the $ord Sunday in Advent (Advent Sunday, the Sunday nearest St Andrew, ${days(x, adv)} days on)")
            } else {
                // A Sunday from 26 to 31 December is 1 to 6 days after Christmas, so n is 0 to 5
                // and k is 1; the ceg is christmas-1 in every case.
                val n = days(x, xmas) - 1; val k = Math.floorDiv(n, 7) + 1
                if (k <= 2) return Sun("christmas-$k", "christmas-1", "the Sunday after Christmas Day (25 December + ${days(x, xmas)} days)")
                return null
            }
        } else if (x.isBefore(LocalDate.of(y, 1, 6))) {
            // Early January is measured from the previous Christmas: 1 January is 7 days on (k =
            // 1), 2 to 5 January are 8 to 11 days on (k = 2); both share the christmas-1 Collect.
            val px = LocalDate.of(y - 1, 12, 25); val n = days(x, px) - 1; val k = Math.floorDiv(n, 7) + 1
            if (k <= 2) return Sun("christmas-$k", "christmas-1", "the Sunday after Christmas Day (25 December + ${days(x, px)} days)")
            return null
        }
        if (eo < -63) {
            // Sundays after 6 January but before Septuagesima (Easter - 63): the first is the one
            // 1 to 7 days after 6 January, so 7 January gives n = 0, k = 1, and 14 January gives n
            // = 7, k = 2.
            val n = days(x, LocalDate.of(y, 1, 6)) - 1; val k = Math.floorDiv(n, 7) + 1
            val ord = ORD[k - 1]
            return Sun("epiphany-$k", "epiphany-$k", "the $ord Sunday after the Epiphany (6 January + ${days(x, LocalDate.of(y, 1, 6))} days)")
        }
        // Exact Easter offsets are matched before the ranges below, so eo 0 and 42 never reach the
        // Easter-season numbering.
        val fix = mapOf(-63 to "septuagesima", -56 to "sexagesima", -49 to "quinquagesima", 0 to "easter-day", 42 to "ascension-1", 49 to "whitsunday", 56 to "trinity")[eo]
        if (fix != null) return Sun(fix, fix, sundayName(fix) + ": Easter ${if (eo > 0) "+" else ""}$eo days")
        // eo -42 gives lent-1 and eo -7 gives lent-6, which sundayName calls Palm Sunday.
        if (eo in -42..-7) { val k = (eo + 42) / 7 + 1; return Sun("lent-$k", "lent-$k", "the ${ORD[k - 1]} Sunday in Lent (Easter $eo days)") }
        // eo 7 gives easter-1 and 35 gives easter-5; 42 was already taken as ascension-1.
        if (eo in 1..35) { val k = eo / 7; return Sun("easter-$k", "easter-$k", "the ${ORD[k - 1]} Sunday after Easter (Easter + $eo days)") }
        // Sundays counted from Trinity Sunday (Easter + 56): eo 63 gives 1, eo 231 gives 25.
        val k = (eo - 56) / 7
        // The Sunday next before Advent always takes the Lessons of the 27th Sunday after Trinity
        // and the Collect, Epistle and Gospel of the 25th.
        if (days(adv, x) == 7)
            // Checked before the numbering, so the last Sunday before Advent is trinity-27
            // whatever its true count.
            return Sun("trinity-27", "trinity-25", "the Sunday next before Advent (Advent Sunday - 7 days): the Lessons of the 27th Sunday after Trinity and the Collect, Epistle and Gospel of the 25th, always")
        if (k <= 24) return Sun("trinity-$k", "trinity-$k", "the ${ORD[k - 1]} Sunday after Trinity (Trinity Sunday = Easter + 56 days; +${k * 7})")
        // More than the 24 Sundays after Trinity provided: the service of a Sunday after the Epiphany
        // that Septuagesima cut off this year is taken in.
        val epi = Math.floorDiv(days(add(e, -63), LocalDate.of(y, 1, 6)) - 1, 7)
        // With 3 kept, the 25th Sunday after Trinity takes epiphany-4 and the 26th epiphany-5; sk
        // never exceeds 6.
        val j = k - 24 + epi
        val sk = minOf(j, 6)
        // The lesson key stops at trinity-26, while the name keeps the real ordinal from
        // sundayName.
        return Sun("trinity-${minOf(k, 26)}", "epiphany-$sk",
            "the ${ORD[k - 1]} Sunday after Trinity, more than the 24 provided: the service of the ${ORD[sk - 1]} Sunday after the Epiphany, omitted this year, is taken in (the rubric after the 25th Sunday)",
            name = sundayName("trinity-$k"))
    }
    /**
     * Null for keys neither pattern nor table knows; every christmas-N is "Sunday after
     * Christmas", and lent-6 is named Palm Sunday.
     */
    private fun sundayName(key: String): String? {
        val m = SUN_RE.find(key)
        val ord = if (m != null) ORD[m.groupValues[2].toInt() - 1].cap() else ""
        if (m != null) return when (m.groupValues[1]) {
            "advent" -> "$ord Sunday in Advent"; "christmas" -> "Sunday after Christmas"
            "epiphany" -> "$ord Sunday after the Epiphany"; "lent" -> if (m.groupValues[2].toInt() == 6) "The Sunday next before Easter (Palm Sunday)" else "$ord Sunday in Lent"
            "easter" -> "$ord Sunday after Easter"; else -> "$ord Sunday after Trinity"
        }
        return mapOf("septuagesima" to "Septuagesima", "sexagesima" to "Sexagesima", "quinquagesima" to "Quinquagesima",
            "easter-day" to "Easter Day", "ascension-1" to "The Sunday after Ascension Day", "whitsunday" to "Whitsunday",
            "trinity" to "Trinity Sunday")[key]
    }
    private fun String.cap() = replaceFirstChar { it.uppercase() }
    /**
     * Splits keys like "trinity-12" into the season and the number, which is 1-based into ORD.
     */
    private val SUN_RE = Regex("^(advent|christmas|epiphany|lent|easter|trinity)-(\\d+)$")

    /**
     * The Holy Day of a date, or null.
     */
    private fun holyOf(x: LocalDate): Holy? {
        val y = x.year
        val e = ChristianCalendars.easterWestern(y)
        val eo = days(x, e)
        // Easter-relative days are checked first, so a fixed feast falling in Holy Week or Easter
        // Week, such as 25 March on Good Friday, yields the movable day.
        HOLY_EASTER[eo]?.let { return Holy(it, holyName(it)!!, "${holyName(it)}: Easter ${if (eo > 0) "+" else ""}$eo days") }
        // The rubric reads e.g. "St Mark: 04/25, by date".
        fixedOf(md(x))?.let { return Holy(it, holyName(it)!!, "${holyName(it)}: ${md(x).replace("-", "/")}, by date") }
        return null
    }

    /**
     * Priority: the proper's own entry, then the calendar's lesson, then the Holy Day's proper,
     * each skipped when absent.
     */
    private fun pick(prop: JSONArray?, i: Int, cal: String?, h: String?): String? {
        return strs(prop, i) ?: cal ?: h
    }
    /**
     * Null for a null array, an index past the end or a JSON null entry.
     */
    private fun strs(a: JSONArray?, i: Int): String? = if (a != null && i < a.length() && !a.isNull(i)) a.getString(i) else null
    private fun hs(hp: JSONObject?, a: String, i: Int) = if (hp != null) strs(hp.optJSONArray(a), i) else null

    /**
     * Psalms as one string, then the two lessons in order, null where none was found.
     */
    class Part(val psalms: String, val lessons: List<String?>)
    /**
     * anchorKind is "sunday", "holyday" or "weekday"; text is the rubric; celebration is set only
     * when a Holy Day falls on a Sunday and its propers are not used.
     */
    class Reading(val title: String, val lines: List<String>, val mp: Part, val ep: Part, val anchorKind: String, val anchorKey: String, val text: String, val celebration: Celebration?)
    // The Epistle and Gospel of a Holy Day that falls on a Sunday and gives way to it.
    class Celebration(val name: String, val lines: List<String>)
    private class TRow(val key: String, val lessons: List<String?>)

    /** The Lessons for a date from the lesson table, or null when the table has no row for it. */
    private fun tableRow(x: LocalDate, sun: Sun?): TRow? {
        /**
         * The lesson table is optional; without one the result is null and on falls back to
         * propers and the calendar.
         */
        val t = d().optJSONObject("lessonTable") ?: return null
        val m = md(x)
        val dow = Liturgical.dow(x)
        val y = x.year
        /**
         * A "date:MM-DD" row applies on weekdays, and on Sundays only for 25 to 28 December, 1
         * January and 6 January; other Sundays use their Sunday key; weekdays use "<preceding
         * Sunday key>+<dow>", e.g. the Tuesday after trinity-3 gives "trinity-3+2".
         */
        val key: String? = if (t.has("date:$m") && (sun == null || m.matches(Regex("^(12-2[5-8]|01-01|01-06)$")))) "date:$m"
                          else if (dow == 0) sun?.key
                          else {
                              // s1 is the Sunday on or before x; a weekday after 6 January whose
                              // Sunday fell on or before it uses "epiphany-0+dow", e.g. Thursday 9
                              // January after Sunday 5 January gives "epiphany-0+4".
                              val s1 = add(x, -dow); val ep = LocalDate.of(y, 1, 6)
                              if (x.isAfter(ep) && !s1.isAfter(ep)) "epiphany-0+$dow"
                              else sundayOf(s1)?.let { "${it.key}+$dow" }
                          }
        /**
         * No key or no row gives null, so the caller's other sources are used.
         */
        if (key == null || !t.has(key)) return null
        val r = t.get(key)
        // A string row refers to the row of the Sunday's Collect, Epistle and Gospel key.
        val row = if (r is String) { val alias = sun?.ceg ?: return null; if (t.has(alias)) t.get(alias) else return null } else r
        if (row !is JSONArray) return null
        /**
         * Empty entries become null, so ["Isa 1", "", ...] gives a null first-lesson slot for
         * Evening Prayer in the same way as a missing one.
         */
        val lessons = (0 until row.length()).map { row.optString(it, "").ifEmpty { null } }
        return TRow(key, lessons)
    }

    fun on(x: LocalDate): Reading {
        // 29 February reads the 28 February calendar row unless the calendar has its own entry.
        val d = d(); val dk = if (md(x) == "02-29" && !d.getJSONObject("calendar").has("02-29")) "02-28" else md(x)
        val sun0 = sundayOf(x); val holy = holyOf(x)
        // A psalmDay table, where the singing book has one, gives the day of the Psalter;
        // otherwise the 31st repeats the 30th.
        val dom = x.dayOfMonth; val sdd = sd()
        // A psalmDay table, when present, must hold the key, as getInt reads it directly;
        // otherwise the day of month is capped at 30.
        val pd = sdd.optJSONObject("psalmDay")?.getInt(dk)
            ?: kotlin.math.min(dom, 30)
        // Psalter rows are zero-based, so day pd is at index pd - 1; entry 0 is Morning Prayer and
        // entry 1 Evening Prayer.
        val pdRow = sdd.getJSONArray("psalter").getJSONArray(pd - 1)
        // Calendar lessons are ordered MP first and second, then EP first and second.
        val cl = d.getJSONObject("calendar").optJSONObject(dk)?.optJSONArray("lessons")
        val hp = if (holy != null) d.getJSONObject("holydays").optJSONObject(holy.key) else null
        // A Holy Day's propers are used only when the book has an entry for it and the day is not
        // a Sunday, or is a Sunday in PREVAIL; on other Sundays the Sunday's propers apply.
        val useHoly = holy != null && hp != null && (sun0 == null || sun0.key in PREVAIL)
        val p = if (useHoly) hp else if (sun0 != null) d.getJSONObject("sundays").optJSONObject(sun0.key) else null
        // Proper psalms follow the same Sunday rule but need only an entry in the singing book,
        // not a Holy Day proper.
        val pp = if (holy != null && (sun0 == null || sun0.key in PREVAIL) && sdd.getJSONObject("psalms").has(holy.key))
            sdd.getJSONObject("psalms").optJSONObject(holy.key)
            else if (sun0 != null) sdd.getJSONObject("psalms").optJSONObject(sun0.key) else null
        // When proper psalms exist, both "mp" and "ep" must be present, as getString reads them
        // directly.
        val psMp = pp?.getString("mp") ?: pdRow.getString(0); val psEp = pp?.getString("ep") ?: pdRow.getString(1)
        // The lesson table is skipped when Holy Day propers are used; a table row replaces all
        // four lessons at once.
        val tr = if (!useHoly) tableRow(x, sun0) else null
        val mpLessons = tr?.let { listOf(it.lessons[0], it.lessons[1]) }
            ?: listOf(pick(p?.optJSONArray("mp"), 0, strs(cl, 0), hs(hp, "mp", 0)), pick(p?.optJSONArray("mp"), 1, strs(cl, 1), hs(hp, "mp", 1)))
        val epLessons0 = tr?.let { listOf(it.lessons[2], it.lessons[3]) }
            ?: listOf(pick(p?.optJSONArray("ep"), 0, strs(cl, 2), hs(hp, "ep", 0)), pick(p?.optJSONArray("ep"), 1, strs(cl, 3), hs(hp, "ep", 1)))
        // On a plain weekday Evening Prayer takes the Eve lessons of tomorrow's Holy Day,
        // unless tomorrow is a Sunday that does not give way to it.
        val tm = add(x, 1)
        // Tomorrow's Holy Day and Sunday decide whether tonight keeps its Eve.
        val th = holyOf(tm); val ts = sundayOf(tm)
        val eve = if (th != null) d.getJSONObject("holydays").optJSONObject(th.key)?.optJSONArray("eve") else null
        // Only a weekday that keeps no Holy Day propers of its own gives way, and only when
        // tomorrow is not a Sunday or is a PREVAIL Sunday; both Evening Prayer lessons then come
        // from the eve pair.
        val eveOf = if (eve != null && sun0 == null && !useHoly && (ts == null || ts.key in PREVAIL)) th!!.key else null
        val epLessons = if (eveOf != null) listOf(strs(eve, 0), strs(eve, 1)) else epLessons0
        // Anchor for this day
        val sun = sun0 ?: run {
            // A weekday anchors on the Sunday before it; when that Sunday has no key (Christmas
            // Day or 6 January) its Holy Day stands in with its own slug and name, and otherwise
            // the anchor is null.
            val us = sundayOf(add(x, -Liturgical.dow(x)))
            us ?: holyOf(add(x, -Liturgical.dow(x)))?.let { Sun(it.key, null, it.text, holySlug(it.key), it.name) }
        }
        // A Holy Day on a weekday uses its own Collect, Epistle and Gospel; otherwise the anchor's
        // slug or one derived from its ceg key is used, so weekdays repeat the Sunday's.
        val c = ceg(if (holy != null && sun0 == null) holySlug(holy.key) else sun?.let { it.slug ?: sundaySlug(it.ceg ?: "") })
        val title = when {
            holy != null && sun0 == null -> holyName(holy.key)!!
            sun0 != null && sun0.key == "trinity-27" -> "The Sunday next before Advent"
            sun != null -> sun.name ?: sundayName(sun.ceg ?: "") ?: sun.key
            else -> DAYN[Liturgical.dow(x)]
        }
        var t2 = title
        // A plain weekday is titled after its anchor, e.g. "Tuesday after Second Sunday in
        // Advent".
        if (sun0 == null && holy == null && sun != null) t2 = "${DAYN[Liturgical.dow(x)]} after ${if (sun.key == "trinity-27") "the Sunday next before Advent" else (sun.name ?: sundayName(sun.ceg ?: "") ?: sun.key)}"
        // The text states what was chosen and why.
        val rubric = ArrayList<String>()
        // The first clause explains the day: the Sunday's own derivation, the weekday rule with
        // the anchor's, or the Holy Day's.
        when {
            sun0 != null -> rubric.add(sun0.text)
            holy == null -> if (sun != null) rubric.add("a weekday: the Collect, Epistle and Gospel of the Sunday serve all the week after (${sun.text})")
            else -> rubric.add(holy.text)
        }
        // The psalm clause names the proper psalms or the psalter day with the rule that chose it,
        // e.g. day 31 gives "the 30th day" and its note.
        rubric.add(if (pp != null) "the Proper Psalms of the day" else ("the Psalms of the ${nth(pd)} day of the Psalter" +
            when {
                sdd.has("psalmDay") -> " (the 1549 rule: thirty days a month, February begins on 31 January and ends on 1 March, the 31st repeats the 30th)"
                dom == 31 -> " (the 31st reads the psalms of the 30th)"
                else -> " (the Psalter is read through once every month)"
            }))
        if (eveOf != null) rubric.add("Evening Prayer: the lessons for the Eve of ${holyName(eveOf)}")
        // The lessons clause follows the same precedence as the lessons: table row, then propers,
        // then calendar.
        rubric.add(when {
            tr != null -> "the Lessons of the Table of Lessons for the Christian Year (${tr.key})"
            // p non-null without useHoly means Sunday propers, so sun0 is set there.
            p != null -> "the Proper Lessons of ${if (useHoly) holyName(holy.key) else sundayName(sun0!!.key)}"
            else -> "the Lessons of the Calendar for ${x.monthValue.toString().padStart(2, '0')}/${x.dayOfMonth.toString().padStart(2, '0')}"
        })
        // Shown alongside the Sunday's Epistle and Gospel; the lines are empty when the Holy Day
        // has no "ceg" entry.
        val celebration = if (holy != null && sun0 != null && !useHoly) {
            val hc = ceg(holySlug(holy.key))
            Celebration(holyName(holy.key)!!, if (hc != null) egLines(hc) else emptyList())
        } else null
        // anchorKey falls back to the MM-DD key on a plain weekday, e.g. "07-14".
        return Reading(t2, if (c != null) egLines(c) else emptyList(), Part(psMp, mpLessons), Part(psEp, epLessons), if (sun0 != null) "sunday" else if (holy != null) "holyday" else "weekday", sun0?.key ?: holy?.key ?: md(x), rubric.joinToString("; "), celebration)
    }

    /**
     * isNull is true for a missing key as well as a JSON null, so either line can be absent.
     */
    private fun egLines(c: JSONObject): List<String> = listOfNotNull(if (c.isNull("epistle")) null else "Epistle: ${c.getString("epistle")}", if (!c.isNull("gospel")) "Gospel: ${c.getString("gospel")}" else null)

    /**
     * Looks the slug up in the readings book's "ceg" map, which must exist.
     */
    private fun ceg(slug: String?): JSONObject? = if (slug == null) null else d().getJSONObject("ceg").optJSONObject(slug)
    private fun sundaySlug(key: String): String? {
        // A non-empty cegAlias entry in the readings book overrides the derived slug.
        d().optJSONObject("cegAlias")?.optString(key, "")?.takeIf { it.isNotEmpty() }?.let { return it }
        // Derived slugs: "trinity-25" gives "twenty-fifth-sunday-after-trinity", "lent-6" gives
        // "sunday-next-easter", and every christmas-N gives "sunday-after-christmas-day".
        val m = SUN_RE.find(key); val o = if (m != null) ORD[m.groupValues[2].toInt() - 1] else ""
        if (m != null) return when (m.groupValues[1]) {
            "advent" -> "$o-sunday-advent"; "christmas" -> "sunday-after-christmas-day"; "epiphany" -> "$o-sunday-after-epiphany"
            "lent" -> if (m.groupValues[2].toInt() == 6) "sunday-next-easter" else "$o-sunday-lent"
            "easter" -> "$o-sunday-after-easter"; else -> "$o-sunday-after-trinity"
        }
        return mapOf("septuagesima" to "sunday-called-septuagesima", "sexagesima" to "sunday-called-sexagesima",
            "quinquagesima" to "sunday-called-quinquagesima", "easter-day" to "easter-day",
            "ascension-1" to "sunday-after-ascension-day", "whitsunday" to "whitsunday", "trinity" to "trinity-sunday")[key]
    }

    // ---- breviary ----
    class Hour(val key: String, val label: String, val refs: List<String>, val canticles: List<String> = emptyList())
    /**
     * anchorKind and anchorKey come from on() for office(), and are "feast", "season" or "weekday"
     * with a feast key or day number for breviary().
     */
    class Office(val hours: List<Hour>, val anchorKind: String, val anchorKey: String, val text: String)

    /**
     * Morning and Evening Prayer for a date: the psalms and lessons of [on], with the proper
     * canticles at Morning Prayer.
     */
    fun office(x: LocalDate): Office {
        /**
         * Built on on(), so the selected readings and singing books apply.
         */
        val r = on(x)
        val hours = listOf(
            Triple("MP", "Mattins (Morning Prayer)", r.mp),
            Triple("EP", "Evensong (Evening Prayer)", r.ep)
        ).map { (key, label, part) ->
            Hour(key, label, listOf(part.psalms) + part.lessons.filterNotNull(), canticlesOf(x, key))
        }
        return Office(hours, r.anchorKind, r.anchorKey, r.text)
    }

    // Morning Prayer only: proper canticles for Easter Day and for Ash Wednesday to Easter Even.
    private fun canticlesOf(x: LocalDate, hour: String): List<String> {
        // Evening Prayer never gets proper canticles here.
        if (hour != "MP") return emptyList()
        val n = days(x, ChristianCalendars.easterWestern(x.year))            // -1 is Holy Saturday
        return when {
            n == 0 -> listOf("1 Corinthians 5:7-8", "Romans 6:9-11", "1 Corinthians 15:20-22")
            // -46 is Ash Wednesday and -1 Easter Even, so the Sundays in Lent are included.
            n in -46..-1 -> listOf("Song of the Three Children 1:35-66")
            else -> emptyList()
        }
    }

    // Whether x is the Wednesday, Friday or Saturday after the first Wednesday following the given date.
    private fun emberAfter(y: Int, m: Int, dd: Int, x: LocalDate): Boolean {
        // w is the days from t to the next Wednesday strictly after it, 1 to 7; with 14 September
        // on a Monday, w = 2, and Wednesday 16th, Friday 18th and Saturday 19th give n - w of 0, 2
        // and 3.
        val t = LocalDate.of(y, m, dd); var w = (3 - Liturgical.dow(t) + 7) % 7; if (w == 0) w = 7
        val n = days(x, t); return n - w in listOf(0, 2, 3)
    }

    // The penitential season of a date: a weekday of Advent, Septuagesima to Holy Saturday,
    // or the Ember Days of September and December.
    private class Season(val pen: Boolean, val why: String?, val kind: String?, val sunday: Boolean)
    private fun seasonOf(x: LocalDate): Season {
        /**
         * Easter of x's own year, so offsets from Septuagesima to Easter Even stay within that
         * year.
         */
        val y = x.year; val e = ChristianCalendars.easterWestern(y); val o = days(x, e); val d = Liturgical.dow(x)
        var why: String? = null; var kind: String? = null
        /**
         * The first matching branch wins: Advent weekdays run from Advent Sunday to 24 December,
         * the Septuagesima span includes its Sundays, and the Ember branches skip Sundays.
         */
        if (d != 0 && days(x, ChristianCalendars.advent(y)) >= 0 && days(x, LocalDate.of(y, 12, 25)) < 0) { why = "a weekday of Advent"; kind = "advent" }
        else if (o in -63..-1) { why = if (d == 0) "a Sunday from Septuagesima to Easter" else "a day from Septuagesima to Holy Saturday"; kind = "lent" }
        else if (d != 0 && emberAfter(y, 9, 14, x)) { why = "an Ember day (after 14 September)"; kind = "ember" }
        else if (d != 0 && x.monthValue == 12 && emberAfter(y, 12, 13, x)) { why = "an Ember day (after 13 December)"; kind = "ember" }
        /**
         * pen is true when any branch matched; sunday records whether x is a Sunday.
         */
        return Season(why != null, why, kind, d == 0)
    }

    // Holy Days that take their own Office in the breviary.
    private val FEAST_KEYS = setOf("circumcision","epiphany","paul","purification","matthias","annunciation",
        "mark","philip-james","barnabas","john-baptist","peter","james","bartholomew","matthew","michael",
        "luke","simon-jude","all-saints","andrew","thomas","nativity","stephen","john","innocents",
        "thursday-before-easter","good-friday","easter-even","easter-day","easter-monday","easter-tuesday",
        "ascension","whitsunday","whit-monday","whit-tuesday","trinity")
    // The feast of a date when the year row names none: a listed Holy Day, or Trinity Sunday.
    private fun defaultFeast(x: LocalDate): String? {
        // Only Holy Days in FEAST_KEYS count, so Ash Wednesday and the Monday to Wednesday before
        // Easter fall through.
        holyOf(x)?.let { if (it.key in FEAST_KEYS) return it.key }
        sundayOf(x)?.let { if (it.key == "trinity") return it.key }
        return null
    }

    // The breviary row of a year, keyed by the date of Easter (MMDD) with "L" in a leap year;
    // its "o" map names the feast of a date, "-" for none.
    private fun yearRow(y: Int): JSONObject? {
        // Keyed by Easter's month * 100 + day: Easter on 9 April gives "409", or "409L" in a leap
        // year; 27 March gives "327".
        val e = ChristianCalendars.easterWestern(y)
        // The 1662 payload must have a "breviary" object; a missing "years" map or row gives null.
        val years = b62().getJSONObject("breviary").optJSONObject("years")
        val leap = if (Year.isLeap(y.toLong())) "L" else ""
        return years?.optJSONObject("${e.monthValue * 100 + e.dayOfMonth}$leap")
    }
    private fun feastKey(x: LocalDate): String? {
        val row = yearRow(x.year)
        val o = row?.optJSONObject("o"); val k = md(x)
        // A "-" entry means no feast even where defaultFeast would find one; dates absent from "o"
        // fall back to defaultFeast.
        return if (o != null && o.has(k)) o.getString(k).takeIf { it != "-" } else defaultFeast(x)
    }

    private fun refsOf(a: JSONArray): List<String> = (0 until a.length()).map { a.getString(it) }

    /** The hours of a feast: its paschal form (key:p) for 56 days from Easter where it has one, by day of week where it has a byDow list. */
    private fun feastHours(key: String, x: LocalDate): JSONObject {
        val f = b62().getJSONObject("breviary").getJSONObject("feasts")
        val n = days(x, ChristianCalendars.easterWestern(x.year))
        // n from 0 to 55 covers Easter Day to the Saturday before Trinity Sunday.
        var v = if (n in 0..55) f.optJSONObject("$key:p") else null
        // The base form must exist for any key the year row or defaultFeast can produce, as
        // getJSONObject reads it directly.
        if (v == null) v = f.getJSONObject(key)
        // byDow is indexed by Liturgical.dow, 0 being Sunday.
        if (v.has("byDow")) v = v.getJSONArray("byDow").getJSONObject(Liturgical.dow(x))
        return v
    }

    /**
     * Trinity has no Holy Day entry, so it is named here; other unknown keys come back as-is.
     */
    private fun feastName(key: String) = holyName(key) ?: if (key == "trinity") "Trinity Sunday" else key

    /**
     * The eight hours of the Anglican Breviary for a date: the feast's psalms where a feast is kept,
     * else the weekly psalter, with penitential Lauds in season.
     */
    fun breviary(x: LocalDate): Office {
        val dow = Liturgical.dow(x)
        val b = b62().getJSONObject("breviary")
        val key = feastKey(x)
        val f = if (key != null) feastHours(key, x) else null
        val sn = seasonOf(x)
        val pen = f == null && sn.pen                        // a day without a feast takes the season's Lauds
        val h = holyOf(x)
        val tom = add(x, 1)
        // Tomorrow's feast, looked up the same way, decides first Vespers tonight.
        val tkey = feastKey(tom)
        val row = yearRow(x.year)
        val today = md(x)
        var ve: List<String>; var co: List<String>; var vnote: String? = null
        // Tomorrow's feast is tested before today's second Vespers, so a feast followed by another
        // yields its Vespers unless "vs" lists today.
        when {
            // Tomorrow's feast takes Vespers and Compline unless the year row lists today under "vs".
            tkey != null && !inList(row, today, "vs") -> {
                // feastHours gets tomorrow's date, so the paschal form and byDow entry are chosen
                // for tomorrow.
                val t = feastHours(tkey, tom)
                ve = refsOf(t.getJSONArray("V1")); co = refsOf(t.getJSONArray("CO"))
                vnote = "Vespers and Compline are the first of ${feastName(tkey)}"
            }
            // A feast day listed under "vt" takes Vespers and Compline of tomorrow's weekday.
            key != null && inList(row, today, "vt") -> {
                // The weekly VE and CO tables are indexed by tomorrow's day of week.
                val td = Liturgical.dow(tom)
                ve = refsOf(b.getJSONArray("VE").getJSONArray(td)); co = refsOf(b.getJSONArray("CO").getJSONArray(td))
                vnote = "Vespers and Compline are the first of the next day"
            }
            // Otherwise a feast keeps its own second Vespers (V2) and Compline.
            f != null -> { ve = refsOf(f.getJSONArray("V2")); co = refsOf(f.getJSONArray("CO")) }
            else -> { ve = weekly(b, dow, "VE"); co = weekly(b, dow, "CO") }
        }
        // BREV fixes the order of the eight hours.
        val hours = BREV.map { (k, label) -> Hour(k, label, when {
            k == "VE" -> ve
            k == "CO" -> co
            // A feast with a null or missing MA takes the weekly Mattins of its weekday.
            f != null -> if (k == "MA" && f.isNull("MA")) weekly(b, dow, "MA") else refsOf(f.getJSONArray(k))
            else -> when {
                // LP is the penitential Lauds of the weekly table.
                k == "LA" && pen -> weekly(b, dow, "LP")
                // Only Sundays from Septuagesima to Palm Sunday reach this branch; Psalms 93 and
                // 100 replace the first reference of the weekly Prime.
                k == "PR" && dow == 0 && pen && sn.sunday && sn.kind == "lent" ->
                    listOf("Psalm 93", "Psalm 100") + weekly(b, dow, "PR").drop(1)
                else -> weekly(b, dow, k)
            }
        }) }
        var text: String
        if (key != null) {
            // The feast is kept on its own day when holyOf names the same key; the text then uses
            // holyOf's derivation, otherwise the year row placed it here.
            val eve = h != null && h.key == key
            val name = if (eve) h.text else if (key == "trinity") "Trinity Sunday: Easter + 56 days" else "${feastName(key)}, moved to this day from its own"
            text = "$name; the psalms of the feast (the Roman Breviary of Divino Afflatu, in the Prayer Book's numbering)"
        } else
            text = "the weekly psalter of the Anglican Breviary (the Roman psalter of Divino Afflatu in the Prayer Book's psalms), ${DAYN[dow]}" +
                (if (pen) "; Lauds of the penitential kind: ${sn.why} (the Time governs the day)" else "")
        // A penitential Friday gives anchor key "5:pen", a plain Friday "5".
        return Office(hours, if (key != null) "feast" else if (pen) "season" else "weekday",
            if (key != null) key else "$dow" + (if (pen) ":pen" else ""), text + (vnote?.let { "; $it" } ?: ""))
    }

    /**
     * Reads the table for hour k, then the row for the day of week.
     */
    private fun weekly(b: JSONObject, dow: Int, k: String) = refsOf(b.getJSONArray(k).getJSONArray(dow))

    /**
     * True when the named array of the year row contains today's MM-DD; a missing row or array
     * gives false.
     */
    private fun inList(row: JSONObject?, today: String, name: String) =
        row?.optJSONArray(name)?.let { a -> (0 until a.length()).any { a.getString(it) == today } } ?: false

    private val BREV = listOf("MA" to "Mattins", "LA" to "Lauds", "PR" to "Prime", "TE" to "Terce",
                              "SE" to "Sext", "NO" to "None", "VE" to "Vespers", "CO" to "Compline")

    fun events(first: LocalDate, last: LocalDate): Map<LocalDate, List<CalEvent>> {
        // TreeMap keeps dates in order; a date can carry several events.
        val out = TreeMap<LocalDate, MutableList<CalEvent>>()
        fun put(x: LocalDate, name: String?, type: String) {
            // Names that are null and dates outside first..last are dropped here, so the year loop
            // can compute dates freely.
            if (name == null || x.isBefore(first) || x.isAfter(last)) return
            // The label reads e.g. "6 Jan".
            out.getOrPut(x) { ArrayList() }.add(CalEvent(name, type, "", x, "${x.dayOfMonth} ${x.month.getDisplayName(TextStyle.SHORT, Locale.ENGLISH)}"))
        }
        var x = first
        // Each Sunday gets "Lord's Day" first, so a Sunday feast is listed after it.
        while (!x.isAfter(last)) { if (Liturgical.dow(x) == 0) put(x, "Lord's Day", "sabbath"); x = x.plusDays(1) }
        for (y in (first.year - 1)..last.year) {
            val e = ChristianCalendars.easterWestern(y)
            // Every HOLY_FIXED date for the year, named through holyName so extraHoly names win.
            for ((md, key) in HOLY_FIXED) put(LocalDate.of(y, md.substring(0, 2).toInt(), md.substring(3).toInt()), holyName(key), "feast")
            // extraHoly entries each need "date" and "name"; they are added even when HOLY_FIXED
            // already lists that date.
            extra()?.let { e2 -> for (k in e2.keys()) { val o = e2.getJSONObject(k); val d = o.getString("date"); put(LocalDate.of(y, d.substring(0, 2).toInt(), d.substring(3).toInt()), o.getString("name"), "feast") } }
            // The Monday to Wednesday before Easter give null names and are dropped; Ash Wednesday
            // and Good Friday are "fast", the listed Easter and Whitsun days "feast", and the rest
            // "notable".
            for ((off, key) in HOLY_EASTER) put(add(e, off),
                when (key) {
                    "monday-before-easter", "tuesday-before-easter", "wednesday-before-easter" -> null
                    else -> holyName(key) + (if (key == "thursday-before-easter") " (Maundy Thursday)" else "")
                },
                when { key == "ash-wednesday" || key == "good-friday" -> "fast"; key in setOf("easter-day", "ascension", "whitsunday", "easter-monday", "easter-tuesday", "whit-monday", "whit-tuesday") -> "feast"; else -> "notable" })
            put(add(e, -7), "The Sunday next before Easter (Palm Sunday)", "notable")
            put(add(e, -63), "Septuagesima", "notable"); put(add(e, -56), "Sexagesima", "notable"); put(add(e, -49), "Quinquagesima", "notable")
            put(add(e, 56), "Trinity Sunday", "notable")
            // Advent Sunday is the only Sunday here typed "feast".
            put(ChristianCalendars.advent(y), "Advent Sunday", "feast")
        }
        return out
    }
}
