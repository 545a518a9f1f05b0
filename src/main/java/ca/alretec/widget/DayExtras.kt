/*
 * Builds the extra text rows shown under a calendar day: a psalter line chosen by the lunar day of
 * the month, one reading line (or group of lines) chosen by the reading scheme of the face
 * calendar, and then daily-office blocks for each enabled rite. The public add is the only entry
 * point; it works out the lunar day, writes the psalter and reading rows, and calls addOffice
 * last, so office blocks always follow the readings. The data objects Liturgical, Mass, Orthodox
 * and Parsha are loaded from raw resources the first time a branch needs them. Taps on rows open
 * ReaderActivity through read or readHour, or DayActivity in compact mode.
 */
package ca.alretec.widget

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import ca.alretec.widget.core.Anglican
import ca.alretec.widget.core.Cal
import ca.alretec.widget.core.EventNames
import ca.alretec.widget.core.HolSet
import ca.alretec.widget.core.Liturgical
import ca.alretec.widget.core.Mass
import ca.alretec.widget.core.Orthodox
import ca.alretec.widget.core.Parsha
import ca.alretec.widget.core.Psalms
import ca.alretec.widget.core.Tridentine
import ca.alretec.widget.core.WidgetModel
import java.time.LocalDate

/** Psalter, lectionary reading and daily-office lines for one day, added under a parent layout. */
object DayExtras {

    /** Opens the reader for [kind] on [day]; [hday] is the lunar day of the month, 0 when unknown. */
    private fun read(a: Activity, kind: String, day: LocalDate, hday: Int?) {
        // The date travels as an ISO string such as "2024-03-05", and a missing lunar day is sent
        // as 0 so the extra is always an Int.
        a.startActivity(Intent(a, ReaderActivity::class.java).putExtra("kind", kind)
            .putExtra("iso", day.toString()).putExtra("hday", hday ?: 0))
    }

    /** Opens the reader for [kind] on [day] at the given office [hour]. */
    private fun readHour(a: Activity, kind: String, day: LocalDate, hour: String) {
        // Unlike read, no lunar day is sent; the reader gets the office hour key instead.
        a.startActivity(Intent(a, ReaderActivity::class.java).putExtra("kind", kind)
            .putExtra("iso", day.toString()).putExtra("hour", hour))
    }

