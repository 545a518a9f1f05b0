/*
 * Shows one tall picture of the north polar cap, the zodiac band and the south polar cap, with a
 * row of buttons to pick the moment, return to now, fast-forward and switch the hour system. Every
 * change goes through refresh. It reads the moment from prefs (or the clock) and picks a place,
 * then builds the three charts and an optional sundial and hands them to the SkyPicture, along
 * with the info and caption lines. The chosen moment is stored in prefs and shared with the
 * widgets, so each change is followed by LunarWidgetProvider.updateAll. Two main-looper runnables
 * repaint the screen: a one-minute tick and a 200 ms fast-forward step, and onPause removes both.
 */
package ca.alretec.widget

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.format.DateFormat
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListPopupWindow
import android.widget.ScrollView
import android.widget.TextView
import ca.alretec.widget.core.Astro
import ca.alretec.widget.core.Cal
import ca.alretec.widget.core.SkyChart
import ca.alretec.widget.core.TimeZonePlaces
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.floor

/**
 * The sky chart screen: the north pole, the zodiac band and the south pole
 * in one picture, with controls for the moment shown, fast-forward and the
 * hour system.
 */
class SkyActivity : Activity() {

    private lateinit var prefs: WidgetPrefs
    private lateinit var scroll: ScrollView
    private lateinit var col: LinearLayout
    private lateinit var leftCol: LinearLayout
    /**
     * Set once in onCreate from the configuration. It chooses between one scrolling column and a
     * left picture column, and fit reads it to know which container bounds the picture.
     */
    private var land = false
    private lateinit var picture: SkyPicture
    private var pictureSize = 0
    private lateinit var nameView: TextView
    private lateinit var infoView: TextView
    private lateinit var cap1: TextView
    private lateinit var cap2: TextView
    private lateinit var whenButton: Button
    private lateinit var ffButton: Button
    private lateinit var sysButton: Button
    /**
     * Sunrise and sunset in mean solar hours, for the Jewish hour system only. setSkyMethod sets
     * it and infoText reads it later in the same refresh, so setSkyMethod must run first.
     */
    private var skySun: SkyChart.Sun? = null
    /**
     * Picture height divided by width. onCreate and fit size the picture as width times this, and
     * refresh resets it before calling fit.
     */
    private var ratio = 2.098110465116279

    /** The chosen moment, or null when following the clock. */
    private fun getSim(): Long? = prefs.chosenMs.takeIf { it != 0L }
    /**
     * Zero marks "following the clock", and getSim turns it back into null.
     */
    private fun setSim(v: Long?) { prefs.chosenMs = v ?: 0L }
    /**
     * Fast-forward speed from 0 to 3, where 0 is off. The button cycles it modulo 4, and it
     * indexes SkyChart.FASTFORWARD_NAMES.
     */
    private var ffMode = 0
    /**
     * Toggled by the picture's switch. While true, refresh passes an empty sundial, so that pole's
     * stars are drawn.
     */
    private var starMode = false
    /**
     * One-element state passed to SkyChart.advance on every step; setFastForward clears it to 0.0
     * on each mode change.
     */
    private val ffCarry = doubleArrayOf(0.0)

    /**
     * Every 200 ms this advances the stored moment by one step at the current speed, repaints and
     * posts itself again. Once ffMode is 0 it returns without posting, which ends the chain.
     */
    private val ffStep = object : Runnable {
        override fun run() {
            if (ffMode == 0) return
            // When following the clock, fast-forward starts from now.
            val t = getSim() ?: prefs.nowMs()
            val n = SkyChart.advance(t, 200L, ffMode, ffCarry)
            setSim(n)
            refresh()
            handler.postDelayed(this, 200L)
        }
    }

    /**
     * Uses the main looper so both runnables touch views on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Repaints once a minute. onResume starts it and onPause removes it.
     */
    private val tick = object : Runnable {
        override fun run() { refresh(); handler.postDelayed(this, 60_000) }
    }
    /**
     * Lazy, so the swipe helper is created on the first touch rather than during construction.
     */
    private val swipe by lazy { ScreenSwipe(this, "sky") }

