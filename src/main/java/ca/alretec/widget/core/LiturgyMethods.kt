package ca.alretec.widget.core

import java.time.LocalDate

/**
 * The registry of liturgical method profiles: the references to read and to
 * sing on a given day, across methods and families.
 *
 * A method is selected by id; whatever the method, the same types come back:
 * the references plus the anchor they attach to, split into the lectionary
 * (the Mass or Divine Liturgy) and the office hours.
 *
 * References are normalized by [canon]: abbreviated books expanded, trailing
 * parenthetical notes, "cf." and verse letters stripped, dashes unified.
 */
object LiturgyMethods {

    class Method(val id: String, val family: String, val label: String, val lectionary: Boolean, val office: Boolean)

    class Item(val label: String, val ref: String, val fn: String)
    class Lectionary(val title: String, val anchorKind: String, val anchorKey: String, val text: String, val items: List<Item>)
    /**
     * refs and fns have the same length and pair by index. readings() and singings() return hours
     * with fns empty.
     */
    class Hour(val key: String, val label: String, val refs: List<String>, val fns: List<String>)
    class OfficeRefs(val anchorKind: String, val anchorKey: String?, val text: String, val hours: List<Hour>)
    /**
     * date is the day in ISO form, yyyy-MM-dd, from LocalDate.toString.
     */
    class Refs(val id: String, val family: String, val label: String, val date: String, val lectionary: Lectionary?, val office: OfficeRefs?)

    /** What is read on a day: the lectionary items and the office chapters. */
    class Readings(val id: String, val date: String, val liturgy: List<Item>, val office: List<Hour>)

    /** What is sung in the office on a day, which is everything that is not read. */
    class Singings(val id: String, val date: String, val hours: List<Hour>)

    /**
     * A method with its settings:
     *  - book: the Prayer Book whose tables the Anglican side reads.
     *  - old (Byzantine only): the Old (Julian) Calendar.
     *  - pre1917 (Byzantine only): the Russian books before the Revolution.
     *  - mixed: the office's chapters are read and only the psalms and
     *    canticles are sung; otherwise the whole office is sung.
     */
    private class M(
        val m: Method,
        val book: String? = null,
        val old: Boolean = false,
        val pre1917: Boolean = false,
        val mixed: Boolean = false,
    )

    /** The registry, in the selector's order. */
    private val METHODS = listOf(
        M(Method("roman-modern", "roman", "Roman 1969/1971: the Lectionary for Mass and the Liturgy of the Hours (the modern books)", true, true)),
        M(Method("roman-1906", "roman", "Roman 1570: the Missal and the Breviary of Pius V, as before 1911 (the Epistle and Gospel of the Time; the old psalter)", true, true)),
        M(Method("roman-1911", "roman", "Roman 1911: the Missal (as since 1570) and the Breviary of Divino Afflatu (Pius X's psalter; the Roman feasts beyond the Prayer Book's table: details tbd)", true, true)),
        M(Method("anglican-1662", "anglican", "Anglican 1662: the Book of Common Prayer (Epistle and Gospel, Morning and Evening Prayer)", true, true), book = "1662", mixed = true),
        M(Method("anglican-1928", "anglican", "Anglican 1928: the American Book of Common Prayer (Epistle and Gospel, Morning and Evening Prayer)", true, true), book = "1928", mixed = true),
        M(Method("anglican-1549", "anglican", "Anglican 1549: Cranmer's Prayer Book", true, true), book = "1549", mixed = true),
        M(Method("anglican-breviary", "anglican", "Anglican: the Anglican Breviary (the weekly psalter of the Roman Breviary in the Prayer Book's Bible)", false, true), book = "1662"),
        M(Method("byzantine-new", "byzantine", "Byzantine present, New Calendar (Revised Julian): the Divine Liturgy's Epistle and Gospel and the kathismata of the Psalter", true, true)),
        M(Method("byzantine-old", "byzantine", "Byzantine present, Old Calendar (Julian: the fixed days 13 days later): the Divine Liturgy's Epistle and Gospel and the kathismata of the Psalter", true, true), old = true),
        M(Method("byzantine-new-pre1917", "byzantine", "Byzantine 1917, New Calendar (Revised Julian), the Russian books before the Revolution: the Divine Liturgy's Epistle and Gospel and the kathismata of the Psalter", true, true), pre1917 = true),
        M(Method("byzantine-old-pre1917", "byzantine", "Byzantine 1917, Old Calendar (Julian: the fixed days 13 days later), the Russian books before the Revolution: the Divine Liturgy's Epistle and Gospel and the kathismata of the Psalter", true, true), old = true, pre1917 = true),
    )

