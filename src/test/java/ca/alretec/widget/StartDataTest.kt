/*
 * Checks the start-up data the app ships with, as read through WidgetPrefs, HolidayNotes and
 * ParshaKjv, under Robolectric with a fresh application for each test. Two tests read prefs on a
 * new install and after resetAll. One renders holiday notes into a LinearLayout, and the rest ask
 * ParshaKjv for the reading of a date under a given scheme, face and Israel flag.
 */
package ca.alretec.widget

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import ca.alretec.widget.core.Cal
import ca.alretec.widget.core.LunarCalendar
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The start-up data: settings_defaults, holiday_notes and parsha_data, read through the app. */
@RunWith(RobolectricTestRunner::class)
class StartDataTest {
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    /**
     * The same place value is passed to every reading and calendar call, so all dates are computed
     * for one place.
     */
    private val jerusalem = 35.2

    @Test fun freshInstallReadsTheShippedDefaults() {
        val p = WidgetPrefs(ctx)
        // A fresh install reads the shipped defaults straight away, with nothing written first.
        assertEquals(1f, p.zoom, 0f)
        assertEquals(Cal.LUNAR.ordinal, p.face(0))
        assertTrue(p.setOn("biblical"))
        assertFalse(p.setOn("catholic"))
        assertEquals("1969", p.ver("romanReadings"))
        assertEquals("lec144", p.parshaScheme(Cal.LUNAR))
    }

    @Test fun resetAllRestoresDefaultsAndKeepsTheRest() {
        val p = WidgetPrefs(ctx)
        // Reading settings that resetAll must restore: zoom, a set, a version, the scheme and a
        // holiday override.
        p.zoom = 2f; p.setSetOn("catholic", true); p.setVersion("romanReadings", "1570")
        p.parshaFrom = "lec48"; p.setHolidayOverride("purim", false)
        // State that resetAll must keep: premium, the face, setup and a widget's configured flag.
        p.premium = true; p.setFace(0, Cal.SAMARITAN.ordinal); p.setupDone = true; p.setWidgetConfigured(7)
        p.resetAll()
        assertEquals(1f, p.zoom, 0f)
        assertFalse(p.setOn("catholic"))
        assertEquals("1969", p.ver("romanReadings"))
        // parshaFrom goes back to own, not to the lec48 written above.
        assertEquals("own", p.parshaFrom)
        assertNull(p.holidayOverride("purim"))
        assertTrue(p.premium)
        assertEquals(Cal.SAMARITAN.ordinal, p.face(0))
        assertTrue(p.setupDone)
        assertTrue(p.widgetConfigured(7))
    }

    /**
     * Renders the notes for a name into a fresh column and returns each row's text. Every child
     * must be a TextView.
     */
    private fun noteRows(name: String): List<String> {
        val col = LinearLayout(ctx)
        HolidayNotes.addTo(ctx, col, name)
        return (0 until col.childCount).map { (col.getChildAt(it) as TextView).text.toString() }
    }

    @Test fun biblicalFeastOpensItsNoteAndAnUnknownNameHasNone() {
        // The first row is the note's title, found from a name that joins two names with a slash.
        assertEquals("Trumpets (Yom Teruah)", noteRows("Yom Teruah / Rosh Hoshanah")[0])
        assertEquals("Tabernacles (Sukkot)", noteRows("Tabernacles")[0])
        // An unknown name gives two rows: the name itself, then a line saying no note exists.
        assertEquals(listOf("Diwali", "No note has been written for this one yet."), noteRows("Diwali"))
    }

    /**
     * The last argument is false in every call made through this helper.
     */
    private fun reading(scheme: String, day: String, cal: Cal, israel: Boolean) =
        ParshaKjv.on(ctx, scheme, LocalDate.parse(day), cal, jerusalem, israel, false)

    @Test fun annualParashaDiffersInIsraelAndTheDiaspora() {
        // The 2nd day of Shavuot (7 Sivan 5786) is a Sabbath outside Israel only.
        assertEquals("Parashat Nasso", reading("jewish", "2026-05-23", Cal.RABBINIC, true)!!.title)
        // A date with no reading gives null.
        assertNull(reading("jewish", "2026-05-23", Cal.RABBINIC, false))
        assertEquals("Parashat Beha'alotcha", reading("jewish", "2026-05-30", Cal.RABBINIC, true)!!.title)
        assertEquals("Parashat Nasso", reading("jewish", "2026-05-30", Cal.RABBINIC, false)!!.title)
        // A doubled pair read together.
        assertEquals("Parashat Chukat & Balak", reading("jewish", "2026-06-27", Cal.RABBINIC, false)!!.title)
    }

    @Test fun modernTriennialPicksThePartOfTheYear() {
        // 5787 is year 2 of the cycle; Vayakhel and Pekudei are read apart (pattern TST, part B).
        val r = reading("modern", "2027-03-06", Cal.RABBINIC, false)!!
        assertEquals("Parashat Vayakhel", r.title)
        assertEquals("Exodus 37:17–38:20", r.ref)
        assertEquals("year 2 of the triennial", r.label)
    }

    @Test fun samaritanPortionsSpreadOverTheYear() {
        // 20 Samaritan 9 of year 2026: the 6th ordinary Sabbath from Bereshit reads two portions.
        val r = reading("samaritan", "2026-12-12", Cal.SAMARITAN, false)!!
        assertEquals("Toldot · Vayetzei", r.title)
        assertEquals("portion 6 of 54", r.label)
    }

    @Test fun defaultLunarFaceReadsBibleIn144OnASabbath() {
        val p = WidgetPrefs(ctx)
        // The 15th day of the second month of the lunar year that begins in spring 2027: the second
        // Sabbath of month index 1 in year 1 of the cycle, reading 1·48 + 1·4 + 2 = 54.
        val day = LunarCalendar.computeYear(2027, jerusalem).months[1].day1.plusDays(14)
        // The scheme, the Israel flag and the NT flag come from the shipped defaults, so this test
        // follows whatever those defaults are.
        val r = ParshaKjv.on(ctx, p.parshaScheme(Cal.LUNAR), day, Cal.LUNAR, jerusalem, p.israel, p.ntOn(Cal.LUNAR))!!
        assertEquals("Reading 54 of 144", r.title)
        assertEquals(listOf("Torah: Exodus 23:9-24:16", "Prophets: 1 Kings 18:17-20:13",
            "Writings: Proverbs 17:10-19:13"), r.lines)
    }
}
