/*
 * Drives the app's main screens under Robolectric from the same starts a user has, and checks what
 * each screen shows and which screen it opens next. The tests share one set of helpers: views
 * walks the whole view tree depth first, find and tap pick a shown TextView by the start of its
 * text, and started reads the next activity the shadow recorded. The @Before step sets the default
 * zone to UTC and stores a chosen moment in WidgetPrefs, and @After puts the saved zone back.
 * Screens and tests read and write the same prefs, so each test must make its prefs writes before
 * it builds the screen that reads them.
 */
package ca.alretec.widget

import android.app.Activity
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import ca.alretec.widget.core.Cal
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowListPopupWindow

/**
 * The events list, the first run, the row of buttons with its tabs, the calendar and the clock,
 * from their starts (the launcher, the row of buttons, the widget, taps), with the widget and the
 * day page. The moment is pinned to Wednesday 16 December 2026 at noon, UTC: day 8 of the ninth
 * lunar month, a Sabbath, with Dedication from the 25th.
 */
@RunWith(RobolectricTestRunner::class)
class MainScreensTest {
    /**
     * A getter, not a stored value, so each use fetches the application that Robolectric has set
     * up for the running test.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * A new WidgetPrefs on each access. The tests rely on writes made through one instance being
     * read back by the screens and by later instances.
     */
    private val prefs get() = WidgetPrefs(ctx)
    /**
     * Captured when the test instance is built, which is before pin changes the default, so unpin
     * can restore it.
     */
    private val zone = TimeZone.getDefault()
    /**
     * The shadow of the widget manager, used to create widgets and to read the views the provider
     * has drawn for them.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(ctx))

    @Before fun pin() {
        // UTC is set first, so that at(12) and the screens agree on the calendar date of the
        // stored moment.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        prefs.chosenMs = at(12)
    }
    /**
     * Without this, later tests in the same JVM would still run in UTC.
     */
    @After fun unpin() = TimeZone.setDefault(zone)