    /**
     * The methods come back in registry order, which is the selector's order.
     */
    fun list(): List<Method> = METHODS.map { it.m }

    /** Labels whose lectionary item is sung rather than read. */
    private val CHANT = Regex("""\b(Psalm|Acclamation|Alleluia|Gradual|Tract|Sequence|Introit|Offertory|Communion|Canticle|Ode|Prokeimenon)\b""", RegexOption.IGNORE_CASE)

    /**
     * Books cited abbreviated, expanded to their full names. An abbreviation
     * counts only where a digit follows it.
     */
    private val ABBR: List<Pair<Regex, String>> = listOf(
        Regex("""\bRev\.?(?=\s*\d)""") to "Revelation",
        Regex("""\bPhil\.?(?=\s*\d)""") to "Philippians",
        Regex("""\bEph\.?(?=\s*\d)""") to "Ephesians",
        Regex("""\bCor\.?(?=\s*\d)""") to "Corinthians",
        Regex("""\bThess?\.?(?=\s*\d)""") to "Thessalonians",
        Regex("""\bTim\.?(?=\s*\d)""") to "Timothy",
        Regex("""\bGal\.?(?=\s*\d)""") to "Galatians",
        Regex("""\bHeb\.?(?=\s*\d)""") to "Hebrews",
        Regex("""\bRom\.?(?=\s*\d)""") to "Romans",
        Regex("""\bJer\.?(?=\s*\d)""") to "Jeremiah",
        Regex("""\bIsa\.?(?=\s*\d)""") to "Isaiah",
        Regex("""\bMatt?\.?(?=\s*\d)""") to "Matthew",
        Regex("""\bCol\.?(?=\s*\d)""") to "Colossians",
        Regex("""\bPet\.?(?=\s*\d)""") to "Peter",
        Regex("""\bPs\.?(?=\s*\d)""") to "Psalm",
        Regex("""\bDan\.?(?=\s*\d)""") to "Daniel",
        Regex("""\bEzek\.?(?=\s*\d)""") to "Ezekiel",
        Regex("""\bSir\.?(?=\s*\d)""") to "Sirach",
        Regex("""\bWis\.?(?=\s*\d)""") to "Wisdom",
        Regex("""\bProv\.?(?=\s*\d)""") to "Proverbs",
        Regex("""\bGen\.?(?=\s*\d)""") to "Genesis",
        Regex("""\bExod?\.?(?=\s*\d)""") to "Exodus",
        Regex("""\bDeut\.?(?=\s*\d)""") to "Deuteronomy",
        Regex("""\bSam\.?(?=\s*\d)""") to "Samuel",
        Regex("""\bKgs\.?(?=\s*\d)""") to "Kings",
        Regex("""\bChr\.?(?=\s*\d)""") to "Chronicles",
        Regex("""\bHos\.?(?=\s*\d)""") to "Hosea",
        Regex("""\bMic\.?(?=\s*\d)""") to "Micah",
        Regex("""\bZeph\.?(?=\s*\d)""") to "Zephaniah",
        Regex("""\bZech\.?(?=\s*\d)""") to "Zechariah",
        Regex("""\bMal\.?(?=\s*\d)""") to "Malachi",
        Regex("""\bBar\.?(?=\s*\d)""") to "Baruch",
        Regex("""\bJas\.?(?=\s*\d)""") to "James",
    )