    // Latitude limit for the Jewish sunrise-to-sunset hours.
    private val JEWISH_MAX_LAT = 56.0
    /**
     * Name, latitude and longitude. placeList puts these after the local place, and entry 0 is the
     * fallback when the time zone has no city.
     */
    private val PLACES = listOf(
        Triple("Jerusalem", 31.778, 35.214),
        Triple("Gerizim", 32.203, 35.284),
        Triple("Mecca", 21.4225, 39.8262),
        Triple("Baghdad", 33.3152, 44.3661))

    /**
     * Every touch goes to the swipe helper first. The super result is still returned, so the swipe
     * never takes the event from the views.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        swipe.onTouch(ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = WidgetPrefs(this)

        // Starting picture width: screen width minus a 12 dp gutter on each side, capped at 330
        // dp. For example, at 1080 px and density 3 this gives min(1080 - 72, 990) = 990.
        val dp = resources.displayMetrics.density
        val gutter = (12 * dp).toInt()
        val size = minOf(resources.displayMetrics.widthPixels - 2 * gutter,
                       (330 * dp).toInt())

        col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 0, 0, gutter)
        }
        scroll = ScrollView(this).apply {
            addView(col); clipToPadding = false
            setBackgroundColor(Color.BLACK)
            padForSystemBars(0)
        }
        // Read once here. A rotation rebuilds the activity, and with it the layout chosen below.
        land = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // In landscape the picture sits in its own column left of the scrolling text.
        leftCol = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(Color.BLACK)
            padForSystemBars(0)
        }
        // Landscape splits the width 42/58 between the picture column and the scrolling text.
        if (land) {
            setContentView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setBackgroundColor(Color.BLACK)
                addView(leftCol, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.42f))
                addView(scroll, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.58f))
            })
        } else setContentView(scroll)
        col.addView(ScreenBar.view(this, "sky", false).also { it.setPadding(sideMargin(this), 0, sideMargin(this), 0) })

        // Controls above the picture: the moment shown, Now, fast-forward
        // and the hour system.
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding((6 * dp).toInt(), 0, (6 * dp).toInt(), 0)
        }
        whenButton = Fit.button(this, "", 12, 8).apply {
            isAllCaps = false
            setOnClickListener { chooseMoment() }
        }
        val nowBtn = Fit.button(this, "", 12, 8).apply {
            text = "Now"; isAllCaps = false
            // Clears fast-forward and the chosen moment, then updates the widgets because they
            // share chosenMs.
            setOnClickListener { stopFastForward(); setSim(null); LunarWidgetProvider.updateAll(this@SkyActivity); refresh() }
        }
        ffButton = Fit.button(this, "", 12, 8).apply {
            isAllCaps = false
            // Cycles the speed 0→1→2→3→0. setFastForward restarts the step chain; back at 0 it
            // stops as Now does, so the widgets show the moment it stopped on.
            setOnClickListener { if (ffMode == 3) stopFastForward() else setFastForward(ffMode + 1); refresh() }
        }
        sysButton = Fit.button(this, "", 12, 8).apply {
            isAllCaps = false
            setOnClickListener {
                // opts and vals are parallel lists. Hebrew maps to 0, Jewish to 3, AM/PM to 1,
                // Military to 2, and Help to -1, which opens a screen instead of storing a value.
                // The entry whose value equals prefs.skyHours gets a check mark.
                val opts = listOf("Hebrew", "Jewish", "AM/PM", "Military", "Help")
                val vals = listOf(0, 3, 1, 2, -1)
                val pop = ListPopupWindow(this@SkyActivity)
                pop.anchorView = bar
                pop.isModal = true
                // Full bar width (0 until laid out), but never wider than the screen.
                pop.width = minOf(bar.width.takeIf { it > 0 } ?: Int.MAX_VALUE, resources.displayMetrics.widthPixels)
                pop.horizontalOffset = 0
                pop.setAdapter(ArrayAdapter(this@SkyActivity, android.R.layout.simple_list_item_1,
                    opts.mapIndexed { i, s -> (if (vals[i] == prefs.skyHours) "✓ " else "") + s }))
                pop.setOnItemClickListener { _, _, i, _ ->
                    pop.dismiss()
                    if (vals[i] < 0) startActivity(Intent(this@SkyActivity, HoursHelpActivity::class.java))
                    else { prefs.skyHours = vals[i]; refresh() }
                }
                pop.show()
            }
        }
        // All four buttons share the row by weight.
        for ((btn, w) in listOf(whenButton to 3f, nowBtn to 1.2f, ffButton to 2f, sysButton to 1.8f)) {
            ScreenBar.compactDark(btn, this)
            btn.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, w).apply {
                setMargins(0, (4 * dp).toInt(), (6 * dp).toInt(), 0)
            }
        }
        bar.addView(whenButton); bar.addView(nowBtn); bar.addView(ffButton); bar.addView(sysButton)
        // A name from the picture is shown over the bar.
        val barFrame = FrameLayout(this)
        barFrame.addView(bar)
        col.addView(barFrame)

        picture = SkyPicture(this)
        pictureSize = size
        nameView = TextView(this).apply {
            textSize = 15f
            setTextColor(0xFFF2D98B.toInt())
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, 0)
            visibility = View.GONE
        }
        infoView = TextView(this).apply {
            movementMethod = LinkMovementMethod.getInstance()
            highlightColor = 0
            textSize = 15f
            setTextColor(0xFFF2D98B.toInt())
            gravity = Gravity.CENTER
            setLines(1)
            setPadding(0, (2 * dp).toInt(), 0, (2 * dp).toInt())
        }
        // Tapping the switch on the picture flips between the sundial and the stars.
        picture.onSwitch = { starMode = !starMode; refresh() }
        // While a name shows, the buttons are hidden.
        picture.onName = { n ->
            val on = !n.isNullOrEmpty()
            nameView.text = n.orEmpty()
            nameView.visibility = if (on) View.VISIBLE else View.GONE
            for (i in 0 until bar.childCount) bar.getChildAt(i).visibility = if (on) View.INVISIBLE else View.VISIBLE
        }
        // Name centered on the whole screen, not the space left of the
        // now-hidden buttons.
        barFrame.addView(nameView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Landscape puts the picture and info line in leftCol; portrait stacks them in the
        // scrolling column under the buttons.
        val holder = if (land) leftCol else col
        // Initial size before fit runs. A width of 990 px gives a height of (990 ×
        // 2.0981…).toInt() = 2077 px.
        holder.addView(picture, LinearLayout.LayoutParams(size, (size * ratio).toInt()).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        })
        holder.addView(infoView, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Resize the picture to the room left once the views are laid out.
        scroll.viewTreeObserver.addOnGlobalLayoutListener { fit() }
        // Both containers get the listener: scroll's size limits the picture in portrait,
        // leftCol's in landscape.
        leftCol.viewTreeObserver.addOnGlobalLayoutListener { fit() }

        cap1 = cap("The sky in one picture.  Top: the north pole, looking up: " +
            "the stars turn counterclockwise; its map shows the 40 degrees round the pole, " +
            "and by day in the northern hemisphere the south pole is a sundial.  Middle: " +
            "the zodiac, flat, half of the sky, the signs overhead in the middle, drifting " +
            "to the right.  Bottom: the south pole, looking up: the stars turn clockwise.")
        col.addView(cap1)
        cap2 = cap("The numbers turn with the year, not with the hour: the stars " +
            "stay true to the meridian (the line between the poles), so each pole's ring " +
            "of hour numbers is turned until the line from the pole through its asterism " +
            "(the Big Dipper's pointer end, Dubhe and Merak, in the north, the Southern " +
            "Cross in the south) points at the real hour.  The gold line is the hour; " +
            "the white line is the asterism; the blue line is where the asterism pointed " +
            "at the March equinox at this time of day, so the angle between them is the " +
            "season.  The numbers are the Hebrew hours (yellow by day, blue by night; " +
            "local mean solar time), and the little sun rides outside the ring at the same place.")
        col.addView(cap2)
        // Starts empty; refresh fills it with the local sidereal time.
        timeLine = cap("")
        col.addView(timeLine)
    }

    /**
     * Declared after onCreate but assigned inside it, before the first refresh can run.
     */
    private lateinit var timeLine: TextView