    /**
     * Epoch milliseconds for the given hour on the pinned date in UTC. For example, at(12) is noon
     * and at(23) is 23:00 on 16 December 2026.
     */
    private fun at(hour: Int) = LocalDateTime.of(2026, 12, 16, hour, 0).toInstant(ZoneOffset.UTC).toEpochMilli()
    /**
     * Runs the tasks now due on the main looper, so posted UI work finishes before the next
     * assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Depth first, each parent before its children, and it includes hidden views. Callers filter
     * on isShown themselves.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    /**
     * The texts of every shown TextView, in tree order.
     */
    private fun texts(a: Activity) = views(a.window.decorView).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }
    /**
     * Matches on a prefix and takes the first hit in tree order. If nothing shown starts with s,
     * first throws and the test fails.
     */
    private fun find(a: Activity, s: String) =
        views(a.window.decorView).first { it is TextView && it.isShown && it.text.toString().startsWith(s) } as TextView
    /** Taps what a user taps to reach [s]: the nearest view round it that takes a tap. */
    private fun tap(a: Activity, s: String) { var v: View = find(a, s); while (!v.hasOnClickListeners()) v = v.parent as View; v.performClick(); idle() }
    /**
     * Each call takes one entry off the shadow's queue of started intents. It gives null when
     * nothing was started.
     */
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity?.component?.className?.substringAfterLast('.')
    /**
     * Returns the controller rather than the activity, so tests can drive setup, pause, resume and
     * recreate.
     */
    private fun main() = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * The widget's date line, read as the content description of its top view.
     */
    private fun widgetTop(id: Int) = widgets.getViewFor(id)!!.findViewById<View>(R.id.top)!!.contentDescription.toString()

    @Test fun eventsShowTheDayOpenAHolidayInPlaceAndSwipeOn() {
        // Marking setup done keeps the first-run dialogs away. The 1.5 zoom is checked on the
        // holiday text below.
        prefs.setupDone = true; prefs.zoom = 1.5f
        val c = main().setup(); val a = c.get(); idle()
        // The date line for the pinned noon. The next assertion checks the colour of the
        // background behind its parent.
        val dateline = find(a, "M9D8/5786 AA · Kislev · Sabbath")
        assertEquals(0xFF963C8C.toInt(), ((dateline.parent as View).background as ColorDrawable).color)
        assertTrue(texts(a).any { it.startsWith("Psalter: ") })
        assertEquals(15f * 1.5f, find(a, "Dedication").textSize, 0.01f)   // the saved zoom is kept
        // Opening the holiday replaces the day's content inside the same activity, so the date
        // line is no longer shown.
        tap(a, "Dedication")
        assertTrue(texts(a).contains("Dedication (Hanukkah)"))
        assertFalse(texts(a).any { it.startsWith("M9D8") })
        // Back closes the holiday and returns to the list, and the activity does not finish.
        a.onBackPressed()
        find(a, "M9D8"); assertFalse(a.isFinishing)
        tap(a, "+ Note"); assertEquals("NoteActivity", started(a))
        // A leftward drag from x 290 to x 50 at y 300, in five events 10 ms apart (down, three
        // moves, up), sent to the activity. It opens the month view.
        val t0 = SystemClock.uptimeMillis()
        for ((i, x) in listOf(290f, 230f, 170f, 110f, 50f).withIndex())
            a.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 10L * i, if (i == 0) MotionEvent.ACTION_DOWN
                else if (i == 4) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE, x, 300f, 0))
        assertEquals("MonthActivity", started(a))
        // Face 0 is switched to ALTERAN. Pause and resume must then redraw the screen so that a
        // shown image view holds a drawable.
        prefs.setFace(0, Cal.ALTERAN.ordinal)
        c.pause().resume(); idle()
        assertTrue(views(a.window.decorView).any { it is ImageView && it.drawable != null && it.isShown })
    }

    @Test fun firstRunAsksLocationThenOffersTheWidget() {
        val a = main().setup().get(); idle()
        // With setupDone unset, the first run starts on setup and stores these values at once.
        assertTrue(prefs.setupDone); assertTrue(prefs.latitudeAuto)
        // The time mode follows the device's 24-hour setting: 1 when that setting is on, 0 when it
        // is off.
        assertEquals(if (android.text.format.DateFormat.is24HourFormat(ctx)) 1 else 0, prefs.timeMode)
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Allow us to use your location to calculate the time accurately?", shadowOf(ask).message)
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Idles a second of looper time, so any delayed follow-up runs before the latest dialog is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Add the widget", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)   // the launcher cannot pin

        // Second round: setup is cleared again and the launcher is made able to pin, so the offer
        // takes the pin path.
        prefs.setupDone = false; widgets.setRequestPinAppWidgetSupported(true)
        val b = main().setup().get(); idle()
        // Accepting the location question asks for permissions under the request code that
        // FirstRun defines.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        val req = shadowOf(b).lastRequestedPermission
        assertEquals(FirstRun.LOCATION_REQUEST, req.requestCode)
        // Both entries of the result are denied. The flow must still go on to pin the widget.
        b.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // widgetCount must find the one widget that the shadow manager pinned.
        assertEquals(1, FirstRun.widgetCount(ctx))
    }

    @Test fun barMenuAndTabsChangeFaceSetsReadingAndLanguage() {
        prefs.setupDone = true
        // The widget is created before the screen opens, so a face change made on the screen can
        // be checked on it through widgetTop.
        val w = widgets.createWidget(LunarWidgetProvider::class.java, R.layout.widget_cal)
        val c = main().setup(); val a = c.get(); idle()
        tap(a, "Calendar"); assertEquals("MonthActivity", started(a))
        // The bar's menu glyph. Item 4 of its popup starts About.
        tap(a, "\u2630")
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(4)
        assertEquals("AboutActivity", started(a))

        // The choices in a tab's panel are indented by two figure spaces. Picking one recreates
        // the activity, so c.get() then returns a new instance.
        tap(a, "Culture"); tap(a, "\u2007\u2007Jewish")
        val b = c.get(); assertNotSame(a, b)
        assertEquals(Cal.RABBINIC.ordinal, prefs.face(0))
        // The widget is redrawn with the Rabbinic face without any call from the test.
        assertTrue(widgetTop(w).startsWith("M10D6/5787 AM · Tevet"))
        tap(b, "Holidays")
        // Ticking Roman is reflected at once in the summary line of the panel.
        views(b.window.decorView).first { it is CheckBox && it.text == "Roman" }.performClick()
        assertTrue(find(b, "Cal: Jewish").text.contains("Rel: Hebrew + Jewish + Roman"))
        tap(b, "Done")
        val d = c.get(); assertNotSame(b, d)
        // Bible in 48 stores lec48 as the reading scheme. The recreated screen then shows the
        // pinned day as reading 15.
        tap(d, "Readings"); tap(d, "\u2007\u2007Bible in 48")
        val e = c.get(); assertEquals("lec48", prefs.parshaFrom)
        assertTrue(find(e, "Reading: ").text.contains("Reading 15 of 48"))
        tap(e, "Language"); tap(e, "\u2007\u2007Latin letters")
        // Back is sent as a key down and a key up through the decor view, the way a hardware key
        // arrives, rather than through onBackPressed.
        for (act in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) e.window.decorView.dispatchKeyEvent(KeyEvent(act, KeyEvent.KEYCODE_BACK))
        idle()
        assertFalse(e.isFinishing)   // Back closed the panel, and the screen came back in Latin letters
        // Read from c.get(), since the language change gives a new activity.
        find(c.get(), "M10D6/5787 AM · Tevet · Shabbat")
    }

    /** A screen left by a chip with a tab's panel open is let go once destroyed. */
    @Test fun screenLeftWithAPanelOpenIsLetGo() {
        // Kept in its own function, so no local in the test body still refers to the activity once
        // it returns; only the WeakReference leaves.
        fun leave(): java.lang.ref.WeakReference<Activity> {
            val c = Robolectric.buildActivity(MonthActivity::class.java).setup(); idle()
            // Opens two panels in turn before teardown, so any listener that a panel keeps on the
            // activity is exercised.
            tap(c.get(), "Holidays"); tap(c.get(), "Clock")
            // A full teardown to destroyed, idled so that the posted cleanup runs.
            c.pause().stop().destroy(); idle()
            return java.lang.ref.WeakReference(c.get())
        }
        val gone = leave()
        // Up to 20 collections 20 ms apart, stopping as soon as the reference clears, because one
        // gc call is not bound to collect.
        for (i in 1..20) if (gone.get() != null) { System.gc(); Thread.sleep(20) }
        assertTrue(gone.get() == null)
    }

    @Test fun calendarMarksDaysTurnsMonthsAndOpensTheDayPage() {
        // Hides the sabbath type. The month grid still marks those days, and they are counted
        // below.
        prefs.setType("sabbath", false)
        val a = Robolectric.buildActivity(MonthActivity::class.java).setup().get(); idle()
        find(a, "9 Kislev")
        // The fill colours of every oval GradientDrawable background in the tree, that is, the day
        // dots.
        val dots = views(a.window.decorView).mapNotNull { (it.background as? GradientDrawable)?.takeIf { d -> d.shape == GradientDrawable.OVAL }?.color?.defaultColor }
        assertEquals(4, dots.count { it == 0xFFD32F2F.toInt() })   // the four hidden Sabbaths
        assertTrue(dots.contains(Screens.typeColor("feast")))
        // Forward one month to the month that holds 10 Tevet, then back again, then a tap on the
        // cell labelled 2/1.
        tap(a, "▶"); find(a, "10 Tevet")
        tap(a, "◀"); tap(a, "2/1")
        val day = shadowOf(a).nextStartedActivity
        // The cell 2/1 is 2 January 2027, handed to the day page as an ISO date extra.
        assertEquals("2027-01-02", day.getStringExtra("date"))
        // The day page is built from the very intent that the month view started.
        val d = Robolectric.buildActivity(DayActivity::class.java, day).setup().get(); idle()
        find(d, "25 · 9 Kislev"); find(d, "Saturday 2 January 2027")
        tap(d, "Dedication")
        assertEquals("Dedication (Hanukkah)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // The report carries the data category, and as context the day page's text with its title
        // line first.
        tap(d, "Report this day")
        val report = shadowOf(d).nextStartedActivity
        assertEquals(FeedbackActivity::class.java.name, report.component!!.className)
        assertEquals("data", report.getStringExtra("cat"))
        assertTrue(report.getStringExtra("context")!!.let { it.startsWith("25 · 9 Kislev\n") && "\nDedication\n" in it })
    }

    /** Opened on a date and paged on, the month stays where it was paged to when the screen is recreated. */
    @Test fun calendarOpenedOnADateKeepsThePagedMonthWhenRecreated() {
        // The date extra opens the month of 16 December 2026. Paging forward must survive recreate
        // and not fall back to that date.
        val c = Robolectric.buildActivity(MonthActivity::class.java,
            android.content.Intent(ctx, MonthActivity::class.java).putExtra("date", "2026-12-16")).setup(); idle()
        tap(c.get(), "▶"); find(c.get(), "10 Tevet")
        c.recreate(); idle()
        find(c.get(), "10 Tevet")
    }

    @Test fun clockShowsTheDialByDayCyclesPlacesAndFastForwards() {
        val c = Robolectric.buildActivity(SkyActivity::class.java).setup(); val a = c.get(); idle()
        // The only SkyPicture on screen. The same instance is checked again after resume, so it
        // must be updated in place.
        val pic = views(a.window.decorView).filterIsInstance<SkyPicture>().single()
        assertEquals(2, pic.switchPole)   // noon: the south disc is the sundial
        // The place name in the info line is a ClickableSpan. Clicking it moves the line to the
        // next place.
        val info = find(a, "Jerusalem time ")
        (info.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single().onClick(info) }
        find(a, "Gerizim time ")
        // Fast forward moves the chosen moment on. A second of looper time lets its posted steps
        // run.
        tap(a, "▶▶"); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(prefs.chosenMs > at(12))
        // Now clears the pinned moment to 0.
        tap(a, "Now"); assertEquals(0L, prefs.chosenMs)
        tap(a, "Hours"); ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(4)
        assertEquals("HoursHelpActivity", started(a))
        // 23:00 UTC on the same date, read again after pause and resume.
        prefs.chosenMs = at(23); c.pause().resume(); idle()
        assertEquals(0, pic.switchPole)   // night: no sundial
    }

    @Test fun widgetsOfBothSizesRenderAndTheTopLineMovesTheFace() {
        val ids = listOf(widgets.createWidget(LunarWidgetProvider::class.java, R.layout.widget_cal),
            widgets.createWidget(LunarWidgetProvider3x2::class.java, R.layout.widget_cal_two))
        // allIds gathers the ids of both provider classes.
        assertEquals(ids.toSet(), LunarWidgetProvider.allIds(ctx).toSet())
        for (id in ids) {
            val v = widgets.getViewFor(id)!!
            assertEquals("M9D8/5786 AA · Kislev · Sabbath", widgetTop(id))
            assertEquals(0xFF963C8C.toInt(), (v.findViewById<View>(R.id.top_box)!!.background as GradientDrawable).color!!.defaultColor)
            // The next Sabbath falls on 9/15, with 7d in e1u: seven days after the pinned 9/8.
            assertEquals("9/15 Sabbath", v.findViewById<TextView>(R.id.e1)!!.text.toString())
            assertEquals("7d", v.findViewById<TextView>(R.id.e1u)!!.text.toString())
            assertEquals("9/25 Dedication", v.findViewById<TextView>(R.id.e2)!!.text.toString())
        }
        // A tap on the larger widget's root starts an activity that carries that widget's id.
        widgets.getViewFor(ids[1])!!.performClick()
        assertEquals(ids[1], shadowOf(ctx).nextStartedActivity.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        // A tap on the top box of one widget changes face 0 and redraws every widget, so both show
        // the new date line.
        widgets.getViewFor(ids[0])!!.findViewById<View>(R.id.top_box)!!.performClick(); idle()
        assertEquals(Cal.RABBINIC.ordinal, prefs.face(0))
        for (id in ids) assertTrue(widgetTop(id).startsWith("M10D6/5787 AM"))
    }

    /** Drawn at half intensity and glow, nothing of the clock is opaque: the colon dots fade with the glyphs. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun glyphClockAtHalfIntensityHasNoOpaquePixel() {
        // Renders the numbers 9, 8, 12 and 30 with the arguments 10 and 120, at half intensity.
        val bmp = GlyphBitmap.render(listOf(9, 8, 12, 30), 10, 120, intensity = 0.5f)
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        // Alpha is the top byte of each ARGB pixel. Some pixel above 100 shows that the clock was
        // drawn at all.
        assertTrue(px.any { it ushr 24 > 100 })
        // No pixel reaches full alpha, 255.
        assertTrue(px.all { it ushr 24 < 255 })
    }

    /** On the eve of the Biblical Day of Atonement (7/9) the top line is dark over amber. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun eveOfAnEveningFastIsDarkOverAmber() {
        // months[6].day1 plus 8 days is the ninth day of the seventh month of the year computed
        // for 2026, with 0.0 as the second argument.
        val eve = ca.alretec.widget.core.LunarCalendar.computeYear(2026, 0.0).months[6].day1.plusDays(8)
        prefs.chosenMs = eve.atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli()
        val id = widgets.createWidget(LunarWidgetProvider::class.java, R.layout.widget_cal)
        // The top view's image read as a bitmap. Native graphics mode makes its pixels real.
        val top = ((widgets.getViewFor(id)!!.findViewById<ImageView>(R.id.top)!!.drawable) as android.graphics.drawable.BitmapDrawable).bitmap
        // No latitude: the dark part is the quarter of the day after 6 pm.
        assertTrue(android.graphics.Color.red(top.getPixel(top.width / 2, top.height / 10)) < 0x50)
        assertTrue(android.graphics.Color.red(top.getPixel(top.width / 2, top.height * 9 / 10)) > 0xA0)
    }
}