    /** Daily office blocks for the Catholic, Anglican and Orthodox rites switched on in the settings.
     *  [compact] shows one tappable line per block that opens the day screen; otherwise a head line,
     *  its dim text and one tappable row per hour. */
    private fun addOffice(a: Activity, parent: LinearLayout, day: LocalDate, zoom: Float, compact: Boolean = false) {
        // Reads the preferences again instead of taking them from add, so this method depends only
        // on the activity.
        val prefs = WidgetPrefs(a)
        val dp = a.resources.displayMetrics.density
        val cals = Cal.values()
        // A stored face index outside the Cal range falls back to Cal.LUNAR instead of throwing.
        val cal = cals.getOrElse(prefs.face(0)) { Cal.LUNAR }
        val ev = prefs.eventsSetOf(cal)
        // A rite is on when the face calendar's event set is that rite or when its own set switch
        // is on, so both routes show the same blocks.
        val cat = ev == HolSet.CATHOLIC || prefs.setOn("catholic")
        val orth = ev == HolSet.ORTHODOX || prefs.setOn("orthodox")
        val ang = ev == HolSet.ANGLICAN || prefs.setOn("anglican")
        // With no rite enabled, nothing is added and no office data is loaded.
        if (!cat && !orth && !ang) return
        // Loaded before the Catholic branches because both Liturgical.hours and
        // Liturgical.kathismata further down read from it; the loaded flag keeps it to one load.
        if (!Liturgical.loaded) Liturgical.load(a.resources.openRawResource(R.raw.liturgical_data).bufferedReader().use { it.readText() })
        // The Catholic branches are exclusive and tried in order: the 1911 psalter when chosen,
        // then the 1570 psalter when its data applies, otherwise the modern psalter week.
        if (cat && prefs.ver("romanSingings") == "1911") {
            AnglicanData.ready(a)
            val h = Tridentine.hours1911(day)
            // The regex removes a trailing parenthetical, so "Psalm 94 (Invitatory)" becomes
            // "Psalm 94"; a reference with no bracket at its end is left as it is.
            val clip1911 = { ref: String -> ref.replace(Regex("""\s*\([^)]*\)\s*$"""), "") }   // drop a trailing parenthetical note
            if (compact) addOfficeOne(parent, a, zoom, dp, day, cal, "Hours (1911):", "the Roman psalter of Divino Afflatu")
            else {
                addOfficeHead(parent, a, zoom, dp, "Hours (1911): the Roman psalter of Divino Afflatu", h.text)
                // Each row reads "label · ref · ref" and opens the "breviary" reader at that
                // hour's key.
                h.hours.forEach { o -> addOfficeRow(parent, a, zoom, dp, o.label + " · " + o.refs.joinToString(" · ") { clip1911(it) }) { readHour(a, "breviary", day, o.key) } }
            }
        } else if (cat && TridentineData.singingsOld(a)) {
            // When Tridentine.hours gives null for the day, no 1570 block is added and the other
            // Catholic branches are not tried.
            Tridentine.hours(day)?.let { o ->
                if (compact) addOfficeOne(parent, a, zoom, dp, day, cal, "Hours (1570):", "the Roman psalter")
                else {
                    addOfficeHead(parent, a, zoom, dp, "Hours (1570): the Roman psalter", o.text)
                    // Same trailing-parenthetical cut as clip1911, but taps open the "tridhours"
                    // reader.
                    o.hours.forEach { h -> addOfficeRow(parent, a, zoom, dp, h.label + " · " + h.refs.joinToString(" · ") { it.replace(Regex("""\s*\([^)]*\)\s*$"""), "") }) { readHour(a, "tridhours", day, h.key) } }
                }
            }
        } else if (cat) Liturgical.hours(day)?.let { h ->
            // Each hour's refs are shown as KJV references
            if (compact) addOfficeOne(parent, a, zoom, dp, day, cal, "Hours:", "psalter week ${h.roman}")
            else {
                addOfficeHead(parent, a, zoom, dp, "Hours: psalter week ${h.roman}", h.text)
                // substringBefore(" (") keeps only the hour name, so "Lauds (Morning Prayer)"
                // becomes "Lauds"; a label without " (" is kept whole.
                h.hours.forEach { hh ->
                    addOfficeRow(parent, a, zoom, dp, hh.label.substringBefore(" (") + " · " + hh.refs.joinToString(" · ") { Lang.kjvRef(a, it.replace(Regex("""\s*\([^)]*\)\s*$"""), "")) }) { readHour(a, "hours", day, hh.key) }
                }
            }
        }
        if (ang) {
            // Anglican Morning and Evening Prayer: psalms and lessons, then the canticles
            AnglicanData.ready(a)
            // Anglican.office is used directly without a null check, unlike the Catholic and
            // Orthodox lookups.
            val o = Anglican.office(day)
            if (compact) addOfficeOne(parent, a, zoom, dp, day, cal, "${Anglican.label()}:", "Morning and Evening Prayer")
            else {
                addOfficeHead(parent, a, zoom, dp, "${Anglican.label()}: Morning and Evening Prayer", o.text)
                o.hours.forEach { hh ->
                    val name = hh.label.substringBefore(" (")
                    // Psalm and lesson references come first, then each canticle as "canticle X",
                    // all joined into one row.
                    val prayer = (hh.refs.map { it.replace(Regex("""\s*\([^)]*\)\s*$"""), "") }
                        + hh.canticles.map { "canticle $it" })
                    addOfficeRow(parent, a, zoom, dp, "$name · ${prayer.joinToString(" · ")}") { readHour(a, "office", day, hh.key) }
                }
            }
        }
        // Anglican Breviary: the hours of the day
        if (ang) {
            // A second Anglican block, added after Morning and Evening Prayer whenever the
            // Anglican rite is on; its taps open the "breviary" reader.
            val bo = Anglican.breviary(day)
            if (compact) addOfficeOne(parent, a, zoom, dp, day, cal, "Anglican Breviary:", "the hours of the day")
            else {
                addOfficeHead(parent, a, zoom, dp, "Anglican Breviary: the hours of the day", bo.text)
                bo.hours.forEach { hh ->
                    val act = hh.refs.map { it.replace(Regex("""\s*\([^)]*\)\s*$"""), "") }
                    addOfficeRow(parent, a, zoom, dp, "${hh.label} · ${act.joinToString(" · ")}") { readHour(a, "breviary", day, hh.key) }
                }
            }
        }
        // The Orthodox block depends on the byzantineOld preference and is skipped when kathismata
        // gives null.
        if (orth) Liturgical.kathismata(day, prefs.byzantineOld)?.let { k ->
            // "<hour> · kathisma 14 (Psalms 80–86)": the kathismata of each hour with their psalm span
            if (compact) addOfficeOne(parent, a, zoom, dp, day, cal, "Kathismata:", "the psalter of the day")
            else {
                addOfficeHead(parent, a, zoom, dp, "Kathismata:", k.text)
                k.hours.forEach { h ->
                    val kathismata = h.ks.joinToString(", ") { it.n.toString() }
                    // The span runs from the first kathisma's from to the last one's to, so h.ks
                    // must not be empty, since first() throws on an empty list; for kathismata 2
                    // and 3 starting at psalm 9 and ending at 23 the row reads "kathisma 2, 3
                    // (Psalms 9–23)".
                    val span = "Psalms ${h.ks.first().from}–${h.ks.last().to}"
                    addOfficeRow(parent, a, zoom, dp, "${h.label} · kathisma $kathismata ($span)") { readHour(a, "kathisma", day, h.key) }
                }
            }
        }
    }

