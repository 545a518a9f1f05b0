package ca.alretec.widget

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView

import ca.alretec.widget.core.Cal
import ca.alretec.widget.core.MonthModel
import ca.alretec.widget.core.WidgetModel

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * The **month view**: the calendar as a paged month.
 * Sabbath-cycle months are drawn in seven-day rows; the other
 * calendars keep a Sunday-first week grid.
 */
class MonthActivity : Activity() {

    private lateinit var prefs: WidgetPrefs
    private lateinit var column: LinearLayout
    private lateinit var contentHost: LinearLayout   // the pinch-zoom target
    private var cal: Cal = Cal.LUNAR
    private var anchor: LocalDate = LocalDate.now()
    private var zoom = 1f

    // Swipe between screens.
    private val swipe by lazy { ScreenSwipe(this, "month") }
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        swipe.onTouch(ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = WidgetPrefs(this)
        // A stored face outside the range of Cal entries falls back to LUNAR.
        cal = Cal.entries.getOrElse(prefs.face(0)) { Cal.LUNAR }
        if (cal.isClock()) cal = Cal.LUNAR   // a clock face falls back to the lunar calendar
        val now = prefs.nowMs()
        anchor = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate()
        // A recreated screen keeps its month.
        if (savedInstanceState != null) {
            savedInstanceState.getString("anchor")?.let { anchor = LocalDate.parse(it) }
        }
        // An opening intent may carry a date; a recreated screen keeps the month it was paged to.
        if (savedInstanceState == null) intent?.getStringExtra("date")?.let { anchor = LocalDate.parse(it) }

        val pad = (12 * resources.displayMetrics.density).toInt()
        column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(sideMargin(this@MonthActivity), 0, sideMargin(this@MonthActivity), pad)
        }
        setContentView(ScrollView(this).apply {
            addView(column); clipToPadding = false
            padForSystemBars(0)
            // Pinch smooth + real reflow on release — labels follow
            // `zoom`; buttons keep theirs.
            onPinch({ zoom },
                { s -> if (this@MonthActivity::contentHost.isInitialized) { contentHost.pivotX = 0f
                    // While the fingers move, the host is only scaled relative to the zoom it was
                    // built at. The pivot at 0,0 keeps its top-left corner in place. On release,
                    // render() rebuilds the body at the new zoom on a fresh, unscaled host.
                    contentHost.pivotY = 0f; contentHost.scaleX = s / zoom; contentHost.scaleY = s / zoom } },
                { z -> zoom = z; prefs.zoom = z; render() })
        })
    }

    // Saves the calendar and the shown month across recreation.
    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        out.putInt("cal", cal.ordinal)
        out.putString("anchor", anchor.toString())
    }

    /**
     * Zoom is read again on each resume, so a change saved while away shows on return.
     */
    override fun onResume() { super.onResume(); zoom = prefs.zoom; render() }

    private fun label(s: String, sp: Float, bold: Boolean = false, color: Int? = null, center: Boolean = false, fixed: Boolean = false) =
        android.widget.TextView(this).apply { text = s; textSize = sp * (if (fixed) 1f else zoom)
            if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
            if (color != null) setTextColor(color)
            if (center) gravity = Gravity.CENTER }

    private fun button(s: String, on: () -> Unit) = Fit.button(this, "").apply { text = s; isAllCaps = false; setOnClickListener { on() } }

    private fun cell(d: MonthModel.Day, today: LocalDate, c: WidgetModel.Ctx): View {
        val density = resources.displayMetrics.density
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding((3 * density).toInt(), (3 * density).toInt(), (3 * density).toInt(), (3 * density).toInt())
            // The height grows with zoom, but padding and dot sizes do not.
            minimumHeight = (56 * density * zoom).toInt()
            // Today is boxed in gold; a holy day gets a light gold wash.
            val border = GradientDrawable().apply {
                setStroke(if (d.date == today) (2 * density).toInt() else 1,
                    if (d.date == today) Color.rgb(184, 134, 11) else Color.LTGRAY)
                if (d.items.any { it.holy }) setColor(Color.argb(0x28, 184, 134, 11))
            }
            background = border
            setOnClickListener {
                startActivity(Intent(this@MonthActivity, DayActivity::class.java)
                    .putExtra("date", d.date.toString()).putExtra("cal", cal.ordinal))
            }
        }
        // The day's label (or its number), then its Gregorian day/month.
        box.addView(label(d.label.ifEmpty { d.date.dayOfMonth.toString() }, 16f, true, null, true, false)
            .apply { Fit.oneLine(this, 6, (16 * zoom).toInt().coerceAtLeast(7)) })
        val header = label("${d.date.dayOfMonth}/${d.date.monthValue}", 9f, false, Color.GRAY, true, false)
            .apply { Fit.oneLine(this, 5, (9 * zoom).toInt().coerceAtLeast(6)) }
        box.addView(header)
        // One dot per event type, at most four.
        val dots = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
        // Repeated types give one dot each, and only the first four in item order are shown.
        d.items.map { it.type }.distinct().take(4).forEach { t ->
            dots.addView(android.view.View(this).apply {
                val s = (7 * density).toInt(); layoutParams = LinearLayout.LayoutParams(s, s).apply { setMargins((1 * density).toInt(), (2 * density).toInt(), (1 * density).toInt(), 0) }
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Screens.typeColor(t)) }
            })
        }
        box.addView(dots)
        // Only a day with more than it shows is wrapped, so the red dot can overlay the cell.
        if (!d.more) return box
        // A red dot at the end edge marks a day with more than it shows.
        return FrameLayout(this).apply {
            addView(box, FrameLayout.LayoutParams(-1, -2))
            addView(android.view.View(this@MonthActivity).apply {
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.rgb(0xD3, 0x2F, 0x2F)) }
            }, FrameLayout.LayoutParams((6 * density).toInt(), (6 * density).toInt(),
               Gravity.CENTER_VERTICAL or Gravity.END).apply { marginEnd = (3 * density).toInt() })
        }
    }

    private fun weekRow(cells: List<View?>) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        // Each cell gets a weight of 1 out of 7, so columns keep equal widths. A null becomes a
        // blank View to hold its column.
        cells.forEach { addView(it ?: View(this@MonthActivity), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)) }
        weightSum = 7f
    }

    private fun render() {
        column.removeAllViews()
        column.addView(ScreenBar.view(this, "month"))
        // Without a context the screen bar still shows, followed only by the unavailable message.
        val c = Screens.ctx(this) ?: run { column.addView(label(getString(R.string.unavailable), 18f)); return }
        // The chosen holiday sets shape the grid.
        val sets = WidgetModel.setsFor(cal, prefs.setsPlus(cal), prefs.ownFollow)
        val m = MonthModel.monthOf(cal, anchor, sets, c)
        // Today comes from prefs.nowMs() rather than the system clock, the same source as the
        // starting month.
        val today = Instant.ofEpochMilli(prefs.nowMs()).atZone(ZoneId.systemDefault()).toLocalDate()

        column.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            // The first value of the pair becomes the new anchor, and the month is rebuilt from
            // it.
            addView(button("◀") { anchor = MonthModel.previous(m, sets, c).first; render() })
            val titleView = label(m.title, 20f, true, null, true, true)
                .apply { Fit.oneLine(this, 11, 20) } // long month names shrink to fit
            addView(titleView, LinearLayout.LayoutParams(0, -2, 1f))
            addView(button("▶") { anchor = MonthModel.next(m, sets, c).first; render() })
        })
        val subView = label(m.subtitle, 12f, false, Color.GRAY, true, true).apply { Fit.oneLine(this, 8, 12, 2) }
        column.addView(subView)
        column.addView(button("Today") { anchor = today; render() })

        // The pinch-zoomable month body.
        val host = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Each render replaces the pinch target, so a scale left by an earlier pinch never carries
        // over.
        contentHost = host; column.addView(host)
        if (m.sabbathRows) {
            // Day 1 alone, then seven-day rows for days 2–29, and a
            // 30th day on its own row when the month has one.
            val days = m.days
            host.addView(renderRow(days, today, c, 1, 1))
            var n = 2
            // Rows start at 2, 9, 16 and 23, so the last row is 23–29 and days 2–29 fill exactly
            // four rows.
            while (n <= 23) { host.addView(renderRow(days, today, c, n, n + 6)); n += 7 }
            // With 29 days this row is skipped; with more than 30, only the 30th is shown here.
            if (days.size >= 30) host.addView(renderRow(days, today, c, 30, 30))
        } else {
            // Other calendars use a Sunday-first grid.
            val head = weekRow(listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")
                .map { label(it, 11f, true, Color.GRAY, true) })
            host.addView(head)
            // DayOfWeek.value runs Monday=1 to Sunday=7, so in a Sunday-first grid the value is
            // already the count of blank cells before day 1, except Sunday, which needs none. A
            // month starting on a Wednesday (3) gets three blanks.
            val lead = when (m.first.dayOfWeek) {
                DayOfWeek.SUNDAY -> 0; else -> m.first.dayOfWeek.value
            }
            val cells = ArrayList<View?>()
            repeat(lead) { cells.add(null) }
            m.days.forEach { cells.add(cell(it, today, c)) }
            // Trailing blanks bring the count to a multiple of seven, so every subList(week, week
            // + 7) below stays in range. With 3 blanks and 30 days, 33 cells become 35, which is
            // five rows.
            while (cells.size % 7 != 0) cells.add(null)
            for (week in cells.indices step 7) host.addView(weekRow(cells.subList(week, week + 7)))
        }

        // The type key: a coloured dot per event type.
        host.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER; setPadding(0, 16, 0, 0)
            arrayOf("sabbath", "newmoon", "feast", "fast", "notable").forEach { type ->
                addView(label("● ", 14f, color = Screens.typeColor(type))); addView(label("${type.replace("newmoon", "new moon")}  ", 11f))
            }
        })
        // The bottom bar: Events · Settings · Close.
        column.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            addView(button("Events") { startActivity(Intent(this@MonthActivity, MainActivity::class.java)) },
                LinearLayout.LayoutParams(0, -2, 1f))
            addView(button("Settings") { startActivity(Intent(this@MonthActivity, SettingsActivity::class.java)) },
                LinearLayout.LayoutParams(0, -2, 1f))
            addView(button("Close") { finishAndRemoveTask() }, LinearLayout.LayoutParams(0, -2, 1f))
        })
    }

    /** One row of a sabbath-cycle month: a cell per in-range day,
     *  padded with empty cells to seven. */
    private fun renderRow(days: List<MonthModel.Day>, today: LocalDate, c: WidgetModel.Ctx,
                          from: Int, to: Int): LinearLayout {
        val cells = ArrayList<View?>()
        for (n in from..to) {
            // n is 1-based, so day n is days[n - 1]. A number past the end of the month leaves an
            // empty cell instead of failing.
            cells.add(if (n <= days.size) cell(days[n - 1], today, c) else null)
        }
        while (cells.size < 7) cells.add(null)
        return weekRow(cells)
    }
}