    /**
     * A small, centered grey caption with 8 dp sides and 10 dp below.
     */
    private fun cap(s: String) = TextView(this).apply {
        text = s; textSize = 12f; setTextColor(0xFF8A94A3.toInt()); gravity = Gravity.CENTER
        setPadding((8 * resources.displayMetrics.density).toInt(), (2 * resources.displayMetrics.density).toInt(),
                   (8 * resources.displayMetrics.density).toInt(), (10 * resources.displayMetrics.density).toInt())
    }

    /**
     * Sizes the picture to the room left beside or below the other rows,
     * keeping [ratio]; waits until the views are measured and only changes
     * the layout when the size differs.
     */
    private fun fit() {
        // Waits until the scroll view and info line have been measured. Portrait also needs the
        // picture placed below the bar, and landscape needs leftCol measured.
        if (scroll.height == 0 || infoView.height == 0) return
        if (!land && picture.top == 0) return
        if (land && leftCol.height == 0) return
        // Landscape takes leftCol's inner height minus the info line and the picture margins.
        // Portrait takes the visible scroll height below the picture's top minus the info line, so
        // the picture and its info line fit on one screen.
        val h = if (land) {
            val plp = picture.layoutParams as LinearLayout.LayoutParams
            leftCol.height - leftCol.paddingTop - leftCol.paddingBottom -
                infoView.height - (plp.topMargin + plp.bottomMargin)
        } else scroll.height - scroll.paddingBottom -
            col.top - picture.top - infoView.height
        val w = if (land) leftCol.width - leftCol.paddingLeft - leftCol.paddingRight
            else scroll.width - scroll.paddingLeft - scroll.paddingRight -
            col.paddingLeft - col.paddingRight
        // Skips sizes under 100 px, which occur before a real layout.
        if (h < 100 || w < 100) return
        // The side is limited by both width and height. For example, w = 1000 and h = 1800 give
        // side = min(1000, (1800 / 2.0981).toInt() = 857) = 857 and a height of 1798.
        val side = minOf(w, (h / ratio).toInt())
        val fullHeight = (side * ratio).toInt()
        val lp = picture.layoutParams as LinearLayout.LayoutParams
        // Assigning layoutParams requests a new layout, which fires the global layout listeners
        // again. Changing them only on a difference ends that cycle.
        if (lp.width != side || lp.height != fullHeight) {
            lp.width = side; lp.height = fullHeight; picture.layoutParams = lp
        }
    }