    /** Normalizes a reference: notes, "cf." and verse letters stripped,
     *  dashes and separators unified, the first abbreviation of each book
     *  expanded. */
    private fun canon(line: String): String {
        var r = line
        // Only a parenthetical at the very end is removed. This is why the kathismata skip
        // canon(), since their psalm range sits in a trailing "(...)".
        r = r.replace(Regex("""\s*\([^)]*\)\s*$"""), "").trim()   // (3 short lessons) ...
        r = r.replace(Regex("""^cf\.?\s+""", RegexOption.IGNORE_CASE), "")
        r = r.replace(Regex("[–—]"), "-")
        r = r.replace(Regex("""\s*-\s*"""), "-")
        // Strips a lowercase verse letter after a digit, so "Mark 1:12a-15" becomes "Mark
        // 1:12-15". It runs after the dash spacing is removed so the "-" lookahead meets the
        // hyphen directly.
        r = r.replace(Regex("""(\d)[a-z]+(?=\b|-|,|\+|$)"""), "$1")   // split verse / partition
        // A "+" join, with an optional single letter after it, becomes a comma list, so "1-3+5"
        // gives "1-3, 5". The next two lines drop the empty or trailing commas this can leave.
        r = r.replace(Regex("""\+(?:[a-z]\b)?"""), ", ")
        r = r.replace(Regex(""",\s*,"""), ",")
        r = r.replace(Regex(""",\s*$"""), "")
        r = r.replace(Regex("""\bEccl/Qoh\b"""), "Ecclesiastes")
        r = r.replace(Regex("""\s+"""), " ")
        // Each book is expanded once, at its first match only, so a second abbreviated citation of
        // the same book stays short. This expansion is also what lets "Ps 23" pass the "^Psalm"
        // test in hours() and be sung on mixed methods.
        for ((pat, full) in ABBR) r = pat.replaceFirst(r, full)
        return r
    }

    /**
     * This drops any line containing the word "Sequence", in its label or its ref. Unlike CHANT,
     * the match is case-sensitive.
     */
    private fun items(lines: List<String>): List<Item> =
        lines.filter {
            // empty lines and sequences are dropped
            it.isNotEmpty() && !it.contains(Regex("""\bSequence\b"""))
        }.map { line ->
            val m = Regex("""^([^:]+):\s*(.*)$""").find(line)
            // The label is everything before the first colon. A line with no colon gets an empty
            // label, which never matches CHANT, so it is read, and the whole line becomes the ref.
            val label = m?.groupValues?.get(1) ?: ""
            val ref = canon(m?.groupValues?.get(2) ?: line)
            // Sung or read is decided by the label alone, never by the reference.
            Item(label, ref, if (CHANT.containsMatchIn(label)) "sung" else "read")
        }

    private fun hours(m: M, hs: List<Triple<String, String, List<String>>>,
                      canticles: Map<String, List<String>> = emptyMap(),
                      raw: Boolean = false): List<Hour> =
        // Canticles trail the hour's own refs and are always sung.
        // Raw refs (the kathismata) skip canon(): its normalization would
        // strip what those labels are made of.
        hs.map { (key, label, refsList) ->
            val cant = (canticles[key] ?: emptyList()).map { e -> canon(e) }
            // Canticles must stay last: the check below marks as sung every index from all.size -
            // cant.size on. For example, 3 refs plus 2 canticles makes indices 3 and 4 sung
            // whatever their text.
            val all = refsList.map { if (raw) it else canon(it) } + cant
            // On mixed methods everything but the psalms and canticles is
            // read; otherwise the whole office is sung.
            val fns = all.mapIndexed { i, x ->
                if (i >= all.size - cant.size) "sung"
                else if (m.mixed && !Regex("^Psalms?\\b").containsMatchIn(x)) "read"
                else "sung"
            }
            Hour(key, label, all, fns)
        }

