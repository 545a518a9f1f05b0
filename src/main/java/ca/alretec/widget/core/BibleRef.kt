/*
 * Turns free-text scripture references into KJV-numbered ranges, prints them back as full or
 * compact citations, converts ranges between KJV and other numbering traditions through a JSON
 * verse map, and resolves ranges to verse text. Every function reads shared state that init sets
 * up: the book list, the lowercased name lookup, the verse map and the chapter fetch. Until init
 * runs, ready is false and lookups fall back to identity or empty results. A typical path is
 * parse, then toKjv or toKjvFrom, then kjvVerses and passages, with format or compact used for
 * display.
 */
package ca.alretec.widget.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses scripture references, normalises them to KJV numbering and cross-maps them to other
 * traditions, offline, from the bundled texts and the verse map.
 *
 * A [Range] carries its own end book [Range.b2] (a reference can run across a book seam), and the
 * conversion helpers map each end within its own book.
 */
object BibleRef {

    /**
     * Start is b c1:v1 and end is b2 c2:v2. A null v2 means the range runs to the end of chapter
     * c2, and v1 == 1 with v2 == null means whole chapters. excl marks an end that is exclusive,
     * from the "before" form; only toKjv reads it.
     */
    data class Range(val b: String, val c1: Int, val v1: Int, val b2: String, val c2: Int, val v2: Int?, val excl: Boolean = false)
    /**
     * A position in the numbering of its own lang; anchorTo re-expresses it in another language.
     */
    data class Anchor(val lang: String, val b: String, val c: Int, val v: Int)
    data class Pos(val b: String, val c: Int, val v: Int)
    /**
     * One native chapter's worth of passages output; verses holds (native verse, text) pairs in
     * the order they were produced, and text is null when the language has no chapter data.
     */
    class Seg(val b: String, val c: Int, val lang: String) {
        val title = ArrayList<String>()
        val verses = ArrayList<Pair<Int, String?>>()
    }

    /** Digit display hook. */
    var dispNum: ((Int) -> String)? = null
    /**
     * Used by bookName only when shown is true; a null result falls back to the book's own name.
     */
    var dispName: ((String) -> String)? = null
    /** A number as displayed: through [dispNum] when set, else plain digits. */
    fun num(n: Int): String = dispNum?.invoke(n) ?: n.toString()

    /**
     * names are aliases that init registers in byName alongside the lowercased code.
     */
    private class Book(val code: String, val name: String, val names: List<String>)

    private var books: List<Book> = emptyList()
    private val byName = HashMap<String, String>()                  // lowercased name/abbrev -> book code
    private var map = JSONObject()                                  // verse map
    /**
     * Returns a book's chapters as an array of verse-string arrays, read as chapter-1 then verse-1
     * by passages and nativeCount; null means no text for that language and book.
     */
    private var get: (String, String) -> JSONArray? = { _, _ -> null }   // native chapter fetch
    /**
     * Keyed "lang|book" and filled lazily by inverse; init clears it because it is derived from
     * map.
     */
    private val invCache = HashMap<String, Map<String, IntArray>>()

    fun init(booksJson: JSONArray, mapJson: JSONObject, getBook: (String, String) -> JSONArray?) {
        // Each booksJson entry is read as [code, name, [aliases...]].
        books = (0 until booksJson.length()).map { i ->
            val b = booksJson.getJSONArray(i)
            Book(b.getString(0), b.getString(1),
                (0 until b.getJSONArray(2).length()).map { b.getJSONArray(2).getString(it) })
        }
        map = mapJson
        get = getBook
        byName.clear(); invCache.clear()
        // On an alias collision the later book wins; each code is also registered as its own
        // lowercase alias.
        for (b in books) { for (n in b.names) byName[n.lowercase()] = b.code; byName[b.code.lowercase()] = b.code }
    }

    val ready: Boolean get() = books.isNotEmpty()