    /**
     * Formats hours as a time of day, rounded to the nearest minute and wrapped at 1440 minutes.
     * In 24-hour mode 13.5 becomes "13:30", otherwise "1:30 pm"; 23.999 rounds to 1440 and wraps
     * to "00:00" or "12:00 am".
     */
    private fun hm(x: Double): String {
        val m = floor(x * 60 + 0.5).toInt() % 1440
        val h = m / 60
        return if (prefs.timeMode == 1) "%02d:%02d".format(Locale.US, h, m % 60)
               else "%d:%02d %s".format(Locale.US, (h % 12).let { if (it == 0) 12 else it }, m % 60, if (h < 12) "am" else "pm")
    }

    /**
     * Goes up by one on each tap of the place label. place() takes it modulo the list length, so
     * it stays in range whether the list has four or five entries.
     */
    private var placeIdx = 0

    /** The place named "Local": the configured location if any, else the
     * system time zone's city. */
    private fun localPlace(): Triple<String, Double?, Double?> {
        val lat = prefs.latitude()
        if (lat != null) return Triple("Local", lat, prefs.longitude())
        if (!TimeZonePlaces.loaded) {
            val p = resources.openRawResource(R.raw.tz_places)
                .bufferedReader(Charsets.UTF_8).use { it.readText() }
            TimeZonePlaces.load(p)
        }
        TimeZonePlaces.lookup(TimeZone.getDefault().id)?.let { return Triple("Local", it.first, it.second) }
        return PLACES[0]    // no city for this zone: fall back to the first place
    }

    private fun placeList(): List<Triple<String, Double?, Double?>> {
        val local = localPlace()
        // Only the fallback returns the name "Jerusalem". In that case the local entry duplicates
        // PLACES[0], so it is dropped.
        return if (local.first == "Jerusalem") PLACES else listOf(local) + PLACES
    }

    private fun place(): Triple<String, Double?, Double?> {
        val list = placeList()
        // placeList is rebuilt on every call, so a changed location in prefs shows up on the next
        // refresh.
        return list[placeIdx % list.size]
    }

