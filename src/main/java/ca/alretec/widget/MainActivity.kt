/*
 * Builds the whole home screen in code from three containers: a fixed header column, a scrolling
 * day list that pinch-zooms, and a footer button row. render() empties all three and rebuilds them
 * from prefs, the lunar result and the widget model. Every change of state ends in render():
 * opening or closing a holiday, a new zoom, or a resume. onResume restores the saved zoom and
 * chooses, in that order, first-run setup, a location request or a widget pin offer before it
 * renders. When `note` holds a holiday, render shows that holiday's detail instead of the list,
 * and Back or Close clears it before the screen is left.
 */
package ca.alretec.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import ca.alretec.widget.core.Cal
import ca.alretec.widget.core.LunarCalendar
import ca.alretec.widget.core.Notes
import ca.alretec.widget.core.WidgetModel
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** Home screen: date line, clock, day list and your notes. */
class MainActivity : Activity() {

    private lateinit var column: LinearLayout   // header: screen head
    private lateinit var listCol: LinearLayout  // scrolling day list — this one pinch-zooms
    private lateinit var footRow: LinearLayout  // footer: + Note and Close, always visible
    /**
     * Assigned in onCreate, which Android runs before onResume, so render always finds it set.
     */
    private lateinit var prefs: WidgetPrefs