    fun refs(id: String, day: LocalDate): Refs {
        // An unknown id throws, and the message lists every valid id.
        val m = METHODS.find { it.m.id == id }
            ?: throw IllegalArgumentException("no method $id: " + METHODS.joinToString(", ") { it.m.id })
        // The book is set before any Anglican lookup on this call, so every Anglican table below
        // reads that book. A method without a book leaves the setting unchanged.
        m.book?.let { Anglican.setBook(it) }

        if (m.m.family == "roman") {
            val lec: Lectionary?
            val office: OfficeRefs?
            when (id) {
                "roman-modern" -> {
                    // Either part may be null on a day Mass or Liturgical has nothing for. In that
                    // case the Refs carries null in that slot.
                    lec = Mass.on(day)?.let { Lectionary(it.title, it.anchorKind, it.anchorKey, it.text, items(it.lines)) }
                    office = Liturgical.hours(day)?.let { h ->
                        OfficeRefs(h.anchor.kind, null, h.text, hours(m, h.hours.map { Triple(it.key, it.label, it.refs) }))
                    }
                }
                "roman-1906" -> {
                    lec = Tridentine.on(day)?.let { Lectionary(it.title, it.anchorKind, it.anchorKey, it.text, items(it.lines)) }
                    office = Tridentine.hours(day)?.let {
                        OfficeRefs(it.anchorKind, it.anchorKey, it.text, hours(m, it.hours.map { e -> Triple(e.key, e.label, e.refs) }))
                    }
                }
                else -> {
                    Anglican.setBook("1662")   // the 1911 office reads through the 1662 Prayer Book's table
                    lec = Tridentine.on(day)?.let { Lectionary(it.title, it.anchorKind, it.anchorKey, it.text, items(it.lines)) }
                    // hours1911 is used without a null check, so the 1911 method always has an
                    // office. Its Mass can still be null.
                    office = Tridentine.hours1911(day).let {
                        OfficeRefs(it.anchorKind, it.anchorKey, it.text, hours(m, it.hours.map { e -> Triple(e.key, e.label, e.refs) }))
                    }
                }
            }
            return Refs(m.m.id, m.m.family, m.m.label, day.toString(), lec, office)
        }

        if (m.m.family == "anglican") {
            // Only the Anglican branch consults the lectionary flag, and it yields null for the
            // breviary.
            val lec = if (m.m.lectionary) Anglican.on(day).let {
                Lectionary(it.title, it.anchorKind, it.anchorKey, it.text, items(it.lines))
            } else null
            val off = if (id == "anglican-breviary") {
                // the breviary's hours carry no canticles
                Anglican.breviary(day).let {
                    OfficeRefs(it.anchorKind, it.anchorKey, it.text, hours(m, it.hours.map { h -> Triple(h.key, h.label, h.refs) }))
                }
            } else {
                Anglican.office(day).let { o ->
                    val hs = o.hours.map { Triple(it.key, it.label, it.refs) }
                    val cant = o.hours.associate { it.key to it.canticles }
                    OfficeRefs(o.anchorKind, o.anchorKey, o.text, hours(m, hs, cant))
                }
            }
            return Refs(m.m.id, m.m.family, m.m.label, day.toString(), lec, off)
        }

        // Byzantine: the Divine Liturgy's readings anchored on Pascha, and the
        // kathismata schedule of the method's calendar as the office.
        val ep = Orthodox.on(day, m.old, m.pre1917)
        // The Byzantine lectionary is never null. Its anchor key is the Pascha date as text.
        val lec = Lectionary(ep.title, "pascha", ep.pascha.toString(), ep.text, items(ep.lines))
        val off = Liturgical.kathismata(day, m.old)?.let { k ->
            OfficeRefs(k.anchor.kind, null, k.text, hours(m, k.hours.map { h ->
                Triple(h.key, h.label, h.ks.map { kk ->
                    val psalms = if (kk.to != kk.from) "Psalms ${kk.from}-${kk.to}" else "Psalm ${kk.from}"
                    "Kathisma ${kk.n} ($psalms)"
                }) }, raw = true))
        }
        return Refs(m.m.id, m.m.family, m.m.label, day.toString(), lec, off)
    }

    /**
     * Only what is read this day: the lectionary items marked read, and from
     * the office the refs marked read; hours with nothing read drop out.
     */
    fun readings(id: String, day: LocalDate): Readings {
        val r = refs(id, day)
        // fns run parallel to refs, so index i of one matches index i of the other. Only the
        // Anglican Prayer Book methods are mixed, so every other method's office is fully sung and
        // contributes nothing here.
        val liturgy = r.lectionary?.items?.filter { it.fn == "read" } ?: emptyList()
        val office = r.office?.hours?.map { h ->
            Hour(h.key, h.label, h.refs.filterIndexed { i, _ -> h.fns[i] == "read" }, emptyList())
        }?.filter { it.refs.isNotEmpty() } ?: emptyList()
        return Readings(r.id, r.date, liturgy, office)
    }

    /** The office's sung refs only, per hour; hours with nothing sung drop out. */
    fun singings(id: String, day: LocalDate): Singings {
        val r = refs(id, day)
        val hs = r.office?.hours?.map { h ->
            Hour(h.key, h.label, h.refs.filterIndexed { i, _ -> h.fns[i] == "sung" }, emptyList())
        }?.filter { it.refs.isNotEmpty() } ?: emptyList()
        return Singings(r.id, r.date, hs)
    }
}
