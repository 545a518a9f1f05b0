/*
 * Follows the app's other screens from where a user opens them, under Robolectric, and asserts
 * what they store in WidgetPrefs and what they show or send next. Tests start each activity from
 * the intent the previous screen fired: start builds whichever activity the intent names, next
 * takes the last started intent, and sent unwraps the intent a chooser carries. The @Before step
 * stores a fixed moment and marks setup done, so no first-run dialog interrupts. readerRows and
 * pinch serve the Reader tests: the first opens a Reader from each kind of row on a day page, and
 * the second feeds a two-finger spread to a view.
 */
package ca.alretec.widget

import android.app.Activity
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import ca.alretec.widget.core.Cal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Instant

/** Settings, Setup, the Reader, Notes, Days off, and Help, About, Support, Feedback and Premium,
 *  each followed from where a user starts it. */
@RunWith(RobolectricTestRunner::class)
class OtherScreensTest {
    /**
     * A getter, so each use reads the application that Robolectric made for the current test.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * A new instance on each access, reading the same stored values the screens write.
     */
    private val prefs get() = WidgetPrefs(app)

    /** The moment every screen shows, pinned as the Sky screen pins it. */
    @Before fun pin() { prefs.chosenMs = Instant.parse("2026-11-20T10:00:00Z").toEpochMilli(); prefs.setupDone = true }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private fun all(a: Activity) = views(a.window.decorView)
    /**
     * Every shown TextView's text joined by newlines, for substring checks. Buttons, check boxes
     * and radio buttons count too.
     */
    private fun shown(a: Activity) = all(a).filterIsInstance<TextView>().filter { it.isShown }.joinToString("\n") { it.text }
    /**
     * An exact text match, first in tree order. It is limited to cls so that a radio button and a
     * label with the same text can be told apart.
     */
    private fun <T : TextView> tap(a: Activity, label: String, cls: Class<T>) =
        all(a).filterIsInstance(cls).first { it.text.toString() == label }.performClick()
    private fun tap(a: Activity, label: String) = tap(a, label, TextView::class.java)
    private fun idle() = shadowOf(android.os.Looper.getMainLooper()).idle()
    /**
     * Looks up the activity class named by the intent's component and runs setup on it with the
     * intent attached. The component must be set.
     */
    private fun start(i: Intent): Activity =
        Robolectric.buildActivity(Class.forName(i.component!!.className).asSubclass(Activity::class.java), i).setup().get()
    /**
     * Each call takes one entry off the shadow's queue of started intents.
     */
    private fun next(a: Activity): Intent = shadowOf(a).nextStartedActivity
    /** What a chooser hands over. */
    private fun sent(a: Activity): Intent = next(a).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