    /**
     * Every touch goes to the swipe detector first, even touches a child view later consumes. The
     * result is the normal dispatch result, so swiping never swallows a tap or scroll.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        swipe.onTouch(ev)
        return super.dispatchTouchEvent(ev)
    }

    /** Swipe between screens. */
    private val swipe by lazy { ScreenSwipe(this, "events") }
    /** Holiday opened in place of the day list (name, description, date), or null. */
    private var note: Triple<String, String, LocalDate>? = null
    /** Pinch zoom of the day list (remembered so the app opens how you left it). */
    private var zoom = 1f
    /**
     * While false, text() ignores zoom. render resets it to false and sets it true once header
     * views are added, so only list text scales.
     */
    private var zoomText = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = WidgetPrefs(this)
        // 12dp in pixels, e.g. density 2.0 gives 24px.
        val pad = (12 * resources.displayMetrics.density).toInt()
        column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        listCol = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        footRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        val scroll = ScrollView(this).apply { addView(listCol) }
        // The day list pinch-zooms as it scrolls; the head and + Note / Close stay put.
        scroll.onPinch({ zoom }, {
            // A top-left pivot grows the list down and right, so its first line stays in place.
            listCol.pivotX = 0f; listCol.pivotY = 0f
            listCol.scaleX = it / zoom; listCol.scaleY = it / zoom
        }) {
            zoom = it; prefs.zoom = it; render()
        }
        setContentView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(sideMargin(this@MainActivity), 0, sideMargin(this@MainActivity), pad)
                clipToPadding = false
                padForSystemBars(this, pad, sideMargin(this@MainActivity), 0)
                // Head and foot wrap their content, and the scroll gets height 0 with weight 1, so
                // it takes only the leftover space and the footer stays on screen.
                addView(column, LinearLayout.LayoutParams(-1, -2))
                addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
                addView(footRow, LinearLayout.LayoutParams(-1, -2))
            },
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the request made with this code is handled. Widgets update in the callback once the
        // location refresh finishes, then the pin offer follows.
        if (requestCode == FirstRun.LOCATION_REQUEST) {
            prefs.refreshLocation(this) { LunarWidgetProvider.updateAll(this) }
            FirstRun.pinWidget(this)
        }
    }

    private fun appVersion(): Long {
        val info = packageManager.getPackageInfo(packageName, 0)
        // From API 28 the long code is read; older devices widen the int code. The result is
        // compared with the version at which location was last asked.
        return if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
    }

    /**
     * All three containers are cleared, so every path below must call buildFoot() or the footer
     * stays empty.
     */
    private fun render() { column.removeAllViews(); listCol.removeAllViews(); footRow.removeAllViews(); zoomText = false
        column.addView(ScreenBar.view(this, "events"))
        // The add-widget button shows only while no widget is placed.
        if (FirstRun.widgetCount(this) == 0) {
            column.addView(Fit.button(this, "").also {
                it.text = "Add the widget to your home screen"; it.isAllCaps = false
                it.setOnClickListener { FirstRun.pinWidget(this) }
            })
        }
        val dp = resources.displayMetrics.density
        // Without a widget id in the intent, id 0 is used. A stored face index outside Cal's range
        // falls back to LUNAR.
        val appWidgetId = intent?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) ?: 0
        val cal = Cal.values().getOrElse(prefs.face(appWidgetId)) { Cal.LUNAR }
        val r = LunarCalendar.compute(prefs.longitude(), prefs.nowMs(), prefs.options().copy(second = 40))
        // With no lunar result, only the message and the footer are shown.
        if (r == null) { column.addView(text(getString(R.string.unavailable), 18f)); buildFoot(); return }
        val v = WidgetModel.view(
            cal, prefs.setsPlus(cal),
            WidgetModel.Ctx(r, prefs.longitude(), prefs.options(), prefs.nowMs(), WidgetModel.TimeMode.of(prefs.timeMode),
                prefs.latitude(), prefs.nameModeFull, prefs.israel, prefs.civicOff, prefs.vancouverOff,
                prefs.romanOriginal, prefs.byzantineOld),
            preview = 80, tick = 400, ownFollow = prefs.ownFollow,
        )
        // Heading colour follows the day's cue.
        val topColor = when (v.cue) {
            WidgetModel.Cue.HOLY -> Color.rgb(150, 60, 140)
            WidgetModel.Cue.EVE -> Color.rgb(0xB8, 0x86, 0x0B)
            WidgetModel.Cue.FAST -> Color.rgb(0x27, 0x0A, 0x25)
            // 0 is a fully transparent colour, so with no cue the date line has no background.
            WidgetModel.Cue.NONE -> 0
        }
        // The clock bar: glyphs in the face's variant and ink.
        v.clockValues?.let { cv ->
            val bmp = GlyphBitmap.render(cv, 10, 200, cal.variant, when (v.clockInk) {
                WidgetModel.Ink.BLACK -> GlyphBitmap.BLACK
                WidgetModel.Ink.AMBER -> GlyphBitmap.AMBER
                WidgetModel.Ink.NORMAL -> GlyphBitmap.BLUE })
            column.addView(android.widget.ImageView(this).apply {
                setImageBitmap(bmp); adjustViewBounds = true
                scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
                setBackgroundColor(Color.rgb(2, 8, 12))
                setPadding((10 * dp).toInt(), (10 * dp).toInt(), (10 * dp).toInt(), (10 * dp).toInt()) })
            column.addView(text("Lunar month : day : hours : minutes (this phone's clock)", 12f))
        }
        // An opened holiday replaces the day list: its description, the date's extras,
        // its notes, an appended Close, and the + Note / Close footer.
        note?.let { (name, about, date) ->
            column.addView(text(about, 14f, bold = true).also {
                it.setPadding(0, (6 * dp).toInt(), 0, (2 * dp).toInt())
            })
            DayExtras.add(this, column, date, compact = true)
            // From here on, text() scales by zoom.
            zoomText = true
            HolidayNotes.addTo(this, listCol, name)
            listCol.addView(Fit.button(this, "").also { b -> b.text = "Close"
                b.setOnClickListener { note = null; render() } })
            buildFoot()
            return
        }
        // The date line, on the cue's colour.
        val topRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL; setBackgroundColor(topColor)
            val p = (6 * dp).toInt(); setPadding(p, p, p, p) }
        topRow.addView(text("", 16f, bold = true,
            color = if (v.cue == WidgetModel.Cue.NONE) null else Color.WHITE).apply {
            // The dateline renders in its own face.
            text = DatelineBitmap.faced(this@MainActivity, Dateline.style(v.top)) })
        column.addView(topRow)
        // The second header line is skipped for ALTERAN or when it is empty.
        if (cal != Cal.ALTERAN && v.top2.isNotEmpty()) column.addView(text(v.top2, 14f).apply {
            setPadding(0, (4 * dp).toInt(), 0, 0) })
        // Today comes from prefs.nowMs() in the system zone, so it follows the same clock as the
        // model.
        DayExtras.add(this, column, java.time.Instant.ofEpochMilli(prefs.nowMs())
            .atZone(java.time.ZoneId.systemDefault()).toLocalDate(), compact = true)
        zoomText = true
        val md = DateTimeFormatter.ofPattern("MMM", java.util.Locale.ENGLISH)
        val ed = DateTimeFormatter.ofPattern("EEE d MMM", java.util.Locale.ENGLISH)
        // A line that starts a season gets a second line with the season's name and length.
        val lines = v.lines.flatMap {
            // A key with the set id is tried before the bare name, so a set-specific season wins.
            // The added line starts and ends on the same date, e.g. long "Spring · x" becomes
            // "Spring (92 days) · x".
            val season = WidgetModel.SEASONS["${it.set.id}:${it.name}"]
                ?: WidgetModel.SEASONS[it.name]
            if (season == null) listOf(it)
            else { val (title, len) = season
                listOf(
                    it,
                    WidgetModel.Line("$title (${len(it.date)} days)", it.set, title,
                        "$title (${len(it.date)} days) · " + it.long.substringAfter(" · ", ""),
                        it.kind, it.date, it.label, it.until, it.date, it.holy, it.startNote))
            }
        }
        for (item in lines) {
            listCol.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, (8 * dp).toInt(), 0, (8 * dp).toInt())
                // Tapping a line opens it in place of the list.
                if (item.name.isNotEmpty())
                    setOnClickListener {
                        note = Triple(item.name,
                            item.long.substringAfter(" · ", ""), item.date); render() }
                addView(TextView(this@MainActivity).apply {
                    // Gregorian date lines read as days ("Sat 30 May"); the rest keep their label.
                    text = if (cal == Cal.GREGORIAN) renderSpan(ed, md, item.date, item.end)
                        else item.label.substringBefore(' ')
                    textSize = 13f * zoom; setTextColor(Color.GRAY)
                }, LinearLayout.LayoutParams((90 * dp).toInt(), -2))
                addView(TextView(this@MainActivity).apply {
                    // Event name in the dateline face, with its length when it spans days.
                    text = DatelineBitmap.faced(this@MainActivity, item.long.substringBefore(" · "))
                    // The count includes both ends: 1 Jun to 3 Jun is 2 days between, shown as 3.
                    // An end on or before the start, or a LocalDate.MIN start, gives 0, and only
                    // spans over 1 get a suffix.
                    val span = java.time.temporal.ChronoUnit.DAYS
                        .between(item.date, item.end)
                        .let { if (item.date == java.time.LocalDate.MIN || it <= 0) 0 else it + 1 }
                    if (span > 1) { text = "$text ($span days)" }
                    textSize = 15f * zoom
                    // The direction is forced to left-to-right so mixed-script names start at the
                    // left edge.
                    textDirection = android.view.View.TEXT_DIRECTION_LTR
                    textAlignment = android.view.View.TEXT_ALIGNMENT_VIEW_START
                }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(TextView(this@MainActivity).apply { text = item.until; textSize = 13f * zoom; setTextColor(Color.GRAY); gravity = Gravity.END })
            })
            // A hair rule between lines, so a long list reads at a glance.
            listCol.addView(android.view.View(this).apply { setBackgroundColor(Color.rgb(0xE3, 0xE6, 0xEA)) },
                LinearLayout.LayoutParams(-1, 1))
        }
        // Your notes, with their times, in the same list. Tap one to open it.
        val nowMs = prefs.nowMs(); val fmt = java.text.SimpleDateFormat("EEE d MMM HH:mm",
            java.util.Locale.ENGLISH)
        // Only what Notes.current returns for this moment is listed; the "Notes" heading appears
        // only when that is non-empty.
        val mine = Notes.current(TypedNoteStore(this).all(), nowMs)
        if (mine.isNotEmpty()) listCol.addView(text("Notes", 12f, color = Color.GRAY).apply {
            setPadding(0, (10 * dp).toInt(), 0, 0) })
        for (n in mine) {
            val status = Notes.status(n, nowMs)
            listCol.addView(text(
                "${n.type.label} · ${fmt.format(java.util.Date(n.startMs))}" +
                    (if (n.hasDuration) " to ${fmt.format(java.util.Date(n.endMs))}" else "") +
                    (if (status.isEmpty()) "" else " · $status") +
                    (if (n.text.isEmpty()) "" else "\n${n.text}"), 15f, bold = true).apply {
                setPadding(0, (10 * dp).toInt(), 0, 0)
                setOnClickListener {
                    // Passing the note's id opens that note; the footer's + Note sends no id.
                    startActivity(Intent(this@MainActivity, NoteActivity::class.java)
                        .putExtra("id", n.id))
                }
            })
        }
        // This tests the model's lines before season lines are added, which does not change
        // whether the list is empty.
        if (v.lines.isEmpty()) listCol.addView(text("Nothing coming up in the lists you ticked.", 14f))
        if (v.hidden) listCol.addView(text("Hidden by your settings: ${v.hiddenNames}", 13f).apply {
            setPadding(0, (12 * dp).toInt(), 0, 0) })
        buildFoot()
    }

    /**
     * An end not after the start gives "Sat 30 May", the same month gives "30–31 May", and
     * otherwise "30 May – 2 Jun". The month test does not compare years.
     */
    private fun renderSpan(
        ed: DateTimeFormatter, md: DateTimeFormatter,
        d: java.time.LocalDate, e: java.time.LocalDate,
    ): String {
        fun s(x: java.time.LocalDate) = x.format(ed)
        return if (!e.isAfter(d)) s(d) else if (d.month == e.month)
            "${d.dayOfMonth}–${e.dayOfMonth} ${d.format(md)}"
        else "${d.dayOfMonth} ${d.format(md)} – ${e.dayOfMonth} ${e.format(md)}"
    }

    /** + Note and Close, pinned at the foot so a long day list never hides them. */
    private fun buildFoot() {
        footRow.addView(Fit.button(this, "").apply {
            // Zero width with weight 1 splits the row evenly between the two buttons.
            layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            text = "+ Note"; isAllCaps = false
            setOnClickListener { startActivity(Intent(this@MainActivity, NoteActivity::class.java)) }
        })
        footRow.addView(Fit.button(this, "").apply {
            layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            text = "Close"
            setOnClickListener {
                // Close first leaves an opened holiday. Otherwise it ends the activity and removes
                // its task from recents.
                if (note != null) { note = null; render() } else finishAndRemoveTask() }
        })
    }

    /**
     * Back follows the same rule as the Close button.
     */
    override fun onBackPressed() { if (note != null) { note = null; render() } else super.onBackPressed() }

    override fun onResume() {
        super.onResume()
        prefs.markExistingWidgetsConfigured(LunarWidgetProvider.allIds(this))
        // Widgets update only after the location refresh calls back.
        prefs.refreshLocation(this) { LunarWidgetProvider.updateAll(this) }
        // First run means setup is unfinished and the app was not opened from a widget.
        val firstRun = !prefs.setupDone && intent?.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID) != true
        if (firstRun) FirstRun.run(this)
        // The .also sets the flag only when every earlier test passed, so location is asked at
        // most once per process and once per app version. Setting the flag also suppresses the pin
        // offer below.
        val askedLocation = !firstRun && !prefs.hasLocationPermission() &&
            prefs.locationAskedVersion != appVersion() && !askedForWidget.also { askedForWidget = true }
        if (askedLocation) FirstRun.askLocation(this)
        // The pin offer runs at most once per process, and only when neither first run nor the
        // location request ran and no widget opened the app.
        if (!firstRun && !askedLocation &&
            intent?.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID) != true && !askedForWidget) {
            askedForWidget = true
            FirstRun.pinWidget(this)
        }
        // Zoom is loaded before render so the list opens at the saved size.
        zoom = prefs.zoom
        render()
    }

    private fun text(s: String, sp: Float, bold: Boolean = false, color: Int? = null) =
        TextView(this).apply { text = s; textSize = sp * (if (zoomText) zoom else 1f)
            if (bold) setTypeface(typeface, Typeface.BOLD); if (color != null) setTextColor(color) }

    /**
     * The flag lives in the companion, so it survives activity recreation and resets only when the
     * process ends.
     */
    companion object { private var askedForWidget = false }
}
