/*
 * Shows the day's scripture readings in a scrolling reader that can switch among English, Hebrew,
 * Greek and Latin text, between Hebrew scripts, and on or off a transliteration layer. onCreate
 * sets up BibleRef with the book list, the reference map and a cached per-book loader, then open()
 * turns the intent's kind, date and hour into a title, a credit line and a list of KJV ranges, and
 * finishes the activity when none result. render() rebuilds the whole column from those ranges and
 * the saved reading preferences. renderText() rebuilds only the passage body from lastSegs and
 * lastAnc, and a pinch or an outside zoom change reruns just that. The anchor verse, set by the
 * spinner listeners or the reference box, is highlighted and scrolled into view after layout.
 */
package ca.alretec.widget

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.SuperscriptSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import ca.alretec.widget.core.Anglican
import ca.alretec.widget.core.BibleRef
import ca.alretec.widget.core.Cal
import ca.alretec.widget.core.Liturgical
import ca.alretec.widget.core.Mass
import ca.alretec.widget.core.Orthodox
import ca.alretec.widget.core.Parsha
import ca.alretec.widget.core.Psalms
import ca.alretec.widget.core.Tridentine

import java.time.LocalDate

import org.json.JSONArray
import org.json.JSONObject

/**
 * Bible reader for the day's readings, with language, script and transliteration options.
 */
class ReaderActivity : Activity() {
  /**
   * getOrPut treats a key mapped to null as absent, so a book whose load failed is tried again on
   * the next lookup instead of being served from the cache.
   */
  private val cache = HashMap<String, JSONArray?>()          // keyed lang_book; failed loads stay null
  private fun bible(lang: String, b: String) =
    cache.getOrPut("${lang}_$b") {
      // Any parse or asset failure yields null rather than an exception, so a missing book file
      // reaches BibleRef as a null array.
      try { JSONArray(Assets.text(this, "bible/${if (lang == "sam") "sam" else lang}/$b.json")) } catch (e: Exception) { null }
    }
  private fun text(name: String) = Assets.text(this, "bible/$name")

  private lateinit var col: LinearLayout

  private lateinit var textHost: LinearLayout           // body; zoomed live via its scale
  private var lastSegs: List<BibleRef.Seg> = emptyList()
  private var lastAnc: BibleRef.Pos? = null
  private var zoom = 1f
  private lateinit var scroll: ScrollView
  private lateinit var prefs: WidgetPrefs
  private var kjv: List<BibleRef.Range> = emptyList()
  private var title = ""
  private var credit = ""
  internal var anchor: BibleRef.Anchor? = null
  private var bad = false
  private var typed = ""
  private var license = false
  private var openMenu: String? = null
  private val langButtons = HashMap<String, View>()

  // typefaces shipped in the assets, loaded once per file
  private val fonts = HashMap<String, Typeface>()
  /**
   * Each font file is created from the assets at most once and then shared by every cell and span
   * that asks for it.
   */
  private fun font(file: String) = fonts.getOrPut(file) { Typeface.createFromAsset(assets, "fonts/" + file) }

  override fun onCreate(s: Bundle?) {
    super.onCreate(s)
    prefs = WidgetPrefs(this)
    // BibleRef gets its book list, reference map and the cached loader here, before open() and
    // render() parse, convert or fetch any passage.
    BibleRef.init(JSONArray(text("books.json")), JSONObject(text("map.json"))) { lang, b -> bible(lang, b) }

    val dp = resources.displayMetrics.density
    col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL
      // The bottom padding scales with density, so 12 dp is 36 px on a density-3 screen.
      setPadding(sideMargin(context), 0, sideMargin(context), (12 * dp).toInt()) }
    scroll = ScrollView(this).apply { addView(col)
      clipToPadding = false; padForSystemBars(0)
      // pinch scales the body text live; on release the zoom is saved and the text re-rendered
      onPinch({ zoom },
        { if (this@ReaderActivity::textHost.isInitialized) { textHost.pivotX = 0f; textHost.pivotY = 0f
          // During the gesture the body is scaled by the ratio of the new zoom to the one already
          // baked into its text sizes, pivoted at the top-left corner. For example, going from
          // zoom 1.0 to 1.5 gives a scale of 1.5, and text already built at 1.5 and pinched to 1.2
          // gives a scale of 0.8.
          textHost.scaleX = it / zoom; textHost.scaleY = it / zoom } },
        { zoom = it; prefs.zoom = it
          // The scale is reset to 1 before renderText so the new zoom is applied once, through the
          // text sizes, and not twice.
          if (this@ReaderActivity::textHost.isInitialized) { textHost.scaleX = 1f; textHost.scaleY = 1f; renderText() } })
    }
    setContentView(scroll)