    /** Book display name; when [shown], the [dispName] hook is tried first. */
    fun bookName(code: String, shown: Boolean = false): String =
        (if (shown) dispName?.invoke(code) else null) ?: books.firstOrNull { it.code == code }?.name ?: code
    private fun bookIndex(code: String) = books.indexOfFirst { it.code == code }
    /**
     * The map's "kjv" object holds, per book, an array of verse counts indexed by chapter-1.
     */
    private fun kjvArr(b: String): JSONArray? = map.optJSONObject("kjv")?.optJSONArray(b)
    /**
     * Yields 0 for an unknown book or an out-of-range chapter, and callers treat 0 as "count
     * unknown".
     */
    private fun kjvCount(b: String, c: Int) = kjvArr(b)?.let { if (c in 1..it.length()) it.getInt(c - 1) else 0 } ?: 0
    private fun chapters(b: String) = kjvArr(b)?.length() ?: 0

    /**
     * Captures an optional leading 1–3, letters and spaces taken lazily, and an optional period,
     * ending before a digit, the end of the text or a dash. For "1 John 3:16" it captures "1
     * John".
     */
    private val BOOK_AT = Regex("^((?:[1-3]\\s?)?[A-Za-z][A-Za-z ]*?\\.?)(?=\\s*\\d|\\s*\$|\\s*[-\u2013\u2014])")

    private class Found(val code: String, val rest: String)
    /**
     * Trailing words are dropped one by one until a known name matches. The rest is the text after
     * that name's first occurrence and a period after it.
     */
    private fun findBook(s: String): Found? {
        val m = BOOK_AT.find(s) ?: return null
        // For "Song of Solomon 2:1", an unknown full candidate is shortened to "Song of", then to
        // "Song", until byName knows one.
        var cand = m.groupValues[1].trim().trimEnd('.')
        while (cand.isNotEmpty()) {
            byName[cand.lowercase()]?.let {
                // The cut point is the first case-insensitive occurrence of the matched candidate,
                // so the rest starts right after the name.
                return Found(it, s.substring(s.lowercase().indexOf(cand.lowercase()) + cand.length).trimStart('.').trim())
            }
            // Removes the last word together with the spaces before it.
            cand = cand.replace(Regex("\\s*\\S*$"), "")
        }
        return null
    }