    /**
     * Pushes the user's hour/watch/numeral choices onto [picture] and sets
     * [skySun] to today's sunrise and sunset for the Jewish hours, with the
     * latitude held within [JEWISH_MAX_LAT]; null otherwise or when the sun
     * does not rise or set.
     */
    private fun setSkyMethod(ms: Long, lon: Double) {
        // Only values 1 to 3 are passed through; anything else becomes 0, the Hebrew hours.
        // SkyChart.apparent is shared state on SkyChart, true only for system 0.
        picture.hoursSystem = prefs.skyHours.let { if (it in 1..3) it else 0 }
        SkyChart.apparent = picture.hoursSystem == 0
        picture.watchSetting = prefs.skyWatches
        picture.numerals = prefs.skyNumerals
        // Only the Jewish system (3) needs sunrise and sunset.
        skySun = if (prefs.skyHours == 3) {
            // Clamps the latitude to ±56°, so a place at 60°N is computed as if at 56°N.
            val lat = place().second!!.coerceIn(-JEWISH_MAX_LAT, JEWISH_MAX_LAT)
            // Local mean solar day, not the UTC day.
            val today = Math.floorDiv(ms + (lon * 240_000).toLong(), 86_400_000L)
            val r = Astro.sunEvent(today, lon, lat, true)
            val s = Astro.sunEvent(today, lon, lat, false)
            // Julian days converted to epoch milliseconds.
            if (r.isFinite() && s.isFinite()) SkyChart.Sun(
                SkyChart.meanSolarHours(((r - 2440587.5) * 86_400_000).toLong(), lon),
                SkyChart.meanSolarHours(((s - 2440587.5) * 86_400_000).toLong(), lon))
            else null
        } else null
        picture.sunToday = skySun
        // Every entry in the place list carries a latitude, which is what the !! here and in
        // infoText rely on.
        picture.latitude = place().second!!
    }