    /** Head line of an office block, with the dim [anchor] text under it. */
    private fun addOfficeHead(parent: LinearLayout, a: Activity, zoom: Float, dp: Float, t: String, anchor: String) {
        // Text sizes are multiplied by zoom, and padding is in dp scaled by density, so 4 dp at
        // density 2.0 gives 8 px.
        parent.addView(TextView(a).apply { text = t; textSize = 13 * zoom; setTextColor(Color.rgb(60, 70, 140)); setPadding(0, (4 * dp).toInt(), 0, 0) })
        parent.addView(TextView(a).apply {
            text = anchor; textSize = 11 * zoom; setTextColor(Color.GRAY)
            setPadding((8 * dp).toInt(), 0, 0, 0)
        })
    }

    /** Compact form of an office block: one tappable "label what ›" line that opens the day screen. */
    private fun addOfficeOne(parent: LinearLayout, a: Activity, zoom: Float, dp: Float, day: LocalDate, cal: Cal, label: String, what: String) {
        // Only the label opens anything here; the hours of the block are reached from the day
        // screen.
        parent.addView(TextView(a).apply {
            text = "$label $what ›"; textSize = 13 * zoom; setTextColor(Color.rgb(60, 70, 140))
            setPadding(0, (4 * dp).toInt(), 0, 0)
            setOnClickListener {
                // The calendar goes as its ordinal, so DayActivity opens on the same face calendar
                // that chose the rites.
                a.startActivity(Intent(a, DayActivity::class.java)
                    .putExtra("date", day.toString()).putExtra("cal", cal.ordinal))
            }
        })
    }

    /** An indented office row; a tap runs [tap]. */
    private fun addOfficeRow(parent: LinearLayout, a: Activity, zoom: Float, dp: Float, t: String, tap: () -> Unit) {
        val tv = TextView(a)
        tv.text = t; tv.textSize = 12 * zoom; tv.setTextColor(Color.rgb(60, 70, 140))
        // The 8 dp left indent sets rows apart from the head line added by addOfficeHead.
        tv.setPadding((8 * dp).toInt(), (2 * dp).toInt(), 0, 0)
        tv.setOnClickListener { tap() }
        parent.addView(tv)
    }