    /**
     * Parse Bible references from common notations: ';'- and ','-separated parts, chapter and
     * verse ranges, and ranges ending in another book.
     */
    fun parse(text0: String?): List<Range> {
        val out = ArrayList<Range>()
        var b: String? = null
        var lastVerseForm = false
        // Unifies en dash, em dash and minus into "-" and collapses whitespace, so the later
        // patterns only need to handle "-" and single spaces.
        val t0 = (text0 ?: "").replace(Regex("[\u2013\u2014\u2212]"), "-").replace(Regex("\\s+"), " ").trim()
        // Drops verse-part letters ("16a" becomes "16") and a digit-free label ending in ": " when
        // a book follows, so "Reading: Gen 1:1" becomes "Gen 1:1".
        val t = t0.replace(Regex("(\\d)[a-c](?![A-Za-z])"), "$1").replace(Regex("^[^0-9:;]+:\\s+(?=[1-3]?\\s?[A-Za-z])"), "")
        for (part0 in t.split(";")) {
            // Splits on a comma only when a book name or a digit follows it.
            for (sub0 in part0.split(Regex(",(?=\\s*(?:[1-3]?\\s?[A-Za-z]|\\d))"))) {
                val sub = sub0.trim().replace(Regex("^[^0-9:;A-Za-z]+"), "")
                if (sub.isEmpty()) continue
                val bk = findBook(sub)
                var rest = sub
                // A part without its own book inherits the previous one; parts seen before any
                // book are skipped.
                if (bk != null) { b = bk.code; rest = bk.rest; lastVerseForm = false }
                if (b == null) continue
                val lastB = b
                var c1: Int; var v1 = 1; var c2: Int; var v2: Int? = null
                var excl = false
                var b2 = lastB
                when {
                    // A bare book becomes whole chapters 1 through its last KJV chapter, or 0 when
                    // the map lacks the book.
                    rest.isEmpty() -> { c1 = 1; c2 = chapters(lastB); v1 = 1; v2 = null }
                    // "3:1-before 4:5" gives end 4:5 with excl set, and toKjv later steps it back
                    // one verse.
                    Regex("^(\\d+):(\\d+)\\s*-\\s*before\\s+(\\d+):(\\d+)$", RegexOption.IGNORE_CASE).matches(rest) -> {
                        val m = Regex("^(\\d+):(\\d+)\\s*-\\s*before\\s+(\\d+):(\\d+)$", RegexOption.IGNORE_CASE).find(rest)!!
                        c1 = m.groupValues[1].toInt(); v1 = m.groupValues[2].toInt()
                        c2 = m.groupValues[3].toInt(); v2 = m.groupValues[4].toInt(); excl = true; lastVerseForm = true
                    }
                    else -> {
                        // Chapter range into another book: "50-Exod 2" gives groups "50", "Exod",
                        // "2", and findBook("Exod 2") leaves rest "2".
                        val a = Regex("^(\\d+)\\s*-\\s*(.+?)\\s+(\\d+)$").find(rest)
                        val aBook = a?.let { findBook("${it.groupValues[2]} ${it.groupValues[3]}") }
                        val num = a?.groupValues?.get(1)
                        if (a != null && aBook != null && Regex("^\\d+$").matches(aBook.rest)) {
                            // Such a range is whole chapters, with an open end in b2.
                            c1 = num!!.toInt(); b2 = aBook.code; c2 = aBook.rest.toInt(); v2 = null; lastVerseForm = false
                        } else {
                        // "c:v-tail": the tail may be another book's c:v, a c:v in the same book,
                        // or a verse in the same chapter; any other tail drops the part via
                        // continue.
                        val m1 = Regex("^(\\d+):(\\d+)\\s*-\\s*(.+)$").find(rest)
                        if (m1 != null) {
                            c1 = m1.groupValues[1].toInt(); v1 = m1.groupValues[2].toInt()
                            val tail = m1.groupValues[3].trim()
                            val bb = findBook(tail)
                            if (bb != null) { b2 = bb.code; val m2 = Regex("^(\\d+):(\\d+)$").find(bb.rest) ?: continue
                                c2 = m2.groupValues[1].toInt(); v2 = m2.groupValues[2].toInt() }
                            else {
                                val m2 = Regex("^(\\d+):(\\d+)$").find(tail)
                                if (m2 != null) { c2 = m2.groupValues[1].toInt(); v2 = m2.groupValues[2].toInt() }
                                else { val m3 = Regex("^(\\d+)$").find(tail) ?: continue
                                    // "3:16-18" gives c2 = 3 and v2 = 18.
                                    c2 = c1; v2 = m3.groupValues[1].toInt() }
                            }
                            lastVerseForm = true
                        } else {
                            val m2 = Regex("^(\\d+):(\\d+)$").find(rest)
                            if (m2 != null) { c1 = m2.groupValues[1].toInt(); c2 = c1; v1 = m2.groupValues[2].toInt(); v2 = v1; lastVerseForm = true }
                            else {
                                val m3 = Regex("^(\\d+)\\s*-\\s*(\\d+)$").find(rest)
                                if (m3 != null) {
                                    // Without a new book, after a verse-form part, "5-7" means
                                    // verses 5–7 of the previous range's end chapter: "Gen 1:3,
                                    // 5-7" yields 1:5–7. Otherwise it is a chapter range.
                                    if (bk == null && lastVerseForm) { c1 = lastC(out); c2 = c1; v1 = m3.groupValues[1].toInt(); v2 = m3.groupValues[2].toInt() }
                                    else { c1 = m3.groupValues[1].toInt(); c2 = m3.groupValues[2].toInt(); lastVerseForm = false }
                                } else {
                                    val m4 = Regex("^(\\d+)$").find(rest) ?: continue
                                    // The same rule for a bare number: after "Gen 1:3", a
                                    // following "9" is verse 1:9, but "Gen 9" is chapter 9.
                                    if (bk == null && lastVerseForm) { c1 = lastC(out); c2 = c1; v1 = m4.groupValues[1].toInt(); v2 = v1 }
                                    else { c1 = m4.groupValues[1].toInt(); c2 = c1 }
                                }
                            }
                        }
                        }
                    }
                }
                // A Psalms 151 reference is rewritten as book Ps151, chapter 1, keeping its
                // verses; the end book follows unless it points elsewhere.
                val range = if (lastB == "Psa" && c1 == 151 && c2 == 151) Range("Ps151", 1, v1, if (b2 == "Psa") "Ps151" else b2, 1, v2, excl)
                            else Range(lastB, c1, v1, b2, c2, v2, excl)
                out.add(range); b = lastB
            }
        }
        return out
    }