    @Test fun settingsAreStoredAndTheWidgetAndScreensFollow() {
        val mgr = shadowOf(AppWidgetManager.getInstance(app))
        val id = mgr.createWidget(LunarWidgetProvider::class.java, R.layout.widget_cal)
        // The widget's date line: the content description of its first image view that has one.
        fun top() = views(mgr.getViewFor(id)).filterIsInstance<ImageView>().firstNotNullOf { it.contentDescription }.toString()
        val configure = Intent(app, SettingsActivity::class.java).putExtra(EXTRA_APPWIDGET_ID, id)
        // The placement is accepted at once; the long press later opens the whole page.
        start(configure).let { assertTrue(it.isFinishing); assertEquals(Activity.RESULT_OK, shadowOf(it).resultCode) }
        // A second build with the same intent, kept as a controller so the page can be read again
        // after a reset rebuilds it.
        val c = Robolectric.buildActivity(SettingsActivity::class.java, configure).setup()
        val a = c.get()
        // This page's result starts as cancelled. Done at the end sets OK.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).resultCode)
        val before = top()
        // Picking a face stores it under this widget's own id and redraws that widget at once.
        tap(a, Cal.SAMARITAN.label, RadioButton::class.java)
        assertEquals(Cal.SAMARITAN.ordinal, prefs.face(id))
        assertNotEquals(before, top())
        // A version of the books reaches the selector's Readings list.
        tap(a, "Prayer Book 1549 (Cranmer)", RadioButton::class.java)
        // Help is opened after the pick, so the chosen version must already be stored for it to
        // show.
        val help = start(Intent(app, HelpActivity::class.java))
        tap(help, "Readings", Button::class.java)
        assertTrue(shown(help), "Anglican (Prayer Book 1549 (Cranmer): the Epistle, Gospel and lessons)" in shown(help))
        // Reset brings the time back to the default, and the rebuilt page shows it.
        tap(a, "24-hour (14:05)", RadioButton::class.java)
        assertEquals(1, prefs.timeMode)
        tap(a, "Reset all settings to the defaults")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(0, prefs.timeMode)
        // The reset puts the anglicanReadings version back to 1662, dropping the 1549 pick made
        // above.
        assertEquals("1662", prefs.ver("anglicanReadings"))
        // c.get() after idling is the rebuilt page, and its time radio is back on the default.
        assertTrue(all(c.get()).filterIsInstance<RadioButton>().first { it.text == "12-hour, with am/pm (2:05 pm)" }.isChecked)
        tap(c.get(), "Done")
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).resultCode)
    }

    /** A turn of the phone rebuilds the page from the prefs: Names and Language keep their choices,
     *  though the Sky groups below them reuse their radio ids. */
    @Test fun settingsKeepTheirChoicesWhenThePageIsRecreated() {
        // Values are set before the page exists, then it is recreated. None of the four may be
        // overwritten by radio state restored under shared ids.
        prefs.nameModeFull = 0; prefs.skyHours = 3; prefs.langFrom = "en"; prefs.skyWatches = 4
        Robolectric.buildActivity(SettingsActivity::class.java).setup().recreate()
        assertEquals(listOf(0, 3, "en", 4), listOf(prefs.nameModeFull, prefs.skyHours, prefs.langFrom, prefs.skyWatches))
    }

    @Test fun setupAgainStoresFaceClockAndPlaceAndPinsTheWidget() {
        // Pinning is supported, so Save asks the launcher and the page reports that it did.
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true)
        val settings = start(Intent(app, SettingsActivity::class.java))
        tap(settings, "Run the first-time setup again")
        // The setup page is whatever the settings page started.
        val s = start(next(settings))
        tap(s, Cal.RABBINIC.label, RadioButton::class.java)
        tap(s, "24-hour (14:05)")
        // Clicking the location box unticks it, which is stored as latitudeAuto false.
        all(s).filterIsInstance<CheckBox>().first { it.text.startsWith("Let the app use my location") }.performClick()
        tap(s, "Save and add the widget to the home screen")
        assertEquals(Cal.RABBINIC.ordinal, prefs.face(0))
        assertEquals(1, prefs.timeMode)
        assertFalse(prefs.latitudeAuto)
        assertTrue(shown(s), "Your launcher is asking whether to add the widget" in shown(s))
        tap(s, "Done")
        assertEquals(MainActivity::class.java.name, next(s).component!!.className)
    }

    /** The Reader as the day page opens it, by the kind of row: the first row of each kind. */
    private fun readerRows(date: String): Map<String, Activity> {
        // The day page for the given date, with the cal extra set to 0.
        val day = start(Intent(app, DayActivity::class.java).putExtra("date", date).putExtra("cal", 0))
        val out = LinkedHashMap<String, Activity>()
        // Only clickable plain TextViews are tried. Buttons are left out, so each click comes from
        // an event row.
        for (row in all(day).filterIsInstance<TextView>().filter { it !is Button && it.hasOnClickListeners() }) {
            row.performClick()
            // Rows that start nothing, or that start an intent without a kind, are skipped.
            val i = shadowOf(day).nextStartedActivity ?: continue
            val kind = i.getStringExtra("kind") ?: continue
            // Only the first row of each kind is opened. LinkedHashMap keeps the kinds in the
            // order they were met.
            if (kind !in out) out[kind] = start(i)
        }
        return out
    }

    @Test fun readerOpensFromEveryKindOfLineWithItsLayersPickersAndPinch() {
        // The Catholic, Anglican and Orthodox sets are turned on, so the day page lists rows of
        // all six kinds checked below.
        prefs.setSetOn("catholic", true); prefs.setSetOn("anglican", true); prefs.setSetOn("orthodox", true)
        val r = readerRows("2026-11-22")
        assertEquals(setOf("psalms", "reading", "hours", "office", "breviary", "kathisma"), r.keys)
        for ((kind, a) in r) assertFalse(kind, a.isFinishing)
        // The first hour of each kind, with its psalm in the KJV.
        val hours = shown(r.getValue("hours"))
        assertTrue(hours, "Office of Readings (psalter week II)" in hours && "Bless the LORD, O my soul. O LORD my God" in hours)
        val kathisma = shown(r.getValue("kathisma"))
        assertTrue(kathisma, "Matins: kathisma 2, 3, 17" in kathisma && "I will praise thee, O LORD, with my whole heart" in kathisma)
        // With the Roman singing version at 1570, a fresh day page also offers a tridhours row.
        prefs.setVersion("romanSingings", "1570")
        val t = readerRows("2026-11-22").getValue("tridhours")
        assertTrue(shown(t), "Matins (Roman Breviary 1570)" in shown(t))

        // The Epistle and Gospel of the Liturgy in Greek, then with the Latin letters under each word.
        prefs.parshaFrom = "orthodox"
        val a = start(Intent(app, ReaderActivity::class.java).putExtra("kind", "reading").putExtra("iso", "2026-11-22"))
        // The language menu opens a panel. Done closes it with Greek chosen.
        tap(a, "Greek ▾"); tap(a, "Done")
        assertTrue(shown(a), "Παρακαλῶ οὖν ὑμᾶς ἐγὼ ὁ δέσμιος ἐν κυρίῳ" in shown(a))
        tap(a, "Greek ▾"); tap(a, "Latin", CheckBox::class.java)
        assertTrue(shown(a), "Parakalō" in shown(a))
        // The chapter picker moves to Luke 12 and the verse picker to verse 19, which is marked.
        idle(); all(a).filterIsInstance<Spinner>()[0].setSelection(1); idle()
        val verses = all(a).filterIsInstance<Spinner>()[1]
        // The verse list starts at 16, so position 3 is verse 19.
        assertEquals("16", verses.getItemAtPosition(0)); verses.setSelection(3); idle()
        // A marked verse is a TextView whose background is a ColorDrawable of that single colour.
        val marked = all(a).filterIsInstance<TextView>().filter { v -> v.background.let { it is android.graphics.drawable.ColorDrawable && it.color == 0xFFFFF3B0.toInt() } }
        assertEquals("19", marked.first().text.toString())
        // A pinch outward enlarges the letters and keeps the size.
        fun biggest() = all(a).filterIsInstance<TextView>().filter { it !is Button }.maxOf { it.textSize }
        val size = biggest()
        // A spread from 200 px to 500 px on the scroll view.
        pinch(all(a).filterIsInstance<ScrollView>().first(), 200f, 500f); idle()
        // The stored zoom must rise above 1.5, and the largest text must grow by more than that
        // factor.
        assertTrue(prefs.zoom > 1.5f)
        assertTrue(biggest() > size * 1.5f)
    }

    /** A chapter picked in plain text is scrolled to 40 dp under the top, counted below the rows over the text. */
    @Test fun readerScrollsThePickedChapterUnderTheTop() {
        // Opens the plain psalms Reader, then picks the third entry of the chapter spinner.
        val a = start(Intent(app, ReaderActivity::class.java).putExtra("kind", "psalms").putExtra("iso", "2026-11-22").putExtra("hday", 5))
        idle(); all(a).filterIsInstance<Spinner>()[0].setSelection(2)
        // Two seconds of looper time let any posted or delayed scroll run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        // The picked chapter is the one TextView whose Spanned text has a BackgroundColorSpan.
        val t = all(a).filterIsInstance<TextView>().first { v -> (v.text as? android.text.Spanned)?.let {
            it.getSpans(0, it.length, android.text.style.BackgroundColorSpan::class.java).isNotEmpty() } == true }
        // Sums the top offsets up to the ScrollView's direct child, which gives the text's y
        // within the scrolled content.
        var top = 0; var v: View = t
        while (v.parent !is ScrollView) { top += v.top; v = v.parent as View }
        // The expected scrollY is that offset less 40 dp in pixels. For example, at density 2 with
        // an offset of 600, 600 − 80 = 520.
        assertEquals(top - (40 * a.resources.displayMetrics.density).toInt(), all(a).filterIsInstance<ScrollView>().first().scrollY)
    }

    /**
     * A two-finger gesture centred at x 500, y 800. Pointer 0 sits at 500 − span/2 and pointer 1
     * at 500 + span/2, so the distance between them is the span.
     */
    private fun pinch(v: View, from: Float, to: Float) {
        val t = SystemClock.uptimeMillis()
        fun ev(action: Int, n: Int, span: Float, dt: Long): MotionEvent = MotionEvent.obtain(t, t + dt, action, n,
            Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } },
            Array(n) { i -> MotionEvent.PointerCoords().apply { x = 500f + (if (i == 0) -span else span) / 2; y = 800f; pressure = 1f; size = 1f } },
            0, 0, 1f, 1f, 0, 0, 0, 0)
        // Puts pointer index 1 into the action, as ACTION_POINTER_DOWN and ACTION_POINTER_UP need.
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        v.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 1, from, 0))
        v.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_DOWN or second, 2, from, 10))
        // Ten moves with the span growing in a line. From 200 to 500 it rises by 30 px a step and
        // reaches 500 at 210 ms.
        for (k in 1..10) v.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 2, from + (to - from) * k / 10, 10L + 20 * k))
        // The second finger lifts at the final span, then the first finger at 310 ms.
        v.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_UP or second, 2, to, 300))
        v.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 1, to, 310))
    }

    @Test fun notesAreAddedEditedAndDeletedAndShownOnEvents() {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = c.get()
        // + Note on the events list fires an intent for the note editor, which start then builds.
        tap(main, "+ Note")
        val add = start(next(main))
        tap(add, "Niddah start (7 days)")
        // The time is set straight on the picker.
        all(add).filterIsInstance<TimePicker>().first().apply { hour = 9; minute = 30 }
        // The last EditText is the note text. The shown line ends in first, without the
        // surrounding spaces.
        all(add).filterIsInstance<EditText>().last().setText(" first ")
        tap(add, "Save")
        // Pause and resume reload the list so that the saved note appears.
        c.pause().resume()
        val line = all(main).filterIsInstance<TextView>().first { it.text.startsWith("Niddah start (7 days) · ") }
        // The line reads as the type, then a remaining-time part ending in left, then the note
        // text on its own line.
        assertTrue(line.text.toString(), line.text.endsWith(" left\nfirst"))
        line.performClick()
        val edit = start(next(main))
        assertTrue("Edit note" in shown(edit))
        // Changes the type to Note, which the store then holds as type id note.
        tap(edit, "Note")
        all(edit).filterIsInstance<EditText>().last().setText("second")
        tap(edit, "Save")
        // The store is read directly: exactly one note, with its type id and text.
        assertEquals(listOf("note second"), TypedNoteStore(app).all().map { "${it.type.id} ${it.text}" })
        c.pause().resume()
        all(main).filterIsInstance<TextView>().first { it.text.endsWith("\nsecond") }.performClick()
        tap(start(next(main)), "Delete")
        c.pause().resume()
        assertTrue(TypedNoteStore(app).all().isEmpty())
        // With the last note deleted, no shown line is the Notes heading.
        assertFalse(shown(main).lines().contains("Notes"))
    }

    @Test fun daysOffFromPremiumWriteTheLetterAndTheCalendarFile() {
        // Premium is on and face 0 is Rabbinic, so the listed days come from that calendar's
        // holidays.
        prefs.premium = true; prefs.setFace(0, Cal.RABBINIC.ordinal)
        val premium = start(Intent(app, PremiumActivity::class.java))
        tap(premium, "Submit days off to HR")
        val hr = start(next(premium))
        // The first CheckBox is the whole-week option, and the rest are days.
        fun days() = all(hr).filterIsInstance<CheckBox>().drop(1)
        val n = days().size
        val week = all(hr).filterIsInstance<CheckBox>().first()
        assertFalse(week.isChecked)
        // Ticking it adds multi-day rows such as Passover, with to joining the first and last
        // days.
        week.performClick()
        assertTrue(days().any { it.text.endsWith(" · Passover (Pesach)") && " to " in it.text })
        assertTrue(days().size > n)
        // Toggles the second day row.
        days()[1].performClick()
        val fields = all(hr).filterIsInstance<EditText>()
        // The first and third fields are the sender's name and the HR address. The address is
        // saved in prefs on Send.
        fields[0].setText("Ann Lee"); fields[2].setText("hr@example.com")
        tap(hr, "Send")
        val send = sent(hr)
        // Sent as text/calendar, with the letter as EXTRA_TEXT and the calendar file as
        // EXTRA_STREAM.
        assertEquals("text/calendar", send.type)
        val letter = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(letter, "according to the Jewish calendar" in letter && letter.endsWith("Thank you,\nAnn Lee"))
        // One "- " line in the letter for each ticked day.
        assertEquals(days().count { it.isChecked }, letter.lines().count { it.startsWith("- ") })
        assertEquals("hr@example.com", prefs.hrEmail)
        // The provider is registered just before its uri is read.
        Robolectric.setupContentProvider(HrFileProvider::class.java, HrFileProvider.AUTHORITY)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // Read as a mail app reads it (left open: closing it under Robolectric needs java.io opened)
        val ics = app.contentResolver.openInputStream(uri)!!.bufferedReader().readText()
        // One VEVENT in the file for each ticked day.
        assertEquals(days().count { it.isChecked }, Regex("BEGIN:VEVENT").findAll(ics).count())
        app.contentResolver.query(uri, null, null, null, null)!!.use {
            // Query columns 0 and 1 hold the display name and the size, and the size equals the
            // text's length.
            it.moveToFirst(); assertEquals(HrFileProvider.NAME, it.getString(0)); assertEquals(ics.length.toLong(), it.getLong(1)) }
    }

    @Test fun helpAboutSupportFeedbackAndTheUnpaidPremium() {
        val help = start(Intent(app, HelpActivity::class.java))
        tap(help, "Send feedback")
        assertEquals(FeedbackActivity::class.java.name, next(help).component!!.className)
        val support = start(Intent(app, SupportActivity::class.java))
        tap(support, "Ask for support")
        assertEquals(FeedbackActivity::class.java.name, next(support).component!!.className)
        val about = shown(start(Intent(app, AboutActivity::class.java)))
        // About shows the pinned time, a lunar day, and a top line.
        assertTrue(about, "time: 2026-11-20T10:00" in about && "lunar day " in about && "\ntop: " in about)

        // Report this day opens Feedback on "a date ... is wrong"; the message goes out with its category.
        val f = start(Intent(app, FeedbackActivity::class.java).putExtra("cat", "data").putExtra("context", "Purim"))
        // The data category preselects exactly one radio button.
        assertEquals(listOf("A date, name or holy day is wrong"), all(f).filterIsInstance<RadioButton>().filter { it.isChecked }.map { it.text })
        tap(f, "An idea or a wish")
        all(f).filterIsInstance<EditText>()[0].setText("More moons")
        tap(f, "Send")
        val body = sent(f).getStringExtra(Intent.EXTRA_TEXT)!!
        // The body gives the category, the message, the details and then the screen's context, in
        // that order.
        assertTrue(body, body.startsWith("Category: An idea or a wish\n\nMore moons\n\n--- details ---\nMoonday "))
        assertTrue(body, body.endsWith("--- what the screen showed ---\nPurim"))

        // Unpaid: the offer, the tutorial and the donate link, and no days off.
        val p = start(Intent(app, PremiumActivity::class.java))
        // premium is not set in this test, so the page shows its unpaid form.
        assertFalse(prefs.premium)
        assertFalse("Submit days off to HR" in shown(p))
        for (link in listOf("Get premium", "Watch the free tutorial", "make a donation")) {
            // Each link fires a view intent. The link text serves as the failure message.
            tap(p, link); assertEquals(link, Intent.ACTION_VIEW, next(p).action)
        }
    }
}