    /** Adds the psalter line, the day's reading line and the office blocks for [day] to [parent].
     *  @param zoom scales the text sizes.
     *  @param compact shows each office block as a single tappable line. */
    fun add(a: Activity, parent: LinearLayout, day: LocalDate, zoom: Float = 1f, compact: Boolean = false) {
        val prefs = WidgetPrefs(a)
        val dp = a.resources.displayMetrics.density
        // ctx can return null, and then hd stays null, so neither psalms nor song are looked up
        // and the psalter line is left out.
        val c = Screens.ctx(a, prefs.nowMs())
        val hd = c?.let { WidgetModel.lunarResult(it, day)?.dayOfMonth } // null without a lunar context
        val ps = hd?.let { Psalms.of(it) }; val song = hd?.let { Psalms.song(it) }
        // Psalter line: the psalms or the song of the lunar day, with a per-date sung box
        if (ps != null || song != null) {
            // Psalms take priority over the song; song!! only runs when ps is null, and the if
            // above then guarantees song is set.
            val line = "Psalter: " + if (ps != null)
                "${Lang.psalmWord(a, ps.count() > 1)} ${Lang.numsIn(a, Psalms.text(ps))}"
                else { val s = song!!; "${Lang.songName(a, s.name, s.he)} · ${s.ref}" +
                    if (prefs.nameModeFull == EventNames.LATIN) " · " + s.he else "" }
            val wrap = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, (2 * dp).toInt(), 0, 0) }
            // addLine gives the text weight 1 with zero width, so it fills the row and the
            // checkbox keeps its own width at the right end.
            val psTv = addLine(a, zoom, line, Color.rgb(47, 111, 79))
            psTv.setOnClickListener { read(a, "psalms", day, hd) }   // opens the day's psalms
            wrap.addView(psTv)
            wrap.addView(CheckBox(a).apply {
                // The sung state is keyed by the ISO date string, so each date keeps its own
                // check, and each toggle is written at once.
                text = "singing"; textSize = 12f; isChecked = prefs.psalmsSung(day.toString())
                contentDescription = "sung"
                setOnCheckedChangeListener { _, on -> prefs.setPsalmsSung(day.toString(), on) }
            })
            parent.addView(wrap)
        }
        // The reading line follows the reading scheme of the face calendar
        val cals = Cal.values()
        // The same face-calendar fallback as in addOffice, so readings and offices follow one
        // calendar.
        val cal = cals.getOrElse(prefs.face(0)) { Cal.LUNAR }
        val scheme = prefs.parshaScheme(cal)
        // The 1570 Mass readings replace the modern lectionary only when the scheme is "mass" and
        // the old-readings setting applies.
        if (scheme == "mass" && TridentineData.readingsOld(a)) {
            // 1570 Mass readings
            Tridentine.on(day)?.let { r ->
                parent.addView(TextView(a).apply { text = "Mass (1570): " + r.title + " · " + r.lines.joinToString(" · ") { Lang.kjvRef(a, it.replace(Regex("""^[^:]+:\s*"""), "")) }
                    textSize = 13 * zoom; setTextColor(Color.rgb(60, 70, 140))
                    // Reading taps pass lunar day 0 because only the psalter reader uses it.
                    setPadding(0, (2 * dp).toInt(), 0, 0); setOnClickListener { read(a, "reading", day, 0) } })
                parent.addView(TextView(a).apply { text = r.text; textSize = 11 * zoom; setTextColor(Color.GRAY); setPadding((8 * dp).toInt(), 0, 0, 0) })
            }
        } else if (scheme == "mass") {
            // Roman lectionary readings, with the day's celebration on its own indented row
            if (!Mass.loaded) Mass.load(a.resources.openRawResource(R.raw.mass_data).bufferedReader().use { it.readText() })
            Mass.on(day)?.let { r ->
                parent.addView(TextView(a).apply { text = "Mass: " + r.title + " · " + r.lines.joinToString(" · ") { Lang.kjvRef(a, it.replace(Regex("""^[^:]+:\s*"""), "")) }
                    textSize = 13 * zoom; setTextColor(Color.rgb(60, 70, 140))
                    setPadding(0, (2 * dp).toInt(), 0, 0); setOnClickListener { read(a, "reading", day, 0) } })
                // The detail row adds the Sunday cycle and the weekday year to the summary text.
                parent.addView(TextView(a).apply { text = r.text + " · Cycle " + r.cycle + ", weekdays Year " + r.year
                    textSize = 11 * zoom; setTextColor(Color.GRAY)
                    setPadding((8 * dp).toInt(), 0, 0, 0) })
                // The celebration row is added only when the day has one; its lines keep their
                // text after the label cut without KJV conversion.
                r.celebration?.let { cel ->
                    parent.addView(TextView(a).apply { text = cel.name + " · " + cel.lines.joinToString(" · ") { it.replace(Regex("""^[^:]+:\s*"""), "") }
                        textSize = 12 * zoom; setPadding((8 * dp).toInt(), 0, 0, 0) })
                }
            }
        } else if (scheme == "anglican") {
            // Anglican lectionary readings, with a celebration on its own indented row
            AnglicanData.ready(a)
            // As with Anglican.office, the result is used without a null check.
            val r = Anglican.on(day)
            // With no reading lines the head shows only the title, with no trailing separator.
            parent.addView(TextView(a).apply { text = "${Anglican.label()}: " + r.title + (if (r.lines.isEmpty()) "" else " · " + r.lines.joinToString(" · ") { Lang.kjvRef(a, it.replace(Regex("""^[^:]+:\s*"""), "")) })
                textSize = 13 * zoom; setTextColor(Color.rgb(60, 70, 140))
                setPadding(0, (2 * dp).toInt(), 0, 0); setOnClickListener { read(a, "reading", day, 0) } })
            parent.addView(TextView(a).apply { text = r.text
                textSize = 11 * zoom; setTextColor(Color.GRAY)
                setPadding((8 * dp).toInt(), 0, 0, 0) })
            r.celebration?.let { cel ->
                parent.addView(TextView(a).apply { text = cel.name + (if (cel.lines.isEmpty()) "" else " · " + cel.lines.joinToString(" · ") { it.replace(Regex("""^[^:]+:\s*"""), "") })
                    textSize = 12 * zoom
                    setPadding((8 * dp).toInt(), 0, 0, 0) })
            }
        } else if (scheme == "orthodox") {
            // Epistle and Gospel: the "day" row's lines on the head line, each feast row on its own line
            if (!Orthodox.loaded) Orthodox.load(a.resources.openRawResource(R.raw.orthodox_rules).bufferedReader().use { it.readText() })
            Orthodox.on(day, prefs.byzantineOld, prefs.byzantinePre1917)?.let { r ->
                val dayRow = r.rows.firstOrNull { it.kind == "day" }
                // Only the first row of kind "day" goes on the head line; without one the head
                // reads just "Liturgy: Epistle and Gospel".
                parent.addView(TextView(a).apply { text = "Liturgy: Epistle and Gospel" + (if (dayRow != null) " · " + orthRow(a, dayRow) else "")
                    textSize = 13 * zoom; setTextColor(Color.rgb(60, 70, 140))
                    setPadding(0, (2 * dp).toInt(), 0, 0); setOnClickListener { read(a, "reading", day, 0) } })
                // removePrefix drops a leading "; " separator, and only when it is there.
                parent.addView(TextView(a).apply { text = r.text.removePrefix("; ")
                    textSize = 11 * zoom; setTextColor(Color.GRAY)
                    setPadding((8 * dp).toInt(), 0, 0, 0) })
                r.rows.filter { it.kind == "feast" }.forEach { row ->
                    parent.addView(TextView(a).apply { text = row.label.ifEmpty { "Feast" } + " · " + orthRow(a, row)
                        textSize = 12 * zoom
                        setPadding((8 * dp).toInt(), 0, 0, 0) })
                }
            }
        } else if (scheme != "none") {
            // Every other scheme except "none" counts as a Torah-reading scheme and is passed on
            // as it stands.
            if (!Parsha.loaded) Parsha.load(a.resources.openRawResource(R.raw.parsha_data).bufferedReader().use { it.readText() })
            ParshaKjv.on(a, scheme, day, cal, prefs.longitude(), prefs.israel, prefs.ntOn(cal))?.let { p ->
                val line = listOf("Reading:", Lang.readingName(a, p.title, p.he), p.ref?.let { Lang.kjvRef(a, it) }).filterNotNull() + p.lines.map { Lang.kjvRef(a, it.replace(Regex("""^[^:]+:\s*"""), "")) }
                parent.addView(TextView(a).apply {
                    text = line.joinToString(" · "); textSize = 13 * zoom; setTextColor(Color.rgb(60, 70, 140))
                    setPadding(0, (2 * dp).toInt(), 0, 0); setOnClickListener { read(a, "reading", day, 0) }
                })
            }
        }
        // Called after the reading rows, so office blocks are appended below them in the same
        // parent.
        addOffice(a, parent, day, zoom, compact)
    }

    /** A bold line that takes the free width of its horizontal row. */
    private fun addLine(a: Activity, zoom: Float, s: String, color: Int): TextView {
        val tv = TextView(a)
        tv.text = s; tv.textSize = 13 * zoom; tv.setTextColor(color)
        tv.setTypeface(tv.typeface, Typeface.BOLD)
        // Width 0 with weight 1 only has meaning inside a horizontal LinearLayout, which is where
        // add places this view.
        tv.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        return tv
    }

    /** The row's reading lines as KJV references, each without its "label:" prefix. */
    private fun orthRow(a: Activity, r: Orthodox.Row): String =
        r.lines.joinToString(" · ") { Lang.kjvRef(a, it.replace(Regex("""^[^:]+:\s*"""), "")) }
}