    /**
     * Chapter 1 when nothing has been parsed yet.
     */
    private fun lastC(out: List<Range>) = if (out.isEmpty()) 1 else out.last().c2

    /** Pretty form, e.g. "Dan. 7:1–11:1". When [shown], book names and numbers go through the
     *  display hooks. */
    fun format(rs: List<Range>, shown: Boolean = false): String = rs.joinToString("; ") { r ->
        val n = bookName(r.b, shown)
        // A whole-chapter range is printed without verse numbers.
        val whole = r.v1 == 1 && r.v2 == null
        // An open end is shown as the last verse of its KJV chapter.
        val v2 = r.v2 ?: kjvCount(r.b2, r.c2)
        // A range crossing books prints both book names, with verses unless it is whole chapters.
        if (r.b2 != r.b) if (whole) "$n ${nn(shown, r.c1)}\u2013${bookName(r.b2, shown)} ${nn(shown, r.c2)}"
            else "$n ${nn(shown, r.c1)}:${nn(shown, r.v1)}\u2013${bookName(r.b2, shown)} ${nn(shown, r.c2)}:${nn(shown, v2)}"
        else if (whole) if (r.c1 == r.c2) "$n ${nn(shown, r.c1)}" else "$n ${nn(shown, r.c1)}\u2013${nn(shown, r.c2)}"
        else if (r.c1 == r.c2) "$n ${nn(shown, r.c1)}:${nn(shown, r.v1)}${if (v2 == r.v1) "" else "\u2013${nn(shown, v2)}"}"
        else "$n ${nn(shown, r.c1)}:${nn(shown, r.v1)}\u2013${nn(shown, r.c2)}:${nn(shown, v2)}"
    }

    private fun nn(shown: Boolean, x: Int?): String =
        if (x == null) "null" else if (shown) num(x) else x.toString()

