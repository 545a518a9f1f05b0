package ca.alretec.widget

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import ca.alretec.widget.core.Cal
import ca.alretec.widget.core.EventNames
import ca.alretec.widget.core.MonthModel
import ca.alretec.widget.core.WidgetModel

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The **day page**: one day in the chosen calendar and in the civil one, its events from the
 * ticked sets, and its full offices and readings. Opened with "date" (ISO) and "cal" (the face's
 * ordinal) from a day of the month grid or a compact office line.
 */
class DayActivity : Activity() {

    private lateinit var prefs: WidgetPrefs
    private lateinit var column: LinearLayout
    private lateinit var body: LinearLayout   // the pinch-zoom target
    private var cal: Cal = Cal.LUNAR
    private lateinit var date: LocalDate
    private var zoom = 1f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = WidgetPrefs(this)
        date = intent?.getStringExtra("date")?.let { LocalDate.parse(it) }
            ?: Instant.ofEpochMilli(prefs.nowMs()).atZone(ZoneId.systemDefault()).toLocalDate()
        cal = Cal.values().getOrElse(intent?.getIntExtra("cal", prefs.face(0)) ?: 0) { Cal.LUNAR }
        if (cal.isClock()) cal = Cal.LUNAR   // a clock face has no days of its own: the lunar calendar's

        val pad = (12 * resources.displayMetrics.density).toInt()
        column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(sideMargin(this@DayActivity), 0, sideMargin(this@DayActivity), pad)
        }
        setContentView(ScrollView(this).apply {
            addView(column); clipToPadding = false
            padForSystemBars(0)
            // Pinch scales the body while the fingers move; on release it is rebuilt at the new zoom.
            onPinch({ zoom },
                { s -> if (this@DayActivity::body.isInitialized) { body.pivotX = 0f; body.pivotY = 0f
                    body.scaleX = s / zoom; body.scaleY = s / zoom } },
                { z -> zoom = z; prefs.zoom = z; render() })
        })
    }

    override fun onResume() { super.onResume(); zoom = prefs.zoom; render() }

    private fun label(s: CharSequence, sp: Float, bold: Boolean = false, color: Int? = null) =
        TextView(this).apply { text = s; textSize = sp * zoom
            if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
            if (color != null) setTextColor(color) }

    private fun button(s: String, on: () -> Unit) = Fit.button(this, "").apply { text = s; isAllCaps = false; setOnClickListener { on() } }

    private fun render() {
        column.removeAllViews()
        column.addView(ScreenBar.view(this, "month"))
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        column.addView(body)
        val c = Screens.ctx(this)
        if (c == null) { body.addView(label(getString(R.string.unavailable), 18f)) } else {
            val sets = WidgetModel.setsFor(cal, prefs.setsPlus(cal), prefs.ownFollow)
            // The heading: the day in the chosen calendar, then in the civil calendar.
            val m = MonthModel.monthOf(cal, date, sets, c)
            val day = m.days.firstOrNull { it.date == date }
            body.addView(label(listOfNotNull(day?.label?.ifEmpty { null }, m.title).joinToString(" · "), 20f, true))
            body.addView(label(m.subtitle, 12f, color = Color.GRAY))
            body.addView(label(date.format(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.ENGLISH)), 14f, color = Color.GRAY))

            // The day's events, each with its type's dot; a tap opens the holiday's note.
            val dp = resources.displayMetrics.density
            for (item in WidgetModel.itemsBetween(sets, date, date, c)[date].orEmpty()) {
                body.addView(LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, (8 * dp).toInt(), 0, (8 * dp).toInt())
                    addView(android.view.View(this@DayActivity).apply {
                        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Screens.typeColor(item.type)) }
                    }, LinearLayout.LayoutParams((9 * dp).toInt(), (9 * dp).toInt()).apply { marginEnd = (8 * dp).toInt() })
                    addView(label(DatelineBitmap.faced(this@DayActivity,
                        EventNames.display(item.name, item.set, prefs.nameModeFull)), 16f, item.holy))
                    setOnClickListener { HolidayNotes.show(this@DayActivity, item.name) }
                })
            }
            // The full offices and readings; their rows open the Reader.
            DayExtras.add(this, body, date, zoom)
        }
        column.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            // What the screen shows goes with the report, under "a date, name or holy day is wrong".
            addView(button("Report this day") {
                startActivity(Intent(this@DayActivity, FeedbackActivity::class.java)
                    .putExtra("cat", "data").putExtra("context", body.screenText()))
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(button("Close") { finish() }, LinearLayout.LayoutParams(0, -2, 1f))
        })
    }
}