    // The anchor field is cleared whenever the activity is rebuilt from saved state.
    if (s != null) anchor = null
    open()
    // zoom is read before render(), so the first render already uses the saved size.
    zoom = prefs.zoom
    render()
  }

  override fun onResume() { super.onResume()
    // the zoom may have been changed elsewhere: reflect it without a restart
    if (prefs.zoom != zoom) { zoom = prefs.zoom
      // renderText needs textHost, which only render() creates, so the full render is the fallback
      // when no body exists yet.
      if (::textHost.isInitialized) renderText() else render() } }

  /**
   * Back first closes an open options panel, then the license page, and only then leaves. The
   * early return skips render() for the activity that is closing.
   */
  override fun onBackPressed() { if (openMenu != null) openMenu = null else if (license) license = false else { super.onBackPressed(); return }; render() }

  /**
   * Fills title, credit and kjv from the intent extras "kind", "iso" and, for hour-based kinds,
   * "hour" or "hday". An empty result finishes the activity.
   */
  private fun open() {
    val kind = intent.getStringExtra("kind")
    val day = LocalDate.parse(intent.getStringExtra("iso"))
    val pairs = mutableListOf<BibleRef.Range>()
    when (kind) {
      "psalms" -> { val hd = intent.getIntExtra("hday", 0)
        // A multi-psalm source gets the plural title, and it is read as one range from its first
        // to its last psalm. When the day has no psalm source, the song for that day is used
        // instead.
        Psalms.of(hd)?.let { src -> title = (if (src.count() > 1) "Psalms " else "Psalm ") + Psalms.text(src)
          pairs += BibleRef.parse("Psalms ${src.first}-${src.last}") }
          ?: Psalms.song(hd)?.let { title = it.name; pairs += BibleRef.parse(it.ref) } }
      "office", "tridhours", "breviary", "hours", "kathisma" -> {
        // The raw liturgical data is read and loaded once per process. The loaded flag prevents
        // parsing it again for each reader opened.
        if (!Liturgical.loaded) Liturgical.load(resources.openRawResource(R.raw.liturgical_data).bufferedReader().use { it.readText() })
        val hour = intent.getStringExtra("hour") ?: ""
        when (kind) {
          "office" -> { AnglicanData.ready(this)
            val o = Anglican.office(day)
            // An hour key that matches no entry leaves title, credit and pairs untouched, so the
            // activity finishes with an empty kjv.
            o.hours.find { it.key == hour }?.let { h ->
              title = h.label.substringBefore(" (")
              credit = o.text
              // Each reference is parsed and mapped into the KJV numbering, so every later step
              // works on KJV ranges.
              for (r in h.refs + h.canticles) pairs += BibleRef.toKjv("kjv", BibleRef.parse(r)) } }
          "tridhours" -> { TridentineData.load(this)
            val o = Tridentine.hours(day)
            if (o != null) o.hours?.find { it.key == hour }?.let { h ->
              title = "${h.label} (Roman Breviary 1570)"
              credit = o.text
              for (r in h.refs) pairs += BibleRef.toKjv("kjv", BibleRef.parse(r)) } }
          "breviary" -> { AnglicanData.ready(this)
            val o = Anglican.breviary(day)
            o.hours.find { it.key == hour }?.let { h ->
              title = "${h.label} (Anglican Breviary)"
              credit = o.text
              for (r in h.refs) pairs += BibleRef.toKjv("kjv", BibleRef.parse(r)) } }
          "hours" -> { val o = Liturgical.hours(day)
            if (o != null) o.hours?.find { it.key == hour }?.let { h ->
              title = "${h.label.substringBefore(" (")} (psalter week ${o.roman})"
              credit = o.text
              for (r in h.refs) pairs += BibleRef.toKjv("kjv", BibleRef.parse(r)) } }
          else -> { val o = Liturgical.kathismata(day, prefs.byzantineOld)
            if (o != null) o.hours?.find { it.key == hour }?.let { h ->
              title = "${h.label}: kathisma ${h.ks.joinToString(", ") { it.n.toString() }}"
              credit = o.text
              for (k in h.ks) pairs += BibleRef.toKjv("kjv", BibleRef.parse("Psalms ${k.from}-${k.to}")) } }
        } }
      else -> {
        // A stored face index outside the Cal values falls back to LUNAR. For example, -1, or any
        // number not below the count of values, selects LUNAR.
        val cal = prefs.face(0).let { if (it < 0 || it >= Cal.values().size) Cal.LUNAR else Cal.values()[it] }
        val scheme = prefs.parshaScheme(cal)
        if (scheme == "anglican") { AnglicanData.ready(this)
          val m = Anglican.on(day)
          title = m.title
          credit = m.text
          for (l in m.lines + m.mp.lessons.filterNotNull() + m.ep.lessons.filterNotNull())
            // The regex drops everything up to the first colon plus the spaces after it, so a row
            // label such as "Lesson: " goes and only the reference is parsed.
            pairs += BibleRef.toKjv("kjv", BibleRef.parse(l.replace(Regex("^[^:]+:\\s*"), "")))
          kjv = pairs
          // Both the empty and the non-empty case return here, so the Parsha path and the final
          // assignment at the end of the method are skipped for this scheme.
          if (kjv.isEmpty()) finish(); return }
        if (scheme == "orthodox") {
          if (!Orthodox.loaded) Orthodox.load(resources.openRawResource(R.raw.orthodox_rules).bufferedReader().use { it.readText() })
          val m = Orthodox.on(day, prefs.byzantineOld, prefs.byzantinePre1917)
          if (m != null) { title = m.title; credit = m.text
            // service rows are skipped
            for (r in m.rows.filter { it.kind != "service" })
              for (l in r.lines)
                // Besides the leading label, a trailing " LXX" marker is removed before parsing.
                pairs += BibleRef.toKjv("kjv", BibleRef.parse(l.replace(Regex("^[^:]+:\\s*"), "").replace(Regex("\\s+LXX$"), ""))) }
          kjv = pairs
          if (kjv.isEmpty()) finish(); return }
        // The old Tridentine readings are used only when TridentineData reports them active.
        // Otherwise the "mass" scheme falls through to the Mass data below.
        if (scheme == "mass" && TridentineData.readingsOld(this)) {
          val m = Tridentine.on(day)
          if (m != null) { title = m.title; credit = m.text
            for (l in m.lines) pairs += BibleRef.toKjv("kjv", BibleRef.parse(l.replace(Regex("^[^:]+:\\s*"), ""))) }
          kjv = pairs
          if (kjv.isEmpty()) finish(); return }
        if (scheme == "mass") {
          if (!Mass.loaded) Mass.load(resources.openRawResource(R.raw.mass_data).bufferedReader().use { it.readText() })
          val m = Mass.on(day)
          if (m != null) { title = m.title; credit = m.text
            for (l in m.lines + (m.celebration?.lines ?: emptyList()))
              // strip the row label and any trailing alternative reading
              pairs += BibleRef.toKjv("kjv", BibleRef.parse(
                l.replace(Regex("^[^:]+:\\s*"), "").replace(Regex("\\s+or\\s+[\\d:.\\-—; ,]+$"), ""))) }
          kjv = pairs
          if (kjv.isEmpty()) finish()
          return }
        if (!Parsha.loaded) Parsha.load(resources.openRawResource(R.raw.parsha_data).bufferedReader().use { it.readText() })
        // Every remaining scheme goes to ParshaKjv, together with the calendar, longitude, Israel
        // setting and the NT switch for that calendar.
        val r = ParshaKjv.on(this, scheme, day, cal, prefs.longitude(), prefs.israel, prefs.ntOn(cal))
        // The credit comes from the scheme list entry whose id matches, and stays empty when no
        // entry matches.
        if (r != null) { title = r.title; credit = Parsha.SCHEMES.find { it.id == scheme }?.credit ?: ""
          for (l in listOfNotNull(r.ref) + r.lines) pairs += BibleRef.toKjv("kjv", BibleRef.parse(l)) }
      }
    }
    // Assigned for the psalm, hour and Parsha paths. An empty list finishes the activity, but
    // onCreate still goes on to render.
    kjv = pairs; if (kjv.isEmpty()) finish()
  }

  private val TORAH = listOf("Gen", "Exo", "Lev", "Num", "Deu")
  /**
   * True when any range's starting book is one of the five Torah books.
   */
  private fun hasTorah() = kjv.any { it.b in TORAH }

  // transliteration and native text are separate switches; at least one stays on
  private fun tlOn() = prefs.readTranslit < 0 || prefs.readTranslit == 1
  /**
   * Native text is forced on whenever transliteration is off, so the two can never both read as
   * off.
   */
  private fun natOn() = !tlOn() || prefs.readNative < 0 || prefs.readNative == 1
  private fun toggle(which: String, on: Boolean) {
    var t = tlOn(); var n = natOn()
    // Turning one layer off while the other is already off switches the other back on. For
    // example, unchecking Latin while Native is off leaves Native on.
    if (which == "t") { t = on; if (!t && !n) n = true } else { n = on; if (!n && !t) t = true }
    prefs.readTranslit = if (t) 1 else 0; prefs.readNative = if (n) 1 else 0
    render()
  }

  // the Samaritan text is used only when the passage includes the Torah
  private fun effLang() = if (prefs.readLang == "he" && prefs.readHeb == "sam" && hasTorah()) "sam" else prefs.readLang
  /**
   * Maps "sam" to "he" for reference numbering and anchors, since the Samaritan text is shown
   * under Hebrew references.
   */
  internal fun refLang(l: String) = if (l == "sam") "he" else l


  private fun label(s: String, sp: Float, bold: Boolean = false, color: Int? = null, scaled: Boolean = false) =
    TextView(this).apply { text = s; textSize = sp * (if (scaled) zoom else 1f)
      if (bold) setTypeface(typeface, Typeface.BOLD)
      if (color != null) setTextColor(color) }

  private fun button(s: String, on: Boolean = false, f: () -> Unit) =
    Fit.button(this, s, 13, 8, true).apply { isEnabled = !on; setOnClickListener { f() } }

  private fun group(items: List<Pair<String, Boolean>>, pick: (Int) -> Unit) = GridLayout(this).apply {
    // Every item gets its own column, with zero width and weight 1, so all buttons share the row
    // equally.
    columnCount = items.size
    items.forEachIndexed { i, (s, on) -> addView(button(s, on) { pick(i) },
      GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f),
        GridLayout.spec(GridLayout.UNDEFINED, 1f)).apply { width = 0 }) }
  }
  // figure spaces stand in for the check mark so the labels line up
  private val NO_CHECK = "\u2007\u2007"

  /** Options panel for the Hebrew or Greek button: the Hebrew script choice, the text
   *  layers and the Hebrew marks. Done closes. */
  private fun langPanel(l: String): View {
    val dp = resources.displayMetrics.density
    val he = l == "he"
    val sam = he && prefs.readHeb == "sam"
    val paleo = he && prefs.readHeb == "paleo"
    // Vowel and cantillation marks are disabled when a letter-substitution script is chosen or
    // native text is hidden.
    val off = sam || paleo || !natOn()
    val big = 16f

    val body = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL
      setPadding((12 * dp).toInt(), (12 * dp).toInt(), (12 * dp).toInt(), (12 * dp).toInt()) }
    if (he) body.addView(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL
      setPadding(0, 0, (14 * dp).toInt(), 0)
      val scheme = if (sam) "sam" else if (paleo) "paleo" else "mt"
      // Choosing a script writes the preference and re-renders. The item's click handler clears
      // openMenu first, so the panel closes.
      addView(item(big, dp, "Paleo-Hebrew", scheme == "paleo") {
        prefs.readHeb = "paleo"; render() })
      addView(item(big, dp, "Aramaic (square)", scheme == "mt") {
        prefs.readHeb = "mt"; render() })
      addView(item(big, dp, "Samaritan", scheme == "sam") {
        prefs.readHeb = "sam"; render() }) })

    body.addView(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL
      fun box(t: String, on: Boolean, enabled: Boolean = true, f: (Boolean) -> Unit) =
        CheckBox(this@ReaderActivity).apply { text = t; textSize = big; isChecked = on; isEnabled = enabled
          setPadding(0, (6 * dp).toInt(), 0, (6 * dp).toInt())
          // Any checkbox change clears openMenu before its action runs, so toggling a layer or
          // mark also closes the panel on the next render.
          setOnCheckedChangeListener { _, v -> openMenu = null; f(v) } }
      addView(box("Native", natOn(), enabled = true) { toggle("n", it) })
      addView(box("Latin", tlOn(), enabled = true) { toggle("t", it) })
      if (he) {
        addView(box("Vowels", prefs.readVowels, !off) { prefs.readVowels = it; render() })
        addView(box("Cantillation", prefs.readAccents, !off) { prefs.readAccents = it; render() }) } })

    return LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      addView(body)
      addView(button("Done") { openMenu = null; render() },
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
          gravity = Gravity.CENTER_HORIZONTAL; topMargin = (8 * dp).toInt() })
    }
  }

  private fun item(big: Float, dp: Float, t: String, on: Boolean, f: () -> Unit) =
    TextView(this).apply { text = (if (on) "✓ " else NO_CHECK) + t; textSize = big
      setPadding(0, (10 * dp).toInt(), (16 * dp).toInt(), (10 * dp).toInt())
      if (on) setTypeface(typeface, Typeface.BOLD)
      setOnClickListener { openMenu = null; f() } }

  /**
   * Rebuilds every view in the column from the current state. It returns early while the license
   * page or an options panel is showing, and in those cases no passage body is built.
   */
  internal fun render() {
    Lang.setRefDisplay(this)
    col.removeAllViews()
    val lang = effLang()
    // The language is resolved once here: lang picks the passage text, and l picks the reference
    // numbering used by the box, the anchor and the listeners.
    val l = refLang(lang)
    val dp = resources.displayMetrics.density

    // top row: the License button and the title
    col.addView(LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      // The License button is left out while the license page is showing, and the title reads
      // "License" instead.
      if (!license) addView(button("License") { license = true; render() })
      addView(label(if (license) "License" else Lang.localRef(this@ReaderActivity, title), 18f, bold = true).apply {
        setPadding((8 * dp).toInt(), 0, 0, 0)
        // the title shrinks to stay on one line
        Fit.oneLine(this, 11, 18)
      }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    })
    // licenseView gets the effective language, so a Samaritan view lists the Samaritan text's
    // sources.
    if (license) { licenseView(lang); return }
    if (credit.isNotEmpty()) col.addView(label(credit, 11f, color = Color.GRAY))

    // the language row: English, Hebrew, Greek, Latin. Hebrew and Greek also open
    // their options panel; clicking the current one again closes it.
    val langBar = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
    for ((id, name) in listOf("en" to "English", "he" to "Hebrew ▾", "gr" to "Greek ▾", "la" to "Latin")) {
      val menu = id == "he" || id == "gr"
      langBar.addView(Fit.button(this, name, 13, 8, true).apply {
        // A plain language button is disabled while it is selected, but Hebrew and Greek stay
        // enabled so they can open or close their panel.
        isEnabled = prefs.readLang != id || menu
        if (prefs.readLang == id && menu) setTypeface(typeface, Typeface.BOLD)
        setOnClickListener {
          // Clicking Hebrew or Greek sets openMenu to that id. If that panel is already open and
          // the language already selected, it closes instead. For example, with Greek shown and
          // its panel open, a second Greek click closes it. Clicking English or Latin always
          // closes any panel.
          if (menu) openMenu = if (openMenu == id) (if (prefs.readLang == id) null else id) else id
          else openMenu = null
          prefs.readLang = id
          render()
        }
        // Each render replaces the stored button for its id with the newly built one.
        langButtons[id] = this
      }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }
    col.addView(langBar)
    // The panel shows only for the selected language, so after switching from Hebrew to Latin a
    // leftover "he" value shows nothing.
    if (openMenu != null && openMenu == prefs.readLang && (openMenu == "he" || openMenu == "gr")) {
      col.addView(langPanel(openMenu!!)); return
    }

    // passages come from the KJV ranges; the Samaritan text covers only the Torah
    val segs = kjv.flatMap { r -> BibleRef.passages(if (lang == "sam"
        && (r.b !in TORAH || r.b2 !in TORAH)) "he" else lang, listOf(r)) }
    // The anchor is converted into the numbering of l, so it can be compared with segment books,
    // chapters and verse numbers.
    val anc = anchor?.let { BibleRef.anchorTo(it, l) }

    col.addView(LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      // editable reference; input that doesn't parse is shown in red
      val edit = EditText(this@ReaderActivity).apply {
        // After a failed parse the user's own input stays in the box. Otherwise the box shows the
        // current ranges converted to the displayed numbering.
        setText(if (bad) typed else BibleRef.format(BibleRef.toNative(l, kjv)))
        textSize = 14f; isSingleLine = false
        if (bad) setTextColor(Color.RED) }
      addView(edit, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
      addView(button("Go") { typed = edit.text.toString()
        val rs = BibleRef.parse(typed)
        // A parse that yields no ranges marks the input bad and keeps the old passage. A good one
        // replaces kjv, converting from the displayed numbering back to KJV, and drops the anchor.
        if (rs.isEmpty()) bad = true else { bad = false; kjv = BibleRef.toKjvFrom(l, rs); anchor = null }
        render() })
    })
    // book + chapter and verse spinners over the current passage; choosing re-anchors
    val chaps = segs.map { "${BibleRef.bookName(it.b, true)} ${BibleRef.num(it.c)}" }
    // The chapter spinner starts on the segment holding the anchor, or on the first segment when
    // there is no anchor or no match.
    val ci = segs.indexOfFirst { anc != null && it.b == anc.b && it.c == anc.c }.coerceAtLeast(0)
    val seg0 = segs.getOrNull(ci)
    val sel = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL
      val sc = Spinner(this@ReaderActivity).apply { adapter = FitAdapter(context, chaps); setSelection(ci, false) }
      val sv = Spinner(this@ReaderActivity).apply { adapter = FitAdapter(context, seg0?.verses?.map { BibleRef.num(it.first) } ?: emptyList())
        // The verse spinner lists only the verses of that segment, and starts on the anchor verse
        // or on the first verse.
        if (seg0 != null) setSelection(seg0.verses.indexOfFirst { anc != null && it.first == anc.v }.coerceAtLeast(0), false) }
      addView(sc, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f))
      addView(sv, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
      // listeners are attached after the initial selections are in place
      sc.post { sc.onItemSelectedListener = ReaderRenderSegListener(ci, ArrayList(segs), this@ReaderActivity) }
      sv.post { sv.onItemSelectedListener = ReaderRenderAnchorListener(seg0, anc, this@ReaderActivity) }
    }
    // With no segments, neither spinner is added.
    if (segs.isNotEmpty()) col.addView(sel)

    textHost = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    col.addView(textHost)
    // These are saved so renderText can rebuild the body alone after a zoom change, without
    // recomputing passages.
    lastSegs = segs; lastAnc = anc
    renderText()
  }

  /** The body alone: pinching rebuilds this so the zoom takes, the chrome keeps. */
  private fun renderText() {
    // Builds one block per segment: a chapter heading, then either a wrapping grid of word cells
    // when both layers are on, or a single spannable paragraph. Afterwards it scrolls to the
    // highlighted verse.
    val segs = lastSegs; val anc = lastAnc
    effLang()
    val dp = resources.displayMetrics.density
    textHost.removeAllViews()
    var lastT: TextView? = null
    var lastOff = 0
    var lastFlow: View? = null
    for (s in segs) {
      val sh = s.lang
      // script: the Samaritan text, or Paleo-Hebrew / Samaritan letters for the Hebrew text
      val script = if (sh == "sam") "sam"
        else if (prefs.readHeb == "paleo" && prefs.readLang == "he" && sh == "he") "paleo"
        else if (prefs.readHeb == "sam" && prefs.readLang == "he" && sh == "he") "samm" else ""
      textHost.addView(label("${BibleRef.bookName(s.b, true)} ${BibleRef.num(s.c)}", 15f, bold = true, color = Color.GRAY, scaled = true).apply {
        setPadding(0, (14 * dp).toInt(), 0, (4 * dp).toInt()) })
      val heb = sh == "he"
      // transliteration kind: only Hebrew, Samaritan and Greek have one
      val tlKind = if (sh == "he" || sh == "sam" || sh == "gr") sh else ""
      val tl = tlOn() && tlKind.isNotEmpty()
      val nat = natOn()
      // The word grid is used only when transliteration exists for this text and native text is
      // also on.
      val wg = tl && nat
      val rtl = sh == "he" || sh == "sam"
      val tf = when {
        script == "paleo" -> font("NotoSansPhoenician-Regular.ttf")
        script == "samm" -> font("NotoSansSamaritan-Regular.ttf")
        sh == "he" -> font("EzraSIL-SR.ttf")
        sh == "sam" -> font("NotoSansSamaritan-Regular.ttf")
        else -> font("GentiumBookPlus-Regular.ttf")
      }
      // Base sizes differ per script and are multiplied by zoom. For example, Hebrew at zoom 1.5
      // is 24 × 1.5 = 36 sp.
      val base = (when { script == "paleo" -> 21f; script == "samm" -> 22f
                         sh == "he" -> 24f; sh == "sam" -> 22f
                         else -> 19f }) * zoom
      // relative size of the transliteration line under each word
      val trScale = if (script == "samm") 1.25f else if (sh == "he") 0.78f else if (sh == "sam") 1.25f else 1.0f

      // Splits text into native word and transliteration pairs. With no script substitution,
      // Hebrew words only get their vowel and accent marks filtered.
      fun pairsFor(t: String): List<Pair<String, String>> {
        val ps = Translit.pairs(this, tlKind, t)
        if (script == "") return ps.map { (w, x) -> (if (heb) BibleRef.hebrewMarks(w, prefs.readVowels, prefs.readAccents) else w) to x }
        // In a substituted script a "." word becomes "|". Empty spellings are dropped.
        val items = ps.map { (w, x) -> val spel = when { script == "paleo" -> Translit.paleo(w); script == "samm" -> Translit.samLetters(w); w == "." -> "|"; else -> w }; (spel to if (w == ".") "|" else x) }
          .filter { it.first.isNotEmpty() }
        // Each word is joined to the next by "·", and the last word gets a closing "|". For
        // example, items a, b, | become "a·", "b", "|", because b is followed by a separator.
        return items.mapIndexed { i, (w, x) ->
          val sp = w == "|"; val end = i == items.size - 1
          (if (sp) "|" else w + if (end) "|" else if (items[i + 1].first != "|") "·" else "") to x
        }
      }
      // one word cell: the native word above, its transliteration below
      fun cell(w: String, t: String, hl: Boolean): TextView = TextView(this).apply {
        // The transliteration after the line break gets its own relative size, a gray color and
        // the Gentium face, while the native word above keeps the script face tf.
        text = SpannableStringBuilder(w).append('\n').apply {
          val st = length; append(t)
          setSpan(RelativeSizeSpan(trScale), st, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
          setSpan(ForegroundColorSpan(Color.GRAY), st, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
          setSpan(FaceSpan(font("GentiumBookPlus-Regular.ttf")), st, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        textSize = base; typeface = tf; gravity = Gravity.CENTER_HORIZONTAL
        setPadding((3 * dp).toInt(), 0, (3 * dp).toInt(), (4 * dp).toInt())
        if (hl) setBackgroundColor(Color.rgb(255, 243, 176)) }

      if (wg) {
        val flow = Flow(this, rtl)
        // Title words go in first and are never highlighted.
        for (t in s.title) for ((w, x) in pairsFor(t)) flow.addView(cell(w, x, false))
        for ((n, txt) in s.verses) {
          val hl = anc != null && s.b == anc.b && s.c == anc.c && n == anc.v
          flow.addView(TextView(this).apply {
            text = BibleRef.num(n); textSize = base * 0.5f // verse number at half size
            setTextColor(Color.GRAY)
            // The highlighted verse number is kept, so its position can be found once the grid has
            // been laid out.
            if (hl) { setBackgroundColor(Color.rgb(255, 243, 176)); lastFlow = this@apply } })
          if (txt != null) for ((w, x) in pairsFor(txt)) flow.addView(cell(w, x, hl))
        }
        textHost.addView(flow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // A grid segment skips the paragraph rendering below.
        continue
      }

      // With only transliteration on, the whole text is transliterated. Otherwise it is
      // re-lettered for a substituted script, or has its Hebrew marks filtered, or is left as is.
      fun shown(t: String) = if (tl && !nat) Translit.apply(this, tlKind, t)
        else if (script != "") Translit.scriptText(script, t)
        else if (heb) BibleRef.hebrewMarks(t, prefs.readVowels, prefs.readAccents) else t

      val b = SpannableStringBuilder()
      var si = -1
      if (s.title.isNotEmpty()) b.append(s.title.joinToString(" ") { shown(it) }).append("\n")
      for ((n, txt) in s.verses) {
        // A verse with no text still gets its number, followed by an empty body.
        val t = txt?.let { shown(it) } ?: ""
        val vStart = b.length
        // verse number, small and raised
        b.append(BibleRef.num(n)).setSpan(SuperscriptSpan(), vStart, vStart + BibleRef.num(n).length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The number is both raised and shrunk to 0.6 of the base size.
        b.setSpan(RelativeSizeSpan(0.6f), vStart, vStart + BibleRef.num(n).length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        b.append(' ').append(t).append(' ')
        if (anc != null && s.b == anc.b && s.c == anc.c && n == anc.v) { si = vStart
          // The highlight runs from the verse number through the verse's trailing space, and si
          // keeps where that verse starts for the scroll below.
          b.setSpan(BackgroundColorSpan(Color.rgb(255, 243, 176)), vStart, b.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
      }
      textHost.addView(TextView(this).apply { text = b; textSize = base
        // right-to-left native text gets wider line spacing
        setLineSpacing(0f, if (tl) 1.25f else if (rtl) 1.5f else 1.25f)
        // Transliterated text always uses the Latin-script face, even for a right-to-left source.
        typeface = if (tl) font("GentiumBookPlus-Regular.ttf") else tf
        // Only native right-to-left text is forced right-to-left and aligned to the end edge.
        // Transliteration keeps the default direction.
        if (rtl && !tl) { textDirection = View.TEXT_DIRECTION_RTL; gravity = Gravity.END }
        if (si >= 0) { lastOff = si; lastT = this } },
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
    // The scroll is posted because the TextView's layout exists only after a layout pass. A null
    // layout skips the scroll.
    lastT?.let { t -> scroll.post {
      val lo = t.layout ?: return@post
      // The target is the top of the highlighted line, counted from the top of col past the rows
      // above textHost, minus 40 dp, clamped at 0, so the verse sits a little below the top edge.
      scroll.smoothScrollTo(0, (textHost.top + t.top + lo.getLineTop(lo.getLineForOffset(lastOff))
        - 40 * dp).toInt().coerceAtLeast(0)) } }
    // scroll to the highlighted verse number in a word grid
    lastFlow?.let { f -> scroll.post {
      var top = 0; var v: View? = f
      // The view's offsets are summed up through its parents until col, the ScrollView's child,
      // which gives its y-position within the scrolled content.
      while (v != null && v !== col) { top += v.top; v = v.parent as? View }
      scroll.smoothScrollTo(0, (top - 40 * dp).toInt().coerceAtLeast(0)) } }
  }

  /** The license page: sources and licenses of the texts shown in this language. */
  private fun licenseView(lang: String) {
    // licenses.json maps each language under "of" to a list of keys, and under "texts" maps each
    // key to its details.
    val j = JSONObject(text("licenses.json"))
    val texts = j.getJSONObject("texts")
    val keys = mutableListOf<String>()
    // the licenses listed for this language
    j.getJSONObject("of").optJSONArray(lang)?.let { for (i in 0 until it.length()) keys += it.getString(i) }
    // the Samaritan text covers only the Torah; other books come from the Hebrew text
    if (lang == "sam" && kjv.any { it.b !in TORAH }) keys += "wlc"
    // listed for every language
    keys += listOf("tvtms", "fonts")
    val dp = resources.displayMetrics.density
    fun add(s: String, sp: Float, color: Int? = null, pad: Int = 0, bold: Boolean = false) =
      label(s, sp, bold = bold, color = color).apply {
        if (pad > 0) setPadding(0, (pad * dp).toInt(), 0, (2 * dp).toInt()) }.also { col.addView(it) }
    for (k in keys) {
      // Keys with no entry under "texts" are skipped. A listed entry must carry title, shows,
      // license, provenance and url, since getString throws JSONException when a field is missing.
      val t = texts.optJSONObject(k) ?: continue
      add(t.getString("title"), 15f, Color.GRAY, 14, bold = true)
      add(t.getString("shows"), 12f, Color.GRAY)
      // The padding set here replaces the padding add() applies, so these lines get a 4 dp gap
      // above.
      add("License: ${t.getString("license")}", 13f).apply { setPadding(0, (4 * dp).toInt(), 0, 0) }
      add("Provenance: ${t.getString("provenance")}", 13f).apply { setPadding(0, (4 * dp).toInt(), 0, 0) }
      add(t.getString("url"), 11f, Color.GRAY)
    }
  }

  /**
   * Sets the typeface for both measuring and drawing, so a span can use its own face inside a
   * TextView that has a different one.
   */
  private class FaceSpan(private val tf: Typeface) : android.text.style.MetricAffectingSpan() {
    override fun updateMeasureState(p: android.text.TextPaint) { p.typeface = tf }
    override fun updateDrawState(p: android.text.TextPaint) { p.typeface = tf }
  }

  /** Wrapping row layout: children keep their measured width and wrap onto new lines. */
  private class Flow(context: Context, private val rtl: Boolean) : ViewGroup(context) {
    /**
     * Each child is measured up to the full width with an unspecified height. The layout takes the
     * full width and the total height of its lines.
     */
    override fun onMeasure(wSpec: Int, hSpec: Int) {
      val maxW = MeasureSpec.getSize(wSpec)
      var x = 0; var y = 0; var lineH = 0
      for (i in 0 until childCount) {
        val c = getChildAt(i)
        c.measure(MeasureSpec.makeMeasureSpec(maxW, MeasureSpec.AT_MOST), 0)
        // A child that would overflow starts a new line, unless the line is empty. A child wider
        // than the row therefore sits alone on its own line. For example, with a width of 100 and
        // children of 40, 50 and 30, the 30 wraps after 90.
        if (x > 0 && x + c.measuredWidth > maxW) { x = 0; y += lineH; lineH = 0 }
        x += c.measuredWidth; lineH = maxOf(lineH, c.measuredHeight)
      }
      setMeasuredDimension(maxW, y + lineH)
    }
    /**
     * The line breaks are recomputed here with the same rule as onMeasure, so lines break where
     * the measured height assumed.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
      // place line by line; right-to-left lines start at the right edge
      val maxW = r - l; var x = 0; var y = 0; var lineH = 0
      var startI = 0
      fun place(to: Int) {
        var lw = 0
        // lw is computed but not used in placement.
        for (i in startI until to) lw += getChildAt(i).measuredWidth
        var px = if (rtl) maxW else 0
        // child order is kept; only the direction of placement changes
        for (i in startI until to) { val c = getChildAt(i)
          // Right-to-left lines start at the right edge and move leftward, so the first word of a
          // line sits rightmost.
          if (rtl) { px -= c.measuredWidth; c.layout(px, y, px + c.measuredWidth, y + c.measuredHeight) }
          else { c.layout(px, y, px + c.measuredWidth, y + c.measuredHeight); px += c.measuredWidth } }
      }
      for (i in 0 until childCount) {
        val c = getChildAt(i)
        if (x > 0 && x + c.measuredWidth > maxW) { place(i); startI = i; x = 0; y += lineH; lineH = 0 }
        x += c.measuredWidth; lineH = maxOf(lineH, c.measuredHeight)
      }
      // Places the last, unfinished line.
      place(childCount)
    }
  }

  /** Spinner adapter with single-line, ellipsized text cells. */
  private class FitAdapter(a: Context, items: List<String>) : ArrayAdapter<String>(a, 0, items) {
    private fun v(pos: Int, cv: android.view.View?, parent: android.view.ViewGroup?, drop: Boolean): android.view.View {
      // A recycled TextView is reused when given. Otherwise a new one is created.
      val t = (cv as? android.widget.TextView) ?: android.widget.TextView(context)
      val dp = t.context.resources.displayMetrics.density
      t.text = getItem(pos); t.setTextColor(Color.BLACK)
      t.maxLines = 1; t.ellipsize = android.text.TextUtils.TruncateAt.END; t.textSize = 14f
      // taller rows in the dropdown list
      t.setPadding((8 * dp).toInt(), ((if (drop) 12 else 4) * dp).toInt(), (8 * dp).toInt(), ((if (drop) 12 else 4) * dp).toInt())
      // the collapsed cell shrinks its text to one line
      if (!drop) Fit.oneLine(t, 9, 14)
      return t
    }
    override fun getView(p: Int, cv: android.view.View?, parent: android.view.ViewGroup) = v(p, cv, parent, false)
    override fun getDropDownView(p: Int, cv: android.view.View?, parent: android.view.ViewGroup) = v(p, cv, parent, true)
  }

  /**
   * Moves the anchor to the start of the chosen chapter, using a range with verse 0 at both ends,
   * then re-renders. The first callback, the spinner's initial selection, is ignored.
   */
  class ChapterSelectListener(
    private val initial: Int, private val segs: List<BibleRef.Seg>, private val act: ReaderActivity
  ) : android.widget.AdapterView.OnItemSelectedListener {
    private var first = true

    override fun onItemSelected(p: android.widget.AdapterView<*>?, v: android.view.View?, i: Int, id: Long) {
      if (first) first = false else { act.anchor = BibleRef.Anchor(act.refLang(act.effLang()),
          segs[i].b, segs[i].c, segs[i].verses.firstOrNull()?.first ?: 1); act.render() }
    }

    override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
  }

  /**
   * Anchors on the chosen verse of seg0 and re-renders. The first callback is ignored, and nothing
   * happens when seg0 is null.
   */
  class VerseSelectListener(
    private val seg0: BibleRef.Seg?, private val anc: BibleRef.Pos?, private val act: ReaderActivity
  ) : android.widget.AdapterView.OnItemSelectedListener {
    private var first = true

    override fun onItemSelected(p: android.widget.AdapterView<*>?, v: android.view.View?, i: Int, id: Long) {
      if (first) first = false
      else if (seg0 != null) { act.anchor = BibleRef.Anchor(act.refLang(act.effLang()), seg0.b, seg0.c,
        seg0.verses[i].first); act.render() }
    }

    override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
  }
}