    /** Compact citation: consecutive verses in one chapter collapse -- "Gen. 22:1–4, 8–14, 19". */
    fun compact(rs: List<Range>, shown: Boolean = false): String {
        // A group is either a verse-run list for one book and chapter (runs set, text null) or
        // preformatted text for anything else.
        class G(val b: String, val c: Int, val runs: ArrayList<IntArray>?, val text: String?)
        val groups = ArrayList<G>()
        for (r in rs) {
            val single = r.c1 == r.c2 && r.b == r.b2
            val whole = r.v1 == 1 && r.v2 == null
            val v2 = r.v2 ?: kjvCount(r.b2, r.c2)      // an open end runs to the chapter's last verse
            val g = groups.lastOrNull()
            /**
             * Only single-chapter, non-whole ranges that follow a run group for the same book and
             * chapter merge into it.
             */
            if (single && !whole && g != null && g.runs != null && g.b == r.b && g.c == r.c1) {
                val l = g.runs.last()
                // A start inside or directly after the last run extends that run; otherwise a new
                // run begins. Inputs 22:1–4, 22:3–6 and 22:8–14 give runs [1,6] and [8,14],
                // because 8 > 6+1.
                if (r.v1 >= l[0] && r.v1 <= l[1] + 1) l[1] = maxOf(l[1], v2)
                else g.runs.add(intArrayOf(r.v1, v2))
            } else if (single && !whole) groups += G(r.b, r.c1, arrayListOf(intArrayOf(r.v1, v2)), null)
            else groups += G(r.b, 0, null, format(listOf(r), shown).replace(Regex("^Psalms (?=\\d+[^\\d\u2013]*\$)"), "Psalm ").replace(Regex("^Psalms (\\d+)\$"), "Psalm $1"))
        }
        return groups.joinToString("; ") { g ->
            g.text ?: run {
                // Verse-run groups always sit in one chapter, so Psalms is singular here.
                val n = bookName(g.b, shown).let { if (it == "Psalms") "Psalm" else it }
                "$n ${cn(shown, g.c)}:${g.runs!!.joinToString(", ") { u ->
                    if (u[0] == u[1]) cn(shown, u[0]) else "${cn(shown, u[0])}\u2013${cn(shown, u[1])}"
                }}"
            }
        }
    }

    private fun cn(shown: Boolean, x: Int): String = if (shown) num(x) else x.toString()

    /** One KJV verse -> native verses (via the verse map; identity when no map). */
    fun kjvToNative(lang: String, b: String, c: Int, v: Int): List<Pair<Int, Int>> {
        // For "en" or a language missing from KEY, numbering is identity, and a heading (v == 0)
        // maps to nothing.
        val mk = KEY[lang] ?: return if (v == 0) emptyList() else listOf(c to v)
        val m = map.optJSONObject(mk)?.optJSONObject(b)
        // Map keys are KJV "c:v" strings listing native "c:v" strings; an empty array returns an
        // empty list, meaning the verse has no native counterpart.
        val arr = m?.optJSONArray("$c:$v")
        if (arr != null) return (0 until arr.length()).map { arr.getString(it).split(":").let { p -> p[0].toInt() to p[1].toInt() } }
        return if (v == 0) emptyList() else listOf(c to v)
    }

    /**
     * Builds native "c:v" to KJV {c, v} for one language and book; when several KJV keys list the
     * same native verse, the first one met is kept.
     */
    private fun inverse(lang: String, b: String): Map<String, IntArray> {
        val k = "$lang|$b"
        invCache[k]?.let { return it }
        val inv = HashMap<String, IntArray>()
        map.optJSONObject(KEY[lang] ?: "")?.optJSONObject(b)?.let { m ->
            for (key in m.keys()) { val p = key.split(":"); val arr = m.getJSONArray(key)
                for (i in 0 until arr.length()) { val n = arr.getString(i); if (n !in inv) inv[n] = intArrayOf(p[0].toInt(), p[1].toInt()) } }
        }
        invCache[k] = inv; return inv
    }

    /** Native verse -> KJV {chapter, verse} (identity when no map; null when mapped to nothing). */
    fun nativeToKjv(lang: String, b: String, c: Int, v: Int): IntArray? {
        // Identity for languages without a map key.
        KEY[lang] ?: return intArrayOf(c, v)
        return inverse(lang, b)["$c:$v"] ?: run {
            val m = map.optJSONObject(KEY[lang] ?: "")?.optJSONObject(b)
            // A native verse absent from the inverse is identity unless the same numbers exist as
            // a KJV key, meaning that KJV verse was remapped elsewhere; then null.
            if (m?.has("$c:$v") == true) null else intArrayOf(c, v)
        }
    }

    /**
     * The KJV verse before c:v: 5:1 goes to 4:<last verse of chapter 4>, at least 1, and 1:1 stays
     * 1:1.
     */
    private fun before(b: String, c: Int, v: Int): IntArray =
        if (v > 1) intArrayOf(c, v - 1) else if (c > 1) intArrayOf(c - 1, maxOf(1, kjvCount(b, c - 1))) else intArrayOf(c, 1)

    /**
     * "en" maps to null, so English, like any unlisted language, uses identity numbering.
     */
    private val KEY = mapOf("en" to null, "he" to "heb", "sam" to "heb", "la" to "lat", "gr" to "grk")

    /** KJV-based ranges from a reference in a tradition; only "heb" numbering is remapped. */
    fun toKjv(tradition: String, ranges: List<Range>): List<Range> = ranges.map { r ->
        var k1 = if (tradition == "heb" && (r.v1 != 1 || r.v2 != null || r.b != r.b2)) nativeToKjv("he", r.b, r.c1, r.v1) ?: intArrayOf(r.c1, r.v1) else intArrayOf(r.c1, r.v1)
        // [excl]: the end verse is converted first, then stepped back one KJV verse.
        var k2 = r.v2?.let { if (tradition == "heb") (nativeToKjv("he", r.b2, r.c2, it) ?: intArrayOf(r.c2, it)) else intArrayOf(r.c2, it) }
        // An open end keeps chapter c2 and a null verse, so it stays whole-chapter.
        var e2 = r.c2; var ev = k2?.get(1)
        // Example: "3:1-before 4:1" converts 4:1, then before() turns it into 3:<last KJV verse of
        // chapter 3>.
        k2?.let { val p = if (r.excl) before(r.b2, it[0], it[1]) else it; e2 = p[0]; ev = p[1] }
        // The result never carries excl, since the exclusive end has already been resolved.
        Range(r.b, k1[0], k1[1], r.b2, e2, ev)
    }

    /**
     * Verse count of a native chapter from the loaded text, falling back to the KJV count when
     * there is no text.
     */
    private fun nativeCount(lang: String, b: String, c: Int): Int =
        if (lang == "en") kjvCount(b, c)
        else get(lang, b)?.let { ch -> if (c in 1..ch.length()) ch.getJSONArray(c - 1).length() else 0 } ?: kjvCount(b, c)

    /** KJV-based ranges -> native chapter/verse numbering. */
    fun toNative(lang: String, ranges: List<Range>): List<Range> = ranges.map { r ->
        val whole = r.v1 == 1 && r.v2 == null
        // An open end is treated as the last KJV verse of its chapter.
        val k2g = r.v2 ?: kjvCount(r.b2, r.c2)
        // A range starting at verse 1 or below first tries the mapped chapter heading (v == 0); if
        // that gives nothing, it uses the first native verse for the start, or identity.
        val n1 = (if (r.v1 <= 1) kjvToNative(lang, r.b, r.c1, 0) else emptyList()).let { z ->
            z.ifEmpty { listOf(kjvToNative(lang, r.b, r.c1, maxOf(1, r.v1)).firstOrNull() ?: (r.c1 to r.v1)) } }[0]
        // The last native verse of the end is used, so a KJV verse split across native verses ends
        // at the final part.
        val n2 = kjvToNative(lang, r.b2, r.c2, k2g).let { x -> x.ifEmpty { listOf(r.c2 to k2g) } }.last()
        var e2: Int? = n2.second
        // Only a whole-chapter input whose native end reaches the native chapter's last verse gets
        // an open end again.
        if (whole && n1.second == 1 && n2.second >= nativeCount(lang, r.b2, n2.first) && nativeCount(lang, r.b2, n2.first) > 0) e2 = null
        Range(r.b, n1.first, n1.second, r.b2, n2.first, e2)
    }

    /** Native ranges -> KJV-based, using native verse bounds. */
    fun toKjvFrom(lang: String, ranges: List<Range>): List<Range> = ranges.map { r ->
        val k1 = if (r.v1 == 1 && r.v2 == null) nativeToKjv(lang, r.b, r.c1, 1) ?: intArrayOf(r.c1, 1)
                 else nativeToKjv(lang, r.b, r.c1, r.v1) ?: intArrayOf(r.c1, r.v1)
        // An open end maps the native chapter's last verse; -1 marks an end with no known count or
        // no mapping.
        val k2 = if (r.v2 == null) { val nc = nativeCount(lang, r.b2, r.c2); if (nc > 0) nativeToKjv(lang, r.b2, r.c2, nc) ?: intArrayOf(r.c2, -1) else intArrayOf(r.c2, -1) }
                 else nativeToKjv(lang, r.b2, r.c2, r.v2) ?: intArrayOf(r.c2, r.v2)
        var v2f: Int? = if (k2[1] == -1) null else k2[1]
        // An end at or beyond the KJV chapter's last verse collapses to an open end.
        if (v2f != null && v2f >= kjvCount(r.b2, k2[0]) && kjvCount(r.b2, k2[0]) > 0) v2f = null
        // A start verse is forced to at least 1, and an end mapped to a heading (0) becomes verse
        // 1.
        Range(r.b, k1[0], maxOf(1, k1[1]), r.b2, k2[0], if (v2f == 0) 1 else v2f)
    }

    /** Re-anchor a position from its own (native) tradition into [lang]: map that native verse
     *  to KJV, then onto [lang]'s chapter/verse. Null when it can't be mapped. */
    fun anchorTo(a: Anchor, lang: String): Pos? {
        val k = nativeToKjv(a.lang, a.b, a.c, a.v) ?: return null
        // Uses the first native verse when the KJV verse splits; null when it maps to no verse.
        kjvToNative(lang, a.b, k[0], k[1]).firstOrNull()?.let { return Pos(a.b, it.first, it.second) }
        return null
    }

    /** Expand to KJV verses (for canon matching). v==0 means chapter heading. */
    fun kjvVerses(r: Range): List<Triple<String, Int, Int>> {
        val out = ArrayList<Triple<String, Int, Int>>()
        // Books are walked in list order from the start book to the end book.
        val bi = bookIndex(r.b); val bj = bookIndex(r.b2)
        for (bx in bi..bj) {
            val b = books[bx].code
            val c0 = if (bx == bi) r.c1 else 1
            val c1 = if (bx == bj) r.c2 else chapters(b)
            for (c in c0..c1) {
                val n = kjvCount(b, c)
                val v0 = if (bx == bi && c == r.c1) r.v1 else 1
                // An explicit end verse is capped at the KJV chapter's verse count.
                val v1 = if (bx == bj && c == r.c2 && r.v2 != null) minOf(r.v2, n) else n
                // A chapter entered at verse 1 also emits verse 0, the heading marker that
                // passages sends to the title.
                if (v0 <= 1) out.add(Triple(b, c, 0))
                for (v in maxOf(1, v0)..v1) out.add(Triple(b, c, v))
            }
        }
        return out
    }

    /** Resolve ranges to native segments `{b, c, lang, title[], verses[(v, text)]}`: verse 0 of a
     *  chapter goes to the title; segments left empty are dropped. */
    fun passages(lang: String, ranges: List<Range>): List<Seg> {
        val segs = ArrayList<Seg>()
        val seen = HashSet<String>()
        for (r in ranges) {
            var cur: Seg? = null
            // The seen set spans all ranges, so a native verse reached twice is output once.
            for (k in kjvVerses(r)) for (n in kjvToNative(lang, k.first, k.second, k.third)) {
                val key = "${k.first}|${n.first}:${n.second}"
                if (!seen.add(key)) continue
                // A new Seg starts whenever the book or the native chapter changes, so a KJV
                // chapter mapped across two native chapters yields two segments.
                if (cur == null || cur.b != k.first || cur.c != n.first) { cur = Seg(k.first, n.first, lang).also { segs.add(it) } }
                val ch = get(lang, k.first)
                var raw: String? = null
                if (ch != null && n.first in 1..ch.length()) ch.getJSONArray(n.first - 1).let { arr ->
                    if (n.second in 1..arr.length()) raw = arr.getString(n.second - 1) }
                // With no chapter data at all, raw stays null and the verse is still added with
                // null text; a verse missing from loaded data becomes "" and is skipped.
                if (raw == null && ch != null) raw = ""   // verse missing from a loaded book
                if (k.third == 0) raw?.takeIf { it.isNotEmpty() }?.let { cur.title.add(it) }
                else if (raw != "") cur.verses.add(n.second to raw)
            }
        }
        // Segments that received neither verses nor a title are dropped.
        return segs.filter { it.verses.isNotEmpty() || it.title.isNotEmpty() }
    }

    /** Book codes touched by ranges, in book order (for canon tagging). */
    fun booksOf(ranges: List<Range>): List<String> {
        val seen = ArrayList<String>()
        for (r in ranges) for (ix in bookIndex(r.b)..bookIndex(r.b2))
            // The bounds check skips indices that fall outside the book list.
            if (ix >= 0 && ix < books.size && books[ix].code !in seen) seen.add(books[ix].code)
        return seen
    }

    // ── Hebrew text -------------------------------------------------------------------------
    private val VOWELS = Regex("[\u05b0-\u05bd\u05bf\u05c1\u05c2\u05c7]")
    /**
     * Cantillation marks; VOWELS covers the points and dots between them.
     */
    private val ACCENTS = Regex("[\u0591-\u05af]")

    /**
     * Removes vowel points when vowels is false and accents when accents is false, leaving other
     * characters untouched.
     */
    fun hebrewMarks(t: String, vowels: Boolean, accents: Boolean): String {
        var x = t
        if (!vowels) x = x.replace(VOWELS, "")
        if (!accents) x = x.replace(ACCENTS, "")
        return x
    }
}
