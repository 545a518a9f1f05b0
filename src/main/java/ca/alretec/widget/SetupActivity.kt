/*
 * Builds the first-run form in code as a scrolling column with radio groups for the first calendar
 * and the time format, checkboxes for holiday sets, and a location opt-in. Holiday checkboxes
 * write to WidgetPrefs on every toggle, while the calendar, time and location choices are stored
 * only when Save is pressed. Save then refreshes every widget and, if none is placed, asks the
 * launcher to pin one. Radio ids are fixed bases plus an index, so a checked id turns back into a
 * preference number by subtraction.
 */
package ca.alretec.widget

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView

import ca.alretec.widget.core.Cal
import ca.alretec.widget.core.HolSet

/** First-run setup: the few choices a new user makes. Every choice stays
 *  changeable later from the widget's settings (touch and hold). */
class SetupActivity : Activity() {

    /**
     * Set first thing in onCreate, before any view or listener reads it.
     */
    private lateinit var prefs: WidgetPrefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = WidgetPrefs(this)
        val pad = (12 * resources.displayMetrics.density).toInt()
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(sideMargin(this@SetupActivity), 0, sideMargin(this@SetupActivity), pad)
        }
        // clipToPadding off lets the column scroll under the scroll view's padding instead of
        // being cut at it.
        val scroll = ScrollView(this).apply { addView(col); clipToPadding = false }
        padForSystemBars(scroll, bottom = 0)
        setContentView(scroll)

        col.addView(TextView(this).apply {
            text = "Welcome to Moonday"
            textSize = 22f
        })
        col.addView(TextView(this).apply {
            text = "A few choices to start with; every one can be changed later " +
                "from the widget's settings (touch and hold the widget)."
            textSize = 13f
        })

        heading(col, pad, "Which calendar should the widget show first?")
        val calGroup = RadioGroup(this)
        Cal.listing.forEach { f ->
            calGroup.addView(RadioButton(this).apply {
                // The id encodes the calendar's ordinal, e.g. ordinal 2 gives 9402, and the save
                // handler subtracts 9400 to get 2 back.
                id = 9400 + f.ordinal
                text = f.label
            })
        }
        // The stored defaultFace is used as an ordinal to preselect the matching button.
        calGroup.check(9400 + prefs.defaultFace)
        col.addView(calGroup)
        col.addView(TextView(this).apply {
            text = "The calendar is chosen under the row of buttons on every full screen."
            textSize = 12f
        })

        heading(col, pad, "Which holy days and holidays should it list?")
        HolSet.listing.forEach { s ->
            col.addView(CheckBox(this).apply {
                text = s.label
                isChecked = prefs.setOn(s.id)
                // Each toggle is saved at once, so these choices persist even if the user leaves
                // with Done instead of Save.
                setOnCheckedChangeListener { _, on -> prefs.setSetOn(s.id, on) }
            })
        }

        heading(col, pad, "How should the time be written?")
        val timeGroup = RadioGroup(this)
        arrayOf("12-hour, with am/pm (2:05 pm)", "24-hour (14:05)").forEachIndexed { i, label ->
            timeGroup.addView(RadioButton(this).apply {
                // Index 0 is the 12-hour label and 1 the 24-hour one, so timeMode is stored as 0
                // or 1.
                id = 9500 + i
                text = label
            })
        }
        timeGroup.check(9500 + prefs.timeMode)
        col.addView(timeGroup)
        col.addView(TextView(this).apply {
            text = "A calendar with a clock of its own (Hebrew hours and watches, Jewish hours, " +
                "Samaritan, Chinese double-hours) shows it beside the Gregorian time."
            textSize = 12f
        })

        heading(col, pad, "Where are you?")
        val loc = CheckBox(this).apply {
            text = "Let the app use my location while it is open (the latitude: the Jewish, " +
                "Roman, Muslim and Indian hours depend on it, held within the lands of each " +
                "calendar; the longitude, which comes from the time zone, is used by the " +
                "biblical lunar calendar and those four (the Samaritan and Chinese need " +
                "neither); nothing leaves the phone)"
            isChecked = prefs.latitudeAuto
        }
        col.addView(loc)

        val status = TextView(this).apply { textSize = 14f; setPadding(0, pad, 0, 0) }
        val save = Fit.button(this, "").apply {
            // The label is chosen once, when the form is built, from the widgets placed at that
            // moment.
            text = if (widgetCount() == 0) "Save and add the widget to the home screen" else "Save"
            setOnClickListener {
                // With no button checked the id is -1, giving -9401, which the clamp turns into
                // face 0.
                prefs.defaultFace = (calGroup.checkedRadioButtonId - 9400).coerceAtLeast(0)
                prefs.timeMode = timeGroup.checkedRadioButtonId - 9500
                prefs.setupDone = true
                prefs.latitudeAuto = loc.isChecked
                // The answer arrives in onRequestPermissionsResult, which ignores request code 78
                // and the grant results.
                if (loc.isChecked) requestPermissions(
                    arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), 78)
                // Widgets are redrawn now with the new choices and again after the permission
                // answer, so with location on they refresh twice.
                LunarWidgetProvider.updateAll(this@SetupActivity)
                status.text = addWidget()
            }
        }
        col.addView(save)
        col.addView(status)
        col.addView(Fit.button(this, "").apply {
            text = "Done"
            setOnClickListener {
                // Marks setup finished without storing the radio or location choices; only the
                // holiday toggles already saved carry over.
                prefs.setupDone = true
                startActivity(Intent(this@SetupActivity, MainActivity::class.java))
                finish()
            }
        })
    }

    private fun heading(col: LinearLayout, pad: Int, t: String, size: Float = 16f) {
        col.addView(TextView(this).apply { text = t; textSize = size; setPadding(0, pad, 0, pad / 4) })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        // Redraws every widget whether or not location was granted.
        LunarWidgetProvider.updateAll(this)
    }

    /**
     * Adds the instances of both provider classes, so a placed widget of either size counts.
     */
    private fun widgetCount(): Int {
        val mgr = AppWidgetManager.getInstance(this)
        return mgr.getAppWidgetIds(ComponentName(this, LunarWidgetProvider::class.java)).size +
            mgr.getAppWidgetIds(ComponentName(this, LunarWidgetProvider3x2::class.java)).size
    }

    /**
     * Returns the message shown under Save; it tries to pin a widget only when none of either size
     * is placed, and then only the LunarWidgetProvider size, passing no extras and no callback.
     */
    private fun addWidget(): String {
        if (widgetCount() > 0) return "The widget is already on your home screen; it now uses these choices " +
            "(a widget already there keeps the calendar it is on)."
        val mgr = AppWidgetManager.getInstance(this)
        return if (mgr.isRequestPinAppWidgetSupported) {
            mgr.requestPinAppWidget(ComponentName(this, LunarWidgetProvider::class.java), null, null)
            "Your launcher is asking whether to add the widget: tap Add. (If nothing appears: " +
                "touch and hold an empty spot of the home screen, choose Widgets, and pick Moonday.)"
        } else "Your launcher cannot add it by itself: touch and hold an empty spot of the " +
            "home screen, choose Widgets, and pick Moonday."
    }
}