    /**
     * Builds "<place> time <sundial reading>   Lat …/Long …" for the current hour system. For
     * example, latitude -33.87 shows as "Lat 33.9S".
     */
    private fun infoText(ms: Long, lon: Double): CharSequence {
        val lat = place().second!!
        val read = "Lat %.1f%s/Long %.1f%s".format(Locale.US,
            abs(lat), if (lat < 0) "S" else "N", abs(lon), if (lon < 0) "W" else "E")
        val who = if (place().first != "Local") place().first else "Local"
        val p = "$who time " +
            SkyChart.sundialText(picture.hoursSystem, SkyChart.meanSolarHours(ms, lon), skySun) +
            "   $read"
        val sp = SpannableString(p)
        // Tapping the place label steps to the next place.
        sp.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) { ds.isUnderlineText = true; ds.color = 0xFFF2D98B.toInt() }
            override fun onClick(w: View) { placeIdx++; refresh() }
        }, 0, who.length + " time".length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return sp
    }

    /**
     * Removes the tick before running it, so a resume never starts a second minute chain.
     */
    override fun onResume() { super.onResume(); handler.removeCallbacks(tick); tick.run() }
    /**
     * Stopping fast-forward here also updates the widgets if it was running, so they show the
     * moment it stopped on.
     */
    override fun onPause() { handler.removeCallbacks(tick); stopFastForward(); super.onPause() }

    /**
     * Turning fast-forward on first stores the current moment, so the steps start from what is
     * shown. removeCallbacks keeps a single step chain.
     */
    private fun setFastForward(mode: Int) {
        ffMode = mode
        ffCarry[0] = 0.0
        handler.removeCallbacks(ffStep)
        if (mode > 0) {
            setSim(getSim() ?: prefs.nowMs())
            handler.postDelayed(ffStep, 200L)
        }
    }

    private fun stopFastForward() {
        // Keeps the old mode so the widgets are updated only if fast-forward was actually running.
        val was = ffMode; setFastForward(0)
        if (was != 0) LunarWidgetProvider.updateAll(this)
    }

    /**
     * Opens a date picker, then a time picker, in the system zone, both starting at the moment
     * shown. The picker's 0-based month is converted to java.time's 1-based month and back.
     */
    private fun chooseMoment() {
        val zone = ZoneId.systemDefault()
        val cur = Instant.ofEpochMilli(getSim() ?: prefs.nowMs()).atZone(zone)
        DatePickerDialog(this, { _, y, mo, d ->
            TimePickerDialog(this, { _, h, mi ->
                stopFastForward(); setSim(ZonedDateTime.of(y, mo + 1, d, h, mi, 0, 0, zone).toInstant().toEpochMilli())
                LunarWidgetProvider.updateAll(this); refresh()
            }, cur.hour, cur.minute, DateFormat.is24HourFormat(this)).show()
        }, cur.year, cur.monthValue - 1, cur.dayOfMonth).show()
    }

    /**
     * Redraws everything for the stored moment and current place. Called by the buttons, the
     * popup, the place label, the picture switch and both runnables.
     */
    private fun refresh() {
        val ms = getSim() ?: prefs.nowMs()
        val place = place()
        val lon = place.third!!
        val d = SkyData.get(this)
        val z = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())
        val whenTxt = DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.ENGLISH).format(z) +
            " " + hm(z.hour + z.minute / 60.0).replace(" ", "")
        whenButton.text = whenTxt
        ffButton.text = "▶▶ " + SkyChart.FASTFORWARD_NAMES[ffMode]
        sysButton.text = "Hours ▾"
        picture.clearMap()
        // Resets the ratio and calls fit again, so every refresh sizes the picture to the same
        // shape.
        ratio = 2.098110465116279
        fit()
        cap1.text = "The sky in one picture.  Top: the north pole, looking up: the stars " +
            "turn counterclockwise; its map shows the 40 degrees round the pole, and by day " +
            "in the northern hemisphere the south pole is a sundial.  Middle: the zodiac, " +
            "flat, half of the sky, the signs overhead in the middle, drifting to the right.  " +
            "Bottom: the south pole, looking up: the stars turn clockwise."
        cap2.text = "The numbers turn with the year, not with the hour: the stars " +
            "stay true to the meridian (the line between the poles), so each pole's ring " +
            "of hour numbers is turned until the line from the pole through its asterism " +
            "(the Big Dipper's pointer end, Dubhe and Merak, in the north, the Southern " +
            "Cross in the south) points at the real hour.  The gold line is the hour; " +
            "the white line is the asterism; the blue line is where the asterism pointed " +
            "at the March equinox at this time of day, so the angle between them is the " +
            "season."

        val n = SkyChart.chart(false, d.north, ms, lon)
        // Must run before infoText, which reads the hoursSystem and skySun it sets.
        setSkyMethod(ms, lon)
        picture.numberMode = prefs.skyNumbers
        val lat0 = place.second
        // A sundial only while the sun is more than a degree up.
        val sdlRaw = if (lat0 != null && lat0 != 0.0 && SkyChart.sunAltitude(ms, lon, lat0) > 1.0) {
            val ctx = Screens.ctx(this, ms)
            SkyChart.sundial(ms, lon, lat0,
                // Month starts of the calendar on the first face.
                ctx?.let { SundialMonths.starts(
                    prefs.face(0).let { f -> if (f in Cal.values().indices) Cal.values()[f] else Cal.LUNAR }, ms, lon, it) },
                // Off for the Jewish hours and the rabbinic calendar.
                (if (prefs.skyHours in 1..3) prefs.skyHours else 0) != 3
                    && prefs.face(0).let { f -> if (f in Cal.values().indices) Cal.values()[f] else Cal.LUNAR } != Cal.RABBINIC)
        } else SkyChart.Sundial(false)
        // Which pole carries the sundial: 1 north, 2 south, 0 none.
        picture.switchPole = if (sdlRaw.show) (if (sdlRaw.north) 1 else 2) else 0
        // Star mode hides the sundial.
        val sdl = if (starMode) SkyChart.Sundial(false) else sdlRaw
        picture.dial = sdl
        val s = SkyChart.chart(true, d.south, ms, lon)
        // The pole carrying the sundial is drawn without its stars.
        val nC = if (sdl.show && sdl.north) SkyChart.Chart(n.lst, emptyList(), emptyList(), 0.0, 0.0, n.rmax) else n
        val sC = if (sdl.show && !sdl.north) SkyChart.Chart(s.lst, emptyList(), emptyList(), 0.0, 0.0, s.rmax) else s
        val band = SkyChart.bandChart(d.band, ms, lon)
        // Hands the picture both polar charts, the band, the mean solar hour, the moment and the
        // longitude in one call, then places the marks.
        picture.set(nC, sC, band, SkyChart.meanSolarHours(ms, lon), ms, lon)
        picture.setMarks()
        infoView.text = infoText(ms, lon)
        // Uses the north chart's sidereal time. For example, longitude -79.4 shows "at 79.4°W".
        timeLine.text = "Local sidereal time " + SkyChart.lstText(n.lst) +
            " at %.1f".format(Locale.US, abs(lon)) + "°" + (if (lon < 0) "W" else "E")
    }
}
